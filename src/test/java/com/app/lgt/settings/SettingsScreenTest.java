/*
 * Exercises the settings activity and the preference fragments it shows in settings_container. The
 * tests cover the password gate, moving between nested screens and back, choosing the app folder,
 * changing the language, and the entries that start other activities. shown idles the main looper
 * before reading the current fragment, title reads the toolbar, and enterPassword fills and
 * confirms the latest dialog. setUp grants storage and fetches the default preferences.
 * restoreLocale puts the JVM default locale back after each test, because the language test
 * changes it.
 */
package com.app.lgt.settings;

import static com.app.LiveGPSTracker.app.MainScreens.find;
import static com.app.LiveGPSTracker.app.MainScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.MainScreens;
import com.app.lgt.idle.Activity_Permissions_List;
import com.app.lgt.idle.Activity_Settings_API23;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import ar.com.daidalos.afiledialog.FileChooserDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private SharedPreferences prefs;
    /**
     * Captured when the field is set up; JUnit creates a new instance for every test, so this is
     * the locale in force before that test runs.
     */
    private final Locale locale = Locale.getDefault();

    /** The language setting changes the JVM's default locale: the next tests get theirs back. */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Idles first so pending fragment transactions are committed. It returns null while no
     * fragment is shown, as while the password dialog waits.
     */
    private static SettingsScreenFragment shown(SettingsScreen screen) {
        idle();
        return (SettingsScreenFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static String title(SettingsScreen screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Fills the first EditText of the latest dialog, confirms it and idles so the check runs
     * before the caller asserts.
     */
    private static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** With a settings password, only the right one opens the settings (from the main screen's settings button). */
    @Test
    public void passwordGuardsTheSettings() throws Exception {
        // The password key comes from a string resource; commit() writes at once, so the activity
        // created next reads the password.
        prefs.edit().putString(getString(R.string.pref_in_passwd), "1234").commit();
        SettingsScreen wrong = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        enterPassword("12");
        // A wrong password must finish the activity and show the enter_passwd_error toast.
        assertTrue(wrong.isFinishing());
        assertEquals(getString(R.string.enter_passwd_error), ShadowToast.getTextOfLatestToast());

        // from the main screen's settings button
        MainScreens.returningUser();
        LiveGPSTracker main = MainScreens.open().get();
        // The t1 click must start the settings for a result; its intent builds the second settings
        // activity.
        main.findViewById(R.id.t1).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsScreen right = Robolectric.buildActivity(SettingsScreen.class, settings).setup().get();
        // No settings fragment is shown until the right password is entered.
        assertEquals(null, shown(right));
        enterPassword("1234");
        // After the right password the main settings screen must be shown, with its title and the
        // app folder entry.
        assertEquals(title(right), getString(R.string.settings_title));
        assertNotNull(shown(right).findPreference("prefs_app_folder"));
    }

    /** The background entry opens the background screen, its Android 5 entry the third one, and Back goes back. */
    @Test
    public void screensFollowOneAnother() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        // This entry replaces the main fragment with the background screen.
        shown(screen).findPreference("prefs_api23").performClick();
        // Reference to the background fragment; the next clicks go to it while it is still shown.
        SettingsScreenFragment background = shown(screen);
        assertEquals(getString(R.string.settings_background_title), title(screen));
        background.findPreference("pref_permissions").performClick();
        assertEquals(Activity_Permissions_List.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        background.findPreference("pref_api23").performClick();
        // The API 23 activity is built from the intent the click started, so its own title can be
        // checked.
        Activity_Settings_API23 api23 = Robolectric.buildActivity(Activity_Settings_API23.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(getString(R.string.pref_api23_title), api23.getSupportActionBar().getTitle().toString());
        background.findPreference("pref_a8_info").performClick();
        // This entry starts the instructions page with the Android 8 asset in the "page" extra.
        assertEquals("file:///android_asset/android8.html", shadowOf(screen).getNextStartedActivity().getStringExtra("page"));

        // This entry replaces the background screen with the Android 5 screen, which holds the
        // "is_foreground" entry.
        background.findPreference("pref_api5").performClick();
        assertNotNull(shown(screen).findPreference("is_foreground"));
        assertEquals(getString(R.string.settings_android5_title), title(screen));
        // The first Back returns to the background screen and the second to the main settings
        // screen.
        screen.onBackPressed();
        screen.onBackPressed();
        assertNotNull(shown(screen).findPreference("prefs_app_folder"));
        assertEquals(getString(R.string.settings_title), title(screen));
    }

    /** A folder chosen or made in the chooser becomes the app folder. */
    @Test
    public void appFolderIsChosen() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        Preference folder = shown(screen).findPreference("prefs_app_folder");
        folder.performClick();
        FileChooserDialog chooser = (FileChooserDialog) ShadowDialog.getLatestDialog();
        // Read before the folder is made, so the expected path is this folder plus "/tracks".
        File base = chooser.getCurrentFolder();
        // The step relies on the Button that find returns being the chooser's New button.
        find(chooser.getWindow().getDecorView(), android.widget.Button.class).performClick(); // "New"
        // The name dialog is a framework AlertDialog; the BUTTON_POSITIVE constant below has the
        // same value in both dialog classes, since it comes from DialogInterface.
        android.app.AlertDialog nameDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(nameDialog.getWindow().getDecorView(), EditText.class).setText("tracks");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the folder creation and the preference update finish before the checks.
        idle();
        String path = base.getPath() + "/tracks";
        assertTrue(new File(path).isDirectory());
        assertEquals(path, prefs.getString("prefs_app_folder", ""));
        assertEquals(path, folder.getSummary());
        // Choosing the folder must also close the chooser.
        assertFalse(chooser.isShowing());
    }

    /** Changing the language stores it, re-stores the send status in it and names the built-in profiles in it. */
    @Test
    public void languageIsChanged() {
        // The send status is stored in the current language before the change.
        prefs.edit().putString("send_msg", getString(R.string.stop_send_travel)).commit();
        // The manager is obtained before the settings open, so the language change acts on an
        // existing instance.
        App_Application.getInstance().getTravelManager();
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ListPreference language = shown(screen).findPreference("pref_language");
        assertEquals("English", language.getSummary().toString());
        // callChangeListener acts as the user would: the value is set only if the listener accepts
        // it.
        if (language.callChangeListener("2")) language.setValue("2");
        idle();
        assertEquals("2", prefs.getString("pref_language", ""));
        // The test expects value "2" to switch the resources to Russian.
        assertEquals("ru", screen.getResources().getConfiguration().locale.getLanguage());
        // The stored status must equal the string as the application resolves it after the change.
        assertEquals(getString(R.string.stop_send_travel), prefs.getString("send_msg", ""));
        // Profile 0 must be named with the premode_auto string in the language now in use.
        assertEquals(getString(R.string.premode_auto), App_Application.getInstance().getTravelManager().getPremodes().get(0).getName());
    }

    /** The entries of the main screen open their pages. */
    @Test
    public void entriesOpenTheirPages() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        SettingsScreenFragment main = shown(screen);
        main.findPreference("prefs_instruction").performClick();
        Intent instructions = shadowOf(screen).getNextStartedActivity();
        assertEquals("file:///android_asset/manual.html", instructions.getStringExtra("page"));
        main.findPreference("prefs_about").performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        main.findPreference("prefs_update_po").performClick();
        assertEquals(Activity_Settings_UpdatePO.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The profiles entry stays hidden until extended mode is turned on.
        assertFalse(main.findPreference("pref_premodes").isVisible());
        Preference extended = main.findPreference("pref_extended_mode");
        extended.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmation's effects run, so the profiles entry is visible before it is
        // checked.
        idle();
        assertTrue(main.findPreference("pref_premodes").isVisible());
        main.findPreference("pref_premodes").performClick();
        assertEquals(Activity_PreModesList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Resolves through the application's resources, so after a language change it returns text in
     * the new language.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
