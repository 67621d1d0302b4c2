package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** The platform's side of a recording for the tests: satellites, fixes, alarms and started services. */
class RecordingFixture {

    static ShadowLocationManager gps(Context context) {
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return gps;
    }

    static GnssStatus satellites(int used) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < 5; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, i < used, false, 0f, false, 0f);
        }
        return builder.build();
    }

    /** A fix some seconds after the first, a second of the clock after the last one. */
    static void fix(ShadowLocationManager gps, double lat, long seconds, float bearing, float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(37.61);
        location.setTime(1_700_000_000_000L + seconds * 1000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setBearing(bearing);
        location.setSpeed(speed);
        location.setAccuracy(5);
        gps.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service started, WorkManager's own aside, which must be of that class. */
    static Intent startedService(Application app, Class<?> service) {
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (started != null && started.getComponent().getClassName().startsWith("androidx.work."));
        assertNotNull(service.getSimpleName() + " not started", started);
        assertEquals(service.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Runs the recording service that was started, with four satellites in the fix. */
    static ServiceController<GPSService> runGpsService(Application app, ShadowLocationManager gps) {
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class, startedService(app, GPSService.class)).create().startCommand(0, 1);
        gps.simulateGnssStatusStarted();
        gps.simulateGnssStatus(satellites(4));
        gps.simulateGnssStatusFirstFix(2000);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The alarm set to start that component, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Context context, Class<?> target) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && target.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        }
        return null;
    }

    /** Fires the alarm set for that component, as the alarm manager would at its time. */
    static void fireAlarm(Context context, Class<?> target) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(context, target);
        assertNotNull("no alarm for " + target.getSimpleName(), alarm);
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the send service that was started, until it has ended; its result as told to the screens. */
    static Intent runSendService(Application app) throws InterruptedException {
        Intent started = startedService(app, SendTravelService.class);
        int before = shadowOf(app).getBroadcastIntents().size();
        SendTravelService service = Robolectric.buildService(SendTravelService.class, started).create().startCommand(0, 1).get();
        MainScreens.waitFor(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(app).getBroadcastIntents().stream().skip(before)
                .filter(i -> SendTravelService.SEND_SERVICE_INTENT.equals(i.getAction()) && "stop".equals(i.getStringExtra("command")))
                .findFirst().orElse(null);
        assertNotNull("no result told", result);
        return result;
    }
}
