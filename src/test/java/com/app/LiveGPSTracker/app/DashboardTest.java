/*
 * Robolectric tests of the trip dashboard on the LiveGPSTracker main screen. Each test first sets
 * up state through the MainScreens helpers (trips, sign-in, the tracker flag, preferences), then
 * opens the activity with open().get(). It then clicks the dashboard's views and checks texts,
 * dialogs, started or stopped services, scheduled alarms and the clipboard. Work that finishes
 * later is awaited with idle() or waitFor before the asserts. Confirmations are accepted through
 * the latest dialog shown.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.screens.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard page of the current trip. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * The activity under test. Each test assigns it from open().get() after its own setup, because
     * setUp only runs returningUser().
     */
    private LiveGPSTracker main;

    @Before
    public void setUp() throws Exception {
        returningUser();
    }

    /**
     * Reads the shown text of a view by id. The view must be a TextView. An id missing from the
     * layout gives a null view, so getText throws a NullPointerException instead of returning an
     * empty string.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void beginStartsTheTrackerAndTheStartCardPausesIt() throws Exception {
        // The trip exists before the screen opens, so the dashboard comes up with the begin layout
        // visible.
        addTrip("Lake");
        main = open().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.begin_travel_layout).getVisibility());

        // After the Begin click, btn_travel_layout must be visible. settle(main) runs first so the
        // change has been applied when visibility is read.
        main.findViewById(R.id.begin_travel).performClick();
        settle(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_travel_layout).getVisibility());
        main.findViewById(R.id.start_travel).performClick();
        // The first tap on the start card starts GPSService directly, with no dialog. The status
        // then reads the GPS search text and the button offers Pause.
        assertEquals(GPSService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(main.getString(R.string.status_gps_search), text(R.id.status_service_text));
        assertEquals(main.getString(R.string.pause_travel_button), text(R.id.pause_button_text));

        // the service reports a fix; a tap on the card now pauses
        trackerRunning(true);
        // trackerRunning(true) and this activity update broadcast, whose color extra is the
        // indikator drawable, put the card in its recording state. idle() lets the receiver run
        // before the next tap.
        main.sendBroadcast(new Intent("lgt_update_activity_intent").putExtra("color", R.drawable.indikator));
        idle();
        // In the recording state the same card asks for confirmation. Accepting it stops
        // GPSService and sets the status to the stop text.
        main.findViewById(R.id.start_travel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(GPSService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(main.getString(R.string.status_gps_stop), text(R.id.status_service_text));
    }

    @Test
    public void finishOnTheDashboardClosesTheTrip() throws Exception {
        TravelManager.Travel trip = addTrip("Lake");
        travels().setTravelDataPresent(trip, 1, null);
        main = open().get();
        main.findViewById(R.id.stop_travel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing completes asynchronously, so the wait needs three conditions at once: the
        // current trip's active value is 1, begin_travel exists, and the start button offers to
        // create a new trip.
        waitFor(() -> travels().getCurrentTravel().getActive() == 1 && main.findViewById(R.id.begin_travel) != null
                && main.getString(R.string.create_new_travel_button).equals(text(R.id.start_button_text)));
        assertEquals(main.getString(R.string.status_gps_finish), text(R.id.status_service_text));
    }

    @Test
    public void finishWhileRecordingStopsTheTrackerAndResetsTheDashboard() throws Exception {
        TravelManager.Travel trip = addTrip("Lake");
        travels().setTravelDataPresent(trip, 1, null);
        // The tracker flag is set before open, so the dashboard starts in the recording state.
        trackerRunning(true);
        main = open().get();
        // A satellite count of 5 must appear in the status as the GPS find text with "5" filled
        // in.
        main.sendBroadcast(new Intent("com.app.LiveGPSTracker.satcount").putExtra("satcount", 5));
        idle();
        assertEquals(main.getString(R.string.status_gps_find, "5"), text(R.id.status_service_text));
        assertEquals(main.getString(R.string.pause_travel_button), text(R.id.pause_button_text));

        main.findViewById(R.id.stop_travel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stop reaches the service later. Once the stop is seen, trackerRunning(false) mirrors
        // it and idle() lets the screen refresh.
        waitFor(() -> shadowOf(app()).getNextStoppedService() != null);
        trackerRunning(false);
        idle();
        assertEquals(1, travels().getCurrentTravel().getActive());
        assertEquals(main.getString(R.string.play_travel_button), text(R.id.pause_button_text));
        // After the reset the button shows Play and the GPS indicator is tagged red.
        assertEquals(MainFragment.GPS_STATE_RED, main.findViewById(R.id.gps_indicator).getTag());
        // The shown status is passed as the failure message, so a mismatch prints what the screen
        // actually showed.
        assertTrue(text(R.id.status_service_text), !text(R.id.status_service_text).equals(main.getString(R.string.status_gps_find, "5")));
    }

    @Test
    public void aPointOnAFinishedTripOffersToContinueIt() throws Exception {
        signIn();
        TravelManager.Travel trip = addServerTrip("Lake");
        trip.setActive(1);
        travels().finishTravel(trip);
        // The trip is finished on the stub server first. The test waits for active "1" in the
        // server's record before opening the screen.
        waitFor(() -> "1".equals(stubserver.TestAccounts.tripField(trip.getSiteId(), "active")));
        main = open().get();
        main.findViewById(R.id.btn_crpoint).performClick();

        // The finished-trip prompt is a custom dialog. Its views are therefore read from the
        // latest dialog's decor view, not through AlertDialog buttons.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(main.getString(R.string.travel_finished_dialog_message), ((TextView) dialog.findViewById(R.id.caption_text)).getText().toString());
        dialog.findViewById(R.id.apply_btn_dlg).performClick();
        // Applying continues the trip: both the stub server field and the local current trip move
        // from 1 to 2.
        waitFor(() -> "2".equals(stubserver.TestAccounts.tripField(trip.getSiteId(), "active")));
        assertEquals(2, travels().getCurrentTravel().getActive());
    }

    @Test
    public void sendNowSchedulesTheSendAndShowsIt() throws Exception {
        signIn();
        addTrip("Lake");
        main = open().get();
        main.findViewById(R.id.btn_sendtracks).performClick();
        idle();

        // The send is scheduled through AlarmManager, not run at once. The alarm's PendingIntent
        // must target SendTravelReceiver with handmode true, and the packet line shows the
        // start-of-send text.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent send = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SendTravelReceiver.class.getName(), send.getComponent().getClassName());
        assertTrue(send.getBooleanExtra("handmode", false));
        assertEquals(main.getString(R.string.start_send_travel), text(R.id.list_packets));
    }

    @Test
    public void coordinatesCardCopiesTheLastLocation() throws Exception {
        // lostlat and lostlon are stored as strings. The card must print each with six decimals on
        // its own line. The regex accepts "." or "," as the locale's decimal separator, so 55.75
        // shows as 55.750000 or 55,750000.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("lostlat", "55.75").putString("lostlon", "37.6").commit();
        addTrip("Lake");
        main = open().get();
        String coords = text(R.id.coords_text);
        assertTrue(coords, coords.matches("55[.,]750000\n37[.,]600000"));

        main.findViewById(R.id.coords_card).performClick();
        // Item 0 of the card's list dialog copies exactly the shown text to the clipboard.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(coords, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sendStatusCardOpensTheSendStatisticsWhenLoggedIn() throws Exception {
        signIn();
        addTrip("Lake");
        main = open().get();
        main.findViewById(R.id.task_card).performClick();

        // The send status card opens SendStatActivity and passes the current packet line text as
        // the status extra.
        Intent stats = shadowOf(main).getNextStartedActivity();
        assertEquals(SendStatActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals(text(R.id.list_packets), stats.getStringExtra("status"));
    }
}
