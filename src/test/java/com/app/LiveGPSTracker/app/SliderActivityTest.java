/*
 * Tests the photo slider opened from a point page. The trip holds two photo points and one text
 * point. Tapping the photo starts SliderActivity for a result, and its position counts only the
 * trip's photos, so it shows "1/2". After paging to the second photo and pressing back, the
 * returned result makes the point page show that point.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SliderActivityTest {

    @Test
    public void tapOnThePhotoPagesThroughTheTripsPhotosAndBackSelectsTheLastOne() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        TravelManager.TravelPoint first = f.photoPoint("Tower", "photo_1.jpg", 40, 20);
        TravelManager.TravelPoint second = f.photoPoint("Lake", "photo_2.jpg", 40, 20);
        // A text point, left out of the slider's count.
        f.point(2, "Bridge", "", 55.76);
        Intent open = new Intent(f.app, PointActivity.class).putExtra("point", new Gson().toJson(first)).putExtra("id", f.tripId);
        PointActivity pointPage = Robolectric.buildActivity(PointActivity.class, open).setup().get();
        // Lets main-looper tasks due within 400 ms run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        pointPage.findViewById(R.id.image).performClick();
        ShadowActivity.IntentForResult started = shadowOf(pointPage).getNextStartedActivityForResult();
        // The slider is built from the very intent the page asked to start for a result.
        SliderActivity slider = Robolectric.buildActivity(SliderActivity.class, started.intent).setup().get();
        assertEquals("1/2", ((TextView) slider.findViewById(R.id.position_text)).getText().toString());
        ((ViewPager) slider.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals("2/2", ((TextView) slider.findViewById(R.id.position_text)).getText().toString());
        assertEquals("Lake", ((TextView) slider.findViewById(R.id.name_text)).getText().toString());
        // Back returns RESULT_OK with the selected photo in the result intent.
        slider.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(slider).getResultCode());
        // The slider's result is handed back to the page with the request intent the page sent.
        shadowOf(pointPage).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(slider).getResultIntent());
        assertEquals("Lake", ((TextView) pointPage.findViewById(R.id.name_text)).getText().toString());
        // The page now holds the second photo point, not just its name.
        assertEquals(second.getId(), pointPage.getPoint().getId());
    }
}
