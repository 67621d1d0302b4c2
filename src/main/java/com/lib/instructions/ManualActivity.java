/*
 * Shows the help manual in a WebView. Each page is fetched and converted through HtmlLoader inside
 * the LoadUrl background task and loaded with its page address as base. Tapped links are
 * intercepted: portal topics are rewritten to their text form and loaded the same way, PDFs open
 * in an online viewer, mailto starts an email app, goback steps back through history and anything
 * else opens externally. curUrl and parentUrl are saved and restored with the WebView state.
 */
package com.lib.instructions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lib.customtools.CustomTools;
import com.lib.customtools.R;

public class ManualActivity extends Activity{

	private WebView webView;
	private final String Tag = "ManualActivity" ;
	private ProgressBar progressBar;
	private ImageButton backBtn, nextBtn, updateBtn;
	private String curUrl;
	/**
	 * Passed to HtmlLoader as the parent of the next page; LoadUrl then sets it to the page it
	 * just loaded.
	 */
	private String parentUrl;
	private HtmlLoader loader ;
	private int mode;
	private boolean isHosting;
	private String hostingPlatform;

	public ManualActivity()
	{
		mode = 0 ;
		curUrl = "" ;
		isHosting = false ;
		hostingPlatform = "" ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruction_layout);

		//Base parameters initialisation
		if (getIntent() != null && getIntent().getExtras() != null) {
			// Without extras, mode stays 0, which is HELP_RTT.
			mode = getIntent().getExtras().getInt("mode");
			isHosting = getIntent().getExtras().getBoolean("hosting");
			hostingPlatform = getIntent().getExtras().getString("platform");
		}

		//Views initialisation
		webView = findViewById(R.id.webview);
		progressBar = findViewById(R.id.progress);
		backBtn = findViewById(R.id.back_button);
		nextBtn = findViewById(R.id.forward_button);
		updateBtn = findViewById(R.id.update_button);

		//WebViewSettings
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDisplayZoomControls(true);

		//Load base url
		loader = new HtmlLoader(this, mode, isHosting, hostingPlatform);
		// On recreation the saved history is restored instead of fetching the page again.
		if (savedInstanceState != null)
		{
			curUrl = savedInstanceState.getString("url");
			webView.restoreState(savedInstanceState);
			parentUrl = savedInstanceState.getString("parent");
		}
		else
		{
			curUrl = loader.getRootUrl();
			parentUrl = "";
			new LoadUrl(curUrl).execute();
		}

		//Buttons' logic initialisation
		updateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the WebView cache does not touch the tariff cache in HtmlLoader's
				// preferences, so tariff text may still come from there.
				webView.clearCache(true);
				new LoadUrl(curUrl).execute();
			}
		});

		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (webView.canGoBack())
					webView.goBack();
			}
		});

		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (webView.canGoForward())
					webView.goForward();
			}
		});


		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true cancels the navigation, so without a connection a tap only shows
				// a toast.
				if (!CustomTools.haveNetworkConnection(getApplicationContext(), Tag))
				{
					CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_inent_connection));
					return true;
				}


				if (url.contains(".pdf"))
				{
					if (url.contains(".pdf")) {
						webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + url);
						return true;
					}
				} else if (url.startsWith("mailto:"))
				{
					Activity activity = ManualActivity.this;
					if (activity != null)
					{
						MailTo mt = MailTo.parse(url);
						Intent i = newEmailIntent(activity,
								mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
						activity.startActivity(i);
						view.reload();
						return true;
					}
				} else if (url.startsWith("goback:"))
				{
					// With no history, this case falls through to the default handling at the end.
					if (webView.canGoBack()) {
						webView.goBack();
						return true;
					}
				} else if (url.contains("manual-portal.example/forum/viewtopic.php")
						|| url.contains("manual-portal.example/phpb/viewtopic.php")) {
					// For example, viewtopic.php?f=1&t=2#p3 on the forum path becomes
					// viewtopic.php?f=1&t=2&p=3&type=text on the phpb path, over https.
					url = url.replace("forum", "phpb") + "&type=text";
					url = url.replace("http:", "https:");
					url = url.replace("#p", "&p=");
					curUrl = url;
					new LoadUrl(curUrl).execute();
					return true;
				}
				else
				{
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}
		});
	}

	private class LoadUrl extends AsyncTask<Void, Void, String>
	{
		private String url ;

		public LoadUrl(String startUrl)
		{
			url = startUrl ;
		}

		@Override
		protected String doInBackground(Void... voids) {
			// Removes a fragment together with everything up to the last &, so
			// v.php?t=2#x&type=text becomes v.php?t=2&type=text. The old parentUrl is passed
			// before this page is recorded as the next parent, and all of this runs off the UI
			// thread.
			String test = url.replaceAll("#.*&", "&");
			String parsed = loader.loadUrl(test, parentUrl);
			parsed = (loader.parseToHtml(parsed));
			parentUrl = test ;
			return parsed ;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The base URL drops &type=text so relative links resolve against the normal page,
			// while the history entry keeps the full url.
			webView.loadDataWithBaseURL(url.replace("&type=text", ""), s, "text/html", "utf-8", url);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("url", curUrl);
		bundle.putString("parent", parentUrl);
		webView.saveState(bundle);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack() && !curUrl.equals(loader.getRootUrl())) {
			webView.goBack();
			// goBack completes asynchronously, so the address is read 300 ms later and becomes
			// both the current page and the parent for later loads.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					curUrl = webView.getUrl() ;
					parentUrl = webView.getUrl() ;
				}
			}, 300);
		}
		else
			super.onBackPressed();
	}

	/**
	 * Builds an ACTION_SEND email of type message/rfc822. The recipient goes in as a one-element
	 * array and cc as a single string.
	 */
	private Intent newEmailIntent(Context context, String address, String subject,
								  String body, String cc) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc);
		intent.setType("message/rfc822");
		return intent;
	}

	/**
	 * These extra keys must match the ones read in onCreate.
	 */
	public static void start(Activity from, int mode, boolean is_hosting, String platform) {
		Intent intent = new Intent(from, ManualActivity.class);
		intent.putExtra("mode", mode);
		intent.putExtra("hosting", is_hosting);
		intent.putExtra("platform", platform);
		from.startActivity(intent);
	}
}
