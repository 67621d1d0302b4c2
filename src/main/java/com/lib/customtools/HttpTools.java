/*
 * Provides HTTP and HTTPS helpers: a form-encoded POST that returns the response body, and GET
 * calls that return either the body as one string or the open response stream. It also sets up TLS
 * on the platform's default trust managers and offers a connectivity check. For a POST,
 * buildPostParameters encodes the map, makeRequest or makeHttpsRequest opens the connection and
 * writes the body, and the caller then reads the response line by line, dropping the line breaks.
 * Most failures are logged and return "" or null instead of throwing. Only get_https_post_response
 * records failures, in the static requstResult that getRequestResult reads and resets, so that
 * flag is shared by every caller in the process.
 */
package com.lib.customtools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lib.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpTools {
	
	/**
	 * These are the values held in requstResult; TIMOUT_EXCEPTION is set for any exception in
	 * get_https_post_response, not only for timeouts.
	 */
	public static final int RESULT_OK = 0;
	public static final int TIMOUT_EXCEPTION = 1;
	
	private static final String Tag = "HttpTools";
	/**
	 * Set by get_https_post_response on failure and cleared by getRequestResult.
	 */
	public static int requstResult;


	/**
	 * Posts parameters as a form body and returns the response text with line breaks removed, or
	 * "" on failure. An error status makes getInputStream throw, so the result stays "" and
	 * requstResult is left untouched.
	 */
	public static String get_http_post_response(Context context, String url, Map<String, String> parameters) {

		String result = "";

		String query = buildPostParameters(parameters);

		HttpURLConnection urlConnection = null;

		try {
			// makeRequest has already sent the body and connected, so only the response is read
			// here.
			urlConnection = (HttpURLConnection) makeRequest("POST", url, null, "application/x-www-form-urlencoded", query);


			StringBuilder sb = new StringBuilder();

			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());

				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}

				in.close();

				result = new String(sb.toString());

			} catch (IOException e) {
				Logger.e(Tag, "", e, true);
			}

		} catch (Exception e) {
			Logger.e(Tag, "", e, true);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}


		return result;

	}
	
	/**
	 * Strings and JSON values pass through toString, and a Map becomes an encoded query. Any other
	 * type, including null, returns null. A null key or value in the map throws when toString is
	 * called on it.
	 */
	public static String buildPostParameters(Object content) {
	    String output = null;
	    if ((content instanceof String) ||
	            (content instanceof JSONObject) ||
	            (content instanceof JSONArray)) {
	      output = content.toString();
	    } else if (content instanceof Map) {
	    	Uri.Builder builder = new Uri.Builder();
	    	// Any Map type is taken, in its own order. Entries are removed while iterating a copy,
	    	// so the caller's map stays as it was.
	    	HashMap<String, Object> hashMap = new LinkedHashMap<>((Map<String, Object>) content);
	    	if (hashMap != null) {
		    	Iterator entries = hashMap.entrySet().iterator();
		    	while (entries.hasNext()) {
		    		Map.Entry thisEntry = (Map.Entry) entries.next();
		    		builder.appendQueryParameter(thisEntry.getKey().toString(), thisEntry.getValue().toString());
		    		entries.remove();
		    	}
		    	// Encodes to "a=1&b=x%20y" form. An empty map gives "".
		    	output =  builder.build().getEncodedQuery();
		    	if (output == null) output = "";
	    	}
	    }      
	    return output;
	}
	
	/**
	 * Sets the headers, writes jsonBody as UTF-8 and connects before returning, so the request is
	 * already sent and the caller only reads the response.
	 */
	public static URLConnection makeRequest(String method, String apiAddress, String accessToken, String contentType, String jsonBody) throws IOException {
	    URL url = new URL(apiAddress);
	    HttpURLConnection con = (HttpURLConnection) url.openConnection();
	    con.setDoInput(true);
	    con.setDoOutput(!method.equals("GET"));
	    con.setRequestMethod(method);
	    con.setRequestProperty("Authorization", "Bearer "
	            + accessToken);
	    con.setRequestProperty("Content-Type", contentType);
	 
	    OutputStream os = new BufferedOutputStream(con.getOutputStream());
	    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
	    writer.write(jsonBody);
	    writer.flush();
	    writer.close();
	    os.close();
	    // getOutputStream above has already connected, so this call has no further effect.
	    con.connect();
	    return con;
	}

	/**
	 * Returns the last recorded code and resets it to RESULT_OK, so each failure is reported once.
	 */
	public static int getRequestResult()
	{
		int result = requstResult;
		requstResult = RESULT_OK;
		return result;
	}

	/**
	 * HTTPS counterpart of get_http_post_response; it also sets requstResult to TIMOUT_EXCEPTION
	 * when it fails.
	 */
	public static String get_https_post_response(Context context, String url, Map<String, String> parameters) {

		String result = "";

		String query = buildPostParameters(parameters);

		HttpsURLConnection urlConnection = null;

		try {
			urlConnection = (HttpsURLConnection) makeHttpsRequest("POST", url, null, "application/x-www-form-urlencoded", query);
			// makeHttpsRequest has already applied these same 10 s limits before connecting.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);

			StringBuilder sb = new StringBuilder();

			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());

				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}

				in.close();

				result = new String(sb.toString());

			} catch (IOException e) {
				Logger.e(Tag, "", e, true);
				requstResult  = TIMOUT_EXCEPTION;
			}

		} catch (Exception e) {
			Logger.e(Tag, "", e, true);
			requstResult  = TIMOUT_EXCEPTION;
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}


		return result;
	}

	/**
	 * Works like makeRequest, but installs the TLS socket factory and 10 s connect and read
	 * timeouts before the body is written, and sends no Authorization header. If the TLS context
	 * cannot be built, the error is logged and the connection keeps its default socket factory.
	 */
	public static URLConnection makeHttpsRequest(String method, String apiAddress, String accessToken, String contentType, String jsonBody) throws IOException {
		URL url = new URL(apiAddress);
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(!method.equals("GET"));
		con.setRequestMethod(method);
		// Use a TLS context backed by the platform's default trust managers
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Passing no key managers means no client certificate is offered. If get_trust_manager
			// returns null, init falls back to the installed default trust managers.
			sslContext.init(null, get_trust_manager(), new SecureRandom());

			con.setSSLSocketFactory(sslContext.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			Logger.e(Tag, "", e, false);
		} catch (KeyManagementException e) {
			Logger.e(Tag, "", e, false);
		}

		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);

		con.setRequestProperty("Content-Type", contentType);

		OutputStream os = new BufferedOutputStream(con.getOutputStream());
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
		writer.write(jsonBody);
		writer.flush();
		writer.close();
		os.close();
		con.connect();
		return con;
	}

	/**
	 * Fetches get_url with a 15 s connect limit and a 10 s read limit. Returns the body with line
	 * breaks removed, or "" on any exception.
	 */
	public static String HttpGetRequest(String get_url) {

		String ret = "";

		BufferedReader reader = null;
		try {
			URL url = new URL(get_url);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.setDoInput(true);

			con.connect();

			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

			StringBuffer buffer = new StringBuffer("");

			String line = "";
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			// The finally block closes the reader again, which has no effect on an already closed
			// reader.
			reader.close();
			ret = buffer.toString();
		} catch (Exception e) {
			Logger.e(Tag, "", e, false);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.e(Tag, "", e, false);
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the open response stream, which the caller must read and close, or null after an
	 * IOException.
	 */
	public static InputStream HttpGetRequest2(String get_url) {

		InputStream ret = null;

		try {
			URL url = new URL(get_url);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.setDoInput(true);

			con.connect();
			ret = con.getInputStream();
		} catch (IOException e) {
			Logger.e("HTTPGet", "IOException", e, true);
		}


		return ret;
	}

	/**
	 * The cast throws for a plain http URL, and the catch below turns that into "".
	 */
	public static String HttpsGetRequest(String get_url) {
		String ret = "";

		BufferedReader reader = null;
		try {
			URL url = new URL(get_url);
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			// Use a TLS context backed by the platform's default trust managers
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, get_trust_manager(), new SecureRandom());

				con.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
				Logger.e(Tag, "", e, false);
			} catch (KeyManagementException e) {
				Logger.e(Tag, "", e, false);
			}

			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.setDoInput(true);

			con.connect();

			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

			StringBuffer buffer = new StringBuffer("");

			String line = "";
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();
			ret = buffer.toString();
		} catch (Exception e) {
			Logger.e(Tag, "", e, false);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.e(Tag, "", e, false);
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the open HTTPS response stream, or null after an IOException. Only IOException is
	 * caught, so the exception from casting a plain http URL reaches the caller.
	 */
	public static InputStream HttpsGetRequest2(String get_url) {

		InputStream ret = null;

		try {
			URL url = new URL(get_url);
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			// Use a TLS context backed by the platform's default trust managers
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, get_trust_manager(), new SecureRandom());

				con.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
				Logger.e(Tag, "", e, false);
			} catch (KeyManagementException e) {
				Logger.e(Tag, "", e, false);
			}

			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.setDoInput(true);

			con.connect();
			ret = con.getInputStream();
		} catch (IOException e) {
			Logger.e(Tag, "IOException", e, true);
		}


		return ret;
	}

	/**
	 * A null KeyStore makes the factory use the platform's installed CA certificates; returns null
	 * if the factory cannot be created.
	 */
	public static TrustManager[] get_trust_manager() {
		TrustManagerFactory trustManagerFactory = null;
		try {
			trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore)null);
			return trustManagerFactory.getTrustManagers();
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only when an active network reports itself connected and a request to a fixed public
	 * host answers 200 within the 5 s connect limit. Any other status, or an IOException, gives
	 * false.
	 */
	public static boolean isURLReachable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {   // Local area connection is available
			try {
				HttpURLConnection urlc =
						(HttpURLConnection) (new URL("http://google.com").openConnection());
				urlc.setConnectTimeout(5*1000);      // 5 s.
				urlc.connect();
				if (urlc.getResponseCode() == 200) {   // Successful response
					Logger.i(Tag, "ping success", true);
					return true;
				}
				else
					Logger.i(Tag, "ping failed", true);
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}
}
