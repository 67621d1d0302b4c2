/*
 * Robolectric test of the photo widget path, end to end. The widget button's broadcast is handed
 * to WidgetFotoButton, which opens the main screen flagged for a photo. The test picks the first
 * way to place the point, answers the camera screen with a JPEG it writes, and feeds the GPS a
 * position. It then checks the stored point and that the main screen finishes.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.lgt.widgets.WidgetFotoButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;

/**
 * Native graphics mode lets real bitmap work run on the test JPEG; ShadowPlayServices applies to
 * the classes of the instrumented Play services package.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class WidgetFotoButtonTest {

    @Test
    public void widgetButtonOpensTheMainScreenForAPhotoPointThatIsThenMade() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        ShadowLocationManager gps = RecordingFixture.gps(f.app);
        // The photo option is written to preferences before the widget is tapped.
        PreferenceManager.getDefaultSharedPreferences(f.app).edit().putString("pref_photo_create", "1").commit();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(f.app));
        int widget = widgets.createWidget(WidgetFotoButton.class, R.layout.widget_foto_layout);
        widgets.getViewFor(widget).findViewById(R.id.widget_btn_foto).performClick();
        Intent tap = null;
        // The widget click only records a broadcast, so the loop keeps the last one with the
        // widget's action, and the test delivers it to a new receiver itself.
        for (Intent sent : shadowOf(f.app).getBroadcastIntents())
            if (WidgetFotoButton.ACTION_WIDGET_FOTO_RECEIVER.equals(sent.getAction())) tap = sent;
        new WidgetFotoButton().onReceive(f.app, tap);
        Intent open = shadowOf(f.app).getNextStartedActivity();
        assertEquals(LiveGPSTracker.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("widget_photo", false));

        // the main screen goes straight to the photo point: how to fix it, then the camera
        LiveGPSTracker main = Robolectric.buildActivity(LiveGPSTracker.class, open).setup().get();
        ListView choices = null;
        // The choice list is taken from whichever shown dialog holds list_dlg; its first item is
        // then clicked.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.list_dlg) != null) choices = dialog.findViewById(R.id.list_dlg);
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The camera screen is given a file path; the test writes a 64 by 48 JPEG there with
        // location and time, then returns a name and a description.
        File photo = new File(camera.intent.getStringExtra("file"));
        PointsFixture.jpeg(photo, 64, 48, 55.75, 37.61, "2024:05:01 10:00:00");
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("name", "Gate").putExtra("desc", "North gate"));
        // resized into ToSend, the photo taken is removed; then the point waits for the GPS fix
        MainScreens.waitFor(() -> !photo.exists());
        assertTrue(new File(photo.getParent() + "/ToSend/" + photo.getName()).exists());
        // A status with four satellites and then a position update let the pending point be saved.
        gps.simulateGnssStatus(RecordingFixture.satellites(4));
        RecordingFixture.fix(gps, 55.75, 0, 0, 0);

        TravelManager.TravelPoint point = f.tm.getLastPointsById(f.tripId);
        // The trip's last point must have type 3, the given name and the photo's file name.
        assertEquals(3, point.getPointType());
        assertEquals("Gate", point.getNamePoint());
        assertEquals(photo.getName(), point.getImageFile());
        // opened from the widget, the main screen closes once the point is made
        assertTrue(main.isFinishing());
    }
}
