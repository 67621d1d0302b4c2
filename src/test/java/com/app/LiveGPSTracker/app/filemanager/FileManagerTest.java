/*
 * Robolectric tests of the file manager reached from a trip's statistics page. setUp fills the
 * trip's folder with a Log directory and two text files. openFiles() brings up the FileManager
 * fragment, and row() finds a listed entry by its name. One test opens, shares, deletes and
 * browses entries; the other checks that a selection holding a .db file is refused.
 */
package com.app.LiveGPSTracker.app.filemanager;

import static com.app.LiveGPSTracker.app.MainScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.MainScreens;
import com.app.LiveGPSTracker.app.StatFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private LiveGPSTracker main;
    /**
     * The trip's own folder, where the test files are written and where the file manager starts.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        MainScreens.returningUser();
        folder = new File(MainScreens.travels().getTravelPath(MainScreens.addTrip("Files").getId()));
        new File(folder, "Log").mkdirs();
        write(new File(folder, "notes.txt"));
        write(new File(folder, "track.gpx"));
        main = MainScreens.open().get();
    }

    /**
     * Writes a short text naming the file; parent folders are made first, so a file in a new
     * folder can be written.
     */
    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("data of " + file.getName());
        }
    }

    /** The stats page's file manager, opened on the trip's folder. */
    private FileManager openFiles() {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Page 2 is the statistics page; idle() lets the pager attach it before the fragments are
        // searched.
        idle();
        StatFragment stat = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StatFragment) stat = (StatFragment) f;
        }
        stat.requireView().findViewById(R.id.stat_files_button).performClick();
        idle();
        // The manager is a child of the statistics fragment under the tag "filemanager", and it
        // must open on the trip's folder.
        FileManager files = (FileManager) stat.getChildFragmentManager().findFragmentByTag("filemanager");
        assertEquals(folder.getPath(), files.getCurrentDir());
        return files;
    }

    private static View row(FileManager files, String name) {
        RecyclerView list = files.requireView().findViewById(R.id.file_list);
        // RecyclerView creates child rows only once laid out, so the list is measured and laid out
        // on a 1000 by 3000 area before getChildAt looks at the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_name_textview)).getText().toString().equals(name)) return row;
        }
        // When no row matches, the test fails with the name it was looking for.
        throw new AssertionError("no row " + name);
    }

    /** In the trip's folder a file opens in a viewer, selected files are shared, and deleted after a yes. */
    @Test
    public void filesOpenShareAndDelete() throws Exception {
        FileManager files = openFiles();
        RecyclerView list = files.requireView().findViewById(R.id.file_list);
        // Three entries are listed: the Log folder and the two files.
        assertEquals(3, list.getAdapter().getItemCount());

        row(files, "notes.txt").performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/*", view.getType());
        assertEquals("com.example.android.fileprovider", view.getData().getAuthority());

        // The long click starts a selection and the plain click then adds track.gpx, so the share
        // sends two streams.
        row(files, "notes.txt").performLongClick();
        row(files, "track.gpx").performClick();
        files.requireView().findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());

        files.requireView().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(folder, "notes.txt").exists());
        assertFalse(new File(folder, "track.gpx").exists());
        // After the delete, only Log remains and the navigation bar is hidden.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, files.requireView().findViewById(R.id.navigation).getVisibility());

        row(files, "Log").performClick();
        // Clicking a folder enters it, and the back button returns to the trip's folder.
        assertEquals(new File(folder, "Log").getPath(), files.getCurrentDir());
        files.requireView().findViewById(R.id.back_button).performClick();
        assertEquals(folder.getPath(), files.getCurrentDir());
    }

    /** A selection that holds a database file is not deleted. */
    @Test
    public void databaseIsNotDeleted() throws Exception {
        write(new File(folder, "copy.db"));
        FileManager files = openFiles();
        row(files, "copy.db").performLongClick();
        row(files, "notes.txt").performClick();
        files.requireView().findViewById(R.id.delete_button).performClick();
        AlertDialog deny = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete shows an error dialog instead of a confirmation, and neither selected file is
        // removed.
        assertEquals(main.getString(R.string.delete_fm_error), ((TextView) deny.findViewById(android.R.id.message)).getText().toString());
        assertTrue(new File(folder, "copy.db").exists());
        assertTrue(new File(folder, "notes.txt").exists());
    }
}
