/*
 * Drives the map settings screen through its preference list. A click on the folder entry opens a
 * FileChooserDialog, its New button asks for a name in an AlertDialog, and confirming must create
 * the folder under external storage and store its path under "pref_mapsforge_folder". A click on
 * the download entry must then start Activity_Web with that path in the "map_folder" extra.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Map settings: the offline map folder is chosen (here made) with the folder chooser and the download page gets it. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsMapTest {

    /**
     * Clicks every row whose Preference key equals the given key, not just the first, and skips
     * rows that are not Preference objects. The looper is idled afterwards so any dialog or
     * activity the click posts is there for the caller.
     */
    private static void click(Activity_Settings_Map activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                shadowOf(list).performItemClick(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of a view tree for the first Button whose shown text equals text exactly.
     * It returns null when none matches, in which case the caller's performClick throws
     * NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    @Test
    public void newOfflineMapFolderIsKeptAndGivenToTheDownloadPage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_Settings_Map activity = Robolectric.buildActivity(Activity_Settings_Map.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        click(activity, "pref_mapsforge_folder");
        FileChooserDialog chooser = (FileChooserDialog) ShadowDialog.getLatestDialog();
        // The button is found by its visible label, so this step relies on the chooser showing the
        // English text "New".
        button(chooser.getWindow().getDecorView(), "New").performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("maps");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the folder creation and the preference update run before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // The chooser is expected to start at the external storage root, so the new folder is
        // "maps" directly under it.
        String folder = new File(Environment.getExternalStorageDirectory(), "maps").getPath();
        assertTrue(new File(folder).isDirectory());
        // The empty default makes the assertion fail if the preference was never written.
        assertEquals(folder, PreferenceManager.getDefaultSharedPreferences(app).getString("pref_mapsforge_folder", ""));

        click(activity, "pref_mapsforge_download");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Web.class.getName(), web.getComponent().getClassName());
        assertEquals(folder, web.getStringExtra("map_folder"));
    }
}
