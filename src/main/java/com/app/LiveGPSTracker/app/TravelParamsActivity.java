/*
 * Shows a form for one trip, fills it from a trip passed as JSON or from saved defaults, writes
 * the form back into that same trip object and hands it to TravelParamsViewModel.addTravel. The
 * view model answers through LiveData. The task-start value shows or hides a progress dialog, the
 * load data refills the form and then asks for the track, the track data reports the load outcome,
 * and the add result reaches onSaved, which starts tracking if asked, sets the activity result and
 * closes. The travel field and the isGo flag are shared between the click handlers and these
 * observers. Static helpers name new trips and schedule an hourly account sync.
 */
package com.app.LiveGPSTracker.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.models.TravelParamsViewModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Creates a trip (no extra) or edits one (extra "travel": the trip as JSON): name, speed profile,
 * sending, access and joining of the track parts. Returns RESULT_OK with "mode" (true when the
 * edited trip is not the current one) and "isgo" (tracking was started with the trip).
 */
public class TravelParamsActivity extends AppCompatActivity {

    /**
     * Log tag, also passed to the network check and the tracker start.
     */
    private static final String Tag = "LGTA_TravelParams";
    /**
     * Name of the unique periodic work, so scheduling again replaces the existing sync and
     * cancelling stops it.
     */
    static final String SYNC_WORK = "syncTravels";

    private SharedPreferences settings;
    private TravelManager travelManager;
    /**
     * The single trip that the form reads from and writes to; in edit mode it is a copy made from
     * the extra, so changes reach storage only through addTravel.
     */
    private TravelManager.Travel travel;
    private boolean isEdit;
    /**
     * Set in save and read in onSaved, because the save result arrives later through LiveData.
     */
    private boolean isGo;
    private TravelParamsViewModel viewModel;
    /**
     * Spinner positions match this list's indexes one to one; save relies on that to turn a
     * position back into a profile id.
     */
    private ArrayList<TravelManager.Premode> premodes = new ArrayList<>();
    /**
     * Kept in a field so a later "task finished" value can dismiss the same dialog.
     */
    private ProgressDialog progressDialog;

    private EditText nameEdit;
    private Spinner premodeSpinner, sendTypeSpinner, intervalSpinner, accessSpinner;
    private TextView intervalLabel;
    private CheckBox joinCheck, defaultCheck;

    /** The default name of a new trip: its start date and time. */
    public static String getDate(long millis) {
        // Zero-padded day.month.year and 24-hour hour:minute in the default locale; a new
        // formatter per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** The name of a new trip: the one of the settings (pref_tracksname), else its start date and time. */
    public static String getNewName(Context context, long millis) {
        // Trimming makes a setting of only spaces count as empty, so it falls back to the date.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_tracksname), "").trim();
        return name.isEmpty() ? getDate(millis) : name;
    }

    /**
     * Keeps the trips of the account in step while the user is logged in: a periodic
     * FirstSyncWorker sends the trips that are not on the server yet.
     */
    public static void initSyncWorker(Context context, SharedPreferences settings) {
        String login = settings.getString("pref_lgt_login", "");
        WorkManager workManager = WorkManager.getInstance(context);
        // Both a login and a password are required; otherwise any scheduled sync is cancelled and
        // nothing is queued.
        if (login.equals("") || settings.getString("pref_lgt_passwd", "").equals("")) {
            workManager.cancelUniqueWork(SYNC_WORK);
            return;
        }
        // The login travels to the worker in its input data, next to a true flag under the key
        // isSiync.
        Data data = new Data.Builder()
                .putBoolean("isSiync", true)
                .putString("login", login)
                .build();
        // Repeats every hour and runs only while a network connection is available.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(FirstSyncWorker.class, 1, TimeUnit.HOURS)
                .setInputData(data)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // With UPDATE, an existing schedule of the same name is updated instead of a second one
        // being queued, so this can be called after every login change.
        workManager.enqueueUniquePeriodicWork(SYNC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_params_layout);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        travelManager = App_Application.getInstance().getTravelManager();
        // Without a travel manager the screen closes at once with no result; the return keeps the
        // code below from using a null manager.
        if (travelManager == null) {
            finish();
            return;
        }
        // Scoped to the activity, so the view model and its running load or save outlive a screen
        // rotation.
        viewModel = new ViewModelProvider(this).get(TravelParamsViewModel.class);

        String travelJson = getIntent().getStringExtra("travel");
        // The mere presence of the extra selects edit mode.
        isEdit = travelJson != null;
        if (isEdit) {
            travel = new Gson().fromJson(travelJson, TravelManager.Travel.class);
        } else {
            // A new trip takes the saved default parameters, the configured or date name, the
            // current-trip mark and the manager's last site id.
            travel = template();
            travel.setTravelName(getNewName(this, System.currentTimeMillis()));
            travel.setIsCurrent(TravelManager.TRIP_CURRENT);
            travel.setSiteId(travelManager.getLastSiteId());
        }

        ((TextView) findViewById(R.id.params_title)).setText(isEdit ? R.string.params_title_edit : R.string.params_title_new);
        nameEdit = findViewById(R.id.params_name);
        premodeSpinner = findViewById(R.id.params_premode);
        sendTypeSpinner = findViewById(R.id.params_sendtype);
        intervalSpinner = findViewById(R.id.params_interval);
        intervalLabel = findViewById(R.id.params_interval_label);
        accessSpinner = findViewById(R.id.params_access);
        joinCheck = findViewById(R.id.params_join);
        defaultCheck = findViewById(R.id.params_default);
        // Loaded before showTravel, which needs the list to find the spinner position of the
        // trip's profile.
        premodes = travelManager.getPremodes();
        showTravel();

        // Changing the send type swaps the interval list and its visibility.
        sendTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showInterval(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Save only stores the trip; the go button runs the same save with go set, and onSaved
        // then starts the tracker.
        findViewById(R.id.params_save).setOnClickListener(v -> save(false));
        Button goButton = findViewById(R.id.params_go);
        // tracking starts with the current trip only, while it is open and not recorded yet
        boolean canGo = (!isEdit || travel.getIsCurrent() == TravelManager.TRIP_CURRENT) && travel.getActive() != 1
                && !ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService");
        goButton.setVisibility(canGo ? View.VISIBLE : View.GONE);
        goButton.setOnClickListener(v -> save(true));

        Button loadButton = findViewById(R.id.params_load);
        // Loading from the server only makes sense for an edited trip that already has a server id
        // above zero.
        loadButton.setVisibility(isEdit && travel.getSiteId() > 0 ? View.VISIBLE : View.GONE);
        loadButton.setOnClickListener(v -> {
            if (!CustomTools.haveNetworkConnection(this, Tag)) {
                CustomTools.ShowToast(this, getString(R.string.no_internet_connection));
                return;
            }
            // The load flag is raised before the request; onTravelLoaded lowers it on every
            // outcome.
            viewModel.setLoadTrack(true);
            viewModel.loadTavelData(travel, travelManager);
        });

        viewModel.getTaskStart().observe(this, started -> {
            if (started) {
                // A new dialog is created only when none is showing, so repeated true values do
                // not stack dialogs; it cannot be cancelled, so the user waits for the task.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.load_message));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } else if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
        viewModel.getTravelLoadData().observe(this, this::onTravelLoaded);
        // Null means nothing pending; otherwise the value is the list of failures, and an empty
        // list means the track loaded completely.
        viewModel.getTrackData().observe(this, failed -> {
            if (failed == null) return;
            CustomTools.ShowToast(this, getString(failed.size() == 0 ? R.string.notify_load_track_complete : R.string.travel_send_error));
            // Cleared after the toast so LiveData does not deliver it again when the observer
            // re-attaches, for example after a rotation.
            viewModel.getTrackData().setValue(null);
        });
        viewModel.getAddTravelResult().observe(this, this::onSaved);
    }

    /** A new trip starts from the parameters saved with "use for new trips", if any. */
    private TravelManager.Travel template() {
        // An empty default means no parameters were ever saved with the default check box.
        String json = settings.getString("travel_params", "");
        if (!json.equals("")) {
            try {
                TravelManager.Travel t = new Gson().fromJson(json, TravelManager.Travel.class);
                if (t != null) {
                    // only the parameters are taken over, never the identity or state of the saved trip
                    TravelManager.Travel n = new TravelManager.Travel();
                    n.setPreMode(t.getPreMode());
                    n.setSendType(t.getSendType());
                    n.setIntervalInMinutes(t.getIntervalInMinutes());
                    n.setIntervalInMeters(t.getIntervalInMeters());
                    n.setIntervalInBytes(t.getIntervalInBytes());
                    n.setAccessMode(t.getAccessMode());
                    n.setJoinParts(t.getJoinParts());
                    return n;
                }
            } catch (JsonSyntaxException e) {
                // Broken saved JSON is only logged and a blank trip is used; the stored value is
                // left as it is.
                Logger.e(Tag, "Bad travel_params", e, false);
            }
        }
        return new TravelManager.Travel();
    }

    private void showTravel() {
        nameEdit.setText(travel.getTravelName());
        ArrayList<String> names = new ArrayList<>();
        // Stays 0 when the trip's profile id is not in the list, so the first profile is
        // preselected.
        int premodePos = 0;
        for (int i = 0; i < premodes.size(); i++) {
            names.add(premodes.get(i).getName());
            if (premodes.get(i).getId() == travel.getPreMode()) premodePos = i;
        }
        premodeSpinner.setAdapter(adapter(names.toArray(new String[0])));
        premodeSpinner.setSelection(premodePos);
        sendTypeSpinner.setAdapter(adapter(getResources().getStringArray(R.array.arr_sendtype)));
        // Clamps a stored send type beyond the list to its last item, e.g. 5 with four items
        // selects position 3.
        sendTypeSpinner.setSelection(Math.min(travel.getSendType(), sendTypeSpinner.getCount() - 1));
        // Called directly so the interval row is correct before any selection event arrives.
        showInterval(sendTypeSpinner.getSelectedItemPosition());
        accessSpinner.setAdapter(adapter(getResources().getStringArray(R.array.access)));
        accessSpinner.setSelection(Math.min(travel.getAccessMode(), accessSpinner.getCount() - 1));
        // Any nonzero joinParts value checks the box.
        joinCheck.setChecked(travel.getJoinParts() != 0);
    }

    private ArrayAdapter<String> adapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** The interval list of a send type (minutes, metres, kilobytes; none when sent by hand). */
    private void showInterval(int sendType) {
        // Null for send types above 2, which hides both the label and the spinner.
        String[] labels = intervalLabels(sendType);
        int visibility = labels == null ? View.GONE : View.VISIBLE;
        intervalSpinner.setVisibility(visibility);
        intervalLabel.setVisibility(visibility);
        if (labels == null) return;
        intervalSpinner.setAdapter(adapter(labels));
        String[] values = intervalValues(sendType);
        // Bytes are shown in kilobytes, e.g. 524288 becomes "512"; integer division rounds down,
        // so 1500 becomes "1".
        String current = String.valueOf(sendType == 0 ? travel.getIntervalInMinutes()
                : sendType == 1 ? travel.getIntervalInMeters() : travel.getIntervalInBytes() / 1024);
        // Without a match the spinner stays on the adapter's first item.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) intervalSpinner.setSelection(i);
        }
    }

    private String[] intervalLabels(int sendType) {
        if (sendType == 0) return getResources().getStringArray(R.array.timeinterval);
        if (sendType == 1) return getResources().getStringArray(R.array.lengthinterval);
        if (sendType == 2) return getResources().getStringArray(R.array.filesizeinterval);
        return null;
    }

    private String[] intervalValues(int sendType) {
        // Only the time list has a separate values array; the metre and kilobyte labels double as
        // values, so save needs them to parse as integers.
        return sendType == 0 ? getResources().getStringArray(R.array.timeinterval_val) : intervalLabels(sendType);
    }

    private void save(boolean go) {
        String name = nameEdit.getText().toString().trim();
        // A blank name stops the save with a toast, and nothing in the trip is changed.
        if (name.equals("")) {
            CustomTools.ShowToast(this, getString(R.string.travel_name_dialog_error));
            return;
        }
        travel.setTravelName(name);
        // With no profiles loaded, the trip keeps its old profile id.
        if (premodes.size() != 0)
            travel.setPreMode(premodes.get(premodeSpinner.getSelectedItemPosition()).getId());
        int sendType = sendTypeSpinner.getSelectedItemPosition();
        travel.setSendType(sendType);
        String[] values = intervalValues(sendType);
        // Null for a send type without intervals, so all three interval fields keep their old
        // values.
        if (values != null) {
            // For kilobytes, choosing "512" stores 512 * 1024 = 524288 bytes.
            int value = Integer.parseInt(values[intervalSpinner.getSelectedItemPosition()]);
            if (sendType == 0) travel.setIntervalInMinutes(value);
            else if (sendType == 1) travel.setIntervalInMeters(value);
            else travel.setIntervalInBytes(value * 1024);
        }
        travel.setAccessMode(accessSpinner.getSelectedItemPosition());
        travel.setJoinParts(joinCheck.isChecked() ? 1 : 0);
        if (defaultCheck.isChecked())
            settings.edit().putString("travel_params", new Gson().toJson(travel)).commit();
        // Remembered before the asynchronous save, since onSaved needs it.
        isGo = go;
        Logger.i(Tag, (isEdit ? "Edit" : "Create") + " travel " + name, true);
        viewModel.addTravel(travelManager, travel, go, isEdit);
    }

    private void onSaved(TravelParamsViewModel.AddTravelResult result) {
        if (result == null) return;
        // Cleared so a redelivered result cannot run the finish sequence twice.
        viewModel.getAddTravelResult().setValue(null);
        // Each map value is parsed as a code, and a non-numeric value counts as 0 and shows
        // nothing; for example "4" shows travel_recreated followed by the resource travel_error_4,
        // while 7 shows the no-access message.
        if (result.resultCode == 0 && result.map != null) {
            for (String value : result.map.values()) {
                int code = 0;
                try {
                    code = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                }
                if (code >= 2 && code <= 6)
                    CustomTools.ShowToast(this, getString(R.string.travel_recreated) + " "
                            + getString(getResources().getIdentifier("travel_error_" + code, "string", getPackageName())));
                if (code == 7) CustomTools.ShowToast(this, getString(R.string.pass_no_access));
            }
        } else if (result.resultCode == 3) {
            CustomTools.ShowToast(this, getString(R.string.travel_error_3));
        } else if (result.resultCode >= 1001 && result.resultCode <= 1005) {
            CustomTools.ShowToast(this, getString(R.string.travel_recreated) + " "
                    + getString(getResources().getIdentifier("travel_error_" + result.resultCode, "string", getPackageName())));
        }
        // Every result reaches this point, so a requested start happens after the messages
        // whatever the code was.
        if (isGo) Commons.start_tracker(getApplicationContext(), Tag, 1);
        Intent data = new Intent();
        // True only for an edited trip that is not the current one; a new trip always yields
        // false.
        data.putExtra("mode", isEdit && travel.getIsCurrent() != TravelManager.TRIP_CURRENT);
        data.putExtra("isgo", isGo);
        setResult(RESULT_OK, data);
        finish();
    }

    /** The trip as the server has it: its parameters go into the form, then its track is loaded. */
    private void onTravelLoaded(String json) {
        if (json == null) return;
        // Cleared so the same answer is not applied again on re-observation.
        viewModel.getTravelLoadData().setValue(null);
        ArrayList<TravelManager.LoadTravel> loaded = null;
        // An answer containing "result" is treated as an error reply and not parsed as a trip
        // list.
        if (!json.equals("") && !json.contains("result")) {
            try {
                loaded = new Gson().fromJson(json, new TypeToken<ArrayList<TravelManager.LoadTravel>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                Logger.e(Tag, "Bad travel answer", e, false);
            }
        }
        // An empty list, unparsable JSON or a different server id lowers the load flag, hides the
        // dialog and leaves the form unchanged.
        if (loaded == null || loaded.size() == 0 || loaded.get(0).id != travel.getSiteId()) {
            viewModel.setLoadTrack(false);
            viewModel.getTaskStart().setValue(false);
            CustomTools.ShowToast(this, getString(R.string.travel_send_error));
            return;
        }
        TravelManager.LoadTravel server = loaded.get(0);
        // The server's values overwrite the local copy and the form is redrawn; they are stored
        // only if the user then saves.
        travel.setTravelName(server.name);
        travel.setPreMode(server.premode);
        travel.setSendType(server.sendtype);
        travel.setIntervalInMinutes(server.intervalminutes);
        travel.setIntervalInMeters(server.intervalmeters);
        travel.setIntervalInBytes(server.intervalbytes);
        travel.setJoinParts(server.joinparts);
        travel.setAccessMode(server.accessmode);
        showTravel();
        viewModel.setLoadTrack(false);
        ArrayList<TravelManager.Travel> list = new ArrayList<>();
        // The track is requested for the stored trip looked up by id, not for this form copy with
        // its unsaved changes.
        list.add(travelManager.getTravelById(travel.getId()));
        viewModel.loadTrack(list, travelManager);
    }
}
