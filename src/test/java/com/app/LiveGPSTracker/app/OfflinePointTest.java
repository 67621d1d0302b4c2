/*
 * Drives the main screen's time-point and text-point buttons with a simulated GPS and checks the
 * point each one stores in the current trip. Each test builds a PointsFixture trip and opens the
 * main screen through mainScreen, which also keeps the ShadowLocationManager in gps. It then picks
 * the first choice of the point dialog and feeds one fix through fix. The stored point is read
 * back with getLastPointsById for the fixture's trip.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Time and text points of the main screen's buttons while the recording service is stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class OfflinePointTest {

    private ShadowLocationManager gps;

    private LiveGPSTracker mainScreen(PointsFixture f) {
        // Kept in a field so that fix pushes locations into this same shadow location manager;
        // mainScreen must therefore run before fix.
        gps = RecordingFixture.gps(f.app);
        return MainScreens.open().get();
    }

    /** The way to fix the point: the first choice waits for a GPS fix. */
    private static void waitForGps() {
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list_dlg);
        // performItemClick needs a row view, so one is built from the adapter for position 0 and
        // clicked as item 0.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
    }

    private void fix(double lat) {
        // A GNSS status with four satellites goes out before the location; the fix carries only
        // the latitude, with the other three arguments zero.
        gps.simulateGnssStatus(RecordingFixture.satellites(4));
        RecordingFixture.fix(gps, lat, 0, 0, 0);
    }

    @Test
    public void timePointTakesTheNextGpsFix() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        LiveGPSTracker main = mainScreen(f);

        main.findViewById(R.id.btn_crpoint).performClick();
        waitForGps();
        fix(55.7539);

        TravelManager.TravelPoint point = f.tm.getLastPointsById(f.tripId);
        assertEquals(1, point.getPointType());
        assertEquals(55.7539, point.getLatitude(), 1e-6);
        // The expected name is built at assertion time from the same GPSService time and date
        // helpers, joined by a slash.
        assertEquals(GPSService.getCurrentTime(":", 2) + "/" + GPSService.getCurrentDate("-"), point.getNamePoint());
    }

    @Test
    public void textPointKeepsItsNameDescriptionAndIcon() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        LiveGPSTracker main = mainScreen(f);

        main.findViewById(R.id.btn_textpoint).performClick();
        waitForGps();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.text_point_edit_name)).setText("Spring");
        ((EditText) form.findViewById(R.id.text_point_edit_description)).setText("Cold water");
        // the tent of the full icon list (code 14)
        form.findViewById(R.id.btn_icons_more).performClick();
        ListView icons = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Position 10 of the full list is clicked, yet the icon code asserted below is 14, so list
        // position and stored icon code are not the same number.
        icons.performItemClick(icons.getAdapter().getView(10, null, icons), 10, 10);
        form.findViewById(R.id.btn_text_point_confirm).performClick();
        fix(55.76);

        TravelManager.TravelPoint point = f.tm.getLastPointsById(f.tripId);
        assertEquals(2, point.getPointType());
        assertEquals("Spring", point.getNamePoint());
        assertEquals("Cold water", point.getDescPoint());
        assertEquals(14, point.getIconPoint());
        assertEquals(55.76, point.getLatitude(), 1e-6);
    }
}
