/*
 * Builds one of three settings screens, chosen by the int "mode" argument: 0 is the main
 * preferences, 1 is the background and OS-version page, 2 is the Android 5 page.
 * onCreatePreferences inflates the matching XML and then calls one setup method that fills in
 * summaries and attaches listeners. All of them share the default SharedPreferences and a single
 * editor created at startup. Simple changes go through the shared onPreferenceChange, while list,
 * folder, language and dialog-driven options have their own lambdas. The host activity is cast to
 * SettingsScreen to open sub-pages and, on resume, to set the title for the current mode.
 */
package com.app.lgt.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.lgt.idle.Activity_Permissions_List;
import com.app.lgt.idle.Activity_Settings_API23;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;

/**
 * Acts as the change listener for several preferences, so onPreferenceChange tells them apart by
 * key. The host activity must be a SettingsScreen, because getActivity() is cast to it in click
 * handlers and in onResume.
 */
public class SettingsScreenFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener{

    /**
     * Log tag passed to every Logger.e call in this fragment.
     */
    private static final String Tag = "LGTA_SettingsScreenFragment";
    private EditTextPreference tracksname, in_passwd;
    private ListPreference boot_up_start, sendparam, point_mode, track_mode, fixMode, fix_point, pointCreate;
    private Preference api23_Settings, prefAndroid5, prefAndroid6, prefAndroid7, prefAndroid8, permissions, app_folder, instruction, about, update_PO;
    private CheckBoxPreference check_external_gps, notification_icon, log_mode, foreground_serv;
    /**
     * Both fields are assigned in onCreatePreferences before any listener is attached. The editor
     * is reused by the folder chooser, SetNetworkEntries and the external GPS dialog, and each of
     * them commits after writing.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Extended-mode checkbox; the visibility of premodes follows its checked state.
     */
    CheckBoxPreference extMode;
    Preference premodes;
    private int LOGIN_REQUEST = 1001;
    private String login = "";

    /**
     * Handles both results of the folder chooser: picking an existing folder, or creating a new
     * folder by name inside one.
     */
    private FileChooserDialog.OnFileSelectedListener onFileSelectedListener = new FileChooserDialog.OnFileSelectedListener() {
        public void onFileSelected(Dialog source, File file) {
            // The dialog is hidden before the path is stored, so it closes even if storing fails.
            source.hide();
            // A NullPointerException while saving is swallowed without logging, and the stored
            // folder and summary then stay as they were.
            try{
                editor.putString("prefs_app_folder", file.getPath());
                editor.commit();
                app_folder.setSummary(file.getPath());
            }
            catch (NullPointerException e){
            }
        }

        // Creation path: the folder path and the typed name are joined with "/", so "/sdcard" and
        // "Tracks" give "/sdcard/Tracks".
        public void onFileSelected(Dialog source, File folder, String name) {
            source.hide();
            String f_name = folder.getPath()+"/"+name;
            File file = new File(f_name);
            // The path is saved only when it did not exist and mkdirs succeeded. Choosing a name
            // that already exists, or a failed create, saves nothing and leaves the summary
            // unchanged.
            if (!file.exists()){
                if (file.mkdirs()){
                    try{
                        editor.putString("prefs_app_folder", f_name);
                        editor.commit();
                        app_folder.setSummary(f_name);
                    }
                    catch (NullPointerException e){
                    }
                }
            }
        }
    };


@Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The locale is initialised before any resource strings are read during setup.
        Commons.initLocale(getContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = preferences.edit();

        // Without arguments, mode keeps its field default of 0. Bundle.getInt also returns 0 for a
        // missing key, so the main screen is the fallback.
        Bundle extra = getArguments();
        if (extra != null){
            mode = extra.getInt("mode");
        }
        login = preferences.getString("pref_lgt_login", "");

        // Any mode other than 0, 1 or 2 inflates nothing and attaches no listeners.
        if (mode == 0) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            StartLoadActivity();
        }
        if (mode == 1){
            setPreferencesFromResource(R.xml.background_preferences, rootKey);
            initBackgroundMode();
        }
        if (mode == 2){
            setPreferencesFromResource(R.xml.android5_preferences, rootKey);
            initA5Prefs();
        }

    }

    /**
     * Sets up the main preference screen. The entries up to app info are null-checked. Those from
     * pref_extended_mode onward, and pref_language in init_lang, are used directly, so they must
     * exist in R.xml.preferences and their stored values must match a list entry, or getEntry()
     * returns null.
     */
    private void StartLoadActivity()
    {


        tracksname = findPreference(getString(R.string.pref_tracksname));
        if (tracksname != null){
            try {
                // The summary shows the track name currently stored.
                tracksname.setSummary(tracksname.getText());
                tracksname.setOnPreferenceChangeListener(this);
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, false);
            }
        }

        in_passwd = findPreference("prefs_setings_password");
        if (in_passwd != null){
            try {
                // The password entry always shows a fixed message instead of its value.
                // onPreferenceChange skips summary updates for the R.string.pref_in_passwd key.
                in_passwd.setSummary(getString(R.string.pref_passwd_message));
                in_passwd.setOnPreferenceChangeListener(this);
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, false);
            }
        }

        boot_up_start = findPreference("pref_autostart_new");
        try {
            // The autostart choice is stored as a string and parsed here, defaulting to "1". If
            // parsing fails, the exception is logged and no summary or listener is set.
            int res = Integer.valueOf((preferences.getString("pref_autostart_new", "1")));
            if (boot_up_start != null){
                boot_up_start.setSummary(translateAutostart(res));
                boot_up_start.setOnPreferenceChangeListener(this);
            }
        }
        catch (NullPointerException e){
            Logger.e(Tag, "", e, false);
        }
        catch (NumberFormatException  e){
            Logger.e(Tag, "", e, false);
        }
        catch (ArrayIndexOutOfBoundsException e){
            Logger.e(Tag, "", e, false);
        }

        check_external_gps = findPreference("pref_external_gps");
        if (check_external_gps != null) {
            try {
                check_external_gps.setOnPreferenceChangeListener(this);
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, false);
            }
        }

        notification_icon = findPreference("pref_notification_icon");
        if (notification_icon != null) {
            try {
                // On API 26 and later the notification-icon option is forced on and hidden. Its
                // change listener is still attached.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification_icon.setChecked(true);
                    notification_icon.setVisible(false);
                }
                notification_icon.setOnPreferenceChangeListener(this);
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, false);
            }
        }

        fix_point = findPreference("pref_fixpoints");
        if (fix_point != null){
            try{
                fix_point.setSummary(fix_point.getEntry());

                // Entry values are taken as indexes into R.array.fixvariants, so a new value of
                // "2" shows fix_values[2] as the summary.
                fix_point.setOnPreferenceChangeListener((preference, newValue) -> {
                    String fix_values[] = getResources().getStringArray(R.array.fixvariants);
                    preference.setSummary(fix_values[Integer.valueOf(newValue.toString())]);
                    return true;
                });
            }
            catch (NullPointerException e){
                Logger.e(Tag, "", e, false);
            }
        }

        app_folder = findPreference("prefs_app_folder");
        if (app_folder != null){
            try{
                app_folder.setSummary(preferences.getString("prefs_app_folder", ""));
                // A click opens a folder-only chooser that shows full paths and lets the user
                // create folders. The chosen or created path arrives in onFileSelectedListener.
                app_folder.setOnPreferenceClickListener(preference -> {
                        FileChooserDialog chooserDialog = new FileChooserDialog(getActivity());
                        chooserDialog.setFolderMode(true);
                        chooserDialog.setShowFullPath(true);
                        chooserDialog.setCanCreateFiles(true);
                        chooserDialog.addListener(onFileSelectedListener);
                        chooserDialog.show();
                    return true;
                });
            }
            catch (Exception e){
                Logger.e(Tag, "", e, false);
            }
        }

        log_mode = findPreference("pref_log_mode");
        if (log_mode != null){
            try {
                // Toggling file logging goes through onPreferenceChange, which passes the new
                // boolean to Logger.setFileLogging.
                log_mode.setOnPreferenceChangeListener(this);
            }
            catch (NullPointerException e){
                Logger.e(Tag, "", e, false);
            }
        }

        update_PO = findPreference("prefs_update_po");
        if (update_PO != null){
            try {
                update_PO.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(requireContext(), Activity_Settings_UpdatePO.class));
                    return true;
                });
            }
            catch (NullPointerException e){
                Logger.e(Tag, "", e, true);
            }
        }

        instruction = findPreference("prefs_instruction");
        if (instruction != null){
            try {
                instruction.setOnPreferenceClickListener(preference -> {
                    Intent rev = new Intent(requireContext(), Activity_Instructions.class);
                    rev.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_manual));
                startActivity(rev);
                    return true;
                });
            }
            catch (NullPointerException e){
                Logger.e(Tag, "", e, true);
            }
        }

        about = findPreference("prefs_about");
        if (about != null){
            try {
                about.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(requireContext(), AboutActivity.class));
                    return true;
                });
            }
            catch (NullPointerException e){
                Logger.e(Tag, "", e, true);
            }
        }

        api23_Settings = findPreference("prefs_api23");
        if (api23_Settings != null){
            try {
                api23_Settings.setOnPreferenceClickListener(preference -> {
                    SettingsScreen screen = (SettingsScreen)getActivity();
                    // Passes 1 to the host, the same number onCreatePreferences uses as mode for
                    // background_preferences.
                    if (screen != null) screen.startLoadActivity(1);
                    return true;
                });
            }
            catch (NullPointerException e){
                Logger.e(Tag, "", e, true);
            }
        }

        premodes = findPreference("pref_premodes");
        if (premodes != null){
            try {

                premodes.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(requireContext(), Activity_PreModesList.class));
                    return true;
                });
            }
            catch (NullPointerException e){
                Logger.e(Tag, "", e, true);
            }
        }

        extMode = (CheckBoxPreference) findPreference("pref_extended_mode");
        //Disable Premodes if necessary
        if (!extMode.isChecked()) premodes.setVisible(false);

        // Unchecking hides pre-modes at once. Checking shows a non-cancelable warning: Yes reveals
        // pre-modes, and No unchecks the box again by calling setChecked directly, which does not
        // run this listener again.
        extMode.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!((Boolean) newValue).booleanValue()) {
                premodes.setVisible(false);
                return true;
            }
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
                alertDialog
                        .setMessage(getString(R.string.warning_dialog_text))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                premodes.setVisible(true);
                                dialog.dismiss();
                                return;
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                extMode.setChecked(false);
                                dialog.dismiss();
                                return;
                            }
                        });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
             // Returns true in both branches, so "checked" is saved before the user answers. Only
             // the No button reverts it.
             return true;
        });

        point_mode = findPreference("prefs_point");
        point_mode.setSummary(point_mode.getEntry().toString());
        point_mode.setOnPreferenceChangeListener((preference, newValue) -> {
            // As with fix points, each entry value is an index into the matching string array. A
            // value of "1" shows p_values[1].
            String []p_values = getResources().getStringArray(R.array.point_modes);

            point_mode.setSummary(p_values[Integer.valueOf(newValue.toString())]);
            return true ;
        });

        pointCreate = findPreference("pref_photo_create");
        pointCreate.setSummary(pointCreate.getEntry().toString());
        pointCreate.setOnPreferenceChangeListener((preference, newValue) -> {
            String []c_values = getResources().getStringArray(R.array.photo_values);
            pointCreate.setSummary(c_values[Integer.valueOf(newValue.toString())]);
            return true;
        });

        track_mode = findPreference("prefs_track");
        track_mode.setSummary(track_mode.getEntry().toString());
        track_mode.setOnPreferenceChangeListener((preference, newValue) -> {
            String []tr_values = getResources().getStringArray(R.array.track_modes);
            track_mode.setSummary(tr_values[Integer.valueOf(newValue.toString())]);
            return true;
        });

        fixMode = findPreference("pref_fix_type_dlg");
        int fix_dlg_mode = preferences.getInt("pref_fix_type", 1);
        // Read once during setup and captured by the listener below to supply summaries.
        String []fixes = getResources().getStringArray(R.array.fixpoints_dlg_pref);
        fixMode.setSummary(fixMode.getEntry().toString());
        fixMode.setOnPreferenceChangeListener((preference, newValue) -> {
            // Values 0 to 2 store that number as pref_fix_type and turn pref_fix_save on. Value 3
            // turns saving off and leaves pref_fix_type as it was. Any other value writes nothing
            // but is still used as an index into fixes below.
            switch (Integer.valueOf(newValue.toString())){
                case 0:
                {
                    // Each write uses a fresh editor and commit(), so the value is on disk before
                    // the summary changes.
                    preferences.edit().putInt("pref_fix_type", 0).commit();
                    preferences.edit().putBoolean("pref_fix_save", true).commit();
                }break;
                case 1:
                {
                    preferences.edit().putInt("pref_fix_type", 1).commit();
                    preferences.edit().putBoolean("pref_fix_save", true).commit();
                }break;
                case 2:
                {
                    preferences.edit().putInt("pref_fix_type", 2).commit();
                    preferences.edit().putBoolean("pref_fix_save", true).commit();
                }break;
                case 3:
                {
                    preferences.edit().putBoolean("pref_fix_save", false).commit();
                }break;
            }
            preference.setSummary(fixes[Integer.valueOf(newValue.toString())]);
            return true;
        });

        init_lang();
    }

    /**
     * Maps autostart codes 0, 1 and 2 to the matching R.array.boot_up_start labels. Any other code
     * gives an empty string. If the array is shorter than the code needs, the index error is
     * logged and the empty string is returned.
     */
    private String translateAutostart(int val){
        String []ret = getResources().getStringArray(R.array.boot_up_start);
        String res = "";
        try{
            if (val == 0) res = ret[0];
            else if (val == 1) res = ret[1];
            else if (val == 2) res = ret[2];
        }
        catch (IndexOutOfBoundsException e){
            Logger.e(Tag, "", e, true);
        }
        return res;
    }

    @SuppressLint("ApplySharedPref")
    private void init_lang(){
        // Cast without a null check, so pref_language must exist on the main screen.
        final ListPreference lang = (ListPreference)findPreference("pref_language");
        lang.setSummary(lang.getEntry());
        lang.setOnPreferenceChangeListener((preference, newValue) -> {
            // The new list value is parsed as an integer language index and passed to
            // Commons.setLocale.
            int l = Integer.valueOf(String.valueOf(newValue));
            int currId = 0;
            // Before switching, finds which of the four status texts is stored in send_msg by
            // comparing it with the current-language strings. If more than one matches, the later
            // check wins. If none match, currId stays 0 and send_msg is not touched.
            if (preferences.getString("send_msg", "").equals(getString(R.string.no_send_travel))) currId = R.string.no_send_travel;
            if (preferences.getString("send_msg", "").equals(getString(R.string.nodata_send_travel))) currId = R.string.nodata_send_travel;
            if (preferences.getString("send_msg", "").equals(getString(R.string.stop_send_travel))) currId = R.string.stop_send_travel;
            if (preferences.getString("send_msg", "").equals(getString(R.string.error_send_travel))) currId = R.string.error_send_travel;

            Commons.setLocale(requireContext(), l);
            if (currId != 0)
                preferences.edit().putString("send_msg", getString(currId)).commit();
            // The summary briefly shows the raw index string, for example "1". The recreate below
            // rebuilds the screen, and init_lang then shows the entry label.
            preference.setSummary(newValue.toString());

            //Localize screens in Extended Mode
            load_screens();

            // Recreates the activity so every screen reloads its resources. Returning true stores
            // the new language value.
            requireActivity().recreate();
            return true;
        });
    }

    /**
     * Renames the first four rows of table_premodes, in cursor order, to the built-in preset
     * names. The query reads up to 5 rows, but only four are renamed. An empty table changes
     * nothing. The cursor is closed before returning.
     */
    private void load_screens(){
        // Uses the connection from the shared database manager, and runs the updates through
        // SQL_DataBaseWrapper.
        SQL_DataBaseManager manager = SQL_DataBaseManager.getInstance();
        SQLiteDatabase db = manager.openDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM table_premodes LIMIT 5", null);
        if (cursor.moveToFirst()){
            // Column 0 of each cursor row is used as the row _id in the WHERE clause.
            String query = "UPDATE table_premodes SET premode_name = '" + getString(R.string.premode_auto) + "' WHERE _id='" + cursor.getInt(0) + "'";
            SQL_DataBaseWrapper.ExecuteQuery(query);
            // Each further rename runs only if another row exists. With two rows, only the auto
            // and bike names are set.
            if (cursor.moveToNext()) {

            query = "UPDATE table_premodes SET premode_name = '" + getString(R.string.premode_bike) + "' WHERE _id='" + cursor.getInt(0) + "'";
            SQL_DataBaseWrapper.ExecuteQuery(query);
            if (cursor.moveToNext()) {

            query = "UPDATE table_premodes SET premode_name = '" + getString(R.string.premode_man) + "' WHERE _id='" + cursor.getInt(0) + "'";
            SQL_DataBaseWrapper.ExecuteQuery(query);
            if (cursor.moveToNext()) {

            query = "UPDATE table_premodes SET premode_name = '" + getString(R.string.premode_manrun) + "' WHERE _id='" + cursor.getInt(0) + "'";
            SQL_DataBaseWrapper.ExecuteQuery(query);
            }
            }
            }
        }
        cursor.close();
    }

    /**
     * Rebuilds the send-parameter list for the send type vl: time, length, file size or manual.
     * With st set, the type's default is stored. Its only caller here passes true, from a
     * send-type change. An unrecognised vl changes nothing.
     */
    private void SetNetworkEntries(String vl, boolean st){
        sendparam = (ListPreference) findPreference(getString(R.string.pref_sendparam));

        if (vl.equals(getString(R.string.pref_sndtype_time))) {
            // Time intervals show labels but store separate values from R.array.timeinterval_val.
            // The default is pref_default_time_value, and the summary is the first label.
            sendparam.setEntries(R.array.timeinterval);
            sendparam.setEntryValues(R.array.timeinterval_val);

            if (st || sendparam.getEntry() == ""){
                editor.putString(getString(R.string.pref_sendparam), getString(R.string.pref_default_time_value));
                editor.commit();
                sendparam.setSummary(getResources().getStringArray(R.array.timeinterval)[0] );
            }
            else {
                // Without a reset, the current label is converted back into a stored value with
                // Commons.ConvertTimeIntervalSI.
                editor.putString(getString(R.string.pref_sendparam), Commons.ConvertTimeIntervalSI(requireContext(),sendparam.getEntry().toString()));
                editor.commit();
                sendparam.setSummary(sendparam.getEntry().toString());
            }
            sendparam.setEnabled(true);
        }
        else if (vl.equals(getString(R.string.pref_sndtype_length))){
            sendparam.setEntries(R.array.lengthinterval);
            // For length and file size the labels and the values are the same array, so the
            // visible entry is stored as is. The defaults are "10000" for length and "30" for file
            // size.
            sendparam.setEntryValues(R.array.lengthinterval);
            if (st || sendparam.getEntry() == ""){
                sendparam.setSummary("10000");
                editor.putString(getString(R.string.pref_sendparam), "10000");
            }
            else{
                editor.putString(getString(R.string.pref_sendparam), sendparam.getEntry().toString());
                sendparam.setSummary(sendparam.getEntry());
            }
            editor.commit();
            sendparam.setEnabled(true);
        }
        else if (vl.equals(getString(R.string.pref_sndtype_filesize))){
            sendparam.setEntries(R.array.filesizeinterval);
            sendparam.setEntryValues(R.array.filesizeinterval);
            if (st || sendparam.getEntry() == ""){
                sendparam.setSummary("30");
                editor.putString(getString(R.string.pref_sendparam), "30");
            }
            else{
                editor.putString(getString(R.string.pref_sendparam), sendparam.getEntry().toString());
                sendparam.setSummary(sendparam.getEntry());
            }
            editor.commit();
            sendparam.setEnabled(true);
        }
        else if (vl.equals(getString(R.string.pref_sndtype_byhands))){
            // In manual mode the parameter list is disabled and its stored value is left alone.
            sendparam.setEnabled(false);
       }
   }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // For every key except these six, the summary becomes the new value cast to CharSequence.
        // Checkbox keys are excluded because their values are Booleans. Autostart is excluded
        // because it gets a translated label below, and the password so that it is not displayed.
        if (!preference.getKey().equals("pref_autostart_new") && !preference.getKey().equals(getString(R.string.pref_in_passwd)) &&
                !preference.getKey().equals("pref_external_gps") && !preference.getKey().equals("pref_notification_icon") &&
                !preference.getKey().equals("pref_log_mode") && !preference.getKey().equals("is_foreground"))
            preference.setSummary((CharSequence) newValue);

        // A new send type rebuilds the parameter list and resets it to that type's default.
        if (preference.getKey().equals(getString(R.string.pref_sendtype))) {
            SetNetworkEntries(newValue.toString(), true);
        }
        // The send type checked here is the one already stored. For time intervals, the raw
        // value's summary from the line above is replaced by the text from
        // Commons.ConvertTimeIntervalIS.
        if (preference.getKey().equals(getString(R.string.pref_sendparam)) && preferences.getString(getString(R.string.pref_sendtype), "").equals(getString(R.string.pref_sndtype_time))) {
            String interval = newValue.toString();
            preference.setSummary(Commons.ConvertTimeIntervalIS(requireContext(), interval));
        }
        if (preference.getKey().equals("pref_autostart_new")){
            // For example, a new value of "2" shows the third boot_up_start label.
            preference.setSummary(translateAutostart(Integer.valueOf(newValue.toString())));
        }

        // Only switching external GPS on shows a dialog, and the checked value is already saved
        // because this method returns true. Cancel writes false and unchecks the box. The positive
        // button just closes the dialog and keeps it on.
        if (preference.getKey().equals("pref_external_gps")){
            boolean check_status = (Boolean) newValue;
            if (check_status){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
                alertDialog.setTitle(getText(R.string.external_gps_alert_title).toString())
                        .setMessage(getText(R.string.external_gps_alert_message).toString())
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        editor.putBoolean("pref_external_gps", false);
                                        editor.commit();
                                        CheckBoxPreference externalPref = findPreference("pref_external_gps");
                                        externalPref.setChecked(false);
                                        dialog.cancel();
                                    }
                                })

                        .setPositiveButton(getString(R.string.extermal_gps_on_btn),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert=alertDialog.create();
                alert.show();

            }
        }
        if (preference.getKey().equals("pref_log_mode")){
            // The new boolean is passed straight to the logger to switch file logging.
            Logger.setFileLogging(Boolean.valueOf(newValue.toString()));
        }
        // A foreground-mode change is broadcast with the action "frgrnd_mode_intent" and the
        // boolean extra "new_value". This listener is attached only below API 23, in initA5Prefs.
        if (preference.getKey().equals("is_foreground")){
            boolean new_value = Boolean.valueOf(newValue.toString());
            Intent intent = new Intent();
            intent.setAction("frgrnd_mode_intent");
            intent.putExtra("new_value", new_value);
            requireContext().sendBroadcast(intent);
        }

        // Every change routed here is accepted and saved.
        return true;
    }

    /**
     * Set from the arguments in onCreatePreferences; it picks the screen and, in onResume, the
     * title.
     */
    private int mode = 0;
    /**
     * Sets up the OS-version page. Each version entry is drawn in the muted #868686 colour (title,
     * summary and icon) unless the device matches it. Otherwise its summary is prefixed with the
     * "my version" text. The ranges are: Android 5 below 23, Android 6 exactly 23, Android 7 from
     * 24 to 25, Android 8 from 26 up. On API 24, for example, only the Android 7 entry stays
     * normal.
     */
    private void initBackgroundMode(){
        prefAndroid5 = findPreference("pref_api5");
        prefAndroid6 = findPreference("pref_api23");
        prefAndroid7 = findPreference("pref_a7_info");
        prefAndroid8 = findPreference("pref_a8_info");
        permissions = findPreference("pref_permissions");

        try {
            // The permissions entry is hidden below API 23, and its click handler checks the level
            // again before opening the list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) permissions.setVisible(false);
            permissions.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    Intent in = new Intent(requireContext(), Activity_Permissions_List.class);
                    startActivity(in);
                }
                else
                    CustomTools.ShowToast(requireContext(), getString(R.string.pref_not_api23));
                return true;
            });
        }
        catch (NullPointerException e){
            Logger.e(Tag, "", e, true);
        }

        if (Build.VERSION.SDK_INT >= 23){
            SpannableString s = new SpannableString(prefAndroid5.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
            prefAndroid5.setTitle(s);
            // A muted entry gets a fixed resource summary instead of its current one, with a space
            // appended.
            s = new SpannableString(getString(R.string.pref_api5_summary) + " ");
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
            prefAndroid5.setSummary(s);
            // The icon is tinted in place, so each of these entries needs an icon in the XML.
            prefAndroid5.getIcon().setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);
        }
        else prefAndroid5.setSummary(getString(R.string.my_version_os) + "\n\n" + prefAndroid5.getSummary());

        if (Build.VERSION.SDK_INT != 23){
            SpannableString s = new SpannableString(prefAndroid6.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
            prefAndroid6.setTitle(s);
            s = new SpannableString(getString(R.string.pref_api23_summary) + " ");
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
            prefAndroid6.setSummary(s);
            prefAndroid6.getIcon().setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);
        }
        else prefAndroid6.setSummary(getString(R.string.my_version_os) + "\n\n" + prefAndroid6.getSummary());

        // True for API 23 and below, and for 26 and above, so only 24 and 25 keep the Android 7
        // entry unmuted.
        if (Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT >= 26){
            SpannableString s = new SpannableString(prefAndroid7.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
            prefAndroid7.setTitle(s);
            s = new SpannableString(prefAndroid7.getSummary() + " ");
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
            prefAndroid7.setSummary(s);
            prefAndroid7.getIcon().setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);
        }
        else prefAndroid7.setSummary(getString(R.string.my_version_os) + "\n\n" + prefAndroid7.getSummary());

        prefAndroid8 = findPreference("pref_a8_info");
        if (Build.VERSION.SDK_INT < 26){
        SpannableString s = new SpannableString(prefAndroid8.getTitle());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
        prefAndroid8.setTitle(s);
        s = new SpannableString(prefAndroid8.getSummary() + " ");
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
        prefAndroid8.setSummary(s);
        prefAndroid8.getIcon().setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);
        }
        else prefAndroid8.setSummary(getString(R.string.my_version_os) + "\n\n" + prefAndroid8.getSummary());


        // Muted entries stay clickable. This one passes 2 to the host, the same number
        // onCreatePreferences uses as mode for android5_preferences.
        prefAndroid5.setOnPreferenceClickListener(preference -> {
            SettingsScreen screen = (SettingsScreen)getActivity();
            if (screen != null) {
                screen.startLoadActivity(2);
            }
            return true;
        });
        prefAndroid6.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(requireContext(), Activity_Settings_API23.class);
            startActivity(intent);
            return true;
        });

        prefAndroid7.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(requireContext(), Activity_Instructions.class);
            // Each version info page is opened as an asset URL built from its own file-name
            // resource.
            intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a7_file));
            startActivity(intent);
            return true;
        });

        prefAndroid8.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(requireContext(), Activity_Instructions.class);
            intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a8_file));
            startActivity(intent);
            return true;
        });
    }

    /**
     * On API 23 and later the foreground-service option is forced off and muted. A click shows a
     * warning that includes the OS release, then resets the box to unchecked, undoing the click's
     * toggle. Below 23, changes go to onPreferenceChange, which broadcasts the new value.
     */
    private void initA5Prefs(){
        foreground_serv = findPreference("is_foreground");
        if (Build.VERSION.SDK_INT >= 23){
            foreground_serv.setChecked(false);
            SpannableString s = new SpannableString(foreground_serv.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
            foreground_serv.setTitle(s);
            s = new SpannableString(getString(R.string.pref_is_foreground_hint) + " ");
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
            foreground_serv.setSummary(s);
            foreground_serv.getIcon().setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);
            foreground_serv.setOnPreferenceClickListener((preference) -> {
                Commons.showAlertDialog(getActivity(), getString(R.string.api_warinig, Build.VERSION.RELEASE));
                foreground_serv.setChecked(false);
                return true;
            });
        }
        else {
            try {
                foreground_serv.setOnPreferenceChangeListener(this);
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, true);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The host's title is set from mode on every resume, so it is correct again after
        // returning from a sub-page.
        SettingsScreen screen = (SettingsScreen)getActivity();
        if (screen != null){
            screen.setTitile(mode);
        }
    }
}
