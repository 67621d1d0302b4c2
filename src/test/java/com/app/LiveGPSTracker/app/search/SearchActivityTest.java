/*
 * Checks that a rectangle drawn over the search screen's map picks out only the trip points that
 * lie under it. The test stores one trip with two points through the application's TravelManager,
 * then opens SearchActivity and turns on the painting surface with the draw button. It feeds a
 * down, move and up gesture to the surface and presses search. Finally it reads the result text
 * and the titles of the Marker overlays on the osmdroid MapView.
 */
package com.app.LiveGPSTracker.app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.TravelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Search in a zone drawn over the map of the current trip. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Builds a point that differs from the other only in latitude and name; the longitude is
     * fixed, so both points sit on one meridian. The unix time is derived from the latitude, e.g.
     * 55.75 gives 1700000000 + 55750 = 1700055750, so the points get different times. The date
     * field is formatted from that time in milliseconds, hence the multiplication by 1000.
     */
    private static TravelManager.TravelPoint point(double lat, String name) {
        TravelManager.TravelPoint p = new TravelManager.TravelPoint();
        p.setChildCode(1);
        p.setPointType(2);
        p.setLatitude(lat);
        p.setLongitude(37.61);
        p.setNamePoint(name);
        p.setUnixtime(1700000000L + (long) (lat * 1000));
        p.setmDate(TravelManager.getDateFieldFormat(p.getUnixtime() * 1000));
        return p;
    }

    /**
     * The down time and event time are 0 and the meta state is 0; the same helper makes all three
     * actions of the gesture.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void zoneDrawnOnTheMapFindsTheTripsPointsInIt() {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        // The storage permission is granted before anything is written through the manager.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TravelManager tm = app.getTravelManager();
        TravelManager.Travel trip = new TravelManager.Travel();
        trip.setTravelName("Trip");
        // The trip is added before its points are written; the two points are 0.01 degree of
        // latitude apart.
        tm.addLocalTravel(trip);
        tm.writePoint(point(55.75, "Inside"));
        tm.writePoint(point(55.76, "Outside"));

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.draw_button).performClick();
        // Runs the work the click posted on the main looper, so the surface's visibility is read
        // after the click has taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        CustomPaintingSurface surface = activity.findViewById(R.id.paint_surface);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // Renders the surface once onto an offscreen bitmap of its own size, before any touch
        // reaches it.
        surface.draw(new Canvas(Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888)));

        // A new zone (drawn from outside the offered one) of 200 x 200 px around the map's
        // centre, where the first point is; the second is about 1 km north of it.
        float cx = surface.getWidth() / 2f, cy = surface.getHeight() / 2f;
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 100, cy - 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + 100, cy + 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx + 100, cy + 100));
        // The search is pressed only after ACTION_UP has closed the gesture.
        activity.findViewById(R.id.search_button).performClick();

        TextView result = activity.findViewById(R.id.result_text);
        // The expected text is the search_found string formatted with a count of 1.
        assertEquals(activity.getString(R.string.search_found, 1), result.getText().toString());
        // The MapView is taken as the first child of map_container.
        MapView map = (MapView) ((FrameLayout) activity.findViewById(R.id.map_container)).getChildAt(0);
        List<String> found = new ArrayList<>();
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker)
                found.add(((Marker) o).getTitle());
        assertEquals(1, found.size());
        assertEquals("Inside", found.get(0));
        // After the search the painting surface is expected to be hidden again.
        assertTrue(surface.getVisibility() != View.VISIBLE);
    }
}
