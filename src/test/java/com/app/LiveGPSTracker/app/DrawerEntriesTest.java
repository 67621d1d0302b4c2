/*
 * Robolectric tests of the main screen's drawer entries other than the trip list: cloud upload and
 * download, quick start, language switch, settings, about, instructions, policy, search, and the
 * back key. Each test sets up state with the MainScreens helpers and opens LiveGPSTracker. It then
 * clicks views by id and checks the activities started, preferences written, toasts, list rows or
 * drawer state. Cloud actions are confirmed through confirm(), and their results are awaited
 * through the toast they end with.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.search.SearchActivity;
import com.app.lgt.permissions.FirstRunActivity;
import com.app.lgt.settings.AboutActivity;
import com.app.lgt.settings.Activity_Instructions;
import com.app.lgt.settings.SettingsScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** What the drawer offers besides the trip list: cloud, quick start, language, settings, help, search. */
@RunWith(RobolectricTestRunner.class)
public class DrawerEntriesTest {

    /**
     * Set in each test from open().get(). The language test holds an ActivityController instead.
     */
    private LiveGPSTracker main;

    @Before
    public void setUp() throws Exception {
        returningUser();
    }

    /**
     * Presses apply on whichever dialog was shown last, then idles so its follow-up work runs
     * before the next step. This needs a latest dialog that has an apply_btn_dlg view.
     */
    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_btn_dlg).performClick();
        idle();
    }

    @Test
    public void cloudSendsTheTripsOfThisPhoneToTheAccount() throws Exception {
        signIn();
        addTrip("Lake");
        main = open().get();
        // load_travel is clicked first, then send_button. The send only goes ahead after
        // confirm().
        main.findViewById(R.id.load_travel).performClick();
        main.findViewById(R.id.send_button).performClick();
        confirm();
        waitFor(() -> main.getString(R.string.travel_send_caption).equals(ShadowToast.getTextOfLatestToast()));

        // After the upload, every trip in the list must carry a site id above 100.
        for (TravelManager.Travel trip : travels().getTravelsList()) assertTrue(trip.getSiteId() > 100);
    }

    @Test
    public void cloudDownloadsTheTripsOfTheAccount() throws Exception {
        signIn();
        addServerTrip("Lake");
        // another phone: a new store
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefs_app_folder", app().getFilesDir() + "/other").commit();
        App_Application.getInstance().newTravelManager();
        main = open().get();
        RecyclerView list = main.findViewById(R.id.travel_list);
        assertEquals(1, list.getAdapter().getItemCount());

        main.findViewById(R.id.load_travel).performClick();
        main.findViewById(R.id.load_button).performClick();
        confirm();
        waitFor(() -> main.getString(R.string.travel_send_caption).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(2, list.getAdapter().getItemCount());
        // layout(main) must run before findViewHolderForAdapterPosition, which only returns
        // holders the RecyclerView has laid out. The downloaded Lake trip is expected at position
        // 1.
        layout(main);
        assertEquals("Lake", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.caption)).getText().toString());
    }

    @Test
    public void quickStartMakesANewCurrentTripAndStartsTracking() throws Exception {
        addTrip("Lake");
        main = open().get();
        main.findViewById(R.id.new_start_travel).performClick();
        // peekNextStartedService leaves the entry in the queue, so the getNextStartedService call
        // below still finds GPSService.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);

        TravelManager.Travel trip = travels().getCurrentTravel();
        // The quick-start trip becomes the current trip, and its name appears in tbl_groupname.
        assertEquals(trip.getTravelName(), ((TextView) main.findViewById(R.id.tbl_groupname)).getText().toString());
        assertEquals(GPSService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /** Chooses a language in the drawer; the main screen is made again, and its Start button is read. */
    private static String choose(ActivityController<LiveGPSTracker> screen, int language) {
        // Clicks t3, then the given language id. Every lookup goes through screen.get() and not a
        // stored activity reference. layout runs before the Start button is read.
        screen.get().findViewById(R.id.t3).performClick();
        screen.get().findViewById(language).performClick();
        layout(screen.get());
        return ((TextView) screen.get().findViewById(R.id.start_button_text)).getText().toString();
    }

    @Test
    public void languageSwitchShowsTheMainScreenInRussianAndBack() throws Exception {
        ActivityController<LiveGPSTracker> screen = open();
        assertEquals("Start", ((TextView) screen.get().findViewById(R.id.start_button_text)).getText().toString());

        // Choosing ru stores "2" in pref_language and switches the default Locale to Russian.
        // Choosing en stores "1" and brings back English. Locale.getDefault is process-wide, so
        // both directions are checked.
        assertEquals("Старт", choose(screen, R.id.ru));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_language", ""));
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("Start", choose(screen, R.id.en));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_language", ""));
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void settingsAboutInstructionsAndPolicyOpenFromTheDrawer() throws Exception {
        main = open().get();
        // Settings is started for a result. The request code 10003 is checked as it stands.
        main.findViewById(R.id.t1).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsScreen.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(10003, settings.requestCode);

        // t4 is clicked before about, manual_layout and policy. Each of these three clicks starts
        // its own activity.
        main.findViewById(R.id.t4).performClick();
        main.findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.manual_layout).performClick();
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Instructions.class.getName(), manual.getComponent().getClassName());
        // The instructions screen gets the asset URL of manual.html. Opening that asset confirms
        // it exists, since AssetManager.open throws IOException for a missing file.
        assertEquals("file:///android_asset/manual.html", manual.getStringExtra("page"));
        main.getAssets().open("manual.html").close();
        main.findViewById(R.id.policy).performClick();
        assertEquals(FirstRunActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchOpensTheSearchScreen() throws Exception {
        main = open().get();
        main.findViewById(R.id.ext_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenLeavesOnTheSecondPress() throws Exception {
        // pref_2click_exit is what the last two back presses depend on.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_2click_exit", true).commit();
        main = open().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Clicking nav_layout opens the drawer. settle runs before isDrawerOpen is read so the
        // open has completed.
        main.findViewById(R.id.nav_layout).performClick();
        settle(main);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));

        // With the drawer open, the first back only closes it. The second back leaves the activity
        // running, and only the third finishes it.
        main.onBackPressed();
        settle(main);
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
