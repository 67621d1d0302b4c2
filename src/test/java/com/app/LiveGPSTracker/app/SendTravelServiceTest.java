/*
 * Tests the upload of a recorded trip's points and photos to the stub server behind TestAccounts.
 * setUp signs in and creates a server trip that sends every 10 minutes, and record() must run
 * before any send. A send normally runs as a chain: the SendTravelReceiver alarm arms a
 * SendTravelService alarm, and that alarm starts the service. While offline, the receiver sets
 * "send_service" and schedules a job instead; the job, or a connectivity change, clears the flag
 * and re-arms the chain. The tests also cover re-arming after each send while recording and
 * keeping points when the server refuses.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.RecordingFixture.alarmFor;
import static com.app.LiveGPSTracker.app.RecordingFixture.fireAlarm;
import static com.app.LiveGPSTracker.app.RecordingFixture.runSendService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.net.ConnectivityManager;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.screens.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import stubserver.TestAccounts;

@RunWith(RobolectricTestRunner.class)
public class SendTravelServiceTest {
    private App_Application app;
    private SharedPreferences settings;
    private TravelManager tm;
    /**
     * The server's id for the trip, used to read what reached the stub server.
     */
    private int siteId;

    @Before
    public void setUp() throws Exception {
        app = (App_Application) RuntimeEnvironment.getApplication();
        // Granted up front so permission checks in the code under test pass when the trip and its
        // photo are written.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        MainScreens.signIn();
        tm = app.getTravelManager();
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName("Ride");
        // The later re-arm check expects 10 × 60000 ms from this value.
        travel.setIntervalInMinutes(10); // sent by time
        siteId = MainScreens.addServerTrip(travel).getSiteId();
        assertTrue(siteId > 100);
    }

    /** Three track points, a text point and a photo point (its photo in the ToSend folder) of today. */
    private void record() throws Exception {
        assertTrue(tm.startTravel());
        // Seconds; the five points fall at now, now+60, … now+240.
        long now = System.currentTimeMillis() / 1000;
        String[] names = {"", "", "", "Gate", "View"};
        // names and types are index-aligned. Only index 4, type 3, gets the image file name, which
        // matches the file written below.
        int[] types = {0, 0, 0, 2, 3};
        for (int i = 0; i < types.length; i++) {
            TravelManager.TravelPoint p = new TravelManager.TravelPoint();
            p.setChildCode(tm.getChildCode());
            p.setPointType(types[i]);
            p.setLatitude(55.75 + i * 0.001);
            p.setLongitude(37.61);
            p.setUnixtime(now + i * 60);
            p.setmDate(TravelManager.getDateFieldFormat(now * 1000));
            p.setNamePoint(names[i]);
            p.setImageFile(types[i] == 3 ? "photo_18122026_101500.jpg" : "");
            tm.writePoint(p);
        }
        tm.stopTravel();
        File toSend = new File(tm.getCurrentTravelPath() + "/ToSend");
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(toSend.mkdirs() || toSend.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(toSend, "photo_18122026_101500.jpg"))) {
            // Seven bytes, so the copy stored on the server must be 7 long, as asserted later.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
    }

    @Test
    public void sendButtonSendsTheNewPointsAndPhotosToTheServer() throws Exception {
        record();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainFragment.sendButtonClick(activity, settings);
        // fireAlarm asserts that its alarm exists, so each step proves the one before armed the
        // next: button, then receiver, then service.
        fireAlarm(app, SendTravelReceiver.class);
        fireAlarm(app, SendTravelService.class);
        Intent result = runSendService(app);

        assertEquals(app.getString(R.string.stop_send_travel), result.getStringExtra("message"));
        // One text point and one photo point were recorded, hence 1 and 1.
        assertEquals(1, result.getIntExtra("textcount", -1));
        assertEquals(1, result.getIntExtra("photocount", -1));
        List<Map<String, String>> onServer = TestAccounts.tripPoints(siteId);
        // All five points arrive in written order, so index 3 is the text point and index 4 is the
        // photo.
        assertEquals(5, onServer.size());
        assertEquals("Gate", onServer.get(3).get("name"));
        Map<String, String> photo = onServer.get(4);
        assertEquals("photo_18122026_101500.jpg", photo.get("photoname"));
        assertEquals(7, TestAccounts.photo(Integer.parseInt(photo.get("id"))).length);
        // sent points are not sent again
        assertTrue(tm.getNotSendedPoints(tm.getCurrentTravel().getId()).isEmpty());
        // The result message is also kept in the settings under "send_msg".
        assertEquals(app.getString(R.string.stop_send_travel), settings.getString("send_msg", ""));
    }

    @Test
    public void sendWhileOfflineIsReplayedWhenTheNetworkReturns() throws Exception {
        record();
        MainScreens.online(false);
        // the send alarm of the recording comes while offline
        new SendTravelReceiver().onReceive(app, new Intent(app, SendTravelReceiver.class));
        // Offline, the receiver leaves the send pending: the flag is set, one job is scheduled and
        // nothing reaches the server.
        assertTrue(settings.getBoolean("send_service", false));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(0, TestAccounts.tripPoints(siteId).size());

        MainScreens.online(true);
        // as Android 7 and later deliver it: to the receivers registered at run time alone
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(change)) receiver.onReceive(app, change);
        shadowOf(Looper.getMainLooper()).idle();
        // The connectivity change clears the flag and cancels the job, then arms the same alarm
        // chain the button uses.
        assertFalse(settings.getBoolean("send_service", true));
        assertEquals(0, jobs.getAllPendingJobs().size());
        fireAlarm(app, SendTravelReceiver.class);
        fireAlarm(app, SendTravelService.class);
        assertEquals(app.getString(R.string.stop_send_travel), runSendService(app).getStringExtra("message"));
        assertEquals(5, TestAccounts.tripPoints(siteId).size());
    }

    @Test
    public void retryJobArmsTheSendDeferredWhileOffline() throws Exception {
        record();
        MainScreens.online(false);
        new SendTravelReceiver().onReceive(app, new Intent(app, SendTravelReceiver.class));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The retry job waits at least 30000 ms, that is 30 s.
        assertEquals(30000, jobs.getAllPendingJobs().get(0).getMinLatencyMillis());

        // the job runs 30 s later, whatever the network
        JobSendData job = Robolectric.buildService(JobSendData.class).create().get();
        // onStartJob returns false, so no work is left running. It clears the flag and arms the
        // send alarm even though the phone is still offline.
        assertFalse(job.onStartJob(null));
        assertFalse(settings.getBoolean("send_service", true));
        assertNotNull(alarmFor(app, SendTravelReceiver.class));
    }

    @Test
    public void sendByTimeIsArmedAgainAfterEachSendWhileRecording() throws Exception {
        record();
        MainScreens.trackerRunning(true);
        // the send alarm the recording set
        new SendTravelReceiver().onReceive(app, new Intent(app, SendTravelReceiver.class));
        fireAlarm(app, SendTravelService.class);
        runSendService(app);
        // 10 minutes is 600000 ms after now; the 1000 ms tolerance absorbs the time the send
        // itself took.
        assertEquals(System.currentTimeMillis() + 10 * 60000, alarmFor(app, SendTravelReceiver.class).triggerAtTime, 1000);
    }

    @Test
    public void refusedSendKeepsThePointsForTheNextOne() throws Exception {
        record();
        // A password other than the signed-in one makes the server refuse the send.
        settings.edit().putString("pref_lgt_passwd", "changed elsewhere").commit();
        // Started directly, so runSendService finds it without going through the alarms.
        app.startService(new Intent(app, SendTravelService.class));
        assertEquals(app.getString(R.string.error_send_travel), runSendService(app).getStringExtra("message"));
        // All five points stay unsent for the next attempt.
        assertEquals(5, tm.getNotSendedPoints(tm.getCurrentTravel().getId()).size());
        assertEquals(0, TestAccounts.tripPoints(siteId).size());
    }
}
