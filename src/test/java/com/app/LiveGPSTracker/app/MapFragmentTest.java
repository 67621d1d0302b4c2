/*
 * Exercises the osmdroid map page of the main screen. setUp prepares a returning user with a new
 * current trip. makeTrip fills the trip with two days of points, and startMap opens the main
 * screen and takes the MapView out of the fragment's map_view frame. The helpers find overlays,
 * markers and the clusterer by scanning the map's overlay list. The map loads its content in the
 * background, so tests wait on overlay state with waitFor before they tap, pick in dialogs or send
 * broadcasts, and then check overlays, preferences, started activities and files.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import com.app.LiveGPSTracker.R;
import com.app.lgt.settings.Activity_Settings_Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/** The map page of the main screen, on a trip of two days that the test makes. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * A fresh folder for map files in each test; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private App_Application app;
    private SharedPreferences settings;
    private TravelManager tm;
    private TravelManager.Travel trip;
    private LiveGPSTracker activity;
    private MapFragment map;
    private MapView mapView;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one gets its own permissions, policy and trip.
        MainScreens.returningUser();
        app = (App_Application) RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        tm = app.getTravelManager();
        // writePoint takes no trip argument, yet makeTrip later looks the points up by this trip's
        // id, so new points land in the current trip.
        trip = MainScreens.addTrip("Trip");
    }

    /**
     * Each point has speed 10 and altitude 100 plus its latitude. The date and time fields come
     * from the same Unix second times 1000.
     */
    private TravelManager.TravelPoint point(int day, int type, double lat, double lon, long time) {
        TravelManager.TravelPoint p = new TravelManager.TravelPoint();
        p.setChildCode(day);
        p.setPointType(type);
        p.setLatitude(lat);
        p.setLongitude(lon);
        p.setSpeed(10);
        p.setAltitude(100 + lat);
        p.setUnixtime(time);
        p.setmDate(TravelManager.getDateFieldFormat(time * 1000));
        p.setmTime(TravelManager.getTimeFieldFormat(time * 1000));
        return p;
    }

    /** Day 1: three track points; day 2: four track points, a text point and a photo point. */
    private TravelManager.TravelPoint makeTrip() {
        // Day 2 starts exactly 86400 seconds after day 1, and track points are 60 seconds apart.
        long t = 1700000000L;
        for (int i = 0; i < 3; i++)
            tm.writePoint(point(1, 0, 55.70 + i * 0.001, 37.60, t + i * 60));
        for (int i = 0; i < 4; i++)
            tm.writePoint(point(2, 0, 55.75 + i * 0.001, 37.61, t + 86400 + i * 60));
        TravelManager.TravelPoint text = point(2, 2, 55.751, 37.61, t + 86490);
        text.setIconPoint(20);
        text.setNamePoint("Camp");
        tm.writePoint(text);
        // The photo is timed at t+86430, between the first two day-2 track points; its thumbnail
        // is a 60x40 bitmap turned into a string.
        TravelManager.TravelPoint photo = point(2, 3, 55.750, 37.61, t + 86430);
        photo.setThumbnail(TravelManager.bitmapToString(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        tm.writePoint(photo);
        // Flushes the cached points to the database so that the lookup below and the map both see
        // them.
        tm.writeCacheToDB();
        // Returns the stored photo so that its id matches the one the map uses in its "point_"
        // marker id.
        for (TravelManager.TravelPoint p : tm.getPointsById(trip.getId()))
            if (p.getPointType() == 3)
                return p;
        return null;
    }

    private void startMap() {
        activity = MainScreens.open().get();
        map = activity.getAdapterViewPager().getMapFragment();
        // The MapView is child 0 of the map_view frame; the cast fails if anything else sits
        // there.
        mapView = (MapView) ((FrameLayout) map.getView().findViewById(R.id.map_view)).getChildAt(0);
    }

    /** Draws the map, then taps the marker where its icon is drawn. */
    private void tap(Marker marker) {
        // Drawing first places the marker icon's bounds at its screen position, so a tap at their
        // center hits the marker.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect icon = marker.getIcon().getBounds();
        mapView.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, icon.centerX(), icon.centerY(), 0), mapView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Marker marker(String id) {
        // Plain markers match by id prefix (start_marker_2_ with any suffix); clustered items
        // match by exact id.
        for (Marker m : overlays(Marker.class))
            if (m.getId().startsWith(id))
                return m;
        if (clusterer() != null)
            for (Marker m : clusterer().getItems())
                if (m.getId().equals(id))
                    return m;
        return null;
    }

    private <T extends Overlay> List<T> overlays(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Overlay o : mapView.getOverlays())
            if (type.isInstance(o))
                list.add(type.cast(o));
        return list;
    }

    private MapFragment.MyRadiusMarkerClusterer clusterer() {
        List<MapFragment.MyRadiusMarkerClusterer> list = overlays(MapFragment.MyRadiusMarkerClusterer.class);
        // Returns null until the map adds a clusterer, which is why the waits check for null
        // first.
        return list.isEmpty() ? null : list.get(0);
    }

    @Test
    public void newestDayIsDrawnWithItsSummaryMarkerAndPointMarkers() {
        TravelManager.TravelPoint photo = makeTrip();
        startMap();
        // The two clustered items are day 2's text point and photo point.
        waitFor(() -> clusterer() != null && clusterer().getItems().size() == 2);

        List<Polyline> tracks = overlays(Polyline.class);
        assertEquals(1, tracks.size());
        // Only the newest day is drawn: one polyline with id "2" and its four track points, none
        // of day 1's three.
        assertEquals("2", tracks.get(0).getId());
        assertEquals(4, tracks.get(0).getActualPoints().size());
        Marker summary = marker("start_marker_2_");
        // 55.753 is the fourth day-2 track point (55.75 + 3 × 0.001).
        assertEquals(55.753, summary.getPosition().getLatitude(), 1e-9);
        // Three 0.001-degree latitude steps of about 111 m each give about 0.33 km for the day.
        assertTrue(summary.getSnippet().contains("0.33 "));

        tap(summary);
        assertTrue(summary.isInfoWindowShown());
        // The page receives the point as JSON under "point", and the shown day list, "2", under
        // "days".
        tap(marker("point_" + photo.getId()));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(3, new Gson().fromJson(page.getStringExtra("point"), TravelManager.TravelPoint.class).getPointType());
        assertEquals("2", page.getStringExtra("days"));
    }

    private View view(int id) {
        return map.getView().findViewById(id);
    }

    @Test
    public void dayPickerDrawsTheChosenDays() {
        makeTrip();
        startMap();
        waitFor(() -> overlays(Polyline.class).size() == 1);

        view(R.id.day_layout).performClick();
        Dialog days = ShadowDialog.getLatestDialog();
        ListView list = days.findViewById(R.id.list_dlg);
        // The dialog's ListView has no row views until populated, and performItemClick needs them.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        days.findViewById(R.id.apply_btn_dlg).performClick();

        // After applying, day 1's polyline comes first with its three points, next to day 2's.
        waitFor(() -> overlays(Polyline.class).size() == 2);
        assertEquals("1", overlays(Polyline.class).get(0).getId());
        assertEquals(3, overlays(Polyline.class).get(0).getActualPoints().size());
        assertNotNull(marker("start_marker_1_"));
    }

    @Test
    public void layerChooserSetsTheChosenTileSource() {
        startMap();
        view(R.id.layer_button).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.otm_button)).performClick();

        // The choice is stored under map_layer_type as OTM_ONLINE, and the tile source changes at
        // once.
        assertEquals(MapFragment.OTM_ONLINE, settings.getInt("map_layer_type", -1));
        assertEquals("OpenTopoMap", mapView.getTileProvider().getTileSource().name());
    }

    @Test
    public void damagedOfflineMapIsOfferedForDeletion() throws Exception {
        File folder = tmp.newFolder("maps");
        File bad = new File(folder, "region.map");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // A .map file holding plain text, so loading it fails.
            out.write("not a map".getBytes());
        }
        settings.edit().putString("pref_mapsforge_folder", folder.getPath()).commit();
        startMap();
        view(R.id.layer_button).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.mapsforge_button)).performClick();

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The message starts with the file name and a newline, then map_load1_error; the positive
        // button removes the file.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("region.map\n" + app.getString(R.string.map_load1_error)));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bad.exists());
    }

    @Test
    public void offlineLayerWithoutMapFilesLeadsToTheMapSettingsBehindThePassword() throws Exception {
        // An empty map folder, plus an entry password stored under pref_in_passwd.
        settings.edit().putString("pref_mapsforge_folder", tmp.newFolder("empty").getPath())
                .putString(app.getString(R.string.pref_in_passwd), "1234").commit();
        startMap();
        view(R.id.layer_button).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.mapsforge_button)).performClick();

        Dialog noFiles = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.map_nofiles_message), ((TextView) noFiles.findViewById(R.id.caption_text)).getText().toString());
        noFiles.findViewById(R.id.apply_btn_dlg).performClick();
        androidx.appcompat.app.AlertDialog password = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input is found by type. Typing the stored password and confirming must open
        // the map settings.
        MainScreens.find(password.getWindow().getDecorView(), EditText.class).setText("1234");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Settings_Map.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void followsTheDeviceWhileRecording() {
        makeTrip();
        // With recording counted as running, the map follows new points.
        MainScreens.trackerRunning(true);
        startMap();
        waitFor(() -> marker("start_marker_2_") != null);

        // A new point ten minutes into day 2, north and east of the others.
        tm.writePoint(point(2, 0, 55.760, 37.62, 1700000000L + 86400 + 600));
        tm.writeCacheToDB();
        // The map reloads on this broadcast; setPackage limits delivery to the app's own
        // receivers.
        app.sendBroadcast(new Intent("com.app.LiveGPSTracker.WritePoint").setPackage(app.getPackageName()));
        waitFor(() -> marker("start_marker_2_") != null && marker("start_marker_2_").getPosition().getLatitude() == 55.760);
        // Two seconds of looper time let the camera move end before the center is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(55.760, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(37.62, mapView.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void pointDeletedOnThePointsPageLeavesTheMap() {
        TravelManager.TravelPoint photo = makeTrip();
        startMap();
        waitFor(() -> clusterer() != null && clusterer().getItems().size() == 2);

        tm.deletePoint(new ArrayList<>(Collections.singletonList(photo)), trip.getId());
        // Follows the store change with the broadcast the map listens for. The wait then needs one
        // clustered item left and the photo marker gone.
        app.sendBroadcast(new Intent("lgt_update_activity_intent").putExtra("deletepoint", 1));
        waitFor(() -> clusterer() != null && clusterer().getItems().size() == 1 && marker("point_" + photo.getId()) == null);
    }

    @Test
    public void zoomControlsShowOnTouchAndZoom() {
        startMap();
        double zoom = mapView.getZoomLevelDouble();
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ZoomControls zoomControls = (ZoomControls) view(R.id.zoomcontrols);
        assertEquals(View.VISIBLE, zoomControls.getVisibility());

        // Child 1 is the zoom-in button, as the +1 check below shows.
        zoomControls.getChildAt(1).performClick();
        // Two seconds let the zoom animation finish; the map is then exactly one level closer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(zoom + 1, mapView.getZoomLevelDouble(), 1e-6);
    }

    @Test
    public void pointButtonHidesAndShowsThePointMarkers() {
        makeTrip();
        startMap();
        waitFor(() -> clusterer() != null && clusterer().getItems().size() == 2);

        // point_fab toggles: the first click empties the clusterer, and the second brings both
        // items back.
        view(R.id.point_fab).performClick();
        assertEquals(0, clusterer().getItems().size());
        view(R.id.point_fab).performClick();
        assertEquals(2, clusterer().getItems().size());
    }

    @Test
    public void chartPutsTheChartMarkerOnTheTouchedPointAndCloses() {
        makeTrip();
        startMap();
        waitFor(() -> overlays(Polyline.class).size() == 1);

        view(R.id.chart_layout).performClick();
        // Applying the options dialog as it opens leaves both the speed chart and the height chart
        // on.
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_btn_dlg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChartFragment chart = (ChartFragment) activity.getSupportFragmentManager().findFragmentByTag("chartfragment");
        assertTrue(chart.isSpeed() && chart.isHeight());

        View chartView = chart.getView().findViewById(R.id.chart);
        // A touch at the chart's right edge selects its last sample, which puts the chart marker
        // on the last day-2 point, 55.753.
        chartView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chartView.getWidth() - 1, 10, 0));
        Marker chartMarker = marker("chart");
        assertEquals(55.753, chartMarker.getPosition().getLatitude(), 1e-9);

        chart.getView().findViewById(R.id.close_chart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing removes the chart marker from the map and the fragment from the manager.
        assertFalse(mapView.getOverlays().contains(chartMarker));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("chartfragment"));
    }
}
