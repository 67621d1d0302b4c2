/*
 * Fetches help pages as forum-markup text over HTTP and turns them into a complete HTML page.
 * loadUrl records the requested address, then either takes tariff help from a preferences cache or
 * calls httpRequest, which decodes, unescapes and adds back-links to the parent page. parseToHtml
 * converts bracketed tags to HTML, sending single tags through replace, and wraps the result in a
 * document; it rebrands portal links when a hosting platform is set. loadUrl must run first,
 * because the loadedUrl it sets decides how newlines and lists are rendered.
 */
package com.lib.instructions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtmlLoader
{	
	/**
	 * Help-type codes. Only HELP_RTT and HELP_MD_TARIFF get a root address, and HELP_MD_TARIFF
	 * also enables caching and removal of forward links.
	 */
	public static final int HELP_RTT = 0 ;
	public static final int HELP_LGT = 1 ;
	public static final int HELP_MD = 2 ;
	public static final int HELP_MD_TARIFF = 3 ;
	/**
	 * Stays null for the other help types, so loadedUrl.equals(rootUrl) is false and every page is
	 * treated as a child page.
	 */
	private String rootUrl;
	
	private static final String Tag = "HtmlLoader" ;
	/**
	 * The address last passed to loadUrl, compared with rootUrl to tell the start page from child
	 * pages.
	 */
	private String loadedUrl;
	private Context context;
	private HashMap<String, String> bbCodes;
	private boolean isHosting;
	private String hostingPlatform;
	private int helpType;

	public HtmlLoader(Context context, int help_type, boolean isHosting, String hosting_platform)
	{
		loadedUrl = "" ;
		helpType = -1 ;
		this.isHosting = false ;
		hostingPlatform = "" ;
		this.context = context;
		bbCodes = new HashMap<>();
		if (help_type == HELP_RTT)
			rootUrl = "https://manual-portal.example/phpb/"
					+ "viewtopic.php?f=57&t=895&type=text";
		if (help_type == HELP_MD_TARIFF)
			rootUrl = "https://manual-portal.example/phpb/"
					+ "viewtopic.php?f=30&t=601&type=text";
		helpType = help_type ;
		this.isHosting = isHosting ;
		this.hostingPlatform = hosting_platform ;
	}
	
	public String loadUrl(String source_adr, String parentAdr)
	{
		this.loadedUrl = source_adr ;
		String received = "" ;
		// Tariff text is reused when it is non-empty and was stored less than 1000*60*60*3 =
		// 10,800,000 ms (three hours) ago. Stored two hours ago, the cached text is returned;
		// stored four hours ago, a new request is made.
		if (helpType == HELP_MD_TARIFF)
		{
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			long lastLoadTime = sharedPreferences.getLong("help_tariff_time", 0);
			if (System.currentTimeMillis() - lastLoadTime < 1000*60*60*3 
					&& !sharedPreferences.getString("help_tariff_data", "").equals(""))
				received = sharedPreferences.getString("help_tariff_data", "");
			else
			{
				received = httpRequest(source_adr, parentAdr) ;
				// Text and time are stored after every request, even an empty result, and the
				// non-empty check above makes an empty one trigger a new fetch next time.
				sharedPreferences.edit()
						.putString("help_tariff_data", received).commit();
				sharedPreferences.edit()
						.putLong("help_tariff_time", System.currentTimeMillis()).commit();
			}
		}
		else
			received = httpRequest(source_adr, parentAdr) ;
		return received ;

	}

	public String getRootUrl()
	{
		return rootUrl;
	}
	
	/**
	 * Finds each bracketed token in source, in order. Positions come from source, but edits are
	 * plain text replacements on ret, so each edit hits every identical occurrence. Paired tags
	 * (image or img, anchor, hideatt) use four position markers in which zero means not yet seen.
	 */
	public String parseToHtml(String source) {
	    	int end_bbCode = 0, start_bbCode = 0;
	    	String pattern = "(\\[)(.*?)(\\])";
	    	int end_anchorCode = 0, start_anchorCode = 0;
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(source);

			String ret = source ;
			while(m.find()) {
			    String bbCode = source.substring(m.start(), m.end());

			    if (bbCode.matches("(\\[image)(.*?)(\\])")
						|| bbCode.matches("(\\[/image)(.*?)(\\])")
						|| bbCode.matches("(\\[img)(.*?)(\\])")
						|| bbCode.matches("(\\[/img)(.*?)(\\])"))
			    {

					// An opening tag records its span and a closing tag records its own. Once both
					// are set, the whole span, e.g. [img]pic.png[/img], becomes one img element
					// whose src is the enclosed text with http: upgraded and escaped.
					if (bbCode.matches("(\\[image)(.*?)(\\])")
							|| bbCode.matches("(\\[img)(.*?)(\\])")) {
						end_anchorCode = m.end();
						start_anchorCode = m.start();
					}
					if (bbCode.matches("(\\[/image)(.*?)(\\])")
							|| bbCode.matches("(\\[/img)(.*?)(\\])")) {
						start_bbCode = m.start();
						end_bbCode = m.end();
					}
					if (end_anchorCode != 0 && start_bbCode != 0) {
						bbCode = "<img src=\"" + escapeAttribute(source.substring(end_anchorCode, start_bbCode).replace("http:", "https:")) + "\"" +
								"style = \"max-width: 100%\" " +
								"width=\"auto\"" +
								"\"/>";
						Logger.i("HtmlLoader", bbCode, false);
						ret = ret.replace(source.substring(start_anchorCode, end_bbCode), bbCode);
						// The markers are reset so the next pair is matched from scratch.
						end_anchorCode = 0;
						start_anchorCode = 0;
						end_bbCode = 0;
						start_bbCode = 0;
					}
				}
			else if (bbCode.matches("(\\[hideatt)(.*?)(\\])")
						 || bbCode.matches("(\\[/hideatt)(.*?)(\\])"))
				{
					// hideatt blocks share the outer start/end markers with image and anchor tags
					if (bbCode.matches("(\\[hideatt)(.*?)(\\])")) {
						start_anchorCode = m.start();
					}
					if (bbCode.matches("(\\[/hideatt)(.*?)(\\])")) {
						end_bbCode = m.end();
					}
					// The whole block, its tags included, is removed from the output.
					if (start_anchorCode != 0 && end_bbCode != 0) {
						Logger.i("HtmlLoader","hideatt removed", false);
						ret = ret.replace(source.substring(start_anchorCode, end_bbCode), "");
						start_anchorCode = 0;
						end_bbCode = 0;
					}
				}
			else if (bbCode.matches("(\\[anchor)(.*?)(\\])")
						|| bbCode.matches("(\\[/anchor)(.*?)(\\])"))
				{
					if (bbCode.matches("(\\[anchor)(.*?)(\\])")) {
						end_anchorCode = m.end();
						start_anchorCode = m.start();
					}

					if (bbCode.matches("(\\[/anchor)(.*?)(\\])")) {
						start_bbCode = m.start();
						end_bbCode = m.end();
					}

					// Pairs the same way as images, but the enclosed text becomes an anchor name
					// that goto links point at.
					if (end_anchorCode != 0 && start_bbCode != 0) {
						bbCode = "<a name=\"" + escapeAttribute(source.substring(end_anchorCode, start_bbCode).replace("http:", "https:")) + "\"" + "</a>";
						Logger.i("HtmlLoader", bbCode, false);
						ret = ret.replace(source.substring(start_anchorCode, end_bbCode), bbCode);
						end_anchorCode = 0;
						start_anchorCode = 0;
						end_bbCode = 0;
						start_bbCode = 0;
					}
				}
			 else
				{
					// Single tags are converted only while no paired block is open. Tags inside an
					// open block stay as they are and vanish when the whole block is replaced.
					if (start_anchorCode == 0 && end_bbCode == 0)
						ret = ret.replace(bbCode, replace(bbCode));
				}
			}

			// On a non-tariff start page only doubled newlines become breaks. The tariff start
			// page first loses its leading 73 characters and then has every newline converted, as
			// on all other pages.
			if (loadedUrl.equals(rootUrl))
			{
				if (helpType != HELP_MD_TARIFF)
					ret = ret.replace("\n\n", "<br>");
				else
					ret = ret.substring(73, ret.length()).replace("\n", "<br>");
			}

			else
				ret = ret.replace("\n", "<br>");

			// With hosting on and a non-empty platform name, the portal contact address is removed
			// and portal links and mentions are rewritten to the platform over http.
			String resultHtml = "" +
					"<!DOCTYPE html>\n" +
					"<html>\n" +
					" <head>\n"+ ""+
					"<meta http-equiv=\"Cache-Control\" content=\"public\" />\n"+
					"<meta http-equiv=\"Cache-Control\" content=\"max-age=604800, must-revalidate\" />\n" +
					"   <title></title>\n"+
					"   <meta charset=\"utf-8\">\n"+
					" </head>\n"+
					" <body style=\"background-color:#dddddd;\">\n" +
					((isHosting && hostingPlatform.length() != 0) ?
							ret
									.replace("contact@manual-portal.example", "")
									.replace("https://manual-portal.example/default.php?ch=soft&pid=rttandr", "http://" + hostingPlatform + "/index.php?mod=settings&rme=d&trrd=1&trrd1=9")
									.replace(">manual-portal.example<", ">" + hostingPlatform + "<")
									.replace(" manual-portal.example ", " " + hostingPlatform + " ")
									.replace("href=\"https://manual-portal.example\"", "href=\"http://" + hostingPlatform + "\"")
									.replace(">https://manual-portal.example</a>", ">http://" + hostingPlatform + "</a>")
							:
							ret
					) +
							"\n" +
					" </body> \n" +
					"</html>" ;
			Logger.i("HtmlLoader", source.length() + "/" + resultHtml.length(), false);
	    	return resultHtml;
	}
	
	/**
	 * Escapes double quotes and angle brackets so inserted text stays inside the attribute;
	 * ampersands are left unchanged.
	 */
	private static String escapeAttribute(String value)
	{
		return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Maps one token to HTML and returns it unchanged when no case matches. Simple tags such as
	 * [b:x] and [*:x] need a colon right after the name. Color, size and goto take the second
	 * piece of a split on = or colon: [color=#0080FF:2s6vkwqw] splits into [color, #0080FF and
	 * 2s6vkwqw], which gives #0080FF.
	 */
	private String replace(String s)
	{
		String ret = s ;
		if (s.matches("(\\[color)(.*?)(\\])")) {
			ret = "<span style=\"color:" + escapeAttribute(s.split("=|:")[1]) + "\">";
		}
		else if (s.matches("(\\[/color)(.*?)(\\])")) {
			ret = "</span>";
		}
		else if (s.matches("(\\[url)(.*?)(\\])")) {
			// The greedy pattern runs from = to the last colon, and the delimiters are then
			// trimmed, so [url=goback:PAGE:2s6vkwqw] gives goback:PAGE. Without a colon after =
			// the href stays empty.
			String pattern = "=.+:";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(s);

			String href = "";
			while (m.find()) {
				href = m.group();
			}
			if (href.length() > 0) {
				href = href.substring(1, href.length() - 1);
				if (isHosting && hostingPlatform.length() != 0 && href.equals("https://manual-portal.example"))
					href = href.replace("https://manual-portal.example", "http://" + hostingPlatform);
			}
			// One particular forum topic becomes a hidden link to # instead of a real link.
			ret = "<a href=\"" + (href.contains("manual-portal.example/forum/viewtopic.php?f=28&t=467") ? "#" + "\" style=\"height: 0px;" + "width: 0px;" + "visibility:hidden;" : escapeAttribute(href))
					+ "\">";
		}
		else if (s.matches("(\\[/url)(.*?)(\\])")) {
			ret = "</a>";
		}
		else if (s.matches("(\\[size)(.*?)(\\])")) {
			ret = "<span style=\"font-size: " + escapeAttribute(s.split("=|:")[1]) + "%; line-height: normal\">";
		}
		else if (s.matches("(\\[/size)(.*?)(\\])")) {
			ret = "</span>";
		}
		else if (s.matches("(\\[b:)(.*?)(\\])")) {
			ret = "<b>";
		}
		else if (s.matches("(\\[/b:)(.*?)(\\])")) {
			ret = "</b>";
		}
		else if (s.matches("(\\[u:)(.*?)(\\])")) {
			ret = "<u>";
		}
		else if (s.matches("(\\[/u:)(.*?)(\\])")) {
			ret = "</u>";
		}
		else if (s.matches("(\\[i:)(.*?)(\\])")) {
			ret = "<i>";
		}
		else if (s.matches("(\\[/i:)(.*?)(\\])")) {
			ret = "</i>";
		}
		else if (s.matches("(\\[list)(.*?)(\\])")) {
			// Lists on the start page get extra line height.
			if (loadedUrl.equals(rootUrl)) {
				ret = "<ul style=\"line-height:1.5\">";
			}
			else {
				ret = "<ul>";
			}
		}
		else if (s.matches("(\\[/list)(.*?)(\\])")) {
			ret = "</ul>";
		}
		else if (s.matches("(\\[\\*:)(.*?)(\\])")) {
			ret = "<li>";
		}
		else if (s.matches("(\\[/\\*:)(.*?)(\\])")) {
			ret = "</li>";
		}
		else if (s.matches("(\\[goto)(.*?)(\\])")) {
			String href = s.split("=|:")[1];
			ret = "<a href=\"#" + escapeAttribute(href) + "\">";
		}
		else if (s.matches("(\\[/goto)(.*?)(\\])")) {
			ret = "</a>";
		}
		Logger.i(Tag, ret, false);
		return ret;
	}
	
	
	/**
	 * Sends a GET with a 15 s connect and 10 s read timeout and reads the body as windows-1251 in
	 * 1024-char chunks until read returns -1. Any exception is logged and processing carries on
	 * with the text read so far, usually empty. Entities are then unescaped, the smilies
	 * placeholder is filled in and every http: becomes https:.
	 */
	private String httpRequest(String source_adr, String parentAdr)
	{
		String received = "" ;
	    HttpURLConnection connection = null;
	    try {
	        connection = (HttpURLConnection) new URL(source_adr).openConnection();
	        connection.setReadTimeout(10000);
	        connection.setConnectTimeout(15000);
	        connection.setRequestMethod("GET");
	        connection.setRequestProperty("Content-Type", "text/plain; charset=windows-1251");
	        connection.setDoInput(true);
	        connection.connect();

	        Reader reader = new InputStreamReader(connection.getInputStream(), "windows-1251");
			final char[] buffer = new char[1024];
			StringBuilder out = new StringBuilder();
			for (;;) {
				int rsz = reader.read(buffer, 0, buffer.length);
				if (rsz < 0)
					break;
				out.append(buffer, 0, rsz);
			}
			received = out.toString();
	    } catch (Exception e) {
			Logger.e(Tag, "", e, false);
	    }
	    received = StringEscapeUtils.unescapeHtml4(received)
				.replace("{SMILIES_PATH}", "https://manual-portal.example/forum/images/smilies")
				.replace("http:", "https:") ;

		String last = received ;

		// Child pages whose parent is neither empty nor the start page get a way back. Each
		// forward-style link is found in received, replaced in last and rewritten as a goback link
		// to parentAdr. If there is none, coloured goback links are added above and below the
		// text.
		if (!loadedUrl.equals(rootUrl) && parentAdr.length() != 0
				&& !parentAdr.equals(rootUrl))
		{
			boolean replaced = false ;
			Pattern pattern = Pattern.compile("(\\[url)(.*?)(\\])(<< Перейти)(.*?)()(\\[/url)(.*?)(\\])") ;
			Matcher matcher = pattern.matcher(received) ;
			while (matcher.find())
			{
				last = last.replace(received.substring(matcher.start(), matcher.end()),
						"[url=goback:" + parentAdr + ":2s6vkwqw]<< Вернуться к статье[/url:2s6vkwqw]");
				replaced = true ;
			}

			if (!replaced)
				received = "[color=#0080FF:2s6vkwqw][url=goback:\"" + parentAdr + "\":2s6vkwqw]<< Вернуться к статье[/url:2s6vkwqw]" +
						"[/color:2s6vkwqw]" + "\n\n" + last + "\n\n" +
					"[color=#0080FF:2s6vkwqw][url=goback:\"" + parentAdr + "\":2s6vkwqw]<< Вернуться к статье[/url:2s6vkwqw]" +
						"[/color:2s6vkwqw]" + "\n" ;
			else
				received = last ;

		}

		// For tariff help these forward-style links are removed instead.
		if (helpType == HELP_MD_TARIFF)
		{
			last = received ;
			Pattern pattern = Pattern.compile("(\\[url)(.*?)(\\])(<< Перейти)(.*?)()(\\[/url)(.*?)(\\])") ;
			Matcher matcher = pattern.matcher(received) ;
			while (matcher.find())
			{
				last = last.replace(received.substring(matcher.start(), matcher.end()), "");
			}
			received = last ;
		}
		return received ;
	}

	
}
