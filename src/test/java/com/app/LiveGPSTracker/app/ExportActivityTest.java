/*
 * Robolectric tests of ExportActivity writing a stored trip to a file. setUp stores a trip named
 * Two days with three points on each of two days, flushes them to the database and keeps the trip
 * id. Each test opens the export screen, either from the main screen's file entry or with an
 * id-and-name intent. It then picks format, name and days, presses export, waits for the
 * completion toast and reads the file from the trip's folder.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    /**
     * The app's travel store, reused to write points, locate the trip folder and read the result.
     */
    private TravelManager tm;
    /**
     * Id of the trip that setUp fills. It goes into the intent and into the default file name.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        MainScreens.returningUser(false); // the export runs on the app's own WorkManager
        tm = MainScreens.travels();
        id = MainScreens.addTrip("Two days").getId();
        // start is in seconds, five days before now. Each point sits at start + day·86400 + i·60,
        // so day 1 falls four days ago and day 2 three days ago.
        long start = System.currentTimeMillis() / 1000 - 5 * 86400;
        // day 1 at latitude 55.x, day 2 at 56.x
        for (int day = 1; day <= 2; day++) {
            for (int i = 0; i < 3; i++) {
                TravelManager.TravelPoint p = new TravelManager.TravelPoint();
                p.setChildCode(day);
                // The latitude steps by a tenth per point. Day 1 gives 55.0, 55.1, 55.2 and day 2
                // gives 56.0, 56.1, 56.2, which is how the tests tell the days apart in the
                // output.
                p.setLatitude(54 + day + i / 10.0);
                p.setLongitude(37.6);
                p.setAltitude(100);
                long t = start + day * 86400 + i * 60;
                p.setUnixtime(t);
                // The date and time field formatters take milliseconds, hence t * 1000.
                p.setmDate(TravelManager.getDateFieldFormat(t * 1000));
                p.setmTime(TravelManager.getTimeFieldFormat(t * 1000));
                tm.writePoint(p);
            }
        }
        // Called once after all six writePoint calls, before any test reads the trip.
        tm.writeCacheToDB();
    }

    private ExportActivity open() {
        // Builds the export screen directly with the trip's id and name as extras, unlike the
        // first test, which replays the main screen's intent. setup() runs it through create,
        // start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("id", id).putExtra("name", "Two days");
        return Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
    }

    /** Waits for the export's work, which ends with the screen's "complete" toast. */
    private static void exported(ExportActivity export) {
        MainScreens.waitFor(() -> export.getString(R.string.notify_load_track_complete).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** From the main screen's file entry, the newest day (ticked at the start) is exported to GPX in the trip's folder, with a notification and a toast. */
    @Test
    public void newestDayIsExportedToGpx() throws Exception {
        LiveGPSTracker main = MainScreens.open().get();
        // The file entry sub_file starts ExportActivity. Its recorded intent is replayed so the
        // screen gets exactly the extras the main screen sent.
        main.findViewById(R.id.sub_file).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        // One day is selected at the start. The file must hold day 2's 56.0 point and no 55.0
        // point, so the preselected day is the newest.
        assertEquals(export.getString(R.string.days_select_text) + " 1", ((TextView) export.findViewById(R.id.day_text)).getText().toString());
        export.findViewById(R.id.export_button).performClick();
        exported(export);

        // With no typed name, the file is travel_<id>.gpx in the trip's folder.
        File gpx = new File(tm.getTravelPath(id), "travel_" + id + ".gpx");
        String text = read(gpx);
        assertTrue(text, text.contains("<trkpt lat=\"56.0\""));
        assertTrue(text, text.contains("<trkpt lat=\"56.0\" lon=\"37.6\">\n<ele>100.0</ele>\n<time>")); // the schema's order
        assertFalse(text, text.contains("lat=\"55.0\""));
        assertTrue(text, text.contains("<name>Two days</name>"));
        // The completion text appears both in the first notification's "android.text" extra, the
        // value of Notification.EXTRA_TEXT, and in the latest toast.
        NotificationManager nm = (NotificationManager) export.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(export.getString(R.string.notify_load_track_complete),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        assertEquals(export.getString(R.string.notify_load_track_complete), ShadowToast.getTextOfLatestToast());
    }

    /** Days ticked in the dialog ("Day 1" is the last row) are exported to PLT under the name typed. */
    @Test
    public void chosenDaysAreExportedToPlt() throws Exception {
        // Opened with the id-and-name intent. The fourth spinner entry is then chosen, and the
        // file checked at the end has the .plt extension.
        ExportActivity export = open();
        ((Spinner) export.findViewById(R.id.type_spinner)).setSelection(3);
        export.findViewById(R.id.file_layout).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((TextView) name.findViewById(R.id.group_edit_name)).setText("my\"trip");
        // The typed name contains a double quote, which is dropped from the shown file name, so
        // my"trip becomes mytrip.
        name.findViewById(R.id.name_sett_button).performClick();
        assertEquals("mytrip", ((TextView) export.findViewById(R.id.filename_text)).getText().toString());

        export.findViewById(R.id.day_layout).performClick();
        Dialog days = ShadowDialog.getLatestDialog();
        ListView list = days.findViewById(R.id.list_dlg);
        // Row 0 is day 2, the newest one and ticked at the start. Row 1 is day 1.
        assertEquals(export.getString(R.string.day_caption) + " 1", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(0); // untick day 2
        shadowOf(list).performItemClick(1); // tick day 1
        days.findViewById(R.id.apply_btn_dlg).performClick();
        export.findViewById(R.id.export_button).performClick();
        exported(export);

        String text = read(new File(tm.getTravelPath(id), "mytrip.plt"));
        // Day 1's first point is written as 55.0, 37.6, 1, then the altitude: 100 m / 0.3048 ≈
        // 328.08 ft, written as 328. No day 2 row may appear.
        assertTrue(text, text.contains("55.0, 37.6, 1, 328,")); // 100 m in feet
        assertFalse(text, text.contains("56.0, 37.6"));
    }
}
