/*
 * Shows a help manual inside a WebView, with toolbar, back, forward and refresh buttons. Callers
 * open it through start(), whose extras onCreate reads to build an HtmlLoader. LoadUrl fetches a
 * page through that loader in the background, turns it into HTML and hands it to the WebView. The
 * WebViewClient decides what happens to each clicked link. The fields curUrl and parentUrl track
 * the page being shown and the one loaded before it; both survive recreation through
 * onSaveInstanceState.
 */
package com.lib.instructions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lib.customtools.CustomTools;
import com.lib.customtools.R;

public class ManualAppCompatActivity extends AppCompatActivity {

    private final String Tag = "ManualActivity";

    /**
     * Passed to HtmlLoader; stays 0 when no extras arrive.
     */
    private int mode = 0;

    private ProgressBar progressBar;

    private ImageButton backBtn;

    private ImageButton nextBtn;

    private ImageButton updateBtn;

    /**
     * URL last fetched through LoadUrl or read back after a back press; the refresh button reloads
     * it and onBackPressed compares it with the root.
     */
    private String curUrl = "";

    private HtmlLoader loader;

    /**
     * URL of the previously fetched page, given to loader.loadUrl as its second argument and
     * replaced by each LoadUrl run.
     */
    private String parentUrl;

    private boolean isHosting = false;

    private String hostingPlatform = "";

    private Toolbar toolbar;

    private WebView webView;

    public ManualAppCompatActivity() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.instruction_compat_layout);

        // Without extras the defaults stay: mode 0, no hosting and an empty platform.
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            this.mode = getIntent().getExtras().getInt("mode");
            this.isHosting = getIntent().getExtras().getBoolean("hosting");
            this.hostingPlatform = getIntent().getExtras().getString("platform");
        }

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        this.webView = findViewById(R.id.webview);

        this.progressBar = findViewById(R.id.progress);
        this.backBtn = findViewById(R.id.back_button);
        this.nextBtn = findViewById(R.id.forward_button);
        this.updateBtn = findViewById(R.id.update_button);

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.webView.getSettings().setDisplayZoomControls(true);

        this.loader = new HtmlLoader(this, this.mode, this.isHosting, this.hostingPlatform);

        // On recreation the WebView restores its own history and page, so nothing is fetched
        // again; the root page is fetched only on a fresh start.
        if (savedInstanceState != null) {
            this.curUrl = savedInstanceState.getString("url");
            this.webView.restoreState(savedInstanceState);

            this.parentUrl = savedInstanceState.getString("parent");
        } else {
            this.curUrl = this.loader.getRootUrl();
            this.parentUrl = "";

            new LoadUrl(this.curUrl).execute();
        }

        // The loader fetches the current page again, and the cleared cache makes the web view load
        // its pictures anew.
        this.updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ManualAppCompatActivity.this.webView.clearCache(true);
                new LoadUrl(ManualAppCompatActivity.this.curUrl).execute();
            }
        });

        // The back and forward buttons move only through WebView history and leave curUrl
        // unchanged, so refresh still reloads the last page fetched through LoadUrl.
        this.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (ManualAppCompatActivity.this.webView.canGoBack()) {
                    ManualAppCompatActivity.this.webView.goBack();
                }
            }
        });

        this.nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (ManualAppCompatActivity.this.webView.canGoForward()) {
                    ManualAppCompatActivity.this.webView.goForward();
                }
            }
        });

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                // Returning true with no network keeps the WebView on the current page and shows
                // only a toast.
                if (!CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_inent_connection));
                    return true;
                }

                // This is a plain substring test, so a URL with ".pdf" anywhere in it, even in its
                // query, goes to the viewer.
                if (url.contains(".pdf")) {
                    if (url.contains(".pdf")) {
                        // pdf files are shown through the online viewer
                        final String directUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + url;

                        ManualAppCompatActivity.this.webView.loadUrl(directUrl);
                        return true;
                    }
                } else if (url.startsWith("mailto:")) {
                    final Activity activity = ManualAppCompatActivity.this;
                    if (activity != null) {
                        final MailTo mt = MailTo.parse(url);

                        final Intent i = ManualAppCompatActivity.this.newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());

                        activity.startActivity(i);
                        // The page is reloaded after the email app is started.
                        view.reload();
                        return true;
                    }
                } else if (url.startsWith("goback:")) {
                    final WebView webView = ManualAppCompatActivity.this.webView;
                    if (webView.canGoBack()) {
                        ManualAppCompatActivity.this.webView.goBack();
                        return true;
                    }
                } else if (url.contains("routelog.example/forum/viewtopic.php") || url.contains("routelog.example/phpb/viewtopic.php")) {

                    String urlForum = url;
                    urlForum = urlForum.replace("forum", "phpb");
                    urlForum = urlForum + "&type=text";
                    urlForum = urlForum.replace("http:", "https:");
                    urlForum = urlForum.replace("#p", "&p=");

                    ManualAppCompatActivity.this.curUrl = urlForum;
                    new LoadUrl(ManualAppCompatActivity.this.curUrl).execute();

                    return true;
                } else {
                    // Any other link is handed to an outside app and never opens inside the
                    // WebView.
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (final ActivityNotFoundException e) {
                        // no installed app handles this link, so it is ignored
                    }
                    return true;
                }

                // Reached when a goback: link finds no history, so the WebView handles that URL
                // itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (ManualAppCompatActivity.this.progressBar != null) {
                    ManualAppCompatActivity.this.progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (ManualAppCompatActivity.this.progressBar != null) {
                    ManualAppCompatActivity.this.progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", this.curUrl);
        outState.putString("parent", this.parentUrl);
        this.webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {

        // Back steps through WebView history unless the shown page is the root. At the root, or
        // with no history, the activity closes.
        if ((this.webView.canGoBack()) && !this.curUrl.equals(this.loader.getRootUrl())) {
            this.webView.goBack();

            // the url is read after a short delay so that the web view has updated it
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both fields take the page now shown, so the next LoadUrl passes it as the
                    // parent.
                    ManualAppCompatActivity.this.curUrl = ManualAppCompatActivity.this.webView.getUrl();
                    ManualAppCompatActivity.this.parentUrl = ManualAppCompatActivity.this.webView.getUrl();
                }
            }, 300);

        } else {
            super.onBackPressed();
        }
    }

    private Intent newEmailIntent(final Context context, final String address, final String subject, final String body, final String cc) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The address and cc each go in as a single-element array, and the message/rfc822 type
        // narrows the chooser to email apps.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * The extra keys must match the ones onCreate reads, or the manual opens with default values.
     */
    public static void start(final Activity activity, final int mode, final boolean isHosting, final String hostingPlatform) {
        final Intent intent = new Intent(activity, ManualAppCompatActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("hosting", isHosting);
        intent.putExtra("platform", hostingPlatform);
        activity.startActivity(intent);
    }

    // Loads and parses a page in the background and shows the result in the web view
    private class LoadUrl extends AsyncTask<Void, Void, String> {
        private String url;

        public LoadUrl(final String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(final Void... params) {
            // The greedy pattern removes everything from '#' to the last '&', e.g.
            // "a?t=5#p12&type=text" becomes "a?t=5&type=text".
            final String loadeadURL = this.url.replaceAll("#.*&", "&");
            String res = "";
            // The loader receives the parent as it stood before this load. The next line then
            // makes this URL the parent for the following load; that write happens on the
            // background thread.
            final String root = ManualAppCompatActivity.this.loader.loadUrl(loadeadURL, ManualAppCompatActivity.this.parentUrl);
            res = ManualAppCompatActivity.this.loader.parseToHtml(root);
            ManualAppCompatActivity.this.parentUrl = loadeadURL;
            return res;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // Dropping "&type=text" from the base URL makes relative links resolve against the
            // plain page address. The full URL is kept as the history entry.
            ManualAppCompatActivity.this.webView.loadDataWithBaseURL(this.url.replace("&type=text", ""), result, "text/html", "utf-8", this.url);
        }
    }
}
