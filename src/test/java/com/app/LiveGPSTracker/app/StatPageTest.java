/*
 * Tests the statistics page of the main screen. One test checks the figures of a three-point
 * recorded trip and that sharing carries the shown distance. The other checks that a trip whose
 * track is only on the server offers to load it, and that loading brings its points into local
 * storage. Trips and screens come from the MainScreens helpers; waitFor polls until asynchronous
 * loading shows its result.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The statistics page of a trip. */
@RunWith(RobolectricTestRunner.class)
public class StatPageTest {

    @Before
    public void setUp() throws Exception {
        returningUser();
    }

    /**
     * Reads a TextView's text on the given page.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theFiguresOfTheRecordedTripAndTheirShare() throws Exception {
        addTrip("Walk");
        TravelManager tm = travels();
        tm.startTravel();
        // Seconds. The points lie 0.001° of latitude apart (about 111 m) and 60 s apart: 0.22 km
        // over 120 s.
        long start = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 3; i++) {
            TravelManager.TravelPoint p = new TravelManager.TravelPoint();
            p.setLatitude(55.750 + i * 0.001);
            p.setLongitude(37.6);
            p.setUnixtime(start + 60 * i);
            p.setmDate(TravelManager.getDateFieldFormat((start + 60 * i) * 1000));
            p.setmTime(TravelManager.getTimeFieldFormat((start + 60 * i) * 1000));
            p.setChildCode(tm.getChildCode());
            tm.writePoint(p);
        }
        tm.stopTravel();
        LiveGPSTracker main = open().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        View page = main.getAdapterViewPager().getStatFragment().getView();
        // The figures appear once the page has loaded them, so the test waits for the count of 3.
        waitFor(() -> text(page, R.id.stat_points).startsWith("3 /"));

        assertEquals("Walk", text(page, R.id.stat_name));
        // The decimal separator follows the locale, so either "." or "," is accepted.
        assertTrue(text(page, R.id.stat_distance), text(page, R.id.stat_distance).matches("0[.,]22"));
        // 120 s shown as hours and minutes.
        assertEquals("00:02", text(page, R.id.stat_time));
        page.findViewById(R.id.stat_share_button).performClick();
        // The started activity is a chooser that wraps the share intent in EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(text(page, R.id.stat_distance)));
    }

    @Test
    public void aTripWhoseTrackIsOnTheServerOffersToLoadItOnItsPage() throws Exception {
        signIn();
        TravelManager.Travel lake = addServerTrip("Lake");
        addServerPoint(lake, "Pier");
        addTrip("Hills");
        // Set explicitly before the screen opens, so the result does not depend on the stored
        // default.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("no_track_dialog_show", false).commit();
        LiveGPSTracker main = open().get();
        RecyclerView list = main.findViewById(R.id.travel_list);
        // The assertions below show that position 1 holds the server trip Lake.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Lays out the screen so the click's effect reaches the statistics view.
        layout(main);
        View notice = main.getAdapterViewPager().getStatFragment().getView().findViewById(R.id.stat_no_track);
        waitFor(() -> notice.getVisibility() == View.VISIBLE);

        notice.performClick();
        // The toast confirms the track load finished before the stored points are read.
        waitFor(() -> main.getString(R.string.notify_load_track_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Pier", travels().getPointsById(lake.getId()).get(0).getNamePoint());
    }
}
