/*
 * Tests the login form against the server that StubServer starts and the accounts that Accounts
 * registers with it. The tests cover sign-in gated by the policy box, with its result and stored
 * credentials; logging out from settings; the messages for wrong input; the code of a second
 * sign-in step; the check of an unconfirmed registration on opening; and plain HttpTools posts.
 * setUp runs AsyncTasks inline, idle hands the replies to the form, and signIn fills both fields,
 * clicks and idles.
 */
package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import stubserver.Accounts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Activity_LoginFormTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // each request runs when it is started; its reply is handed over when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The default preferences are where the form keeps login, password and registration state.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds and sets up a new form from the given intent.
     */
    private static Activity_LoginForm open(Intent intent) {
        return Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
    }

    /**
     * Idling after the click lets the form handle the server's reply before the caller's checks.
     */
    private static void signIn(Activity_LoginForm form, String login, String password) {
        ((EditText) form.findViewById(R.id.name_edit)).setText(login);
        ((EditText) form.findViewById(R.id.password_edit)).setText(password);
        form.findViewById(R.id.signin_button).performClick();
        idle();
    }

    @Test
    public void logInAfterThePolicyBoxThenLogOut() {
        // The account is registered before the form opens, so the server knows it.
        Accounts.add("alice", "secret1", "alice@mail.example");
        Activity_LoginForm form = open(new Intent());
        Button signInButton = form.findViewById(R.id.signin_button);
        // Sign-in stays disabled until the policy box is ticked.
        assertFalse(signInButton.isEnabled());
        ((CheckBox) form.findViewById(R.id.policy_check)).setChecked(true);
        assertTrue(signInButton.isEnabled());

        signIn(form, "alice", "secret1");
        assertTrue(form.isFinishing());
        // A successful sign-in finishes the form with result code 10004 and "exit" false; the true
        // default fails the check if the extra is missing.
        assertEquals(10004, shadowOf(form).getResultCode());
        assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("exit", true));
        assertEquals("alice", prefs.getString("pref_lgt_login", ""));
        // The password is stored as typed, not hashed.
        assertEquals("secret1", prefs.getString("pref_lgt_passwd", ""));

        // Opened from settings with a stored login, the same button becomes the quit button.
        Activity_LoginForm settings = open(new Intent().putExtra("start_from_settings", true));
        Button quit = settings.findViewById(R.id.signin_button);
        assertEquals(settings.getString(R.string.quit_account), quit.getText().toString());
        quit.performClick();
        assertTrue(settings.isFinishing());
        assertEquals("", prefs.getString("pref_lgt_login", null));
        assertEquals("", prefs.getString("pref_lgt_passwd", null));
        // Logging out empties both fields and sets reg_state to -1; the 0 default tells the value
        // apart from a missing key.
        assertEquals(-1, prefs.getInt("reg_state", 0));
    }

    @Test
    public void wrongPasswordUnknownUserAndEmptyFieldEndInMessages() {
        Accounts.add("bob", "secret2", "bob@mail.example");
        // The policy flag is preset, so the form can sign in without the box being ticked.
        prefs.edit().putBoolean("privacy_policy", true).commit();
        Activity_LoginForm form = open(new Intent());

        signIn(form, "bob", "wrong");
        // Each server refusal is shown as a toast with its own string.
        assertEquals(form.getString(R.string.login_confirm_answ_1001), ShadowToast.getTextOfLatestToast());
        signIn(form, "nobody", "secret2");
        assertEquals(form.getString(R.string.login_confirm_answ_1002), ShadowToast.getTextOfLatestToast());
        // Clears earlier toasts so the count below sees only what the blank login causes.
        ShadowToast.reset();
        // A login of one space counts as empty: the field shows its error, no request is made and
        // no toast appears.
        signIn(form, " ", "secret2");
        assertEquals(form.getString(R.string.field_required), ((TextInputLayout) form.findViewById(R.id.name_layout)).getError());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(form.isFinishing());
        assertEquals("", prefs.getString("pref_lgt_login", ""));
    }

    @Test
    public void codeOfTheSecondStepSignsIn() {
        Accounts.add("carol", "secret3", "carol@mail.example");
        prefs.edit().putBoolean("privacy_policy", true).commit();
        // This system property makes the server require a second step for this login; finally
        // clears it so other tests run without it.
        System.setProperty("stub.twostep", "carol");
        try {
            Activity_LoginForm form = open(new Intent());
            signIn(form, "carol", "secret3");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Instead of finishing, the form shows a dialog that waits for the mailed code.
            assertTrue(dialog.isShowing());
            assertFalse(form.isFinishing());

            ((EditText) dialog.findViewById(R.id.password)).setText(Accounts.mailedCode("carol@mail.example"));
            // Applying the right code completes the sign-in, and after idling the form finishes
            // with the login stored.
            dialog.findViewById(R.id.apply_button).performClick();
            idle();
            assertTrue(form.isFinishing());
            assertEquals("carol", prefs.getString("pref_lgt_login", ""));
        } finally {
            System.clearProperty("stub.twostep");
        }
    }

    @Test
    public void unconfirmedRegistrationIsCheckedOnOpening() {
        Map<String, String> registration = new HashMap<>();
        registration.put("username", "dave");
        registration.put("passwd", "secret4");
        registration.put("email", "dave@mail.example");
        // Registers the account straight through HttpTools; the server must answer "1000".
        assertEquals("1000", HttpTools.get_https_post_response(RuntimeEnvironment.getApplication(), "https://mapfleet.example/regacc.php", registration));
        // what the registration screen leaves while the code is awaited
        prefs.edit().putString("pref_lgt_login", "dave").putString("pref_lgt_passwd", "secret4").putInt("reg_state", 2).commit();
        // These extras make the form check the pending registration when it opens.
        Intent intent = new Intent().putExtra("reg_not_confirm", true).putExtra("start_from_settings", true);

        Activity_LoginForm form = open(intent);
        // While the registration is unconfirmed, the check on opening must start
        // Activity_Registration with event 2 for code entry.
        idle();
        Intent codeEntry = shadowOf(form).getNextStartedActivity();
        assertEquals(Activity_Registration.class.getName(), codeEntry.getComponent().getClassName());
        assertEquals(2, codeEntry.getIntExtra("event", 0));

        Map<String, String> confirmation = new HashMap<>();
        confirmation.put("username", "dave");
        confirmation.put("n", Accounts.mailedCode("dave@mail.example"));
        // Confirms the registration with the mailed code; the form is then opened again with the
        // same intent.
        assertEquals("1000", HttpTools.get_https_post_response(RuntimeEnvironment.getApplication(), "https://mapfleet.example/regaccend.php", confirmation));
        form = open(intent);
        idle();
        // Once confirmed, reg_state becomes 0 and the form finishes; the -1 default tells it apart
        // from a missing key.
        assertEquals(0, prefs.getInt("reg_state", -1));
        assertTrue(form.isFinishing());
        // The server keeps the password as its MD5 string.
        assertTrue(Accounts.check("dave", CustomTools.getMD5String("secret4")));
    }

    /** Fields go out from any kind of map, none at all included, and the server's answer comes back. */
    @Test
    public void postsTakeAnyMapOfFields() {
        // A TreeMap and an empty HashMap are both posted, showing that any Map, even with no
        // fields, is accepted.
        Map<String, String> signIn = new TreeMap<>();
        signIn.put("login", "nobody");
        signIn.put("passmd", "0");
        assertEquals("1002", HttpTools.get_https_post_response(RuntimeEnvironment.getApplication(), "https://service-host.example/rttcheckuser.php", signIn));
        assertEquals("[{\"result\":1036}]", HttpTools.get_https_post_response(RuntimeEnvironment.getApplication(), "https://trackhub.example/phpb/tparam.php", new HashMap<>()));
        // getRequestResult reports the outcome of the last request, which must be RESULT_OK.
        assertEquals(HttpTools.RESULT_OK, HttpTools.getRequestResult());
    }
}
