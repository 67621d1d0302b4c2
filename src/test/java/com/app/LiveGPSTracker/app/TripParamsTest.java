/*
 * Robolectric tests of the trip parameters screen. setUp opens the main screen, clicks "New trip",
 * checks that TravelParamsActivity was started for a result, and builds that activity from the
 * same intent. The tests fill in and save the screen, hand the result back, then check the current
 * trip. They also check how the saved defaults, the name preference and a server trip shape later
 * trips, and that a blank name is refused.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A new trip with its parameters, from the drawer's "New trip". */
@RunWith(RobolectricTestRunner.class)
public class TripParamsTest {

    private LiveGPSTracker main;
    /**
     * The start request from setUp; its intent is used to rebuild the parameters screen and to
     * carry the result back.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Built in setUp; tests that change preferences build it again from the same request so it
     * reads the new values.
     */
    private TravelParamsActivity params;

    @Before
    public void setUp() throws Exception {
        returningUser();
        main = open().get();
        main.findViewById(R.id.new_travel).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TravelParamsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1015, request.requestCode);
        params = Robolectric.buildActivity(TravelParamsActivity.class, request.intent).setup().get();
    }

    @Test
    public void aNewTripBecomesTheCurrentOneAndItsParametersServeTheNextTrips() throws Exception {
        ((EditText) params.findViewById(R.id.params_name)).setText("Forest");
        ((Spinner) params.findViewById(R.id.params_sendtype)).setSelection(1);
        // Layout runs between the two spinner choices, so the interval is picked on a laid-out
        // screen after the send type has changed.
        layout(params);
        ((Spinner) params.findViewById(R.id.params_interval)).setSelection(1);
        ((CheckBox) params.findViewById(R.id.params_default)).setChecked(true);
        params.findViewById(R.id.params_save).performClick();
        waitFor(params::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(params).getResultIntent());

        assertEquals("Forest", ((TextView) main.findViewById(R.id.tbl_groupname)).getText().toString());
        TravelManager.Travel forest = travels().getCurrentTravel();
        // Send type 1 and 500 meters come from position 1 of each spinner.
        assertEquals(1, forest.getSendType());
        assertEquals(500, forest.getIntervalInMeters());

        // a quick start takes the saved parameters, with a name of its own
        main.findViewById(R.id.new_start_travel).performClick();
        // The quick start counts as done once a service start has been recorded.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        TravelManager.Travel quick = travels().getCurrentTravel();
        // The quick trip is named by TravelParamsActivity.getDate of its creation time multiplied
        // by 1000, and it keeps the default send type and interval.
        assertEquals(TravelParamsActivity.getDate(quick.getCreated() * 1000), quick.getTravelName());
        assertEquals(1, quick.getSendType());
        assertEquals(500, quick.getIntervalInMeters());
    }

    @Test
    public void theNameSetInTheSettingsNamesNewTrips() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(main.getString(R.string.pref_tracksname), "Hike").commit();

        // Rebuilt after the preference is written, so the name field is filled from it.
        params = Robolectric.buildActivity(TravelParamsActivity.class, request.intent).setup().get();
        assertEquals("Hike", ((EditText) params.findViewById(R.id.params_name)).getText().toString());
        main.findViewById(R.id.new_start_travel).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals("Hike", travels().getCurrentTravel().getTravelName());
    }

    /** Parameters saved from a finished trip still let a new trip start. */
    @Test
    public void aNewTripTakesTheParametersOfAFinishedTripButNotItsState() throws Exception {
        TravelManager.Travel finished = travels().getCurrentTravel();
        // The current trip is marked finished before it is passed, as JSON in the "travel" extra,
        // to a parameters screen that saves it as the default.
        finished.setActive(1);
        Intent edit = new Intent(app(), TravelParamsActivity.class).putExtra("travel", new Gson().toJson(finished));
        TravelParamsActivity editing = Robolectric.buildActivity(TravelParamsActivity.class, edit).setup().get();
        ((CheckBox) editing.findViewById(R.id.params_default)).setChecked(true);
        editing.findViewById(R.id.params_save).performClick();
        waitFor(editing::isFinishing);

        params = Robolectric.buildActivity(TravelParamsActivity.class, request.intent).setup().get();
        // The go button is still visible on a new trip's screen, so the finished state is not
        // carried into the defaults.
        assertEquals(View.VISIBLE, params.findViewById(R.id.params_go).getVisibility());
    }

    @Test
    public void aTripNeedsAName() {
        ((EditText) params.findViewById(R.id.params_name)).setText(" ");
        // A name of a single space is refused: saving shows the error toast and the screen stays
        // open.
        params.findViewById(R.id.params_save).performClick();

        assertEquals(params.getString(R.string.travel_name_dialog_error), ShadowToast.getTextOfLatestToast());
        assertFalse(params.isFinishing());
    }

    @Test
    public void editingATripOfTheServerCanTakeItsParametersAndTrackFromThere() throws Exception {
        signIn();
        TravelManager.Travel lake = addServerTrip("Lake");
        addServerPoint(lake, "Pier");
        // The name is changed on the server after the trip is made, so the name loaded below can
        // only come from the server.
        stubserver.TestAccounts.setTripField(lake.getSiteId(), "name", "Lake, day two");
        Intent edit = new Intent(app(), TravelParamsActivity.class).putExtra("travel", new Gson().toJson(lake));
        // This local params hides the field; this screen edits the server trip.
        TravelParamsActivity params = Robolectric.buildActivity(TravelParamsActivity.class, edit).setup().get();

        params.findViewById(R.id.params_load).performClick();
        waitFor(() -> params.getString(R.string.notify_load_track_complete).equals(ShadowToast.getTextOfLatestToast()));
        // Loading fills the name field with the server's name and stores the server's points
        // locally.
        assertEquals("Lake, day two", ((EditText) params.findViewById(R.id.params_name)).getText().toString());
        assertEquals("Pier", travels().getPointsById(lake.getId()).get(0).getNamePoint());
    }
}
