/*
 * Runs the registration form against the stub server in two tests. The first is a full sign-up in
 * which the confirmation code is resent and then entered. The second covers three failures that
 * end in messages. AsyncTask work runs inline, so after each click idle() drains the main looper
 * and the server's answer is already on screen. register fills in and sends the form, and
 * alertText reads the newest alert's custom text view, which the tests compare with string
 * resources. Both tests share the stub's account store and the default preferences, where the form
 * keeps its registration state and login.
 */
package com.app.lgtregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.Accounts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Activity_RegistrationTest {
    /**
     * The test application's default shared preferences, read to check the stored registration
     * state and login.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form as the login screen opens it. */
    private static Activity_Registration open() {
        // setup() brings the activity to resumed; app_ver is the only extra the form is started
        // with here.
        return Robolectric.buildActivity(Activity_Registration.class, new Intent().putExtra("app_ver", "lgt_3.1")).setup().get();
    }

    /** Fills the form in, ticks the policy box and sends it. */
    private static Activity_Registration register(Activity_Registration form, String login, String password, String email) {
        // The policy box is ticked and all three fields are filled before the click, because the
        // send button starts disabled.
        Button send = form.findViewById(R.id.btn_registr);
        ((CheckBox) form.findViewById(R.id.policy_check)).setChecked(true);
        ((EditText) form.findViewById(R.id.name_edit)).setText(login);
        ((EditText) form.findViewById(R.id.password_edit)).setText(password);
        ((EditText) form.findViewById(R.id.email_edit)).setText(email);
        send.performClick();
        // Delivers the server's reply, so when this returns the code dialog or the alert is
        // already showing.
        idle();
        return form;
    }

    private static String alertText() {
        // The alert uses its own layout, so its message is read from text_alert rather than from
        // the standard message view.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_alert)).getText().toString();
    }

    @Test
    public void registerResendTheCodeAndConfirm() {
        Activity_Registration form = open();
        // Nothing has been entered yet, so the button cannot be used.
        assertFalse(form.findViewById(R.id.btn_registr).isEnabled());
        register(form, "Erin", "secret5", "erin@mail.example");
        // Sending sets reg_state to 2, stores the login in lower case (the typed value has a
        // capital letter) and opens the code dialog.
        assertEquals(2, prefs.getInt("reg_state", -1));
        assertEquals("erin", prefs.getString("pref_lgt_login", ""));
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        assertTrue(codeDialog.isShowing());

        // Asking for a new code is answered with the registration_confirm_new_code_answ_1000
        // alert.
        codeDialog.findViewById(R.id.reg_code_again).performClick();
        idle();
        assertEquals(form.getString(R.string.registration_confirm_new_code_answ_1000), alertText());

        ((EditText) codeDialog.findViewById(R.id.edit_reg_code)).setText(Accounts.mailedCode("erin@mail.example"));
        // Confirming with the mailed code finishes the form with result code 10003 and
        // finish_state 0, resets reg_state to 0 and leaves a stub account matching the MD5 of the
        // typed password.
        codeDialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals(10003, shadowOf(form).getResultCode());
        assertEquals(0, shadowOf(form).getResultIntent().getIntExtra("finish_state", -1));
        assertEquals(0, prefs.getInt("reg_state", -1));
        assertTrue(Accounts.check("erin", CustomTools.getMD5String("secret5")));
    }

    @Test
    public void wrongCodeTakenLoginAndEmptyFieldEndInMessages() {
        Activity_Registration form = register(open(), "fred", "secret6", "fred@mail.example");
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.edit_reg_code)).setText("x" + Accounts.mailedCode("fred@mail.example"));
        // The code with one extra leading character is rejected with
        // registration_confirm_answ_1001, and the form stays open.
        codeDialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(form.getString(R.string.registration_confirm_answ_1001), alertText());
        assertFalse(form.isFinishing());

        // A login that already exists is refused with registration_answ_1001, even with a
        // different password and e-mail.
        Accounts.add("gail", "secret7", "gail@mail.example");
        form = register(open(), "gail", "other", "gail2@mail.example");
        assertEquals(form.getString(R.string.registration_answ_1001), alertText());

        // The newest alert is saved so the empty e-mail case can show that it ends only in a
        // field_required error on email_layout, with no new alert.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form = register(open(), "hank", "secret8", "");
        assertEquals(form.getString(R.string.field_required), ((TextInputLayout) form.findViewById(R.id.email_layout)).getError());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
