/*
 * Exercises the password-restore screen against the stub server. In the first test the user asks
 * for a code, enters the mailed code with a new password, and accepts the success dialog; the
 * screen then returns the login and password. The second test takes one screen through an empty
 * field, an unknown name and a wrong code, and each ends in a message with the password left
 * unchanged. click() idles the main looper after every click, so the inline server requests have
 * answered before the next check.
 */
package com.app.restorepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.LiveGPSTracker.app.MainScreens;
import com.app.lgtregistration.R;
import com.lib.customtools.CustomTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.Accounts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordActivityTest {

    @Before
    public void setUp() throws Exception {
        MainScreens.freshViewModels();
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Each click is followed by idle(), so replies posted by the inline AsyncTask are on screen
     * when the test continues.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        // The dialog's text is in the platform's android.R.id.message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The screen as the login screen opens it (no server field). */
    private static RestorePasswordActivity open() {
        // caption false is the extra used here for the login-screen case, and setup() leaves the
        // activity resumed.
        return Robolectric.buildActivity(RestorePasswordActivity.class, new Intent().putExtra("caption", false)).setup().get();
    }

    @Test
    public void mailedCodeSetsTheNewPassword() {
        Accounts.add("iris", "oldpass", "iris@mail.example");
        RestorePasswordActivity screen = open();
        // The account is looked up by its e-mail here and by its login in the next test.
        type(screen, R.id.name_edit, "iris@mail.example");
        click(screen, R.id.send_button);
        // Once a code has been sent, the confirm layout replaces the send button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.send_button).getVisibility());

        type(screen, R.id.answer_edit, Accounts.mailedCode("iris@mail.example"));
        type(screen, R.id.newpass_edit, "newpass");
        click(screen, R.id.confirm_button);
        // new_pass_changed is formatted with the login, so the reply names the account even though
        // the request gave its e-mail.
        assertEquals(screen.getString(R.string.new_pass_changed, "iris"), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("iris", shadowOf(screen).getResultIntent().getStringExtra("user"));
        assertEquals("newpass", shadowOf(screen).getResultIntent().getStringExtra("pass"));
        assertTrue(Accounts.check("iris", CustomTools.getMD5String("newpass")));
    }

    @Test
    public void unknownUserWrongCodeAndEmptyFieldEndInMessages() {
        RestorePasswordActivity screen = open();
        // With the name empty, the screen shows field_required on name_layout.
        click(screen, R.id.send_button);
        assertEquals(screen.getString(R.string.field_required),
                ((com.google.android.material.textfield.TextInputLayout) screen.findViewById(R.id.name_layout)).getError());

        type(screen, R.id.name_edit, "nobody");
        // An unknown name draws tracker_error_1016 in a dialog.
        click(screen, R.id.send_button);
        assertEquals(screen.getString(R.string.tracker_error_1016), dialogMessage());

        Accounts.add("jack", "oldpass", "jack@mail.example");
        type(screen, R.id.name_edit, "jack");
        click(screen, R.id.send_button);
        // A code with one extra leading character gets tracker_error_1011, and the old password
        // still matches afterwards.
        type(screen, R.id.answer_edit, "x" + Accounts.mailedCode("jack@mail.example"));
        type(screen, R.id.newpass_edit, "newpass");
        click(screen, R.id.confirm_button);
        assertEquals(screen.getString(R.string.tracker_error_1011), dialogMessage());
        assertTrue(Accounts.check("jack", CustomTools.getMD5String("oldpass")));
    }
}
