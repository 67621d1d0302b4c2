/*
 * Tests TravelManager storage and its server sync. A recorded trip keeps its points and statistics
 * when the store is opened again with newTravelManager. Imported photos get day numbers (child
 * codes) in date order, and later days are renumbered around a new date. A trip uploaded to the
 * stub server loads into a store in a fresh folder. A finish made offline is reported with code 3
 * and succeeds once the network returns. Server calls answer through listeners, and await from
 * MainScreens polls the AtomicReference they fill.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.TestAccounts;

@RunWith(RobolectricTestRunner.class)
public class TravelManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private App_Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        app = (App_Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Builds a point of the given type; its date and time fields come from unixtime × 1000 ms.
     */
    private static TravelManager.TravelPoint point(int type, double lat, long unixtime) {
        TravelManager.TravelPoint p = new TravelManager.TravelPoint();
        p.setPointType(type);
        p.setLatitude(lat);
        p.setLongitude(37.6);
        p.setUnixtime(unixtime);
        p.setmDate(TravelManager.getDateFieldFormat(unixtime * 1000));
        p.setmTime(TravelManager.getTimeFieldFormat(unixtime * 1000));
        return p;
    }

    private static TravelManager.Travel travel(TravelManager tm, String name) {
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName(name);
        // A local site id; the server answers with a mapping from it to its own id.
        travel.setSiteId(tm.getLastSiteId());
        travel.setCreated(System.currentTimeMillis());
        return travel;
    }

    /** addTravel, then the result of the server: {code, values}. */
    private static Object[] addTravel(TravelManager tm, TravelManager.Travel travel) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Registered before addTravel so the asynchronous reply cannot be missed.
        tm.addOnAddTravelListener((code, values) -> result.set(new Object[]{code, values}));
        tm.addTravel(travel);
        return await(result::get);
    }

    @Test
    public void recordedTripKeepsItsPointsAndStatisticsWhenTheStoreIsOpenedAgain() {
        TravelManager tm = app.getTravelManager();
        // A fresh store reports result 0.
        assertEquals(0, tm.getResult());
        tm.addLocalTravel(travel(tm, "Walk"));
        assertTrue(tm.startTravel());
        long start = System.currentTimeMillis() / 1000;
        // three track points about 111 m and 60 s apart, and a text point
        for (int i = 0; i < 3; i++) {
            TravelManager.TravelPoint p = point(0, 55.750 + i * 0.001, start + 60 * i);
            p.setChildCode(tm.getChildCode());
            tm.writePoint(p);
        }
        // One second after the last track point, at +120 s.
        TravelManager.TravelPoint text = point(2, 55.752, start + 121);
        text.setChildCode(tm.getChildCode());
        text.setNamePoint("Bridge");
        tm.writePoint(text);
        tm.stopTravel();

        TravelManager reopened = app.newTravelManager();
        TravelManager.Travel trip = reopened.getCurrentTravel();
        assertEquals("Walk", trip.getTravelName());
        assertTrue(trip.isDataPresent());
        TravelManager.TravelStatInfo info = reopened.getTravelInfoById(trip.getId());
        // Two steps of 0.001° of latitude, about 111.2 m each, give 222.4 m ± 1.
        assertEquals(222.4, info.getDistanceWay(), 1);
        // 120 s from the first to the last track point; the text point at +121 s does not count.
        assertEquals(120, info.getTimeWay());
        assertEquals(1, reopened.getChildCodeById(trip.getId()));
        ArrayList<TravelManager.TravelPoint> points = reopened.getPointsById(trip.getId());
        // getPointsById returns only the text point; the three track points are counted by
        // getPointCount.
        assertEquals(1, points.size());
        assertEquals("Bridge", points.get(0).getNamePoint());
        assertEquals(3, reopened.getPointCount(trip.getId()).getTrackPoints());
    }

    /** Imports a photo point of this time the way the share screen does; returns its day. */
    private static int importPhoto(TravelManager tm, int travelId, long unixtime) {
        TravelManager.TravelPoint photo = point(3, 55.76, unixtime);
        // Empty date and time fields, as on import; findChildCode places the photo by its unixtime
        // alone.
        photo.setmDate("");
        photo.setmTime("");
        TravelManager.PointPosition position = tm.findChildCode(unixtime, travelId);
        photo.setChildCode(position.childCode);
        tm.createPointFromPhoto(photo, travelId, position.endDay);
        return position.childCode;
    }

    @Test
    public void importedPhotoOfANewDateBecomesADayInDateOrder() {
        TravelManager tm = app.getTravelManager();
        tm.addLocalTravel(travel(tm, "Tour"));
        int id = tm.getCurrentTravel().getId();
        // first lies ten days back, in seconds.
        long day = 86400, first = System.currentTimeMillis() / 1000 - 10 * day;
        // recorded on the first and the third date: days 1 and 2
        for (int d = 0; d < 2; d++) {
            // Points on the first and third dates, with child codes 1 and 2.
            TravelManager.TravelPoint p = point(1, 55.75, first + 2 * d * day);
            p.setChildCode(d + 1);
            tm.writePoint(p);
        }
        // A photo on the first date joins day 1.
        assertEquals(1, importPhoto(tm, id, first + 60));
        // A photo on the second date becomes day 2, and the third-date point moves to day 3.
        assertEquals(2, importPhoto(tm, id, first + day));
        // A photo after every recorded date becomes day 4.
        assertEquals(4, importPhoto(tm, id, first + 3 * day));
        assertEquals(4, tm.getChildCodeById(id));
        ArrayList<TravelManager.TravelPoint> points = tm.getPointsById(id);
        int[] days = new int[points.size()];
        for (int i = 0; i < days.length; i++) days[i] = points.get(i).getChildCode();
        // In time order: the first-date point and photo (1, 1), the second-date photo (2), the
        // renumbered point (3) and the last photo (4).
        assertEquals("[1, 1, 2, 3, 4]", java.util.Arrays.toString(days));
    }

    @Test
    public void tripUploadedToTheServerLoadsBackIntoAnEmptyStore() throws Exception {
        MainScreens.signIn();
        TravelManager tm = app.getTravelManager();
        TravelManager.Travel travel = travel(tm, "Lake");
        int localSiteId = travel.getSiteId();
        Object[] added = addTravel(tm, travel);
        // Code 0 means success; the values map the local site id, as a string, to the server's id.
        assertEquals(0, added[0]);
        int siteId = Integer.parseInt(((HashMap<String, String>) added[1]).get(String.valueOf(localSiteId)));
        assertTrue(siteId > 100);
        TravelManager.Travel stored = tm.getCurrentTravel();
        assertEquals(siteId, stored.getSiteId());
        TravelManager.TravelPoint text = point(2, 55.75, System.currentTimeMillis() / 1000);
        text.setChildCode(1);
        text.setNamePoint("Pier");
        assertTrue(tm.updatePoint(stored, text, "setpoint", null).contains("1000"));

        // another phone: an empty store
        settings.edit().putString("prefs_app_folder", tmp.newFolder().getPath()).commit();
        TravelManager fresh = app.newTravelManager();
        // Even the empty store counts one trip, so after loading, Lake sits at index 1.
        assertEquals(1, fresh.getTravelsCount());
        AtomicReference<String> list = new AtomicReference<>();
        // The callback receives a string; await waits until it is set.
        fresh.loadTravelsFromServer(list::set);
        await(list::get);
        TravelManager.Travel loaded = fresh.getTravelsList().get(1);
        assertEquals("Lake", loaded.getTravelName());
        assertEquals(siteId, loaded.getSiteId());
        ArrayList<TravelManager.Travel> toLoad = new ArrayList<>();
        toLoad.add(loaded);
        AtomicReference<ArrayList<TravelManager.Travel>> failed = new AtomicReference<>();
        new TravelManager.LoadTrackTask(app, toLoad, fresh, new TravelManager.OnLoadTrackListener() {
            @Override
            public void onProgressUpdate(int progress, int total) {
            }

            @Override
            public void onLoadCompete(ArrayList<TravelManager.Travel> list) {
                // The listener is handed the trips that failed to load, so an empty list means the
                // track loaded.
                failed.set(list);
            }
        }, true).execute();
        assertTrue(await(failed::get).isEmpty());
        ArrayList<TravelManager.TravelPoint> points = fresh.getPointsById(loaded.getId());
        assertEquals(1, points.size());
        assertEquals("Pier", points.get(0).getNamePoint());
        // The loaded point keeps its server id, and its send id is 1.
        assertEquals(text.getSiteid(), points.get(0).getSiteid());
        assertEquals(1, points.get(0).getSendId());
        assertTrue(fresh.getTravelById(loaded.getId()).isDataPresent());
    }

    @Test
    public void finishWithoutNetworkIsLeftToTheQueueAndDoneLaterOnTheServer() throws Exception {
        MainScreens.signIn();
        TravelManager tm = app.getTravelManager();
        addTravel(tm, travel(tm, "Hill"));
        TravelManager.Travel trip = tm.getCurrentTravel();
        int siteId = trip.getSiteId();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no networks and no active network info, the manager sees the phone as offline.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);

        AtomicReference<Integer> offline = new AtomicReference<>();
        tm.addOnAddTravelListener((code, values) -> offline.set(code));
        trip.setActive(1);
        tm.finishTravel(trip);
        // Code 3 reports the finish as queued. The stored trip stays active and the server still
        // shows "0".
        assertEquals(3, (int) await(offline::get));
        assertEquals(1, app.newTravelManager().getCurrentTravel().getActive());
        assertEquals("0", TestAccounts.tripField(siteId, "active"));

        // the network is back: the queued finish is sent again
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The listener is registered on the manager the app returns now, before the finish is
        // retried.
        tm = app.getTravelManager();
        AtomicReference<Object[]> online = new AtomicReference<>();
        tm.addOnAddTravelListener((code, values) -> online.set(new Object[]{code, values}));
        tm.finishTravel(tm.getCurrentTravel());
        Object[] result = await(online::get);
        assertEquals(0, result[0]);
        // On success the values map the site id to "1", and the server's trip is now active "1".
        assertEquals("1", ((HashMap<String, String>) result[1]).get(String.valueOf(siteId)));
        assertEquals("1", TestAccounts.tripField(siteId, "active"));
    }
}
