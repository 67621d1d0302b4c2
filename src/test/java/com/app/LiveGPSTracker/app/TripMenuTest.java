/*
 * Robolectric tests of the shown trip's menu. pick() opens the menu and clicks one entry, yes()
 * confirms the latest dialog, and title() and finishLabel() read the toolbar texts. Each test
 * builds its own trips, either locally or on the test server after signIn(), then opens the main
 * screen and checks what the entry started: a screen, a chooser, a browser view, or changed trip
 * data on the phone and the server. The last test cuts the network to check that a finish is
 * queued in preferences and in WorkManager, then sent once the work's constraints are met.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.TestAccounts;

/** The menu of the shown trip (toolbar "Trip"): each entry as a user picks it. */
@RunWith(RobolectricTestRunner.class)
public class TripMenuTest {

    /**
     * Opened by each test itself after its trips exist, so the screen shows them.
     */
    private LiveGPSTracker main;

    @Before
    public void setUp() throws Exception {
        returningUser();
    }

    private void pick(int entry) {
        // The entry views can only be reached after the menu button is clicked; idle() then lets
        // posted work run before anything is asserted.
        main.findViewById(R.id.btn_changename).performClick();
        main.findViewById(entry).performClick();
        idle();
    }

    private void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.tbl_groupname)).getText().toString();
    }

    private String finishLabel() {
        return ((TextView) main.findViewById(R.id.sub_finish_text)).getText().toString();
    }

    @Test
    public void editOpensTheTripParametersAndTheNewNameComesBack() throws Exception {
        addTrip("Lake");
        main = open().get();
        pick(R.id.sub_edit);

        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TravelParamsActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The edit screen is started for a result with request code 1015. It is then built from
        // that same intent, so it receives the trip's data.
        assertEquals(1015, edit.requestCode);
        TravelParamsActivity params = Robolectric.buildActivity(TravelParamsActivity.class, edit.intent).setup().get();
        assertEquals("Lake", ((EditText) params.findViewById(R.id.params_name)).getText().toString());
        ((EditText) params.findViewById(R.id.params_name)).setText("Lake and forest");
        params.findViewById(R.id.params_save).performClick();
        waitFor(params::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());

        // The saved result is handed back to the main screen by hand, because Robolectric does not
        // carry results between activities on its own.
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(params).getResultIntent());
        assertEquals("Lake and forest", title());
    }

    @Test
    public void shareSendsTheLinkOfTheTripOnTheServer() throws Exception {
        signIn();
        TravelManager.Travel trip = addServerTrip("Lake");
        main = open().get();
        pick(R.id.sub_share);
        yes();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text sits in the chooser's wrapped intent and must contain the trip's link
        // with its server id.
        assertTrue(text, text.contains("https://tracker.example/default.php?ch=trips&trip=" + trip.getSiteId()));
    }

    @Test
    public void browserOpensTheTripWithATokenTheServerKnows() throws Exception {
        String login = signIn();
        TravelManager.Travel trip = addServerTrip("Lake");
        main = open().get();
        pick(R.id.sub_browser);
        // The browser is opened after asynchronous work, so the test waits until an activity start
        // has been recorded.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getData().toString();
        assertTrue(url, url.startsWith("https://tripmap.example/index.php?ch=trips&trip=" + trip.getSiteId() + "&username=" + login + "&apptoken="));
        // The token is the text after "apptoken=", nine characters on from that index; the test
        // accounts must map it back to the signed-in login.
        assertEquals(login, TestAccounts.tokenLogin(url.substring(url.indexOf("apptoken=") + 9)));
    }

    @Test
    public void exportOpensTheExportScreenForTheTrip() {
        TravelManager.Travel trip = addTrip("Lake");
        main = open().get();
        pick(R.id.sub_file);

        Intent export = shadowOf(main).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        assertEquals("Lake", export.getStringExtra("name"));
        // getIntExtra falls back to 0, so a missing id fails the check unless the trip's id is 0.
        assertEquals(trip.getId(), export.getIntExtra("id", 0));
    }

    @Test
    public void reloadBringsTheTrackOfTheServer() throws Exception {
        signIn();
        TravelManager.Travel trip = addServerTrip("Lake");
        addServerPoint(trip, "Pier");
        main = open().get();
        pick(R.id.sub_load);
        yes();
        // The reload runs in the background, and the completion toast marks its end.
        waitFor(() -> main.getString(R.string.notify_load_track_complete).equals(ShadowToast.getTextOfLatestToast()));

        // The trip's first local point must now be the one that was added on the server.
        assertEquals("Pier", travels().getPointsById(trip.getId()).get(0).getNamePoint());
    }

    @Test
    public void deleteRemovesAnotherTripOnTheServerAndOnThePhone() throws Exception {
        signIn();
        TravelManager.Travel old = addServerTrip("Lake");
        addTrip("Hills");
        main = open().get();
        RecyclerView list = main.findViewById(R.id.travel_list);
        int before = list.getAdapter().getItemCount();
        // Opening the second row makes Lake the shown trip; once it is deleted, the title moves on
        // to Hills.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Lake", title());
        pick(R.id.sub_delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's check box is ticked before confirming, and the assert on TestAccounts below
        // shows the server copy is gone too.
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        yes();
        waitFor(() -> main.getString(R.string.delete_complete).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(TestAccounts.hasTrip(old.getSiteId()));
        assertEquals(before - 1, list.getAdapter().getItemCount());
        assertEquals("Hills", title());
    }

    @Test
    public void finishThenRestoreTheTripOnTheServer() throws Exception {
        signIn();
        TravelManager.Travel trip = addServerTrip("Lake");
        main = open().get();
        // The finish entry's label switches between close and restore, so it reflects the trip's
        // state.
        assertEquals(main.getString(R.string.close_travel), finishLabel());

        pick(R.id.sub_finish);
        yes();
        waitFor(() -> main.getString(R.string.restore_travel).equals(finishLabel()));
        // On finish, the server's "active" field becomes "1"; after the restore below, it becomes
        // "2".
        assertEquals("1", TestAccounts.tripField(trip.getSiteId(), "active"));
        assertEquals(main.getString(R.string.travel_closed_text), ((TextView) main.findViewById(R.id.tbl_days)).getText().toString());

        // The restore is checked without a yes() call after it.
        pick(R.id.sub_finish);
        waitFor(() -> main.getString(R.string.close_travel).equals(finishLabel()));
        assertEquals("2", TestAccounts.tripField(trip.getSiteId(), "active"));
    }

    @Test
    public void aFinishWithoutNetworkIsQueuedAndSentOnceOnline() throws Exception {
        signIn();
        TravelManager.Travel trip = addServerTrip("Lake");
        main = open().get();
        online(false);
        pick(R.id.sub_finish);
        yes();
        // With "" as the default, a missing key fails contains(), so this waits until the queue
        // entry naming Lake is stored; meanwhile the server field stays "0".
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("finish_travels", "").contains("Lake"));
        assertEquals("0", TestAccounts.tripField(trip.getSiteId(), "active"));

        online(true);
        WorkManager work = WorkManager.getInstance(main);
        List<WorkInfo> queued = work.getWorkInfosByTag(FinishTravelService.class.getName()).get();
        assertEquals(1, queued.size());
        // Marking the constraints as met lets the test driver run the single queued finish work.
        WorkManagerTestInitHelper.getTestDriver(main).setAllConstraintsMet(queued.get(0).getId());
        waitFor(() -> "1".equals(TestAccounts.tripField(trip.getSiteId(), "active")));
        // The default "x" keeps this check from passing on a missing key: it waits until the queue
        // is stored and empty.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("finish_travels", "x").equals(""));
    }
}
