/*
 * Drives the add-device screen against the stub server under Robolectric and checks that an
 * account with a zero balance is refused a paid device but can add a free test device. Each test
 * starts from fresh view models and a running stub. AsyncTask background work runs inline, so a
 * network task only needs the main looper drained by idle() before its result arrives. The test
 * reads the account through accountInfo before and after the add, and builds screens through open,
 * so the two reads can be compared.
 */
package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.LiveGPSTracker.app.MainScreens;
import com.app.lgtregistration.R;
import com.google.gson.Gson;
import com.lib.constants.Connection;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    @Before
    public void setUp() throws Exception {
        MainScreens.freshViewModels();
        StubServer.start();
        // Makes each AsyncTask's background work run synchronously on the calling thread; the
        // completion is still posted to the main looper, which is why every request here is
        // followed by idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Account info as the main screen reads it on start. */
    private static Connection.Account accountInfo(String login, String password) {
        // A one-slot array lets the lambda store the reply, because a local captured by a lambda
        // must be effectively final.
        String[] reply = new String[1];
        Connection.TaskAccountInfo task = new Connection.TaskAccountInfo(RuntimeEnvironment.getApplication());
        task.delegate = output -> reply[0] = output;
        task.execute(login, password, "en");
        idle();
        // The delegate receives the raw JSON string, and Gson maps it onto Account.
        return new Gson().fromJson(reply[0], Connection.Account.class);
    }

    /** The screen opened for the signed-in account, its device name typed and the terms accepted. */
    private static Activity open(String name) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        Activity screen = Robolectric.buildActivity(AddDeviceActivity.class, new Intent()
                .putExtra("message", "").putExtra("hosting", false)
                .putExtra("login", "kate").putExtra("password", "secret9")).setup().get();
        // Drains what the screen posted while starting, such as the balance text checked in the
        // test, before the fields are filled.
        idle();
        ((CheckBox) screen.findViewById(R.id.law_check)).setChecked(true);
        ((EditText) screen.findViewById(R.id.name_edit)).setText(name);
        return screen;
    }

    /** A test device is added free; a paid one, or paying for it, is refused: the balance is 0. */
    @Test
    public void accountInfoThenATestDeviceIsAddedAndAPaidOneNeedsMoney() throws Exception {
        Accounts.add("kate", "secret9", "kate@mail.example");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the login, password and IMEI are stored before the
        // first request; imei_valid is later read from these same preferences.
        prefs.edit().putString("pref_lgt_login", "kate").putString("pref_lgt_passwd", "secret9")
                .putString("pref_imei", "358240051111110").commit();
        Connection.Account account = accountInfo("kate", "secret9");
        // The starting state is result 1000, getCdev 0 and getCheckimei 1104; after the free add
        // the last two are checked again as 1 and 1102.
        assertEquals(1000, account.getResult());
        assertEquals(0, account.getCdev());
        assertEquals(1104, account.getCheckimei());

        Activity paid = open("My phone");
        String message = ((TextView) paid.findViewById(R.id.message)).getText().toString();
        // The balance line must contain the tariff name and "0.0 " followed by getVlt().
        assertTrue(message, message.contains(account.getTarname()) && message.contains("0.0 " + account.getVlt()));
        CheckBox test = paid.findViewById(R.id.test_check);
        assertEquals(View.VISIBLE, test.getVisibility());
        // With test_check left unticked the add is a paid one; it is refused with the
        // tracker_error_1009 alert, and the screen stays open.
        paid.findViewById(R.id.add_button).performClick();
        idle();
        assertFalse(paid.isFinishing());
        assertEquals(paid.getString(R.string.tracker_error_1009),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A fresh screen with test_check ticked makes this add the free test device.
        Activity screen = open("My phone");
        ((CheckBox) screen.findViewById(R.id.test_check)).setChecked(true);
        screen.findViewById(R.id.add_button).performClick();
        idle();
        // Success finishes the screen with RESULT_OK, shows the adddevice_answ_1000 toast and sets
        // imei_valid in the preferences.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.adddevice_answ_1000), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("imei_valid", false));
        account = accountInfo("kate", "secret9");
        assertEquals(1, account.getCdev());
        assertEquals(1102, account.getCheckimei());

        // Paying for the IMEI that was just added returns a JSON array whose first object has
        // result 1009, because the balance is still 0.
        String pay = DeviceViewModel.setPayTracker(screen, "358240051111110", "en");
        assertEquals(1009, new JSONArray(pay).optJSONObject(0).optInt("result"));
    }
}
