/*
 * Checks that Activity_Map, opened with a point_type extra, centres on the stored lostlat/lostlon
 * and takes a confirmed tap as the new position. On OK it writes that position back to the same
 * preferences and returns RESULT_OK with the same point_type.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking the place of a point made without a fix. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapTest {

    @Test
    public void tappedPlaceBecomesTheLastPositionAndThePointTypeComesBack() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored as strings; the map centre is then checked against the latitude within 1e-4.
        settings.edit().putString("lostlat", "55.75").putString("lostlon", "37.61").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Map.class).putExtra("point_type", 2);
        Activity_Map activity = Robolectric.buildActivity(Activity_Map.class, intent).setup().get();
        // Runs the work posted to the main looper, so the map view is inside map_container before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = (MapView) ((FrameLayout) activity.findViewById(R.id.map_container)).getChildAt(0);
        assertEquals(55.75, map.getMapCenter().getLatitude(), 1e-4);

        Point centre = map.getProjection().toPixels(map.getMapCenter(), null);
        // The expected place comes from the same projection, 60 px right of and 40 px above the
        // centre, so the assertions don't depend on the zoom level.
        IGeoPoint place = map.getProjection().fromPixels(centre.x + 60, centre.y - 40);
        // The tap goes through the overlay manager as a confirmed single tap, with an ACTION_UP
        // event at that pixel.
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, centre.x + 60, centre.y - 40, 0), map);
        activity.findViewById(R.id.ok_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("point_type", -1));
        // The stored strings must parse back to the projected coordinates within 1e-9.
        assertEquals(place.getLatitude(), Double.parseDouble(settings.getString("lostlat", "")), 1e-9);
        assertEquals(place.getLongitude(), Double.parseDouble(settings.getString("lostlon", "")), 1e-9);
    }
}
