/*
 * Hosts the settings screens as SettingsScreenFragment instances in R.id.settings_container, each
 * given its mode through a "mode" argument. On a fresh start, or when the container is empty after
 * recreation, mode 0 shows at once if no settings password is stored. Otherwise it shows only
 * after enterPropertiesPasswordDlg reports a match, and a wrong password or Cancel closes the
 * activity. startLoadActivity pushes later screens onto the back stack, so the toolbar arrow,
 * which calls onBackPressed, pops them before leaving. setTitile maps a mode to the toolbar title.
 */
package com.app.lgt.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;

/**
 * Hosts SettingsScreenFragment: mode 0 (main settings) first, modes 1 (background work) and 2
 * (Android 5) on the back stack. A settings password, when one is set, is asked before the
 * screen opens.
 */
public class SettingsScreen extends AppCompatActivity {

    /**
     * Reports how the password dialog ended: onPasswordInput after OK, with whether the text
     * matched, and onPasswordCancel after Cancel.
     */
    public interface OnSettingsPasswordInputListener {
        void onPasswordInput(boolean correct);

        void onPasswordCancel();
    }

    private Toolbar toolbar;

    /**
     * Asks for the settings password and tells the listener whether it matches the stored one.
     */
    public static void enterPropertiesPasswordDlg(Activity activity, final OnSettingsPasswordInputListener listener) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        final EditText passwd = new EditText(activity);
        passwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The dialog is not cancelable, so Back or a tap outside can't dismiss it without calling
        // the listener; every way out goes through one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_password_title)
                .setView(passwd)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onPasswordInput(
                        passwd.getText().toString().equals(settings.getString(activity.getString(R.string.pref_in_passwd), ""))))
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onPasswordCancel())
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.settings_screen);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Skipped when the fragment manager has restored a fragment, so rotation neither asks for
        // the password again nor stacks a second mode-0 screen. If the container is empty after
        // recreation, for example because the dialog was still open, the password is asked again.
        if (savedInstanceState == null
                || getSupportFragmentManager().findFragmentById(R.id.settings_container) == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if (settings.getString(getString(R.string.pref_in_passwd), "").length() == 0) {
                // Mode 0 is not put on the back stack, so Back from it finishes the activity.
                showMode(0, false);
            } else {
                enterPropertiesPasswordDlg(this, new OnSettingsPasswordInputListener() {
                    @Override
                    public void onPasswordInput(boolean correct) {
                        if (correct) showMode(0, false);
                        else {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.enter_passwd_error));
                            // A wrong password closes the screen; to try again the user has to
                            // open settings again.
                            finish();
                        }
                    }

                    @Override
                    public void onPasswordCancel() {
                        finish();
                    }
                });
            }
        }
    }

    private void showMode(int mode, boolean addToBackStack) {
        SettingsScreenFragment fragment = new SettingsScreenFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment);
        // Only screens opened over another go on the back stack, so Back brings back the screen
        // they replaced.
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    /** Opens the settings screen of the given mode over the current one. */
    public void startLoadActivity(int mode) {
        showMode(mode, true);
    }

    /** Sets the title of the screen shown in the given mode. */
    public void setTitile(int mode) {
        // Any mode other than 1 or 2, including 0, gets the main settings title.
        if (mode == 1) toolbar.setTitle(R.string.settings_background_title);
        else if (mode == 2) toolbar.setTitle(R.string.settings_android5_title);
        else toolbar.setTitle(R.string.settings_title);
    }
}
