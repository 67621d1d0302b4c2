/*
 * Robolectric tests of GPSService turning location fixes and main-screen broadcasts into stored
 * trip data. Each test makes a local trip with newTrip and starts recording through
 * Commons.start_tracker. It then feeds fixes to the shadow location manager via RecordingFixture
 * and counts or reads the stored points. Recording ends through Commons.stop_tracker or
 * ServiceController.destroy. Sending is checked through the alarms scheduled for
 * SendTravelReceiver. setUp grants storage and fine-location permissions before any service
 * starts.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.RecordingFixture.alarmFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {
    private App_Application app;
    /**
     * The shadow location manager from RecordingFixture, into which every fix is fed.
     */
    private ShadowLocationManager gps;
    private TravelManager tm;
    /**
     * Id of the trip newTrip made current; trackPoints and the point reads use it.
     */
    private int travelId;

    @Before
    public void setUp() {
        app = (App_Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        gps = RecordingFixture.gps(app);
        tm = app.getTravelManager();
    }

    private void newTrip(int sendType, int intervalInMeters) {
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName("Walk");
        // The site id comes from getLastSiteId. travelId is read from the current trip right after
        // addLocalTravel, so these tests rely on that call making the new trip current.
        travel.setSiteId(tm.getLastSiteId());
        travel.setCreated(System.currentTimeMillis());
        travel.setSendType(sendType);
        travel.setIntervalInMeters(intervalInMeters);
        tm.addLocalTravel(travel);
        travelId = tm.getCurrentTravel().getId();
    }

    /** Starts the recording as the main screen's start button does. */
    private ServiceController<GPSService> startRecording() {
        // start_tracker must report success before RecordingFixture.runGpsService drives the
        // service against the shadow location manager.
        assertTrue(Commons.start_tracker(app, "test", 1));
        return RecordingFixture.runGpsService(app, gps);
    }

    private void fix(double lat, long seconds, float bearing, float speed) {
        RecordingFixture.fix(gps, lat, seconds, bearing, speed);
    }

    private int trackPoints() {
        // Flushes through writeCacheToDB before counting, and only track points are counted.
        tm.writeCacheToDB();
        return tm.getPointCount(travelId).getTrackPoints();
    }

    @Test
    public void fixesBecomeTrackPointsByTheSpeedProfileUntilTheStop() {
        newTrip(3, 0); // sent by hand only
        ServiceController<GPSService> service = startRecording();
        // the walking profile: a point after 50 m, after 120 s, or on a turn over 30° above 2 km/h
        fix(55.75000, 0, 0, 1);     // the first fix
        assertEquals(app.getString(R.string.notification_gps_read),
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        fix(55.75018, 10, 0, 1);    // 20 m, 10 s, straight on: left out
        assertEquals(1, trackPoints());
        fix(55.75054, 30, 0, 1);    // 60 m from the last point
        fix(55.75063, 35, 90, 3);   // a turn at 11 km/h
        fix(55.75072, 45, 90, 1);   // 10 m, 10 s, straight on: left out
        fix(55.75081, 200, 90, 1);  // 165 s after the last point
        // The 4 points are: the first fix; the 60 m fix (0.00054° of latitude is about 60 m, over
        // 50 m); the 90° turn at 3 m/s (about 11 km/h); and the fix 165 s after that, over 120 s.
        // The two short straight fixes add nothing.
        assertEquals(4, trackPoints());
        // At least one WritePoint broadcast must have been sent during the recording.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.app.LiveGPSTracker.WritePoint".equals(i.getAction())));

        // stop_tracker only requests the stop, which shows in the stopped-services queue. The
        // end-of-track point is counted after destroy(), and the trip is then no longer started.
        Commons.stop_tracker(app, "test");
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // the last fix is kept as the end of the track
        assertEquals(5, trackPoints());
        assertFalse(tm.isTravelStarted());
    }

    /** An external receiver reports no satellites to the phone; its fixes are still recorded. */
    @Test
    public void anExternalReceiversFixesBecomeTrackPoints() {
        // The external-GPS preference is set before the trip and the start. The service is then
        // built and started by hand, not through runGpsService.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_external_gps", true).commit();
        newTrip(3, 0);
        assertTrue(Commons.start_tracker(app, "test", 1));
        Robolectric.buildService(GPSService.class, RecordingFixture.startedService(app, GPSService.class)).create().startCommand(0, 1);
        fix(55.75000, 0, 0, 1);
        fix(55.75054, 30, 0, 1);
        // Two fixes 60 m apart give two points, as under the walking profile of the first test.
        assertEquals(2, trackPoints());
    }

    /**
     * Broadcasts are delivered on the main looper. Idling it lets the service's receivers handle
     * the intent before the next step.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeTextAndPhotoPointsOfTheMainScreenAreStored() throws Exception {
        newTrip(3, 0);
        ServiceController<GPSService> service = startRecording();
        fix(55.75000, 0, 0, 1);
        // Every point below is made after this fix at 55.75, and the time and photo points are
        // both checked at that latitude.
        send(new Intent("create_point_intent").putExtra("coord_place", 1));
        // In this sequence, a save_pntcoord_intent broadcast comes before each text and photo
        // point.
        send(new Intent("save_pntcoord_intent").putExtra("coord_place", 1));
        send(new Intent("point_with_text_intent").putExtra("NewPointName", "Bridge").putExtra("NewPointDescr", "Old stone").putExtra("Icon", 5));
        // the main screen has put the photo into the trip's ToSend folder
        File toSend = new File(tm.getCurrentTravelPath() + "/ToSend");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(toSend.mkdirs() || toSend.isDirectory());
        File jpeg = new File(toSend, "photo_18122026_101500.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A small 8×8 JPEG is written so there is a real image file whose EXIF tags can be
            // read back afterwards.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        send(new Intent("save_pntcoord_intent").putExtra("coord_place", 1));
        send(new Intent("photo_point_intent").putExtra("name", "View").putExtra("NewPointName", "photo_18122026_101500.jpg").putExtra("desc", ""));

        // Points are placed by type: 1 time, 2 text, 3 photo. The array of 4 leaves slot 0 unused,
        // and a type above 3 would throw ArrayIndexOutOfBoundsException.
        TravelManager.TravelPoint[] points = new TravelManager.TravelPoint[4];
        for (TravelManager.TravelPoint p : tm.getPointsById(travelId)) {
            points[p.getPointType()] = p;
        }
        TravelManager.TravelPoint time = points[1], text = points[2], photo = points[3];
        assertEquals(3, tm.getPointsById(travelId).size());
        assertEquals(55.75, time.getLatitude(), 1e-9);
        assertEquals("Bridge", text.getNamePoint());
        assertEquals("Old stone", text.getDescPoint());
        assertEquals(5, text.getIconPoint());
        assertEquals("View", photo.getNamePoint());
        assertEquals("photo_18122026_101500.jpg", photo.getImageFile());
        assertEquals(55.75, photo.getLatitude(), 1e-9);
        // the photo to send carries the place and time of the point
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        // The EXIF date-time must match the one in the photo's file name. getLatLong returns
        // floats derived from the EXIF rationals, hence the 1e-4 tolerance.
        assertEquals("2026:12:18 10:15:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(55.75, latLong[0], 1e-4);
        // each point also marks the track where it was made
        assertEquals(4, trackPoints());
        service.destroy();
    }

    @Test
    public void tripSentByDistanceAndOnTheStopAsTheSettingsSay() {
        MainScreens.logIn("walker");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_track", "2").commit();
        newTrip(1, 100); // sent every 100 m
        ServiceController<GPSService> service = startRecording();
        fix(55.75000, 0, 0, 1);
        fix(55.75054, 30, 0, 1);   // 60 m
        // No send is scheduled at 60 m, below the 100 m interval.
        assertNull(alarmFor(app, SendTravelReceiver.class));
        fix(55.75108, 60, 0, 1);   // 120 m
        // At 0.00108° of latitude, about 120 m, a SendTravelReceiver alarm appears. The test then
        // cancels it, so the later null check only concerns a send scheduled on the stop.
        ShadowAlarmManager.ScheduledAlarm send = alarmFor(app, SendTravelReceiver.class);
        assertNotNull(send);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(send.operation);

        // "send on stop over Wi-Fi only", on a mobile network: left for the Wi-Fi
        MainScreens.online(true);
        service.destroy();
        // After destroy on the mobile network no alarm is scheduled. send_service_wifi is set true
        // instead.
        assertNull(alarmFor(app, SendTravelReceiver.class));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("send_service_wifi", false));
    }
}
