/*
 * Main screen activity that connects to the shared travel manager, tells the GPS service when the
 * screen is shown or hidden, and starts creating track points. A point request goes through
 * MakePoint: it checks permissions and state, reads the GPS status, and then either creates the
 * point at once or looks for coordinates through GPS, a saved lost-signal fix, the network
 * provider, the LBS fallback or a map picker. A point still waiting for a fix when the activity
 * pauses is saved with a timestamp in onPause. onResume reloads it and keeps waiting if it is
 * under ten minutes old. onConfigurationChanged rebuilds the whole layout and its observers, so
 * view state must not be kept only in the old views.
 */
package com.app.LiveGPSTracker.app;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.app.lgt.permissions.PermissionActivity;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Registers itself as a TravelManager.OnUpdateTravelDB listener in onResume, once the travel
 * manager has been fetched.
 */
public class LiveGPSTracker  extends AppCompatActivity implements TravelManager.OnUpdateTravelDB{

    private ScreenPagerAdapter adapterViewPager;

    private Toolbar toolbar;

    /**
     * Cleared in onPause, so a later onResume sends the activity-started broadcast unless this
     * flag has been set again before it.
     */
    private boolean is_oncreate = false;

    /**
     * When set and the GPS service is not running, onResume starts a photo point (type 2) and then
     * sets is_close_after_point.
     */
    private boolean is_widget_photo = false;

    private boolean is_close_after_point = false;

    /**
     * Locale index returned by Commons.initLocale; onResume compares it with the stored
     * pref_language and recreates the activity when they differ.
     */
    private int lang_pref = 0;

    /**
     * Pending 15 second fallback for the network fix; it is non-null only while that fallback is
     * scheduled, so GetCoordsFromLBS never schedules a second one.
     */
    private Timer timer_lbs_update_check;

    private TravelManager  travelManager;

    private TravelManager.Travel currentTravel = null;

    private SharedPreferences settings;

    /**
     * Location service used to wait for a fix; onPause stops it, and onResume or MakePoint start
     * it again as needed.
     */
    private LocationService ls = null;

    private LocationManager lm = null;

    private Dialog dlg;

    private Dialog contDlg;

    private Dialog point_dlg;

    /**
     * Progress dialog shown while a point waits for a fix; onPause saves the pending point only if
     * this dialog is still showing.
     */
    private ProgressDialog myDialog;

    private ProgressDialog syncProgress;

    private Dialog warningDialog;

    private StatModel statModel;

    /**
     * Id of the sync work whose completion closes syncProgress and refreshes the screen.
     */
    private UUID syncWorkerId;

    private CheckTrackData checkTrackData = null;

    /**
     * Point waiting for a location fix; it is restored from storage in onResume and cleared once
     * the point has been created.
     */
    private TempPoint point = null;

    /**
     * Unregistered in onPause; the exception from unregistering a receiver that is not registered
     * is caught there.
     */
    BroadcastReceiver fromServiceReceiver;

    /**
     * Holds everything needed to finish a point later; date is a millisecond timestamp that
     * onResume compares with its ten minute limit.
     */
    private class TempPoint{
        String fileName = "";
        String name = "";
        String desc = "";
        int icon = 0;
        int type = 0;
        long date = 0;
        public TempPoint(String file_name, String name, String desc, int icon, int type, long date) {
            super();
            this.fileName = file_name;
            this.name = name;
            this.desc = desc;
            this.icon = icon;
            this.type = type;
            this.date = date;
        }
    }


    @Override
    public void onResume() {

        // Travel setup runs only with write storage permission and only while travelManager is
        // still null, so later resumes reuse the same manager and listener.
        Logger.i("LGTA_MainScreen", "onResume", false);
        toolbar.setTitle("");
        if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (travelManager == null) {
                travelManager = App_Application.getInstance().getTravelManager();
                if (travelManager != null) {
                    travelManager.addOnUpdateTravelListener(this);
                }
                // A result of 0 means the travel database opened; any other result, or a missing
                // manager, shows a blocking dialog that finishes the activity.
                if (travelManager != null && travelManager.getResult() == 0) {
                    Logger.setFilePath(travelManager.getCurrentTravelPath() +"/Log");
                    Logger.setTravelParams(travelManager.createTechLog());
                    currentTravel = travelManager.getCurrentTravel();
                } else {
                    new AlertDialog.Builder(LiveGPSTracker.this)
                            .setCancelable(false)
                            .setTitle(getText(R.string.external_gps_alert_title))
                            .setMessage(getString(R.string.database_init_error))
                            .setPositiveButton(getText(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                }
                // Runs on both branches, so the screen is refreshed even after the database error
                // dialog has been shown.
                invalidate(true);
            }
        }
        // The stored default is "1"; any mismatch with lang_pref recreates the activity so the new
        // locale is applied.
        if (!settings.getString("pref_language", "1").equals(String.valueOf(this.lang_pref))) {
            recreate();
        }
        // Send intent about start activity
        if (!is_oncreate) {
            // The started broadcast and keep-screen-on are used only while the GPS service runs;
            // onPause sends the matching stopped broadcast and clears the flag.
            if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                Intent i = new Intent();
                i.setAction("activity_started_intent");
                sendBroadcast(i);
                Logger.v("LGTA_MainScreen", "send ACTIVITY_STARTED_INTENT", false);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Flag is cleared first so the widget photo point is started only once, and
        // is_close_after_point marks that this point came from the widget.
        if (!ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && this.is_widget_photo) {
            this.is_widget_photo = false;
            this.is_close_after_point = true;
            this.MakePoint(2);
        }
        // Resume creating a point saved before the activity was paused
        point = loadTempPoint();
        if (point != null) {
            if (ls == null) {
                ls = new LocationService(this);
            }
            if (!ls.isStarted()) {
                ls.start();
            }
            Logger.i("LGTA_MainScreen", "Resume creating point", true);
            // 10 * 60 * 1000 = 600000 ms. A point saved at pause and resumed 4 minutes later
            // (240000 ms) keeps waiting; after 12 minutes (720000 ms) continueSearch is called
            // instead.
            long timeout = 10 * 60 * 1000; //10 min
            long now = System.currentTimeMillis();
            if ((now - point.date) < timeout) {
                showProgressDialog(point.fileName, point.name, point.desc, point.icon, point.type);
                if (ls!=null){
                    if (!ls.isStarted()){
                        ls.start();
                    }
                }
                // The first fix creates the offline point, stops location updates and closes the
                // progress dialog.
                ls.addLocationListener(new LocationService.OnLocationListener() {
                    @Override
                    public void OnChangeLocation(Location loc) {
                        Logger.i("LGTA_MainScreen", "Gps time point location founded. Create point.", true);
                        travelManager.createOfflinePoint(loc,
                                point.fileName, point.name, point.desc, point.icon, point.type+1);
                        if (ls!=null) {
                            if (ls.isStarted()) {
                                ls.stop();
                            }
                        }
                        if (myDialog!=null) {
                            myDialog.dismiss();
                        }
                        // Points other than photo points are sent at once unless the trip send
                        // type is 3. Photo points follow prefs_point: "0" always sends, "1" sends
                        // only when the connectivity status is 1, and any other value does not
                        // send.
                        if (point.type != 2) {
                            if (travelManager.getCurrentTravel().getSendType() != 3){
                                sendButtonClick();
                            }
                        } else {
                            if (travelManager.getCurrentTravel().getSendType() != 3){
                                if (settings.getString("prefs_point", "0").equals("0")){
                                    //Send data
                                    sendButtonClick();
                                }else if (settings.getString("prefs_point", "0").equals("1")) {
                                    int connectionStatus = NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext());
                                    if (connectionStatus == 1){
                                        //Send data
                                        sendButtonClick();
                                    }
                                }
                            }
                        }
                        // Clearing both the field and the stored copy stops the next onResume from
                        // resuming the same point again.
                        point = null;
                        removeTempPoint();
                    }
                });
            } else {
                continueSearch();
            }
        }
        // Runs on every resume, after any pending point has been restored.
        firstRunDialog();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.v("LGTA_MainScreen", "onPause", false);
        // Send intent about stop activity
        if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            Intent i = new Intent();
            i.setAction("activity_stoped_intent");
            sendBroadcast(i);
            Logger.v("LiveGPSTracker", "send ACTIVITY_STOPED_INTENT", false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        is_oncreate = false;
        // Stops location updates while hidden; a pending point is resumed and the service started
        // again in onResume.
        if (ls!=null) if (ls.isStarted()) {
            ls.stop();
        }
        if (myDialog != null){
            if (myDialog.isShowing()) {
                myDialog.dismiss();
                if (point != null){
                    // Refreshing the timestamp makes the ten minute limit in onResume count from
                    // this pause, not from when the point was first requested.
                    point.date = System.currentTimeMillis();
                    saveTempPoint(point);
                }
            }
        }

        if (warningDialog != null) {
            if (warningDialog.isShowing()) {
                warningDialog.dismiss();
            }
        }
        if (contDlg != null) {
            if (contDlg.isShowing()) {
                contDlg.dismiss();
            }
        }
        if (dlg != null) {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        }
        // Dismissing the dialogs before this keeps them from staying attached to a paused window.
        try {
            unregisterReceiver(fromServiceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the track data task only if it has not finished, so a completed task is left as
        // it is.
        if (checkTrackData != null) {
            if (checkTrackData.getStatus() != AsyncTask.Status.FINISHED) {
                checkTrackData.cancel(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Both the activity and the application context get the locale, and lang_pref keeps the
        // index for the check in onResume.
        lang_pref = com.app.LiveGPSTracker.app.Commons.initLocale(this);
        com.app.LiveGPSTracker.app.Commons.initLocale(getApplicationContext());

        // The layout is inflated again here, so views, point buttons and the pager must all be
        // bound again before use.
        setContentView(R.layout.main_port);

        initViews();
        this.SetButtonCreatePoint();
        this.SetButtonTextPoint();
        this.SetButtonPhotoPoint();
        initViewPager();

        if (statModel != null){
            syncWorkerId=statModel.getSyncId();
        }
        // The sync work is observed again against the new layout; on SUCCEEDED the progress dialog
        // is closed, the screen refreshed and the id cleared.
        if (syncWorkerId != null) {
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(syncWorkerId)
                    .observe(this, workInfo -> {
                        if ((workInfo != null) && (workInfo.getState() != null) && (workInfo.getState() == WorkInfo.State.SUCCEEDED)) {
                            if ((syncProgress != null) && syncProgress.isShowing()) {
                                // Dismiss can throw if the dialog's window is no longer attached,
                                // so the exception is swallowed.
                                try {
                                    syncProgress.dismiss();
                                } catch (Exception e) {
                                }
                            }
                            invalidate(true);
                            syncWorkerId=null;
                        }
                    });
        }

        // A point dialog showing during the rebuild is closed and the external photo flow is run
        // again for the new layout.
        if (this.point_dlg != null) {
            if (this.point_dlg.isShowing()) {
                this.point_dlg.dismiss();
                this.onExternalPhotoTaken();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks for write storage permission through PermissionActivity with request code 1001.
     */
    public void requestWritePermission() {
        String[] permissionsArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionActivity.startForResult(LiveGPSTracker.this,permissionsArray,1001);
    }

    /**
     * Request codes are 1012, 1013 and 1014 for point types 0, 1 and 2; any other type uses 0.
     */
    private void MakePoint(int point_type) {
        int permission_request = 0;
        if (point_type == 0) {
            permission_request = 1012;
        }
        if (point_type == 1) {
            permission_request = 1013;
        }
        if (point_type == 2) {
            permission_request = 1014;
        }
        //check permissions
        boolean need_permission=true;
        String[] permissionsArray=null;
        // Photo points (type 2) also need CAMERA; all types need write storage and fine location,
        // and a request asks for the whole set.
        if (point_type == 2){
            if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)||
                !CustomTools.check_permission(getApplicationContext(), Manifest.permission.CAMERA)||
                !CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                need_permission=true;
                permissionsArray= new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
            }
            else {
                need_permission=false;
            }
        }
        else{
            if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)||
                    !CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                need_permission=true;
                permissionsArray= new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION};
            }
            else {
                need_permission=false;
            }
        }
        //Require permission
        if (need_permission){
            PermissionActivity.startForResult(LiveGPSTracker.this, permissionsArray, permission_request);
        }
        else{
            // No point is created while a trip update is syncing; only a toast is shown.
            if (settings.getBoolean("trip_current_update", false)){
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.sync_message));
                return;
            }
            // A travel whose active value is 1 gets the finish dialog from MainFragment instead of
            // a new point.
            if (travelManager.getCurrentTravel().getActive() == 1){
                MainFragment.showFinishDialog(this, travelManager, settings, false);
                return;
            }

            String gps_status = "";

            MainFragment fragment = null;
            // Status comes from the main fragment when it exists; without a fragment it is taken
            // as red.
            if (adapterViewPager != null){
                fragment = adapterViewPager.getMainFragment();
            }
            if (fragment!=null){
                gps_status = fragment.getGpsState();
            }
            else{
                gps_status = "gps_state_red";
            }
            // An empty status from the fragment is decided by whether the GPS service is running:
            // green if it runs, red if not.
            if (gps_status.length()==0){
                if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    gps_status = "gps_state_green";
                }
                else{
                    gps_status = "gps_state_red";
                }
            }
            // Red needs Play Services and enabled GPS; the fresh location service is started, and
            // pref_fix_save decides between creating the point directly and showing the photo
            // coordinate chooser.
            if (gps_status.equals("gps_state_red")) {
                if (LocationService.checkPlayServices(getApplicationContext())) {
                    ls = new LocationService(this);
                    if (ls.isGPSEnabled()) {
                        Logger.v("LGTA_MainScreen", "Start Location service", false);
                        ls.start();
                        if (!(settings.getBoolean("pref_fix_save", false))) {
                            this.GetPhotoCoordsChooser(point_type);
                        } else {
                            this.CreatePoint(point_type, 1);
                        }
                    } else {
                        this.checkGps(false, 0);
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.play_service_warning));
                }
            }
            // Green creates the point at once with the second argument 1; the lost-signal path
            // below passes 0.
            if (gps_status.equals("gps_state_green")) {
                this.CreatePoint(point_type, 1);
            } else if (gps_status.equals("gps_state_yellow")) {
                if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    // A lost-signal fix younger than 30 minutes (30 * 60 * 1000 = 1800000 ms) is
                    // used when both saved coordinates are non-empty and not "0.0"; otherwise the
                    // chooser is shown.
                    long ltime = settings.getLong("lostsignaltime", 0);
                    String slat = "";
                    String slon = "";
                    if (ltime > 0) {
                        if ((System.currentTimeMillis() - ltime) < 30*60*1000) {
                            try {
                                slat = settings.getString("lostlat", "");
                                slon = settings.getString("lostlon", "");
                            } catch (NullPointerException e) {
                                Logger.e("LGTA_MainScreen", "", e, true);
                            }
                            if ((slat == null) || (slon == null) || (slat.equals("")) || (slon.equals("")) || slat.equals("0.0") || slon.equals("0.0")) {
                                this.GetCoordsChooser(point_type);
                            } else {
                                this.CreatePoint(point_type, 0);
                            }
                        } else {
                            // For an older fix, pref_fixpoints is an index into the fixvariants
                            // array, and an empty setting means index 2.
                            String[] fixVariants = getResources().getStringArray(R.array.fixvariants);
                            String fvariant = settings.getString("pref_fixpoints", "");
                            if ((fvariant == null) || (fvariant.equals(""))) {
                                fvariant = "";
                                try {
                                    fvariant = fixVariants[2];
                                } catch (IndexOutOfBoundsException e) {
                                }
                            } else {
                                try {
                                    fvariant = fixVariants[Integer.valueOf(fvariant)];
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    fvariant = fixVariants[Integer.valueOf(2).intValue()];
                                    settings.edit().putString("pref_fixpoints", "2").commit();
                                }
                            }
                            try {
                                // Entry 0 uses the network/LBS lookup (or a no-network dialog),
                                // entry 1 the map picker, and entry 2 the coordinate chooser.
                                if (fvariant.equalsIgnoreCase(fixVariants[0])) {
                                    if (CustomTools.haveNetworkConnection(LiveGPSTracker.this, "LGTA_MainScreen")) {
                                        this.GetCoordsFromLBS(point_type);
                                    } else {
                                        this.NotNetworkConnectionDlg(point_type);
                                    }
                                } else if (fvariant.equalsIgnoreCase(fixVariants[1])) {
                                    this.GetCoordFromMap(point_type);
                                } else if (fvariant.equalsIgnoreCase(fixVariants[2])) {
                                    this.GetCoordsChooser(point_type);
                                }
                            } catch (IndexOutOfBoundsException e) {
                                Logger.e("LGTA_MainScreen", "", e, true);
                            }
                        }

                    } else {
                        // With no lost-signal time stored (0), the chooser is shown directly.
                        this.GetCoordsChooser(point_type);
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.gpsservice_not_started));
                }
            }
        }
    }
    /**
     * With the network provider off, checkGps is called with mode 1 instead. Otherwise a network
     * fix is requested, and a 15 second timer falls back to the LBS task if none arrives.
     */
    private void GetCoordsFromLBS(final int point_type) {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkProviderEnabled = lm
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isNetworkProviderEnabled) {
            this.checkGps(false, 1);
        } else {

            NetworkLocationListener network_locationlistener = new NetworkLocationListener(point_type);

            // If no network fix arrives within 15 s, fall back to the LBS lookup
            if (timer_lbs_update_check == null) {
                timer_lbs_update_check = new Timer();
                timer_lbs_update_check.schedule(new TimerTask() {
                    // Runs on the timer thread. It first stops network updates and clears the
                    // timer field, so a later call can schedule a new fallback.
                    @Override
                    public void run() {
                        Logger.i("LGTA_MainScreen", "sendViaLBSYandex", false);
                        lm.removeUpdates(network_locationlistener);
                        timer_lbs_update_check = null;
                        TelephonyManager telephonyManager = null;
                        PackageManager packageManager = getPackageManager();
                        // A telephony manager is used only when the device has telephony. With
                        // network but no telephony, nothing further happens here.
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        }
                        boolean is_network_connection = CustomTools.haveNetworkConnection(LiveGPSTracker.this, "LGTA_MainScreen");
                        if ((telephonyManager != null) && is_network_connection) {
                            GetYandexLBSCoordinatesTask lbs_coords_task = new GetYandexLBSCoordinatesTask(LiveGPSTracker.this, telephonyManager, point_type);
                            lbs_coords_task.execute();
                        } else if (!is_network_connection) {
                            // The toast needs the UI thread because this code runs on the timer
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.tracker_fixpointvariants_error_notinternet) + "\n" + getString(R.string.tracker_fixpointvariants_error_lbs_fail));
                                }
                            });
                        }
                    }
                }, 15000);
            }
            // Updates are requested with zero minimum time and distance, and only when fine or
            // coarse location is granted; the timer is already scheduled either way.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        network_locationlistener);
            }
        }
    }
    /**
     * Opens the map screen with the point type as an extra; the chosen point comes back under
     * request code 10005.
     */
    private void GetCoordFromMap(int point_type) {
        Intent map = new Intent(LiveGPSTracker.this,
                Activity_Map.class);
        map.putExtra("point_type", point_type);
        startActivityForResult(map, 10005);
    }
}
