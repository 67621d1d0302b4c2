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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.LiveGPSTracker.app.MainScreens;
import com.app.lgtregistration.R;
import com.google.gson.Gson;
import com.lib.constants.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Account info as the main screen reads it on start. */
    private static Connection.Account accountInfo(String login, String password) {
        String[] reply = new String[1];
        Connection.TaskAccountInfo task = new Connection.TaskAccountInfo(RuntimeEnvironment.getApplication());
        task.delegate = output -> reply[0] = output;
        task.execute(login, password, "en");
        idle();
        return new Gson().fromJson(reply[0], Connection.Account.class);
    }

    @Test
    public void accountInfoThenAddThisDevice() {
        Accounts.add("kate", "secret9", "kate@mail.example");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_lgt_login", "kate").putString("pref_lgt_passwd", "secret9")
                .putString("pref_imei", "358240051111110").commit();
        Connection.Account account = accountInfo("kate", "secret9");
        assertEquals(1000, account.getResult());
        assertEquals(0, account.getCdev());
        assertEquals(1104, account.getCheckimei());

        Activity screen = Robolectric.buildActivity(AddDeviceActivity.class, new Intent()
                .putExtra("message", "").putExtra("hosting", false)
                .putExtra("login", "kate").putExtra("password", "secret9")).setup().get();
        idle();
        assertTrue(((TextView) screen.findViewById(R.id.message)).getText().toString().contains(account.getTarname()));
        TextView add = screen.findViewById(R.id.add_button);
        assertFalse(add.isEnabled());
        ((CheckBox) screen.findViewById(R.id.law_check)).setChecked(true);
        assertTrue(add.isEnabled());
        ((EditText) screen.findViewById(R.id.name_edit)).setText("My phone");
        add.performClick();
        idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.adddevice_answ_1000), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("imei_valid", false));
        account = accountInfo("kate", "secret9");
        assertEquals(1, account.getCdev());
        assertEquals(1102, account.getCheckimei());
    }
}
