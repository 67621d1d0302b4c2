/*
 * Shows the update settings as a preference list, with a toolbar inflated over the content and set
 * up through an AppCompatDelegate, since PreferenceActivity has no AppCompat action bar of its
 * own. While the screen is in front it keeps the boolean "update_activity" in the default shared
 * preferences true, and it sets it false on every pause. onCreate writes it first, and the
 * is_oncreate flag stops the first onResume from writing it again. One preference starts a
 * CheckVersionTask and another opens Activity_VersionsList.
 */
package com.app.lgt.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lorvito.updater.CheckVersionTask;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class Activity_Settings_UpdatePO extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String Tag = "LGTA_Activity_Settings_Update";

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * True only between the end of onCreate and the first onResume, so that resume skips the write
     * onCreate already made; every later resume sets the flag again.
     */
    private boolean is_oncreate = false;

    private void setSupportActionBar(Toolbar toolbar){
        getDelegate().setSupportActionBar(toolbar);
    }
    private AppCompatDelegate mDelegate;
    /**
     * The delegate is created once, on first use, with no callback, and is reused for every later
     * call.
     */
    private AppCompatDelegate getDelegate(){
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        Commons.initLocale(this);
        // The toolbar is added over the preference list inside android.R.id.content, so the list
        // is later given top padding equal to the toolbar height to keep its first row visible.
        getLayoutInflater().inflate(R.layout.toolbar, (ViewGroup) findViewById(android.R.id.content));
        // The id comes from the updater library's R class and must exist in R.layout.toolbar;
        // otherwise findViewById returns null and the calls below throw.
        Toolbar toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.prefs_update_po_title));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //fix preferences list position
        int padding_left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        // Both paddings are 2dp converted to pixels and truncated by the cast, e.g. 2dp at density
        // 2.0 gives 4 px and at 1.5 gives 3 px.
        int padding_bottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        // Starts from the app's own toolbar dimension and is replaced by the theme's actionBarSize
        // when that attribute resolves.
        int actionBarHeight = this.getResources().getDimensionPixelSize(R.dimen.app_toolbar_dimen);
        final TypedValue tv = new TypedValue();
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // The top padding is the toolbar height, so the list starts below the overlaid toolbar.
        getListView().setPadding(padding_left, actionBarHeight, padding_left, padding_bottom);
        addPreferencesFromResource(R.xml.update_po);
        is_oncreate = true;
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The editor is kept in a field because onResume and onPause reuse it for the same flag.
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        settings_editor.putBoolean("update_activity", true);
        // commit writes synchronously, so the flag is stored before onCreate returns.
        settings_editor.commit();
        Preference pref_check_version= findPreference("pref_check_update");
        // findPreference returns null when the key is missing from R.xml.update_po; the
        // NullPointerException is then logged and the screen still opens.
        try {
            pref_check_version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The version code and both preferences are read on each click, so a changed
                    // folder or notification setting applies without reopening the screen; the app
                    // folder defaults to "" and notifications to false.
                    int version_code =  CustomTools.get_version_code(Activity_Settings_UpdatePO.this);
                    String app_folder = settings.getString("prefs_app_folder", "");
                    boolean update_notification_enable = settings.getBoolean("pref_update_notification", false);
                    // The task receives the application context rather than the activity, and a
                    // new task is executed on each click.
                    new CheckVersionTask(getApplicationContext(), version_code, 0, false, app_folder, update_notification_enable, 0).execute("lgta");
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
        catch(NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        Preference pref_changes_list = findPreference("pref_changes_list");
        try {
            pref_changes_list.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Activity_Settings_UpdatePO.this, Activity_VersionsList.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
        catch(NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }

    }
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(Tag, "resume", false);
        // Skipped only on the first resume after onCreate; resuming from the background sets the
        // flag again, because onPause cleared it.
        if(!is_oncreate) {
            settings_editor.putBoolean("update_activity", true);
            settings_editor.commit();
        }
        else
            is_oncreate = false;
    }
    @Override
    public void onPause() {
        super.onPause();
        Logger.i(Tag, "pause", false);
        // Cleared on every pause and committed synchronously, so the stored value is false
        // whenever this screen is not in front.
        settings_editor.putBoolean("update_activity", false);
        settings_editor.commit();
    }
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every new value is accepted unchanged.
        return true;
    }
}
