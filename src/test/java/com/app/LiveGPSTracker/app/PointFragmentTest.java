/*
 * Drives the points page of the main screen, the PointFragment on page 3 of its ViewPager, over
 * trips made with PointsFixture. openPoints opens the main screen and turns to that page, and page
 * finds the fragment. list lays the fragment's RecyclerView out by hand so that card view holders
 * exist, and names and card read the cards through it. The tests cover the sort buttons and the
 * order the point page takes over from them, deleting selected points locally and on the server,
 * and importing photos chosen in the document picker as photo points.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointFragmentTest {

    /** The main screen turned to the points page of the current trip. */
    private static LiveGPSTracker openPoints() {
        LiveGPSTracker main = MainScreens.open().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        // Idling the main looper lets the page change and the creation of the fragment's view run
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static PointFragment page(LiveGPSTracker main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof PointFragment) return (PointFragment) fragment;
        // Fails the test when the fragment manager holds no PointFragment.
        throw new AssertionError("no point page");
    }

    private static RecyclerView list(LiveGPSTracker main) {
        RecyclerView list = page(main).getView().findViewById(R.id.points_recycle);
        // Measures and lays out at exactly 1000 by 3000 px on every call, so cards bound since the
        // last call get view holders; without a layout, findViewHolderForAdapterPosition finds
        // none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** The names on the cards, top down, once the list shows count points. */
    private static List<String> names(LiveGPSTracker main, int count) {
        // Waits until the adapter holds count items, then lays the list out again before reading
        // the cards.
        MainScreens.waitFor(() -> list(main).getAdapter().getItemCount() == count);
        RecyclerView list = list(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++)
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.point_name_text)).getText().toString());
        return names;
    }

    private static View card(LiveGPSTracker main, int position) {
        return list(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.point_cardview);
    }

    @Test
    public void sortButtonsOrderTheListAndTheOrderIsKept() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        f.point(1, "Bridge", "", 55.75);
        f.point(2, "Camp", "", 55.76);
        f.photoPoint("Arch", "photo_1.jpg", 40, 20);
        LiveGPSTracker main = openPoints();
        View view = page(main).getView();

        view.findViewById(R.id.sort_button_image).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.sort_layout).getVisibility());
        view.findViewById(R.id.b4).performClick();
        // The points were made in the order Bridge, Camp, Arch; b4, b3 and b5 each give a
        // different order of them, and each order is checked in full.
        assertEquals(Arrays.asList("Arch", "Bridge", "Camp"), names(main, 3));
        view.findViewById(R.id.b3).performClick();
        assertEquals(Arrays.asList("Arch", "Camp", "Bridge"), names(main, 3));
        view.findViewById(R.id.b5).performClick();
        assertEquals(Arrays.asList("Camp", "Bridge", "Arch"), names(main, 3));

        // the point page pages through the points in the same order
        card(main, 0).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        PointActivity pointPage = Robolectric.buildActivity(PointActivity.class, open).setup().get();
        // The page opened from card 0 indexes points as the list shows them after b5: position 0
        // is Camp and position 1 is Bridge.
        assertEquals("Bridge", pointPage.getPoint(1).getNamePoint());
        assertEquals("Camp", pointPage.getPoint(0).getNamePoint());
    }

    @Test
    public void selectedPointsAreDeletedHereAndOnTheServer() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        f.signInWithTripOnServer();
        TravelManager.TravelPoint sent = f.point(2, "Sent", "", 55.75);
        // Only Sent is put on the server, so the delete must reach it there, while Local and Kept
        // stay local.
        f.tm.updatePoint(f.trip(), sent, "setpoint", null);
        f.point(2, "Local", "", 55.76);
        f.point(2, "Kept", "", 55.77);
        LiveGPSTracker main = openPoints();
        page(main).getView().findViewById(R.id.b4).performClick();
        assertEquals(Arrays.asList("Kept", "Local", "Sent"), names(main, 3));

        // A long click on Local starts the selection and a plain click on Sent adds it, which
        // leaves Kept unselected.
        card(main, 1).performLongClick();
        card(main, 2).performClick();
        page(main).getView().findViewById(R.id.del_button_image).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.apply_btn_dlg).performClick();

        assertEquals(Arrays.asList("Kept"), names(main, 1));
        assertEquals(1, f.tm.getPointsById(f.tripId).size());
        String server = f.tm.updatePoint(f.trip(), sent, "getpoint", null);
        // The server's getpoint reply for Sent is checked for result 1007 after the delete.
        assertEquals("1007", new JSONArray(server).getJSONObject(0).getString("result"));
    }

    @Test
    public void pickedPhotosBecomePhotoPointsAtTheirGpsPosition() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        MediaStub.install();
        File one = PointsFixture.jpeg(new File(f.app.getCacheDir(), "IMG_1.jpg"), 64, 48, 55.751244, 37.618423, "2024:05:01 10:00:00");
        // Two photos with EXIF positions in opposite hemispheres, taken on different days.
        File two = PointsFixture.jpeg(new File(f.app.getCacheDir(), "IMG_2.jpg"), 64, 48, -33.856784, 151.215297, "2024:05:02 09:30:00");
        LiveGPSTracker main = openPoints();

        page(main).getView().findViewById(R.id.add_button_image).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an OPEN_DOCUMENT request; the answer carries both picks as ClipData
        // document URIs rather than as the intent's data.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        ClipData picked = ClipData.newRawUri("", MediaStub.document(one));
        picked.addItem(new ClipData.Item(MediaStub.document(two)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, result);

        assertEquals(2, names(main, 2).size());
        ArrayList<TravelManager.TravelPoint> points = f.tm.getPointsById(f.tripId);
        assertEquals(3, points.get(0).getPointType());
        // EXIF stores coordinates as rational degrees, minutes and seconds, so the read-back
        // positions are compared within 1e-5.
        assertEquals(55.751244, points.get(0).getLatitude(), 1e-5);
        assertEquals(-33.856784, points.get(1).getLatitude(), 1e-5);
        assertEquals(151.215297, points.get(1).getLongitude(), 1e-5);
        assertEquals(2, points.get(1).getChildCode());
        // The second photo is copied under its own name into the trip's ToSend folder.
        assertTrue(new File(f.tm.getTravelPath(f.tripId) + "/ToSend/IMG_2.jpg").exists());
    }
}
