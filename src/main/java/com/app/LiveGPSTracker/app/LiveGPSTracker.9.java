/*
 * Main screen activity that acts on results returned from other activities, chosen by request
 * code: photo capture, permission screens, policy and login screens, travel selection, storage
 * folder changes and map point placement. Most permission codes check the needed permissions again
 * and then, one second later, click the button that started the request, so the user's first
 * action goes ahead. Travel changes all go through the shared TravelManager: it is obtained or
 * invalidated, the current travel is read again, the Logger is pointed at that travel's Log
 * folder, StatModel reloads points and statistics, and invalidate(...) redraws the screen.
 * SharedPreferences hold per-travel counters and the new_travel flag, which are reset whenever the
 * current travel changes. Point fields are filled before a point flow starts and are read when its
 * result comes back.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.app.lgt.permissions.PermissionActivity;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements TravelManager.OnUpdateTravelDB so it can register itself with
 * addOnUpdateTravelListener once a TravelManager is obtained after storage permission is granted
 * (codes 1001 and 10000).
 */
public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB  {

    /**
     * Editor for the same preferences as settings; writes are grouped and then committed, so
     * values put without a commit stay pending until a later commit.
     */
    private SharedPreferences.Editor settings_editor;
    private SharedPreferences settings;
    /**
     * Last known account login; code 3001 compares it with the stored pref_lgt_login to detect an
     * account change and then updates it.
     */
    private String login;
    private TravelManager travelManager;
    /**
     * Photo file for the point in progress; it is deleted when a map-placed point cannot be
     * created.
     */
    private File photo_file;

    private TravelMenuAdapter menuAdapter;
    private ScreenPagerAdapter adapterViewPager;

    private StatModel statModel;
    /**
     * Temporary point; when it is set, a map point result clears it and calls removeTempPoint().
     */
    private TempPoint point = null;
    /**
     * When true, result code 9001 goes on to MakePoint(2).
     */
    private boolean is_widget_photo;
    /**
     * When true, the activity finishes after a cancelled photo or after a map point result is
     * handled.
     */
    private boolean is_close_after_point = false;
    /**
     * Icon, file, name and description below are passed to createOfflinePoint when a map point of
     * the matching type is created.
     */
    private int pointIcon;

    private String pointFile = "";
    private String pointName = "";
    private String pointDesc = "";
    /**
     * When true, result code 6001 skips the storage permission request.
     */
    private boolean permShowLater = false;

    /**
     * Storage folder path compared with prefs_app_folder on result 10003; it must be set before
     * that result arrives, because equals is called on it.
     */
    private String oldPath;


    /**
     * Every request code is handled in one switch; several branches read data without a null
     * check, so those callers must return an Intent.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Logger.v("LGTA_MainScreen", "OnActivityResult", false);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Photo result; the location service must run so that the point can get a position.
            case 0: //Фотка сделана

                if (resultCode == RESULT_OK) {
                    // The LocationService is created lazily and shared with the cancel branch
                    // below, which stops it.
                    if (ls == null) {
                        ls = new LocationService(LiveGPSTracker.this);
                    }
                    if (!ls.isStarted()) {
                        ls.start();
                    }
                    // The stored value "0" sends the flow to onExternalPhotoTaken(); any other
                    // value passes the returned Intent to onPhotoTaken(data).
                    if (settings.getString("pref_photo_create", "0").equals("0"))
                        onExternalPhotoTaken();
                    else onPhotoTaken(data);
                } else {
                    Logger.i("LGTA_MainScreen", "User cancelled", false);
                    CustomTools.ShowToast(this, getText(R.string.tracker_point_cancel).toString());
                    // A cancelled photo is announced with the cancel_point_intent broadcast so
                    // other components can drop the pending point.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("cancel_point_intent");
                    sendBroadcast(broadcastIntent);
                    if (ls != null) if (ls.isStarted()) ls.stop();
                    if(is_close_after_point) finish();
                }
                break;

            case 1001: //Старт
                // Storage permission is checked again because the user may have declined it on the
                // permission screen.
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    travelManager = App_Application.getInstance().getTravelManager();
                    if (travelManager != null) travelManager.addOnUpdateTravelListener(this);
                    // A non-zero getResult() is treated as a database start failure; the dialog
                    // cannot be dismissed without OK, and OK closes the activity.
                    if ((travelManager != null) && travelManager.getResult() != 0) {
                        new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(getText(R.string.external_gps_alert_title))
                                .setMessage(getString(R.string.database_init_error))
                                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();
                    } else {
                        // On success the permission broadcast goes out, and logging is then tied
                        // to the current travel's Log folder with its technical parameters.
                        sendBroadcast(new Intent("com.app.LiveGPSTracker.permission"));
                        Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                        Logger.setTravelParams(travelManager.createTechLog());
                        currentTravel = travelManager.getCurrentTravel();
                        if (statModel != null) {
                            statModel.loadPoints(currentTravel.getId());
                            statModel.loadTravelStat(currentTravel.getId());
                        }
                    }
                    // The screen is redrawn in both branches, even when the error dialog is
                    // showing.
                    invalidate(true);
                }
                break;

            case 1002:
                // This branch needs both storage and fine location, because it starts travel
                // recording.
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    invalidate(false);
                    // The begin button is clicked one second later through the MainFragment held
                    // by the pager adapter; nothing happens if the adapter or fragment is not
                    // there yet.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (adapterViewPager != null) {
                                MainFragment mainFragment = adapterViewPager.getMainFragment();
                                if (mainFragment != null) mainFragment.beginTravelButton.callOnClick();
                            }
                        }
                    }, 1000);
                }
                break;

            case 1006:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (adapterViewPager != null) MainFragment.newTravel(LiveGPSTracker.this);
                        }
                    }, 1000);
                }
                break;
            case 1007:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    // new_travel is committed as false before startNewTravel() runs one second
                    // later.
                    settings.edit().putBoolean("new_travel", false).commit();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            startNewTravel();
                        }
                    }, 1000);
                }
                break;
            case 1008:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Codes 1008 to 1014 each click the button whose action asked for the
                            // permission; 1014 also needs the camera permission because it takes a
                            // photo point.
                            loadButton.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case 1009:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            sendButton.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case 1010:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (adapterViewPager != null) {
                                StatFragment statFragment = adapterViewPager.getStatFragment();
                                if (statFragment != null) statFragment.shareButton.callOnClick();
                            }
                        }
                    }, 1000);
                }
                break;
            case 1011:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (adapterViewPager != null) {
                                PointFragment pointFragment = adapterViewPager.getPointFragment();
                                if (pointFragment != null) pointFragment.addButton.callOnClick();
                            }
                        }
                    }, 1000);
                }
                break;
            case 1012:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            btnCreatePoint.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case 1013:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            btnTextPoint.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case 1014:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && CustomTools.check_permission(getApplicationContext(), Manifest.permission.CAMERA) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            btnPhotoPoint.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case 1015:
                if (resultCode == RESULT_OK) {
                    // isold is the negation of the mode extra, so mode false keeps the
                    // TravelManager's own current travel and mode true takes the menu's selected
                    // travel.
                    boolean isold = !data.getExtras().getBoolean("mode");

                    if (travelManager != null) {
                        // The previous travel id is read before invalidate() so that a real change
                        // of travel can be detected below.
                        int prevTravelId = travelManager.getCurrentTravel().getId();
                        Logger.v("LGTA_MainScreen", "Prev current travel id = " + prevTravelId, false);
                        travelManager.invalidate();
                        if (menuAdapter != null) {
                            if (isold) {
                                currentTravel = travelManager.getCurrentTravel();
                                statModel.setCurrentTravel(currentTravel);
                            } else {
                                currentTravel = travelManager.getTravelById(menuAdapter.getSelectedItem());
                                statModel.setCurrentTravel(currentTravel);
                            }
                        }
                        // currentTravel is only set inside the menuAdapter check, so reloading
                        // here uses whatever travel was current before when the adapter is null.
                        if (statModel != null) {
                            statModel.loadPoints(currentTravel.getId());
                            statModel.loadTravelStat(currentTravel.getId());
                        }
                        Logger.v("LGTA_MainScreen", "New current travel id = " + travelManager.getCurrentTravel().getId(), false);
                        // Counters are reset when isold is true or the id changed; for example,
                        // previous id 5 and selected id 7 resets, while mode true with the same id
                        // 5 leaves them alone.
                        if (isold || (prevTravelId != travelManager.getCurrentTravel().getId())) {
                            TravelManager.TravelStatInfo travelStatInfo = travelManager.getTravelInfoById(travelManager.getCurrentTravel().getId());
                            Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                            Logger.setTravelParams(travelManager.createTechLog());
                            if (travelStatInfo != null) {
                                // The int cast runs before the division by 60, so a stored time
                                // way of 3600 becomes 60 under allwaytime.
                                settings_editor.putInt("allwaytime", (int) travelStatInfo.getTimeWay() / 60);
                                settings_editor.putInt("allwaydistance", (int) travelStatInfo.getDistanceWay());
                                settings_editor.commit();
                            }
                            // The local counters, last send status and last coordinates belong to
                            // one travel, so they start from zero for the newly current travel.
                            settings_editor.putInt("localwaytime", 0);
                            settings_editor.putInt("localwaydistance", 0);
                            settings_editor.putString("send_msg", getString(R.string.no_send_travel));
                            settings_editor.putString("send_time", "00:00");
                            settings_editor.putLong("timemillies", 0);
                            settings_editor.putInt("send_textcount", 0);
                            settings_editor.putInt("send_photocount", 0);
                            settings_editor.putString("lostlat", "");
                            settings_editor.putString("lostlon", "");
                            // new_travel is true only when the current travel has no recorded data
                            // yet.
                            if (!travelManager.getCurrentTravel().isDataPresent())
                                settings_editor.putBoolean("new_travel", true);
                            else settings_editor.putBoolean("new_travel", false);
                            settings_editor.commit();
                        }
                        // The isgo extra overrides the flag above and forces new_travel to false
                        // after the reset.
                        if (data.getExtras().getBoolean("isgo", false))
                            settings.edit().putBoolean("new_travel", false).commit();
                        invalidate(isold);
                    }
                }
                break;
            // Code 9000 runs the policy check, which reports back under 6001.
            case 9000:
                Commons.checkPolicy(this, 6001);
                break;
            case 6001:
                // Runtime permissions exist only from API 23, so older systems skip the request;
                // its result comes back as 10000.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (!permShowLater) PermissionActivity.startForResult(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            10000);
                }
                break;
            case 9001:
                if (is_widget_photo) {
                    MakePoint(2);
                }
                break;
            case 6000:
                // Login starts only after the policy has been accepted.
                if (Commons.isPolicy(this)) {
                    startLogin();
                }
                break;

            // Same as 1001, except that a null TravelManager is also shown as a start failure and
            // no permission broadcast is sent.
            case 10000:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    TravelManager localManager = App_Application.getInstance().getTravelManager();
                    travelManager = localManager;
                    if (travelManager != null) travelManager.addOnUpdateTravelListener(this);
                    if ((travelManager == null) || (travelManager.getResult() != 0)) {
                        new AlertDialog.Builder(LiveGPSTracker.this)
                                .setCancelable(false)
                                .setTitle(getText(R.string.external_gps_alert_title))
                                .setMessage(getString(R.string.database_init_error))
                                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();
                    } else {
                        Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                        Logger.setTravelParams(travelManager.createTechLog());
                        currentTravel = travelManager.getCurrentTravel();
                        if (statModel != null) {
                            statModel.loadPoints(currentTravel.getId());
                            statModel.loadTravelStat(currentTravel.getId());
                        }
                    }
                    invalidate(true);
                }
                break;

            case 3001: //Логин
                Logger.v("LGTA_MainScreen", "Login form back request started", false);
                // The account label and button text follow whether a login is stored, and they are
                // updated even without storage permission.
                if (!settings.getString("pref_lgt_login", "").equals("")) {
                    accountText.setText(getString(R.string.account_text) + " " + settings.getString("pref_lgt_login", ""));
                    loginButton.setText(getString(R.string.login_button));
                } else {
                    accountText.setText(getString(R.string.no_account_text));
                    loginButton.setText(getString(R.string.auth_button));
                }
                // Syncing travels needs storage; without it the branch below only refreshes the
                // travel list that is already loaded.
                if (CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (travelManager != null) {
                        Logger.v("LGTA_MainScreen", "Check login change", false);
                        // The old login is kept and passed to firstLoadTravels so that loading can
                        // tell which account the travels came from.
                        String oldlogin = login;
                        login = settings.getString("pref_lgt_login", "");
                        if (!login.equals(oldlogin)) {
                            Logger.v("LGTA_MainScreen", "Login was changed. Start sync travels", false);
                            // After an account change the last send status and last coordinates
                            // are cleared before the TravelManager is invalidated.
                            settings_editor.putString("send_msg", getString(R.string.no_send_travel));
                            settings_editor.putString("send_time", "00:00");
                            settings_editor.putLong("timemillies", 0);
                            settings_editor.putString("lostlat", "");
                            settings_editor.putString("lostlon", "");
                            settings_editor.commit();
                            travelManager.invalidate();
                            currentTravel = travelManager.getCurrentTravel();

                            if (!travelManager.getCurrentTravel().isDataPresent()) {
                                settings_editor.putBoolean("new_travel", true);
                            } else settings_editor.putBoolean("new_travel", false);
                            settings_editor.commit();
                            Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                            Logger.setTravelParams(travelManager.createTechLog());
                            // With an empty login nothing is loaded and only the screen is
                            // redrawn; otherwise the second argument tells firstLoadTravels
                            // whether a sync is needed.
                            if (travelManager.isNeedSync()) {
                                Logger.v("LGTA_MainScreen", "Login form back request. Need sync travel. Start task", false);
                                if (login.length() != 0) firstLoadTravels(oldlogin, true);
                                else invalidate(true);
                            } else if (login.length() != 0) firstLoadTravels(oldlogin, false);
                            else invalidate(true);
                        }
                    }
                } else {
                    if (travelsList != null) {
                        if (travelManager != null) {
                            travelManager.invalidate();
                            invalidate(true);
                        }
                    }
                }
                break;
            case 10003: //Перезагрузка путей
                // The TravelManager is rebuilt only when the configured folder differs from
                // oldPath; Commons.getAppPath supplies the default when no folder is set.
                if (!oldPath.equals(settings.getString("prefs_app_folder", Commons.getAppPath(getApplicationContext())))) {
                    // The task-start flag stays true while the manager is rebuilt and is cleared
                    // at the end of onPostExecute.
                    statModel.getTaskStart().setValue(true);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... args0) {
                            // The new TravelManager is built on a background thread, and its
                            // fields are read only in onPostExecute, which runs on the UI thread.
                            travelManager = App_Application.getInstance().newTravelManager();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            currentTravel = travelManager.getCurrentTravel();
                            statModel.setCurrentTravel(currentTravel);
                            statModel.updateTravelManager();
                            invalidate(true);
                            if (statModel != null) {
                                if (getCurTravel() != null) {
                                    statModel.loadTravelStat(getCurTravel().getId());
                                    statModel.loadPoints(getCurTravel().getId());
                                }
                            }
                            // A travel in the new folder is always marked as new.
                            settings.edit().putBoolean("new_travel", true).commit();
                            statModel.getTaskStart().setValue(false);
                        }
                    }.execute();


                }
                break;
            case 10002:
                Logger.i("LGTA_MainScreen", "SMS Activity back", false);
                // Dialog 1 is shown unless the SMS screen reports that it was cancelled.
                if (!data.getBooleanExtra("isCancel", false)) showDialog(1);
                break;
            case 10005:
                // point_type stays -1 when data is null, because the NullPointerException is
                // caught, so no point is created.
                int point_type = -1;
                try {
                    point_type = data.getIntExtra("point_type", -1);
                } catch (NumberFormatException e) {
                } catch (NullPointerException e) {
                }
                if (point_type >= 0) {
                    // A valid type is passed on to CreatePoint with a second argument of 0.
                    CreatePoint(point_type, 0);
                }
                break;
            case 10008:
                point_type = -1;
                try {
                    point_type = data.getIntExtra("point_type", -1);
                } catch (NumberFormatException e) {
                } catch (NullPointerException e) {
                }
                if (point_type >= 0) {
                    String mapLat = settings.getString("lostlat", "");
                    String mapLon = settings.getString("lostlon", "");
                    // A point is placed only when both stored coordinates are non-empty and
                    // neither equals "0.0".
                    if (mapLat != null && mapLon != null && !mapLat.equals("") && !mapLon.equals("") && !mapLat.equals("0.0") && !mapLon.equals("0.0")) {
                        // The Location has an empty provider; if parsing fails, its latitude and
                        // longitude keep their default values.
                        Location location = new Location("");
                        try {
                            // Coordinates are parsed as Float, so precision beyond a float's is
                            // lost before they are stored in the double fields.
                            location.setLatitude(Float.valueOf(mapLat));
                            location.setLongitude(Float.valueOf(mapLon));
                        } catch (NumberFormatException e) {
                        }
                        Logger.i("LGTA_MainScreen", "Map coords detected. Create point.", true);
                        // Type 0 uses only the name and passes kind 1, type 1 adds the description
                        // and icon with kind 2, and type 2 adds the photo file with kind 3.
                        if (point_type == 0) {
                            travelManager.createOfflinePoint(location, "", pointName, "", 0, 1);
                        }
                        if (point_type == 1) {
                            travelManager.createOfflinePoint(location, "", pointName, pointDesc, pointIcon, 2);
                        }
                        if (point_type == 2) {
                            travelManager.createOfflinePoint(location, pointFile, pointName, pointDesc, 0, 3);
                        }

                        // Non-photo points are sent at once unless the travel's send type is 3;
                        // photo points also follow prefs_point, where "0" always sends and "1"
                        // sends only when the connectivity status is 1.
                        if (point_type != 2) {
                            if (travelManager.getCurrentTravel().getSendType() != 3) sendButtonClick();
                        } else {
                            if (travelManager.getCurrentTravel().getSendType() != 3) {
                                if (settings.getString("prefs_point", "0").equals("0")) sendButtonClick();
                                else if (settings.getString("prefs_point", "0").equals("1")) if (NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1)
                                    sendButtonClick();
                            }
                        }
                    } else {
                        // When the coordinates are missing or the type is invalid, the user sees
                        // the error and any photo file already taken is removed.
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.photo_error_create));
                        if (photo_file != null) if (photo_file.exists()) photo_file.delete();
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.photo_error_create));
                    if (photo_file != null) if (photo_file.exists()) photo_file.delete();
                }
                // The temporary point is dropped in every outcome, after either success or
                // failure.
                if (point != null) {
                    point = null;
                    removeTempPoint();
                }
                if(is_close_after_point) finish();
                break;

        }
    }

    /**
     * The point buttons and the load and send layouts below are clicked from code when the
     * permission results they asked for come back.
     */
    private FrameLayout btnTextPoint;
    private FrameLayout btnCreatePoint;
    private FrameLayout btnPhotoPoint;

    /**
     * Travel shown on screen; it is replaced whenever the TravelManager's current travel changes.
     */
    private TravelManager.Travel currentTravel;
    /**
     * When this list is null, code 3001 skips the refresh in its branch without storage
     * permission.
     */
    private ArrayList<TravelManager.Travel> travelsList;
    private TextView accountText;
    private Button loginButton;
    private LinearLayout loadButton;
    private LinearLayout sendButton;

    /**
     * The location service is created on the first photo result, started for taken photos and
     * stopped when a photo is cancelled.
     */
    private LocationService ls;

}
