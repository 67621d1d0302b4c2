/*
 * Runs a whole recording through the main screen against the stub server. It signs in, creates a
 * server trip, starts recording with the buttons, feeds three GPS fixes to the running GPSService,
 * stops through the confirm dialog, adds a text point, then fires the send alarms and runs the
 * send service. It then checks the server's point count, the dashboard's send line, the
 * SendStatActivity counters and the log text. Each stage depends on the one before.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.RecordingFixture.fireAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.screens.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;


import stubserver.TestAccounts;

@RunWith(RobolectricTestRunner.class)
public class MainScreenRecordingTest {

    @Test
    public void tripRecordedFromStartToStopButtonReachesTheServerAndTheSendStatus() throws Exception {
        MainScreens.returningUser();
        // A fresh account per test keeps this trip's server counts apart from other tests' data.
        MainScreens.signIn();
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        ShadowLocationManager gps = RecordingFixture.gps(app);
        // a trip on the server, sent by time
        int siteId = MainScreens.addServerTrip("Ride").getSiteId();

        LiveGPSTracker main = MainScreens.open().get();
        main.findViewById(R.id.begin_travel).performClick();
        // The begin button slides the drawer open; settle draws frames until the slide ends, so
        // start_travel is laid out and clickable.
        MainScreens.settle(main);
        main.findViewById(R.id.start_travel).performClick();
        ServiceController<GPSService> service = RecordingFixture.runGpsService(app, gps);
        // Fakes the running-service list that the app checks, so the screen treats recording as
        // active and the same button then acts as stop.
        MainScreens.trackerRunning(true);
        // Successive fixes are 0.00054 degrees of latitude apart, which is about 60 m.
        RecordingFixture.fix(gps, 55.75000, 0, 0, 1);
        RecordingFixture.fix(gps, 55.75054, 30, 0, 1);
        RecordingFixture.fix(gps, 55.75108, 60, 0, 1);
        // the service tells the dashboard it has a fix
        assertEquals(MainFragment.GPS_STATE_GREEN, main.findViewById(R.id.gps_indicator).getTag());

        main.findViewById(R.id.start_travel).performClick();  // now the stop button
        // Confirms the stop dialog; idling lets the stop go through so the next assertion can see
        // the stopped service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records a stopService call, so the service controller is destroyed by
        // hand and the running list is cleared.
        service.destroy();
        MainScreens.trackerRunning(false);

        // a text point kept with them
        TravelManager.TravelPoint note = new TravelManager.TravelPoint();
        // Point type 2 is the text point, and child code 1 is the day, as in MapFragmentTest's
        // point helper.
        note.setPointType(2);
        note.setChildCode(1);
        note.setLatitude(55.751);
        note.setLongitude(0);
        note.setUnixtime(System.currentTimeMillis() / 1000);
        note.setmDate(TravelManager.getDateFieldFormat(System.currentTimeMillis()));
        note.setmTime(TravelManager.getTimeFieldFormat(System.currentTimeMillis()));
        note.setNamePoint("Bridge");
        MainScreens.travels().writePoint(note);

        // the recording's end sends the trip
        fireAlarm(app, SendTravelReceiver.class);
        // The receiver alarm is fired first, then the service alarm; runSendService then carries
        // out the upload.
        fireAlarm(app, SendTravelService.class);
        RecordingFixture.runSendService(app);
        // the three fixes, the end of the track and the text point
        assertEquals(5, TestAccounts.tripPoints(siteId).size());
        TextView packets = main.findViewById(R.id.list_packets);
        assertEquals(app.getString(R.string.stop_send_travel), packets.getText().toString());

        main.findViewById(R.id.task_card).performClick();
        Intent status = shadowOf(main).getNextStartedActivity();
        assertEquals(SendStatActivity.class.getName(), status.getComponent().getClassName());
        SendStatActivity stat = Robolectric.buildActivity(SendStatActivity.class, status).setup().get();
        assertTrue(((TextView) stat.findViewById(R.id.send_current)).getText().toString().startsWith(app.getString(R.string.stop_send_travel)));
        // the track points of the last sending, and its text point
        assertEquals("4", ((TextView) stat.findViewById(R.id.current_point)).getText().toString());
        assertEquals("1", ((TextView) stat.findViewById(R.id.current_text)).getText().toString());
        MainScreens.waitFor(() -> ((TextView) stat.findViewById(R.id.send_total)).getText().toString().equals("5"));
        assertEquals("0", ((TextView) stat.findViewById(R.id.nosend_point)).getText().toString());

        stat.findViewById(R.id.log_button).performClick();
        LogListActivity log = Robolectric.buildActivity(LogListActivity.class, shadowOf(stat).getNextStartedActivity()).setup().get();
        String text = ((TextView) log.findViewById(R.id.textview_log_text)).getText().toString();
        // The log must contain send_log_points formatted with 5 sent, 1 text and 0 unsent.
        assertTrue(text, text.contains(app.getString(R.string.send_log_points, 5, 1, 0)));
    }
}
