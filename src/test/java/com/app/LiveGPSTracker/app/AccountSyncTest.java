/*
 * Robolectric tests of account sync, driven through the main screen and WorkManager's test driver.
 * The first starts from an empty store without a login and completes the login by returning
 * RESULT_OK from the form. It then releases the syncFirstTravels work and the track download work
 * and checks that the server trip and its point arrive with site ids. The second starts signed in
 * with a trip made locally and releases the periodic syncTravels work until every trip has a site
 * id of 100 or more. returningUser, signIn, open and the other helpers come from the static import
 * of MainScreens.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.app.LiveGPSTracker.R;
import com.app.lgtlogin.Activity_LoginForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Logging in to an account: the trips of this phone go to it, its trips and their tracks come here. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    @Test
    public void afterLoginTheTripsOfTheAccountAndTheirTracksArrive() throws Exception {
        returningUser();
        String login = signIn();
        TravelManager.Travel lake = addServerTrip("Lake");
        addServerPoint(lake, "Pier");
        // this phone: a new store, not logged in
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_lgt_login", "").putString("pref_lgt_passwd", "")
                .putString("prefs_app_folder", app().getFilesDir() + "/phone").commit();
        // Called after the preferences change, so the new TravelManager is made once the phone
        // folder is set.
        App_Application.getInstance().newTravelManager();
        LiveGPSTracker main = open().get();

        main.findViewById(R.id.account_button).performClick();
        TextView sign = main.findViewById(R.id.sign_button);
        assertEquals("Log in", sign.getText().toString());
        sign.performClick();
        // The form activity never runs: the test calls logIn and then delivers RESULT_OK to the
        // main screen itself.
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Activity_LoginForm.class.getName(), form.intent.getComponent().getClassName());
        logIn(login);
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, null);
        assertEquals("Log out", sign.getText().toString());

        WorkManager work = WorkManager.getInstance(main);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(main);
        List<WorkInfo> sync = work.getWorkInfosForUniqueWork("syncFirstTravels").get();
        // The test driver holds work until its constraints are marked as met, so the sync is
        // released by hand.
        driver.setAllConstraintsMet(sync.get(0).getId());
        waitFor(() -> state(work, sync.get(0)) == WorkInfo.State.SUCCEEDED);
        RecyclerView list = main.findViewById(R.id.travel_list);
        // Waits for two trips in the list, then checks that every stored trip has a site id of 0
        // or more.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        for (TravelManager.Travel trip : travels().getTravelsList()) assertFalse(trip.getSiteId() < 0);

        // The download work is found by its tag, the DownloadTrackService class name, and released
        // the same way.
        List<WorkInfo> download = work.getWorkInfosByTag(DownloadTrackService.class.getName()).get();
        driver.setAllConstraintsMet(download.get(0).getId());
        waitFor(() -> state(work, download.get(0)) == WorkInfo.State.SUCCEEDED);
        TravelManager.Travel here = null;
        // The local copy of the server trip is found by site id, and its first point must carry
        // the server point's name.
        for (TravelManager.Travel trip : travels().getTravelsList()) if (trip.getSiteId() == lake.getSiteId()) here = trip;
        assertEquals("Pier", travels().getPointsById(here.getId()).get(0).getNamePoint());
        // The default "x" makes a missing key fail: the key must exist and hold an empty string.
        // trip_current_update must read false.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("download_tracks", "x"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("trip_current_update", true));
    }

    @Test
    public void whileLoggedInThePeriodicSyncSendsTheTripsMadeWithoutTheServer() throws Exception {
        returningUser();
        signIn();
        addTrip("Offline");
        LiveGPSTracker main = open().get();

        List<WorkInfo> sync = WorkManager.getInstance(main).getWorkInfosForUniqueWork("syncTravels").get();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(main);
        driver.setAllConstraintsMet(sync.get(0).getId());
        // Periodic work runs in the test driver only when its period delay is marked as met as
        // well as its constraints.
        driver.setPeriodDelayMet(sync.get(0).getId());
        waitFor(() -> {
            // The wait ends only when no trip has a site id below 100.
            for (TravelManager.Travel trip : travels().getTravelsList()) if (trip.getSiteId() < 100) return false;
            return true;
        });
    }

    /**
     * Reads the current state on each poll; exceptions from the future become AssertionError, so
     * the helper can be called inside a lambda.
     */
    private static WorkInfo.State state(WorkManager work, WorkInfo info) {
        try {
            return work.getWorkInfoById(info.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
