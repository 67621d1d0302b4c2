package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.RecordingFixture.await;
import static com.app.LiveGPSTracker.app.RecordingFixture.fireAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;
import stubserver.TestAccounts;

@RunWith(RobolectricTestRunner.class)
public class MainScreenRecordingTest {

    @Test
    public void tripRecordedFromStartToStopButtonReachesTheServerAndTheSendStatus() throws Exception {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        settings.edit().putBoolean("privacy_policy", true).putBoolean("first_dlg_run", false)
                .putString("pref_lgt_login", "rider").putString("pref_lgt_passwd", "secret").commit();
        StubServer.start();
        TestAccounts.add("rider", "secret");
        ShadowLocationManager gps = RecordingFixture.gps(app);
        // a trip on the server, sent every 10 minutes
        TravelManager tm = app.getTravelManager();
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName("Ride");
        travel.setSiteId(tm.getLastSiteId());
        travel.setCreated(System.currentTimeMillis());
        travel.setIntervalInMinutes(10);
        AtomicReference<Integer> added = new AtomicReference<>();
        tm.addOnAddTravelListener((code, values) -> added.set(code));
        tm.addTravel(travel);
        assertEquals(0, (int) await(added::get));
        int siteId = tm.getCurrentTravel().getSiteId();

        LiveGPSTracker main = Robolectric.buildActivity(LiveGPSTracker.class).setup().get();
        main.findViewById(R.id.begin_travel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.start_travel).performClick();
        ServiceController<GPSService> service = RecordingFixture.runGpsService(app, gps);
        RecordingFixture.serviceRunning(app, true);
        RecordingFixture.fix(gps, 55.75000, 0, 0, 1);
        RecordingFixture.fix(gps, 55.75054, 30, 0, 1);
        RecordingFixture.fix(gps, 55.75108, 60, 0, 1);

        main.findViewById(R.id.start_travel).performClick();  // now the stop button
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        RecordingFixture.serviceRunning(app, false);

        // the recording's end sends the trip
        fireAlarm(app, SendTravelReceiver.class);
        fireAlarm(app, SendTravelService.class);
        RecordingFixture.runSendService(app);
        // the three fixes and the end of the track
        assertEquals(4, TestAccounts.tripPoints(siteId).size());
        TextView packets = main.findViewById(R.id.list_packets);
        assertEquals(app.getString(R.string.stop_send_travel), packets.getText().toString());

        main.findViewById(R.id.task_card).performClick();
        Intent status = shadowOf(main).getNextStartedActivity();
        assertEquals(SendStatActivity.class.getName(), status.getComponent().getClassName());
        SendStatActivity stat = Robolectric.buildActivity(SendStatActivity.class, status).setup().get();
        assertTrue(((TextView) stat.findViewById(R.id.send_current)).getText().toString().startsWith(app.getString(R.string.stop_send_travel)));
        assertEquals("4", ((TextView) stat.findViewById(R.id.current_point)).getText().toString());
        await(() -> ((TextView) stat.findViewById(R.id.send_total)).getText().toString().equals("4") ? true : null);
        assertEquals("0", ((TextView) stat.findViewById(R.id.nosend_point)).getText().toString());

        stat.findViewById(R.id.log_button).performClick();
        LogListActivity log = Robolectric.buildActivity(LogListActivity.class, shadowOf(stat).getNextStartedActivity()).setup().get();
        String text = ((TextView) log.findViewById(R.id.textview_log_text)).getText().toString();
        assertTrue(text, text.contains(app.getString(R.string.send_log_points, 4, 0, 0)));
    }
}
