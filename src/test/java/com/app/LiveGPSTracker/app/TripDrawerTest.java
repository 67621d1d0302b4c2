/*
 * Robolectric tests of the trip drawer. setUp prepares a returning user with two added trips,
 * opens the main screen and keeps its trip list, and row() reads a bound row by its adapter
 * position. One test opens a second trip and checks that the pager swaps its pages. The other
 * opens a trip and drives its play and stop buttons, checking the service intents they send.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.screens.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer of trips: the list, opening a trip with its pages, the play and stop buttons. */
@RunWith(RobolectricTestRunner.class)
public class TripDrawerTest {

    private LiveGPSTracker main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        returningUser();
        addTrip("Lake");
        addTrip("Hills");
        main = open().get();
        list = main.findViewById(R.id.travel_list);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so rows
     * are read only after the list has been laid out.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void openingAnotherTripShowsItsMapStatisticsAndPoints() {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Three rows are expected, with Hills, the last trip added, at position 0, and a four-page
        // pager whose second page is a MainFragment.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Hills", ((TextView) row(0).findViewById(R.id.caption)).getText().toString());
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(main.getAdapterViewPager().getItem(1) instanceof MainFragment);

        row(1).findViewById(R.id.base_layout).performClick();
        // The views are laid out again before reading, so the title and pager show the trip just
        // opened, which has three pages: map, statistics and points.
        layout(main);

        assertEquals("Lake", ((TextView) main.findViewById(R.id.tbl_groupname)).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(main.getAdapterViewPager().getItem(0) instanceof MapFragment);
        assertTrue(main.getAdapterViewPager().getItem(1) instanceof StatFragment);
        assertTrue(main.getAdapterViewPager().getItem(2) instanceof PointFragment);
    }

    @Test
    public void playAndStopOnTheCurrentTripStartAndStopTheTracker() {
        row(1).findViewById(R.id.base_layout).performClick();
        layout(main);
        // After opening Lake, the row at position 0 is taken as the current trip and must show its
        // play controls.
        View current = row(0);
        assertEquals(View.VISIBLE, current.findViewById(R.id.play_layout).getVisibility());

        current.findViewById(R.id.play).performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GPSService.class.getName(), started.getComponent().getClassName());

        // The tracker is marked running first, so the stop click acts on a running tracker; after
        // it, the stop button is disabled.
        trackerRunning(true);
        current.findViewById(R.id.stop).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(current.findViewById(R.id.stop).isEnabled());
    }
}
