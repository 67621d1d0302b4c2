/*
 * Robolectric tests of the app's system-event receivers. A shutdown broadcast while the tracker
 * runs stores "work_before_reboot" and stops GPSService. The Receiver_ServiceChecker alarm re-arms
 * the GPSService start alarm until stop_tracker is called. A completed boot does what
 * "pref_autostart_new" says. Each test sends a broadcast or fires an alarm, then idles the main
 * looper so the queued receiver work runs before anything is asserted.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.RecordingFixture.alarmFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * JUnit builds a new instance for each test, so these fields are read again from that test's
     * application.
     */
    private final App_Application app = (App_Application) RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void shutdownRemembersTheRecordingAndStopsIt() {
        MainScreens.trackerRunning(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The broadcast is delivered through the main looper; idling it runs the receiver before
        // its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getBoolean("work_before_reboot", false));
        // getNextStoppedService pops the oldest stop request, so the receiver's first stop must
        // name GPSService.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void watchdogStartsTheStoppedRecordingAgainUntilStoppedOnPurpose() {
        // start_tracker wakes the watchdog; the service is gone (killed): started again in 10 s
        Commons.start_tracker(app, "test", 1);
        shadowOf(Looper.getMainLooper()).idle();
        // start_tracker has armed an alarm whose intent starts GPSService.
        assertNotNull(alarmFor(app, GPSService.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling it first means the next assertNotNull can only pass if the watchdog armed a
        // new one.
        alarms.cancel(alarmFor(app, GPSService.class).operation);
        RecordingFixture.fireAlarm(app, Receiver_ServiceChecker.class);
        assertNotNull(alarmFor(app, GPSService.class));
        alarms.cancel(alarmFor(app, GPSService.class).operation);

        // fireAlarm asserts the watchdog alarm exists, so it must still be set after stop_tracker;
        // firing it then arms neither alarm.
        Commons.stop_tracker(app, "test");
        RecordingFixture.fireAlarm(app, Receiver_ServiceChecker.class);
        assertNull(alarmFor(app, GPSService.class));
        assertNull(alarmFor(app, Receiver_ServiceChecker.class));
    }

    /** The phone starts with the setting and the state at shutdown given; true when the tracker was started. */
    private boolean boot(String mode, boolean recordingAtShutdown) {
        // commit writes synchronously, so the boot receiver reads these values.
        settings.edit().putString("pref_autostart_new", mode).putBoolean("work_before_reboot", recordingAtShutdown).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        // The loop drains every started service, so the next boot call sees only its own; the OR
        // makes any GPSService among them count.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            started |= GPSService.class.getName().equals(service.getComponent().getClassName());
        return started;
    }

    @Test
    public void phoneStartDoesWhatTheSettingSays() {
        // Mode "0" starts nothing, even though recording was on at shutdown.
        assertFalse(boot("0", true));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Mode "1" opens the main screen without starting the recording.
        assertFalse(boot("1", true));
        assertEquals(LiveGPSTracker.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Mode "2" starts the recording only when it was on at shutdown.
        assertFalse(boot("2", false));
        assertTrue(boot("2", true));
        // The activity queue was emptied at the check for mode "1", so this proves neither boot in
        // mode "2" opened a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
