/*
 * Main tracker screen that shows the current travel, uploads unsynced travels and reacts to the
 * server's per-travel result codes. Uploads go through TravelManager: each upload first registers
 * an OnAddTravelListener and then calls sendTravelToServer, and the listener receives a map from
 * site id to result code. First-time sync runs as a unique WorkManager job whose state is watched,
 * and a progress dialog blocks the screen until that job succeeds. A background AsyncTask checks
 * whether the selected travel already has track data on the server and offers to load it through
 * StatModel. The "no_track_dialog_show" preference decides between that offer dialog and an inline
 * error on the statistics page.
 */
package com.app.LiveGPSTracker.app;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives travel database updates through TravelManager.OnUpdateTravelDB and owns the pager, menu
 * adapter and preferences that the helpers below share.
 */
public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {

    private ViewPager viewPager;
    private TravelMenuAdapter menuAdapter;
    private ScreenPagerAdapter adapterViewPager;
    private TravelManager travelManager;
    private TextView travelName;
    private TextView travelDay;
    private ProgressBar progressBar;
    /**
     * Optional view model; every use except the load-track dialog checks it for null first, and
     * its task-start flag brackets each bulk upload.
     */
    private StatModel statModel;

    private SharedPreferences settings;
    /**
     * Used to persist the "do not show again" choice from the track-data dialog; commit() writes
     * it synchronously.
     */
    private SharedPreferences.Editor settings_editor;
    /**
     * The most recent track-data check, kept so that a new request can cancel one that is still
     * running.
     */
    private CheckTrackData checkTrackData;
    private ArrayList<TravelManager.Travel> travelsList;
    private ProgressDialog syncProgress;
    private LinearLayout subFinishButton;
    private TextView finishText;
    /**
     * Id of the first-sync work request, also handed to statModel so that both sides watch the
     * same job.
     */
    private UUID syncWorkerId;

    private boolean is_close_after_point = false;

    /**
     * Uploads every travel in travelsList and turns the per-travel codes into one outcome; it
     * stops with a toast when the list is empty or there is no network.
     */
    private void sendToServer(){

        if(travelsList.size() == 0){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_empty));
            return;
        }

        if(!CustomTools.haveNetworkConnection(getApplicationContext(), "TravelList")){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.tracker_fixpointvariants_error_notinternet));
            return;
        }

        if(statModel != null){
            // Raises the task flag before sending; the listener lowers it again whatever the
            // ResultCode is.
            statModel.getTaskStart().setValue(true);
        }

        // The listener must be registered before sendTravelToServer, because it is the only path
        // by which the result map comes back.
        travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
            @Override
            public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {

                // Only ResultCode 0 is processed; any other code just clears the task flag, and
                // travelsList and the preferences stay as they were.
                if(ResultCode == 0){

                    int site_id;
                    int result;
                    int all_result = 0;

                    for(int i = 0; i < travelsList.size(); i++){
                         // The map is keyed by the travel's site id as a string; a travel with no
                         // entry or an empty one is skipped.
                         String sresult = newValues.get(String.valueOf(travelsList.get(i).getSiteId()));
                         if(sresult != null && !sresult.equals("")){
                             try{
                                 result = Integer.valueOf(sresult);
                                 // A code above 100 is a server-assigned id and is applied only to
                                 // travels whose local id is still negative; for example site id
                                 // -3 mapped to "250" becomes site id 250.
                                 if(result > 100 && travelsList.get(i).getSiteId() < 0){
                                     // если все хорошо, то меняем id в travel
                                     site_id = result;
                                     travelsList.get(i).setSiteId(site_id);
                                 };
                                 // Codes from 2 to 99 mark a partial failure; 1 and 100 leave
                                 // all_result untouched.
                                 if(result > 1 && result < 100){
                                     all_result = 1;
                                 }
                             } catch (NumberFormatException ex){
                                 ex.printStackTrace();
                             }
                         }
                    }

                    // A "7" anywhere among the values overrides every other outcome and shows the
                    // no-access dialog.
                    for (String sresult : newValues.values()) {
                        if(sresult.equals("7")){
                            all_result = 7;
                        }
                    }

                    if(all_result == 7){
                        TravelManager.showErrorDialog(LiveGPSTracker.this, getString(R.string.pass_no_access));
                    } else if(all_result == 0){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_caption));
                        // если все прошло хорошо, то чистим данные
                        settings.edit().putString("not_sync_travels", "").commit();
                    } else {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_some_error));
                    }

                    // The adapter keeps the full code map, which getMap exposes to callers, before
                    // the screen is refreshed.
                    menuAdapter.setMap(newValues);
                    invalidate(false);
                }

                if(statModel != null){
                    statModel.getTaskStart().setValue(false);
                }
            }
        });
        travelManager.sendTravelToServer(travelsList);
    }

    /**
     * Returns an empty map instead of null when the menu adapter has not been created yet.
     */
    public HashMap<String, String> getMap() {
        if(menuAdapter != null){
            return menuAdapter.getMap();
        }
        return new HashMap<>();
    }

    /**
     * Starts the first-time sync job and blocks the UI until it reports SUCCEEDED; with no network
     * it returns silently, without the toast that the other network actions show.
     */
    private void firstLoadTravels(final String oldLogin, final boolean isSync){

        if(!CustomTools.haveNetworkConnection(getApplicationContext(), "TravelList")){
            return;
        }

        syncProgress = new ProgressDialog(LiveGPSTracker.this);
        syncProgress.setMessage(getString(R.string.sync_message));
        syncProgress.setCancelable(false);
        syncProgress.show();

        Data.Builder data = new Data.Builder();
        // The worker reads these inputs by key, so "isSiync" and "login" must match the names
        // FirstSyncWorker uses.
        data.putBoolean("isSiync", isSync);
        data.putString("login", oldLogin);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest syncWorkerRequest = new OneTimeWorkRequest.Builder(FirstSyncWorker.class)
                .setInputData(data.build())
                .setConstraints(constraints)
                .build();

        // With ExistingWorkPolicy.KEEP, work already enqueued under "syncFirstTravels" stays in
        // place rather than being replaced.
        WorkManager.getInstance(this).enqueueUniqueWork("syncFirstTravels", ExistingWorkPolicy.KEEP, syncWorkerRequest);

        syncWorkerId = syncWorkerRequest.getId();

        if(statModel != null){
            statModel.setSyncId(syncWorkerId);
        }

        // The observer is bound to this activity's lifecycle, so it stops when the activity is
        // destroyed; only SUCCEEDED dismisses the dialog and calls invalidate(true).
        WorkManager.getInstance(LiveGPSTracker.this).getWorkInfoByIdLiveData(syncWorkerId).observe(LiveGPSTracker.this, workInfo -> {
            if(workInfo != null && workInfo.getState() != null && workInfo.getState() == WorkInfo.State.SUCCEEDED){
                if(syncProgress != null && syncProgress.isShowing()){
                    try {
                        // Guarded because dismiss can throw if the dialog's window is no longer
                        // attached.
                        syncProgress.dismiss();
                    } catch (Exception ex){}
                }
                invalidate(true);
            }
        });
    }

    /**
     * Checks the network here so the user gets a toast, then leaves the actual loading to
     * statModel.
     */
    private void loadFromServer(){

        if(!CustomTools.haveNetworkConnection(getApplicationContext(), "TravelList")){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.tracker_fixpointvariants_error_notinternet));
            return;
        }

        if(statModel != null){
            statModel.loadFromServer();
        }
    }

    /**
     * Refreshes the header labels and the finish button from the current travel; without write
     * permission or a TravelManager it shows placeholder text instead.
     */
    public void setTravelName(){

        if(CustomTools.check_permission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && travelManager != null){

            Logger.v("LGTA_MainScreen", travelManager.getTravelsList().size() + "", false);

            travelManager.invalidate();

            if(getCurTravel() != null){

               // Active values 0 and 2 count as open (white text with day count); any other value
               // is shown as closed in gray.
               if(getCurTravel().getActive() == 0 || getCurTravel().getActive() == 2){
                   travelName.setText(getCurTravel().getTravelName());
                   travelName.setTextColor(Color.WHITE);
                   travelDay.setText(getString(R.string.day_in_path) + " " + travelManager.getTodayById(getCurTravel().getId()));
                   travelDay.setTextColor(Color.WHITE);
               } else {
                   travelName.setText(getCurTravel().getTravelName());
                   travelName.setTextColor(Color.GRAY);
                   travelDay.setText(getString(R.string.travel_closed_text));
                   travelDay.setTextColor(Color.GRAY);
               }

            }

            // Once permission is granted the day label is no longer clickable; without it, a tap
            // on the label asks for permission.
            travelDay.setOnClickListener(null);
        }else{
            travelName.setText(getString(R.string.travel_epsent));
            travelDay.setText(getString(R.string.travel_epsent2));

            travelDay.setOnClickListener(view -> requestWritePermission());
        }

        // The button label switches between close and restore using the same 0/2 rule, and the
        // button is hidden when there is no current travel.
        if(getCurTravel() != null){
            if(getCurTravel().getActive() == 0 || getCurTravel().getActive() == 2){
                finishText.setText(getString(R.string.close_travel));
            } else {
                finishText.setText(getString(R.string.restore_travel));
            }
            subFinishButton.setVisibility(View.VISIBLE);
        } else {
            subFinishButton.setVisibility(View.GONE);
        }
    }

    private void OpenSMSActivity(){
    }

    /**
     * Confirmation dialog that, on yes, re-sends only the current travel and refreshes the screen
     * when the server accepts it.
     */
    private void createDialog(final String message){

        AlertDialog.Builder noGpsPermission = new AlertDialog.Builder(LiveGPSTracker.this)
                .setCancelable(false)
                .setTitle(getText(R.string.external_gps_alert_title))
                .setMessage(message)
                .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ArrayList<TravelManager.Travel> mTravel = new ArrayList<>();
                        mTravel.add(getCurTravel());

                        // The site id is captured before sending because the reply map is keyed by
                        // the id the travel had at send time.
                        final int siteid = getCurTravel().getSiteId();

                        progressBar.setVisibility(View.VISIBLE);

                        travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                            @Override
                            public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {

                                    if(progressBar != null){
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    int result = 0;
                                    try{
                                        // A missing key makes Integer.valueOf(null) throw
                                        // NumberFormatException, so result stays 0 and the error
                                        // toast is shown.
                                        result = Integer.valueOf(newValues.get(String.valueOf(siteid)));
                                    } catch (NumberFormatException ex){
                                    }

                                    // Above 100 means the server returned a real id, as in
                                    // sendToServer; anything else counts as failure.
                                    if(result > 100){
                                        travelManager.invalidate();
                                        invalidate(false);
                                    } else {
                                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_3));
                                    }
                            }
                        });
                        travelManager.sendTravelToServer(mTravel);
                    }
                })
                .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
        noGpsPermission.show();

    }

    /**
     * Builds a plain-text share message with the link, the send settings and the track totals, and
     * opens a chooser; it does nothing when there is no current travel.
     */
    private void shareChooser(final String full_link){

        String version = "";

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(getCurTravel() != null){

            String sendtype;
            // Access mode and send type are used as indexes into the resource arrays, so they must
            // be within those arrays' bounds.
            String access_name = getResources().getStringArray(R.array.access)[getCurTravel().getAccessMode()];
            String send = getResources().getStringArray(R.array.arr_sendtype)[getCurTravel().getSendType()];

            if(getCurTravel().getSendType() == 0){
                // Send type 0 reports minutes, and values under 10 take the share_body_hour label;
                // type 1 reports meters, type 2 kilobytes, and any other type leaves the suffix
                // empty.
                sendtype = getCurTravel().getIntervalInMinutes() + " " + (getCurTravel().getIntervalInMinutes() < 10 ? getString(R.string.share_body_hour) : getString(R.string.share_body_min));
            } else if(getCurTravel().getSendType() == 1){
                sendtype = getCurTravel().getIntervalInMeters() + " " + getString(R.string.share_body_metres);
            } else if(getCurTravel().getSendType() == 2) {
                // The byte interval is divided by 1024 before rounding; for example 5120 gives
                // "5".
                sendtype = Math.round(getCurTravel().getIntervalInBytes() / 1024) + " " + getString(R.string.share_body_kb);
            } else {
               sendtype = "";
            }

            TravelManager.TravelStatInfo travelStatInfo = travelManager.getTravelInfoById(getCurTravel().getId());
            String full_string = "";
            int distance = Math.round(travelStatInfo.getDistanceWay());
            // getTimeWay() divided by 60 and rounded; for example 5400 gives 90, and the next
            // lines make hours 1 and d_time "01:30".
            int seconds  = Math.round(travelStatInfo.getTimeWay() / 60f);

            int hours = seconds / 60;
            String d_time = String.format("%02d:%02d", hours, (int)(seconds - (hours * 60)));

            // Rounds up at two decimals; for example 1234 gives 1.234, which becomes 1.24.
            double kilometers = new BigDecimal((double)distance / 1000.0).setScale(2, RoundingMode.UP).doubleValue();

            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                version = "";
            }

            full_string = getString(R.string.share_body_p1) + "\n" +
                               full_link + "\n\n" +
                               getString(R.string.share_body_params) + "\n" +
                               send + " " + sendtype + "\n" +
                               getString(R.string.pref_access) + ": " + access_name + "\n\n" +
                               getString(R.string.share_track_way) + " " + kilometers + " " + getString(R.string.share_track_km) + "\n" +
                               getString(R.string.share_track_time) + " " + d_time + "\n\n" +
                               getString(R.string.share_body_p2, version);

            shareIntent.putExtra(Intent.EXTRA_TEXT, full_string);
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
            // Started for a result with request code 1111.
            startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_content_description)), 1111);
        }
    }

    /**
     * Asks the server in the background whether a travel already has track data, then either
     * offers to load it or flags the statistics page.
     */
    private class CheckTrackData extends AsyncTask<Void, Void, Void> {

        private TravelManager.Travel travel;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background work.
         */
        private boolean isPresent = false;

        public CheckTrackData(TravelManager.Travel travel) {
            this.travel = travel;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String trackData = travelManager.getTravelDaysRequest(travel);

            // Parsing is skipped when HttpTools reports result code 1 or the response is empty.
            if(HttpTools.getRequestResult() != 1 && trackData != null && trackData.length() != 0){

                try {

                    final JSONArray json = new JSONArray(trackData);
                    // Only the first array element is inspected; an empty array throws
                    // JSONException, which is caught, and isPresent stays false.
                    final JSONObject jsonObject = json.getJSONObject(0);

                    if(jsonObject != null && !jsonObject.isNull("childcodes")){

                        final JSONArray childCodes = jsonObject.getJSONArray("childcodes");

                        // Data counts as present only when "childcodes" is a non-empty array.
                        if(childCodes != null && childCodes.length() != 0){
                            isPresent = true;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The preference defaults to true; once the user has opted out, the statistics
            // fragment shows an inline error instead of the dialog.
            if(isPresent && !isFinishing() && !settings.getBoolean("no_track_dialog_show", true)){
                if(adapterViewPager != null){
                    StatFragment statFragment = adapterViewPager.getStatFragment();
                    if(statFragment != null){
                        statFragment.setNoTrackError();
                    }
                }
            } else if (isPresent && !isFinishing() && settings.getBoolean("no_track_dialog_show", true)) {

                final CheckBox localChk = new CheckBox(LiveGPSTracker.this);
                localChk.setText(getString(R.string.no_show_message));

                    AlertDialog.Builder noGpsPermission = new AlertDialog.Builder(LiveGPSTracker.this)
                            .setTitle(getString(R.string.external_gps_alert_title))
                            .setMessage(getString(R.string.load_data_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The opt-out is saved only when the user also picks yes;
                                    // choosing no ignores the checkbox.
                                    if(localChk.isChecked()){
                                        settings_editor.putBoolean("no_track_dialog_show", false).commit();
                                    }

                                    ArrayList<TravelManager.Travel> tlist = new ArrayList<>();
                                    tlist.add(travel);
                                    statModel.loadTrack(tlist, travelManager);
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });

                        RelativeLayout rLayout = new RelativeLayout(LiveGPSTracker.this);
                        rLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Margins are in raw pixels and are not scaled for screen density.
                        tparams.setMargins(50, 30, 4, 4);
                        localChk.setLayoutParams(tparams);
                        rLayout.addView(localChk);                            //перемещаем его в основание

                        noGpsPermission.setView(rLayout);
                        noGpsPermission.show();
                }
        }
    }

    public ScreenPagerAdapter getAdapterViewPager() {
        return adapterViewPager;
    }

    /**
     * Switches the pager to page 3 and passes the point id to the point fragment if it already
     * exists.
     */
    public void showLastPoint(final int pointId){
        if(viewPager != null && adapterViewPager != null){
            viewPager.setCurrentItem(3);
            final PointFragment pointFragment = adapterViewPager.getPointFragment();
            if(pointFragment != null){
                pointFragment.setPoint(pointId);
            }
        }
    }

    /**
     * Cancels any unfinished check and starts a new one, because an AsyncTask instance can only
     * run once.
     */
    public void showNoTrackDialog(){

        if(checkTrackData != null && checkTrackData.getStatus() != AsyncTask.Status.FINISHED){
            checkTrackData.cancel(true);
        }

        // The menu's selected item is used as the travel id for the lookup.
        checkTrackData = new CheckTrackData(travelManager.getTravelById(menuAdapter.getSelectedItem()));
        checkTrackData.execute();

    }

    public void closeAfterPoint(){
        // Finishes the activity only when is_close_after_point is set; otherwise the call has no
        // effect.
        if(is_close_after_point){finish();}
    }
}
