/*
 * Tests how Activity_Web handles map downloads, using Robolectric's DownloadManager shadow. setUp
 * opens the page with a map folder taken from a TemporaryFolder. tapMapLink has the WebViewClient
 * handle a .map URL, which must queue a request and store its id under "download_ids". Each test
 * then sends DownloadManager broadcasts to the app's own package and reads the dialog the activity
 * shows: either the success message with the ids cleared, or, after a notification tap and a
 * confirmed cancel, the dropped message with the file deleted.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** Map file download: a .map link of the download page goes to DownloadManager, into the map folder. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWebTest {
    /**
     * Each test gets a new directory, and JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private SharedPreferences settings;
    private DownloadManager manager;
    private File folder;
    private Activity_Web activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Runs before every test, so each test has its own folder, activity and DownloadManager
        // state.
        folder = tmp.newFolder("maps");
        Intent intent = new Intent(app, Activity_Web.class)
                .setData(Uri.parse("https://maps.example/maps/"))
                .putExtra("map_folder", folder.getPath());
        activity = Robolectric.buildActivity(Activity_Web.class, intent).setup().get();
    }

    /** Taps a .map link of the page: the download is queued and its id kept. */
    private long tapMapLink() {
        WebView web = activity.findViewById(R.id.web_view);
        // A true return means the activity takes the link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://maps.example/maps/europe/andorra.map"));
        String ids = settings.getString("download_ids", "");
        // The whole stored string is parsed as one long, which works only while exactly one
        // download id is stored.
        return Long.parseLong(ids);
    }

    private void send(Intent intent) {
        // setPackage makes the broadcast go only to this app's receivers; idling the looper
        // delivers it before the caller's checks.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapLinkIsDownloadedIntoTheMapFolderAndItsEndIsShown() {
        long id = tapMapLink();
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // The destination is the map folder plus the last segment of the URL:
        // ".../europe/andorra.map" gives <folder>/andorra.map, without the "europe" part.
        assertEquals(Uri.parse("file://" + folder.getPath() + "/andorra.map"), shadowOf(request).getDestination());

        // The status is set before the completion broadcast, so the activity finds the download
        // successful when it receives it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.map_download_success, "andorra.map", folder.getPath()),
                ((TextView) dialog.findViewById(R.id.Alert_Message)).getText().toString());
        // A null default tells an empty stored value apart from a removed key; the list must be
        // emptied to "".
        assertEquals("", settings.getString("download_ids", null));
    }

    @Test
    public void tapOnTheDownloadNotificationOffersToCancelIt() throws Exception {
        long id = tapMapLink();
        // A file at the download's destination lets the test check later that the dropped
        // download's file is deleted.
        new File(folder, "andorra.map").createNewFile();
        send(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{id}));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.map_cancel_load), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the cancel must remove the request from the DownloadManager.
        assertEquals(0, shadowOf(manager).getRequestCount());

        // The removed download ends as dropped: its part is deleted.
        send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion broadcast for the removed id must end in the dropped message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.map_download_dropped),
                ((TextView) dialog.findViewById(R.id.Alert_Message)).getText().toString());
        assertTrue(!new File(folder, "andorra.map").exists());
    }
}
