/*
 * Tests the update flow against the server that StubServer starts. Clicking the first row of the
 * update settings must launch Ask_Dlg with the new version in its message. The dialog's APK button
 * must download the file into the app folder and start an install intent that points to it through
 * the FileProvider. A second test checks that the versions list opens a dialog with a version's
 * change text.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.lorvito.updater.Ask_Dlg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Before
    public void setUp() throws Exception {
        // Started before each test, so every request below reaches it.
        StubServer.start();
        // AsyncTasks run at once on the calling thread, and what they post to the main thread
        // waits until idle() runs the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The update check finds the server's newer version; its APK is downloaded and handed to the installer. */
    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        Activity_Settings_UpdatePO settings = Robolectric.buildActivity(Activity_Settings_UpdatePO.class).setup().get();
        // Row 0 is expected to be the update check entry.
        shadowOf(settings.getListView()).performItemClick(0); // pref_check_update
        idle();
        // The dialog activity is started from the application context, so it is looked up on the
        // application's shadow rather than the activity's.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Ask_Dlg.class.getName(), ask.getComponent().getClassName());
        // The message is the new_version string followed by the server's version, " 3.2".
        assertEquals(settings.getString(R.string.new_version) + " 3.2", ask.getStringExtra("dlg_message"));

        // Ask_Dlg is built from the same intent and shows its question in a Dialog.
        Ask_Dlg dlg = Robolectric.buildActivity(Ask_Dlg.class, ask).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ask.getStringExtra("dlg_message"), ((TextView) dialog.findViewById(com.lorvito.updater.R.id.dlg_text)).getText().toString());
        dialog.findViewById(com.lorvito.updater.R.id.update_from_apk).performClick();
        idle();

        String folder = PreferenceManager.getDefaultSharedPreferences(settings).getString("prefs_app_folder", "");
        File apk = new File(folder, "lgta.apk");
        // The downloaded length must equal the "file_size" extra; the -1 default fails the check
        // if the extra is missing.
        assertEquals(ask.getLongExtra("file_size", -1), apk.length());
        Intent install = shadowOf(dlg).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is offered through a content URI of the app's FileProvider authority, and the
        // read-permission flag lets the installer open it.
        assertEquals("com.app.LiveGPSTracker.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/lgta.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The list of versions shows each version's changes. */
    @Test
    public void versionChangesAreShown() {
        Activity_VersionsList list = Robolectric.buildActivity(Activity_VersionsList.class).setup().get();
        assertEquals(list.getString(R.string.pref_changes_list_title), list.getSupportActionBar().getTitle().toString());
        android.widget.ListView versions = list.findViewById(R.id.list_view);
        shadowOf(versions).performItemClick(0);
        Dialog changes = ShadowDialog.getLatestDialog();
        // Row 0 is expected to be version 1.0, with change text starting "The first version".
        assertEquals(list.getString(R.string.version_cap) + " 1.0", ((TextView) changes.findViewById(com.lorvito.updater.R.id.version_name)).getText().toString());
        assertTrue(((TextView) changes.findViewById(com.lorvito.updater.R.id.change_text)).getText().toString().startsWith("The first version"));
    }
}
