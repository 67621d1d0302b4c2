/*
 * Builds the main screen's onCreate: it applies the locale, layout and preferences, then wires
 * observers on an activity-scoped StatModel that report background work. That work covers
 * progress, upload replies, travel list downloads, folder migration and track loads. A server
 * reply that contains the substring "result" is treated as a coded error mapped to a string
 * resource, and any other non-empty reply counts as success. After wiring, it reads intent extras,
 * seeds preference defaults, shows pending update or changelog dialogs, queues FinishTravelService
 * when travels await finishing, builds the pager and loads stats for the current travel. Each
 * observer writes null or false back to its LiveData after handling, so every value is consumed
 * once.
 */
package com.app.LiveGPSTracker.app;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvito.updater.ChangesDlg;
import com.lorvito.updater.Updater;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the travel state and UI helpers shared by onCreate and the setup methods it calls
 * (initViews, initViewPager, the SetButton methods, invalidate).
 */
public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {
    /**
     * Receives the value returned by Commons.initLocale(this).
     */
    private int lang_pref = 0;
    /**
     * Set to true only after every observer is attached and the creation is logged.
     */
    private boolean is_oncreate = false;

    /**
     * One reusable progress dialog; a new one is built only when none is showing, so repeated
     * "started" signals never stack dialogs.
     */
    private ProgressDialog pd;

    private SharedPreferences settings = null;
    private SharedPreferences.Editor settings_editor;

    /**
     * Taken from the "widget_photo" extra and reset to false on every onCreate.
     */
    private boolean is_widget_photo;

    private TravelManager.Travel currentTravel;
    private ArrayList<TravelManager.Travel> travelsList;

    private TravelManager travelManager;
    private TravelMenuAdapter menuAdapter;
    private FileManagerImpl filemrg;

    /**
     * Defaults to 1, but Bundle.getInt returns 0 when the saved state lacks the "pager" key.
     */
    private int pagerPosition = 1;
    private StatModel statModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied to both the activity and the application context, and only the
        // activity call's return value is kept.
        lang_pref = Commons.initLocale(this);

        Commons.initLocale(getApplicationContext());

        setContentView(R.layout.main_port);

        // Both this reader and the editor below use the default shared preferences file, so
        // commits through settings_editor are visible through settings.
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // The track folder is the app folder plus "/Tracks/", for example "/storage/app" becomes
        // "/storage/app/Tracks/"; an empty preference yields just "/Tracks/".
        String folder = settings.getString("prefs_app_folder", "");
        folder += "/Tracks/";
        filemrg = new FileManagerImpl(this, folder);

        if (savedInstanceState != null){
            pagerPosition = savedInstanceState.getInt("pager");
        }

        // The ViewModel is scoped to this activity, so observers attached on each onCreate rebind
        // to the same LiveData after a configuration change.
        statModel = new ViewModelProvider(this).get(StatModel.class);

        statModel.getTaskStart().observe(this, started -> {
            if (started) {
                if (pd == null || !pd.isShowing()) {
                    pd = new ProgressDialog(LiveGPSTracker.this);
                    pd.setMessage(getString(R.string.load_message));
                    pd.setCancelable(false);
                    pd.show();
                }
            } else if (pd != null) {
                // Any exception from dismiss is swallowed so that hiding the dialog can never
                // crash the screen.
                try {
                    pd.dismiss();
                } catch(Exception ignored) {}

            }
        });

        // initViews runs before the remaining observers are attached; their handlers use
        // travelManager and menuAdapter, which onCreate itself never assigns.
        initViews();

        statModel.getLoadData().observe(this, result -> {
            // Null is also the reset value written at the end of this handler, so the reset itself
            // does not trigger another round of handling.
            if (result == null || result.length() == 0)
                return;

            // Success is detected only by the absence of the substring "result"; on success the
            // travel manager and screen are refreshed and stats and points are reloaded for the
            // current travel.
            if (!result.contains("result")) {
                travelManager.invalidate();

                invalidate(true);

                if (statModel != null && getCurTravel() != null) {
                    statModel.loadTravelStat(getCurTravel().getId());
                    statModel.loadPoints(getCurTravel().getId());
                }

                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_caption));
            } else {
                try {
                    // Error replies are parsed as a JSON array whose first element carries the
                    // code, for example [{"result":"1003"}] shows travel_error_1003.
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jresult = new JSONObject(jsonArray.get(0).toString());

                    String val_str = jresult.getString("result");

                    if(val_str.equals("1001")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
                    } else if(val_str.equals("1002")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
                    } else if(val_str.equals("1003")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
                    } else if(val_str.equals("1004")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                    } else if(val_str.equals("1005")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                    } else if(val_str.equals("1006")){
                        // Code 1006 is the only one shown as a dialog rather than a toast.
                        TravelManager.showErrorDialog(this, getString(R.string.pass_no_access));
                    } else if(val_str.equals("1007")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1007));
                    } else {
                        // Any code not listed falls back to the generic send-error toast.
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
                    }
                } catch (JSONException e) {
                    // A malformed error reply is only printed; the user sees no message.
                    e.printStackTrace();
                }
            }

            // Clearing the value marks this reply as handled.
            statModel.getLoadData().setValue(null);
        });

        statModel.getTravelData().observe(this, result -> {
            if (result == null || result.equals(""))
                return;

            if (!result.contains("result")) {
                Gson gson = new Gson();

                // A TypeToken is needed because Gson cannot recover the list's element type from
                // an erased ArrayList class.
                java.lang.reflect.Type type = new TypeToken<ArrayList<TravelManager.LoadTravel>>() {}.getType();

                ArrayList<TravelManager.LoadTravel> loadTravels = gson.fromJson(result, type);

                // For every downloaded travel whose id equals the current travel's site id, a
                // track load starts for a one-element list, so duplicate ids start duplicate
                // loads.
                if (loadTravels != null && loadTravels.size() != 0) {
                    for (TravelManager.LoadTravel loadTravel : loadTravels) {
                        if (loadTravel.id == getCurTravel().getSiteId()) {
                            ArrayList<TravelManager.Travel> travels = new ArrayList<>();
                            travels.add(getCurTravel());
                            statModel.loadTrack(travels, travelManager);
                        }
                    }
                }
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // This branch reads the first element directly as an object, whereas the
                    // load-data handler re-parses its string form.
                    JSONObject jresult = jsonArray.getJSONObject(0);

                    String val_str = jresult.getString("result");

                    if(val_str.equals("1001")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
                    } else if(val_str.equals("1002")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
                    } else if(val_str.equals("1003")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
                    } else if(val_str.equals("1004")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                    } else if(val_str.equals("1005")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                    } else if(val_str.equals("1006")){
                        TravelManager.showErrorDialog(this, getString(R.string.pass_no_access));
                    } else if(val_str.equals("1007")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1007));
                    } else {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the error branch turns the progress signal off here; on success the signal
                // stays as it was.
                if (statModel != null) {
                    statModel.getTaskStart().setValue(false);
                }
            }

            statModel.getTravelData().setValue(null);
        });

        // Receives true once a folder migration finishes, and false when this handler resets it.
        statModel.getUpdateFolder().observe(this, result -> {
            if (result){
                // Removing the flag stops the folder question from being shown on the next launch;
                // commit writes it synchronously.
                settings.edit().remove("map_folder_update_dialog").commit();
                // The current travel is re-read from the manager and pushed into the ViewModel
                // before the manager is refreshed.
                currentTravel = travelManager.getCurrentTravel();
                statModel.setCurrentTravel(currentTravel);
                statModel.updateTravelManager();
                statModel.getTaskStart().setValue(false);
                statModel.getUpdateFolder().setValue(false);
                invalidate(true);
            }
        });

        // Receives the result list of a track load; null is both "nothing yet" and the reset
        // value.
        statModel.getTrackData().observe(this, result -> {
            if (result == null)
                return;
            // An empty list shows the completion toast, and any non-empty list shows the
            // send-error toast.
            if (result != null && result.size() == 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.notify_load_track_complete));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
            }

            // The cached travel list, the manager and the menu adapter are all cleared before
            // stats and points are reloaded.
            travelsList.clear();
            travelManager.invalidate();
            menuAdapter.invalidate();

            if (statModel != null && getCurTravel() != null) {
                statModel.loadTravelStat(getCurTravel().getId());
                statModel.loadPoints(getCurTravel().getId());
            }

            // Passes false, where the other observers pass true to invalidate.
            invalidate(false);

            statModel.getTrackData().setValue(null);
        });

        Logger.i("LGTA_MainScreen", "activity onCreate", true);

        is_oncreate = true;

        // получим Intent, из которого нам пришли данные
        Intent mainIntent = null;
        Bundle extras = null;
        // Reading the launching intent is guarded so that a missing intent only logs and leaves
        // extras null.
        try {
            mainIntent = getIntent();
            extras = mainIntent.getExtras();
        } catch (NullPointerException e) {
            Logger.e("LGTA_MainScreen", "", e, false);
        }

        if (extras != null)
            try {
                // Bundle.getString returns null when "event" is absent, and the resulting
                // NullPointerException from equals is caught and logged.
                String value = extras.getString("event");
                if (value.equals("no_gps_intent")) {
                    checkGps(true, 0);
                } else if (value.equals("start_properties_intent")) {
                    StartPropertiesActivity(true); // start properties activity and close this activity after finish
                }
            } catch (NullPointerException e) {
                // there is no value with name "event"
                Logger.e("LGTA_MainScreen", "", e, false);
            }
        // check bundle for widget data

        is_widget_photo = false;

        if (extras != null)
            try {
                // getBoolean gives false when the key is missing, so the catch below is only a
                // guard.
                boolean value = extras.getBoolean("widget_photo");
                is_widget_photo = value;
            } catch (NullPointerException e) {
                Logger.e("LGTA_MainScreen", "", e, false);
            }

        SetButtonCreatePoint();
        SetButtonTextPoint();
        SetButtonPhotoPoint();

        // The sync worker is configured from the same settings object read above.
        TravelParamsActivity.initSyncWorker(this, settings);

        String[] fixpoints_array = getResources().getStringArray(R.array.fixvariants);
        String fixPoints = settings.getString("pref_fixpoints", "");

        // The default is written only while the preference is empty, so a value the user already
        // chose is kept.
        if (fixPoints == null || fixPoints.equals("")) {
            try {
                // only store the default when the fix variants array has an entry at index 2
                String fixVariant = fixpoints_array[2];

                settings_editor.putString("pref_fixpoints", "2");
                settings_editor.commit();
            } catch (IndexOutOfBoundsException ignored) {
            }
        }


        // check updates

        if (settings.getBoolean("update_available", false)) {
            Logger.i("LGTA_MainScreen", "update available", true);
            // the update message is hidden until update_timestamp is reached

            Long update_timestamp = settings.getLong("update_timestamp", 0L);

            // A zero timestamp or one already in the past shows the update prompt; a future
            // timestamp hides it and logs that date instead.
            if ((update_timestamp == 0) || (update_timestamp <= System.currentTimeMillis())) {
                Logger.i("LGTA_MainScreen", "Show update message", true);
                // retrieving version info from shared prefs

                String update_params = settings.getString("update_params", "");


                if (update_params == null || update_params.equals("")) {
                    Logger.i("LGTA_MainScreen", "update params are empty", true);
                } else
                    try {
                        // The stored value is split on "|" into three parts, for example
                        // "2.1|x|500" gives label "2.1", second argument "x" and the Long 500;
                        // fewer parts raise the caught ArrayIndexOutOfBoundsException.
                        String[] params_array = update_params.split("\\|");

                        Updater.create_ask_dlg(this, 3, getString(R.string.new_version)
                                        + " " + params_array[0], getPackageName(),
                                settings.getString("prefs_app_folder", ""), params_array[1], Long.valueOf(params_array[2]), true, 0);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // update params fault
                        Logger.e("LGTA_MainScreen", "", e, true);
                    }
            } else {
                Logger.i("LGTA_MainScreen", "Hide update message since  "
                        + (new SimpleDateFormat("dd.MM.yyyy").format(update_timestamp)), true);
            }
        }

        // check for changes

        if (settings.getBoolean("show_update_changes", false)) {

            // The changelog string resource is looked up by version name with dots replaced, so
            // "3.2.1" reads "ver_3_2_1".
            String vername = CustomTools.get_version_name(this);

            ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg, 0,
                    "" + vername,
                    CustomTools.get_string(this, "ver_" + vername.replace(".", "_")));
            // turn off the changes dialog
            settings_editor.putBoolean("show_update_changes", false);
            // Clearing the flag after showing the dialog means the changelog appears once per flag
            // set.
            settings_editor.commit();
        }

        // A non-empty "finish_travels" preference triggers a one-time FinishTravelService run that
        // waits for a connected network.
        if (settings.getString("finish_travels", "").length() != 0) {
            // run FinishTravelService once a network connection is available
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest compressionWork =
                    new OneTimeWorkRequest.Builder(FinishTravelService.class)
                            .setConstraints(constraints)
                            .build();

            // cancelAllWork cancels every pending WorkManager request of the app, not only earlier
            // FinishTravelService runs, before the new request is queued.
            WorkManager
                    .getInstance()
                    .cancelAllWork();
            WorkManager
                    .getInstance()
                    .enqueue(compressionWork);
        }

        // The pager is built after pagerPosition has been restored from saved state.
        initViewPager();

        // This is the first stats and points load; later reloads come from the observers above.
        if (getCurTravel() != null) {
            statModel.loadTravelStat(getCurTravel().getId());
            statModel.loadPoints(getCurTravel().getId());
        }

        // The folder question is shown only while "map_folder_update_dialog" is set, and the
        // update-folder observer removes that flag after a migration.
        if (settings.getBoolean("map_folder_update_dialog", false)) {
            String old_app_folder = settings.getString("prefs_app_folder", "");
            String old_maps_online = settings.getString("pref_map_folder", "");
            String old_mapsforge_folder = settings.getString("pref_mapsforge_folder", "");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_title)
                    .setMessage(getString(R.string.update_folder_message, "\n\n" + old_app_folder + "\n" + old_maps_online + "\n"
                            + old_mapsforge_folder + "\n\n"))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (arg0, arg1) -> {
                        // Choosing yes shows the progress dialog and starts the migration with the
                        // current folder paths; the old app folder is passed both as the first and
                        // last argument, and completion arrives through the update-folder
                        // observer.
                        statModel.getTaskStart().setValue(true);
                        statModel.updateFolder(old_app_folder, old_maps_online, old_mapsforge_folder, old_app_folder);
                    })
                    .setNegativeButton(R.string.no, (arg0, arg1) -> settings.getBoolean("map_folder_update_dialog", false))
                    .show();

        }
    }

}
