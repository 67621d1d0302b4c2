package com.lib.instructions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.app.LiveGPSTracker.app.MainScreens;
import com.lib.customtools.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** Waits for the page after {@code previous} that the viewer's loader hands to its WebView. */
    private static String nextPage(Activity activity, ShadowWebView.LoadDataWithBaseURL previous) {
        WebView webView = activity.findViewById(R.id.webview);
        return MainScreens.await(() -> {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
            return page != null && page != previous ? page.data : null;
        });
    }

    /** Presses update and waits for the page the loader hands over after the shown one. */
    private static String updated(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(webView).getLastLoadDataWithBaseURL();
        activity.findViewById(R.id.update_button).performClick();
        return nextPage(activity, shown);
    }

    private static Intent manual(Class<? extends Activity> viewer, int mode) {
        return new Intent(RuntimeEnvironment.getApplication(), viewer)
                .putExtra("mode", mode).putExtra("hosting", false).putExtra("platform", "");
    }

    /** The root topic comes from the server as windows-1251 BBCode and is shown as HTML; its links open through the loader, as does update. */
    @Test
    public void manualTopicsAreShownAndLinked() throws Exception {
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class, manual(ManualActivity.class, HtmlLoader.HELP_RTT)).setup().get();
        String html = nextPage(activity, null);
        assertTrue(html, html.contains("<b>Manual</b>"));
        assertTrue(html, html.contains("<li>Create a trip"));
        assertTrue(html, html.contains("Руководство пользователя"));
        String link = "https://manual-portal.example/forum/viewtopic.php?f=57&t=896";
        assertTrue(html, html.contains("href=\"" + link + "\""));

        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL root = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        html = nextPage(activity, root);
        assertTrue(html, html.contains("<b>Sending the trips</b>"));

        // update fetches the shown topic again through the loader
        html = updated(activity);
        assertTrue(html, html.contains("<b>Sending the trips</b>"));
    }

    /** The tariff topic loses its heading and is kept for the next opening. */
    @Test
    public void tariffTopicIsCached() throws Exception {
        ManualAppCompatActivity activity = Robolectric.buildActivity(ManualAppCompatActivity.class,
                manual(ManualAppCompatActivity.class, HtmlLoader.HELP_MD_TARIFF)).setup().get();
        String html = nextPage(activity, null);
        assertTrue(html, html.contains("<b>Тарифы</b><br>One device: free."));
        assertTrue(html, !html.contains("Tariffs"));
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(activity).getString("help_tariff_data", "").contains("One device"));

        // update goes through the loader, which serves the kept topic
        assertEquals(html, updated(activity));
    }
}
