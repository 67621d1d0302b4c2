/*
 * Runs the main tracking screen. It reads stored state from the default SharedPreferences and
 * travel data from the host activity's TravelManager, starts, pauses and finishes the GPS tracking
 * service, and turns the service's broadcasts into the GPS indicator, time and distance counters,
 * coordinates and the last-point card. onCreateView restores the stored values, may re-add the
 * current travel, wires the buttons and registers fromServiceReceiver. onResume refreshes the send
 * status, and onDestroy unregisters the receiver. The run state is held in isStartPress and in the
 * tag on gps_state, and every button handler and receiver branch checks these. The static helpers
 * sendButtonClick, showFinishDialog and newTravel take an Activity, so they work without a
 * fragment instance.
 */
package com.app.LiveGPSTracker.app.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.FileManagerImpl;
import com.app.LiveGPSTracker.app.FinishTravelService;
import com.app.LiveGPSTracker.app.HTTPThreadImpl;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.SendStatActivity;
import com.app.LiveGPSTracker.app.SendTravelReceiver;
import com.app.LiveGPSTracker.app.SendTravelService;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.TravelParamsActivity;
import com.app.lgt.permissions.PermissionActivity;
import com.app.lgtlogin.Activity_LoginForm;
import com.app.lgtregistration.Activity_Registration;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Фрагмент главного экрана программы
 */
public class MainFragment extends Fragment {
    /**
     * Broadcast action names. Every one of them, plus several literal actions, goes into the
     * IntentFilter built in onCreateView, and fromServiceReceiver branches on them by exact string
     * match.
     */
    public static final String UPDATE_ACTIVITY_INTENT = "lgt_update_activity_intent";
    public static final String THREAD_EXIST_INTENT = "thread_exist_intent";
    public static final String THREAD_START_INTENT = "thread_start_intent";
    public static final String THREAD_STOP_INTENT = "thread_stop_intent";
    public static final String NO_GPS_INTENT = "no_gps_intent";
    public static final String START_PROPERTIES_INTENT = "start_properties_intent";
    public static final String SEND_INTENT = "send_intent";
    /**
     * These four values are stored as the tag of gps_state. setTravelStatus, UpdateActivityColor
     * and getGpsState compare that tag with equals, so the tag, not the drawable, is the record of
     * the indicator colour.
     */
    public static final String GPS_STATE_RED = "gps_state_red";
    public static final String GPS_STATE_GREEN = "gps_state_green";
    public static final String GPS_STATE_YELLOW = "gps_state_yellow";
    public static final String GPS_STATE_GREY = "gps_state_grey";
    public final static int MODULE_GPS = 0;
    public final static int MODULE_LBS = 1;
    /**
     * Request codes passed to PermissionActivity.startForResult or startActivityForResult.
     * onActivityResult has cases only for PLAY_TRAVEL, WRITE, TASK_TRAVEL, SEND_TRAVEL and
     * NEW_TRAVEL; the other codes get no handling from this fragment.
     */
    public static final int WRITE_REQUEST = 1001;//запрос на доступ к памяти
    public static final int START_TRAVEL_REQUEST = 1002;
    public static final int PLAY_TRAVEL_REQUEST = 1003;
    public static final int TASK_TRAVEL_REQUEST = 1004;
    public static final int SEND_TRAVEL_REQUEST = 1005;
    public static final int CREATE_TRAVEL_REQUEST = 1006;
    public static final int START_AND_GO_REQUEST = 1007;
    public static final int LOAD_TRAVELS_REQUEST = 1008;
    public static final int SEND_TRAVELS_REQUEST = 1009;
    public static final int FILE_OPEN_REQUEST = 1010;
    public static final int PHOTO_OPEN_REQUEST = 1011;
    public static final int TPOINT_REQUEST = 1012;
    public static final int TTPOINT_REQUEST = 1013;
    public static final int PPOINT_REQUEST = 1014;
    public static final int NEW_TRAVEL_REQUEST = 1015;
    /**
     * Dialog identifiers; none of them is read by the code in this class.
     */
    private static final int DIALOG_REALLY_EXIT_ID = 0;
    public static final int DIALOG_SMS_SENDED_ID = 1;
    public static final int DIALOG_START_NEW_GROUP = 2;
    private final String Tag = "MainFragment";
    /**
     * Public so that other code holding this fragment can reach the begin-travel card; start() and
     * the start_go_button broadcast also click it programmatically.
     */
    public CardView beginTravelButton;
    LinearLayout buttonTravelLayout;
    RelativeLayout beginTravelLayout;
    private ImageButton btnSendTracks;
    /**
     * Created by StartSendThread when THREAD_START_INTENT arrives and dismissed when
     * THREAD_STOP_INTENT arrives or when the user presses back.
     */
    private Progress dialog;
    private SharedPreferences settings;//переменная для хранения данных программы
    /**
     * One editor is created in onCreateView and reused by the instance methods and the receiver.
     * Each batch of puts ends in commit(), so the values are on disk before the next read.
     */
    private SharedPreferences.Editor settings_editor;
    private FileManagerImpl filemrg;
    private String login;
    /**
     * Index 0 holds the count of sent text points and index 1 the count of sent photo points. The
     * counts are restored from send_textcount and send_photocount, replaced by the send service's
     * stop message, and passed on to SendStatActivity.
     */
    private int[] pointCount = new int[]{0, 0};
    private TextView tview_allwaytime;
    private TextView tview_localwaytime;
    private TextView tview_allwaydistance;
    private TextView tview_localwaydistance;
    /**
     * Upload thread started by StartSendThread; the Progress dialog's back handler stops it.
     */
    private HTTPThreadImpl httpThread;
    private TextView timeText;
    private TextView sendText;
    private View mView;
    private TravelManager travelManager;
    /**
     * The travel this screen shows. It is set in onCreateView and refreshed from the re-add
     * listener and from UPDATE_ACTIVITY_INTENT. Most view logic checks its getActive() value, with
     * 1 given special handling.
     */
    private TravelManager.Travel curTravel;
    private int curTravelId = 0;
    private TextView travelStatus;
    private TextView coordsText;
    private ImageView gps_state;
    private TextView startButtonText;
    private TextView pauseButtonText;
    private TextView stopButtonText;
    private ImageView warningImage;
    private ImageView coordsShareButton;
    private ImageView pauseIcon;
    private CardView startButton;
    private CardView stopButton;
    private CardView coordsShareCard;
    private CardView pointCard;
    private CardView taskCard;
    /**
     * The most recent last-point lookup. It is kept so that onPause can cancel it if it is still
     * running.
     */
    private GetPointTask pointTask;
    private TextView pointName;
    private TextView pointDate;
    private TextView pointStatus;
    /**
     * The point shown in the last-point card. GetPointTask compares ids against it to skip a
     * redraw, and the card's click handler passes its id to the activity.
     */
    private TravelManager.TravelPoint travelPoint;
    private ImageView pointIcon;
    /**
     * True while the tracker is treated as running. The start/pause card toggles on it: false
     * calls start(), true calls stopTravel().
     */
    private boolean isStartPress;
    private AnimationDrawable wait_gps_drawable;//анимация для GPS индикатора
    /**
     * Last satellite count from the service. Above 3 it is treated as a fix, and the status shows
     * the count with the green indicator.
     */
    private int satCount = 0;

    /**
     * Builds the screen in a fixed order. It loads preferences and the TravelManager, may re-add
     * the current travel, syncs the stored totals, sets the send-status block, and picks running
     * or stopped display by asking whether GPSService is running. It then wires the buttons, sets
     * the status and last point, and finally registers the receiver. The host activity must be a
     * LiveGPSTracker, because the casts here and in later handlers assume it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.v(Tag, "OnCreate", false);
        mView = inflater.inflate(R.layout.main_fragment_layout, container, false);
        timeText = mView.findViewById(R.id.list_date);
        sendText = mView.findViewById(R.id.list_packets);
        tview_allwaytime = mView.findViewById(R.id.tbl_time);
        tview_localwaytime = mView.findViewById(R.id.tbl_time_local);
        tview_allwaydistance = mView.findViewById(R.id.tbl_way);
        tview_localwaydistance = mView.findViewById(R.id.tbl_way_local);
        gps_state = mView.findViewById(R.id.gps_indicator);
        // All persisted screen state lives in the default shared preferences. It is shared with
        // the static helpers, which receive the same SharedPreferences object.
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());//инициализация переменной хранения данных
        settings_editor = settings.edit();
        pointIcon = mView.findViewById(R.id.preview_image);
        pointName = mView.findViewById(R.id.point_name_text);
        pointDate = mView.findViewById(R.id.point_date_text);
        pointStatus = mView.findViewById(R.id.point_status_text);
        // Captured once here. The login-result branch of onActivityResult reads this field again,
        // while the password is read fresh there.
        login = settings.getString("pref_lgt_login", "");
        // The track folder is the configured app folder plus /Tracks/. An empty preference gives
        // the relative path /Tracks/. StartSendThread builds the same path again.
        String path = settings.getString("prefs_app_folder", "") + "/Tracks/";
        filemrg = new FileManagerImpl(getContext(), path);//файловый менеджер

        // The manager comes from the host activity. If the fragment is not attached yet,
        // travelManager stays null and the travel setup below is skipped; onResume tries again
        // later.
        if (getActivity() != null) {
            travelManager = ((LiveGPSTracker) getActivity()).getTravelManager();
        }
        String dateString = getString(R.string.travel_epsent);
        if (travelManager != null && travelManager.getTravelsCount() != 0) {
            curTravel = travelManager.getCurrentTravel();
            // If getTodayById for the current travel is above 31, the travel is renamed to the
            // current date, given a new creation time and the last site id, and added again
            // through addTravel. The progress dialog cannot be cancelled and closes only when the
            // add listener fires.
            if (travelManager.getTodayById(curTravel.getId()) > 31) {
                final ProgressDialog pd = new ProgressDialog(getActivity());
                pd.setMessage(getString(R.string.create_travel_hint));
                pd.setCancelable(false);
                pd.show();
                curTravel.setTravelName(TravelParamsActivity.getDate(System.currentTimeMillis()));
                curTravel.setCreated(System.currentTimeMillis());
                curTravel.setSiteId(travelManager.getLastSiteId());
                // The listener is registered before addTravel is called, so it is in place when
                // the result is reported. On the callback the manager is invalidated and curTravel
                // and curTravelId are reloaded, because the re-added travel may have a new id.
                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {
                        travelManager.invalidate();
                        curTravel = travelManager.getCurrentTravel();
                        curTravelId = curTravel.getId();
                        if (pd != null)
                            pd.dismiss();
                    }
                });
                travelManager.addTravel(curTravel);
            }
            // This runs straight after addTravel is started, so when a re-add is pending it
            // records the old id. The add listener overwrites it once the new travel is known.
            curTravelId = curTravel.getId();
            if (curTravel != null) {
                // Totals are synced from the database only while tracking is not running, because
                // a running service keeps its own counters. allwaytime is stored as
                // getTimeWay()/60, and the local values are lowered so they never exceed the
                // totals. For example, a timeWay of 7200 stores allwaytime 120, and a stored
                // localwaytime of 150 is cut to 120.
                travelManager.getTravelInfoById(curTravel.getId(), travel -> {
                    if (travel != null) {
                        if (!travelManager.isTravelStarted()) {
                            settings_editor.putInt("allwaytime", (int) travel.getTimeWay() / 60);
                            settings_editor.putInt("allwaydistance", (int) travel.getDistanceWay());
                            if (settings.getInt("localwaytime", 0) > ((int) travel.getTimeWay() / 60))
                                settings_editor.putInt("localwaytime", (int) travel.getTimeWay() / 60);
                            if (settings.getInt("localwaydistance", 0) > (int) travel.getDistanceWay())
                                settings_editor.putInt("localwaydistance", (int) travel.getDistanceWay());
                        }
                    }
                    // The commit runs even when the lookup returns null, and in that case it
                    // writes nothing new.
                    settings_editor.commit();
                });
            }
        }
        warningImage = mView.findViewById(R.id.warning_image);
        // If both login and password are empty, the send block shows a warning instead of a time,
        // and the stored send status is reset to its defaults so stale values cannot reappear
        // later.
        if (login.equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
            timeText.setVisibility(View.GONE);
            warningImage.setVisibility(View.VISIBLE);
            sendText.setText("-");
            settings_editor.putString("send_msg", getString(R.string.no_send_travel));
            settings_editor.putString("send_time", "00:00");
            settings_editor.putLong("timemillies", 0);
            settings_editor.commit();
        } else {
            timeText.setVisibility(View.VISIBLE);
            warningImage.setVisibility(View.GONE);
            sendText.setText(settings.getString("send_msg", getString(R.string.no_send_travel)));
            timeText.setText(settings.getString("send_time", "00:00"));
        }
        // The sent-point counters are restored here so the task card can pass them to
        // SendStatActivity before any new send report arrives.
        pointCount[0] = settings.getInt("send_textcount", 0);
        pointCount[1] = settings.getInt("send_photocount", 0);
        // The indicator always starts red with the RED tag. When the service is running, its
        // broadcasts then move it to yellow or green.
        wait_gps_drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.wait_gps);
        gps_state.setImageDrawable(getResources().getDrawable(R.drawable.indicator_red));
        gps_state.setTag(MainFragment.GPS_STATE_RED);
        SetButtonSendTracks();
        //Проверяем запущен ли сервис
        if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            Logger.i(Tag, "Activity OnCreate. Service is runnig", true);
            isStartPress = true;
            //посылаем сообщение сервису о том, что активити запущена
            Intent i = new Intent();
            i.setAction("activity_started_intent");
            getContext().sendBroadcast(i);
            Logger.v(Tag, "send ACTIVITY_STARTED_INTENT", false);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//не гасим экран

        } else {
            Logger.i(Tag, "Activity OnCreate. Service is stopped", true);
            isStartPress = false;
            // Time is formatted by splitting on 60, and the local distance reads localwaydistance.
            // See UpdateTimeView and UpdateDistanceView for worked numbers.
            UpdateTimeView(settings.getInt("allwaytime", 0));
            UpdateLocalTimeView(settings.getInt("localwaytime", 0));
            UpdateDistanceView();
            UpdateLocalDistanceView();
        }
        // initTravelButtons must come first. setTravelStatus can call UpdateActivityColor, which
        // uses startButton, and startButton is only looked up in initTravelButtons.
        initTravelButtons();
        setTravelStatus();
        getLastPoint();
        // фильтр для регистрации ресивера для получения сообщений от сервиса
        IntentFilter intentFilter = new IntentFilter(UPDATE_ACTIVITY_INTENT);
        intentFilter.addAction(THREAD_EXIST_INTENT);
        intentFilter.addAction(THREAD_START_INTENT);
        intentFilter.addAction(THREAD_STOP_INTENT);
        intentFilter.addAction(NO_GPS_INTENT);
        intentFilter.addAction(START_PROPERTIES_INTENT);
        intentFilter.addAction("start_go_button");
        intentFilter.addAction("rename_travel_intent");
        intentFilter.addAction("restart_service_stop");
        intentFilter.addAction("restart_service_start");
        intentFilter.addAction(SendTravelService.SEND_SERVICE_INTENT);
        intentFilter.addAction("com.app.LiveGPSTracker.checkgps");
        intentFilter.addAction("com.app.LiveGPSTracker.travelname");
        intentFilter.addAction("com.app.LiveGPSTracker.permission");
        intentFilter.addAction("com.app.LiveGPSTracker.satcount");
        intentFilter.addAction("com.app.LiveGPSTracker.WritePoint");
        intentFilter.addAction("sending");
        intentFilter.addAction("starttracker");
        // The receiver is registered as not exported, so only broadcasts from within this app
        // reach it. It is registered on the activity, and onDestroy unregisters it through
        // getContext(), which is that same activity while attached.
        ContextCompat.registerReceiver(getActivity(), fromServiceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return mView;
    }

    /**
     * One-time bounding-box pass over the stored travels. It runs only with a TravelManager, a
     * network connection and bbox_create still true (the default). A progress dialog shows
     * pos/all, for example "3/10".
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (travelManager != null && CustomTools.haveNetworkConnection(getContext(), Tag) && settings.getBoolean("bbox_create", true)) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.check_message, "0/0"));
            progressDialog.show();
            travelManager.createTravelsBbox(new TravelManager.OnBboxListener() {
                @Override
                public void OnProgress(int pos, int all) {
                    // Progress updates can arrive after the fragment has gone, so getString and
                    // setMessage are wrapped and any exception is ignored.
                    try {
                        if (progressDialog != null && !isDetached())
                            progressDialog.setMessage(getString(R.string.check_message, pos + "/" + all));
                    } catch (Exception e) {

                    }
                }

                @Override
                public void OnComplete(ArrayList<TravelManager.Travel> list, String error) {
                    if (progressDialog != null && !isDetached())
                        progressDialog.dismiss();
                    // The flag is cleared whenever OnComplete fires, including when an error
                    // string is passed, so the pass does not run again on a later start.
                    settings.edit().putBoolean("bbox_create", false).commit();
                }
            });
        }
    }

    /**
     * Starts a background lookup of the current travel's last point. The update flag is false, so
     * an unchanged point id does not redraw the card.
     */
    public void getLastPoint() {
        if (travelManager != null && curTravel != null) {
            pointTask = new GetPointTask(curTravel.getId(), false);
            pointTask.execute();
        }
    }

    /**
     * Same as getLastPoint(), but update=true forces the card to redraw even when the point id has
     * not changed. The WritePoint broadcast uses this after the point's data changes.
     */
    public void getLastPoint(boolean update) {
        if (travelManager != null && curTravel != null) {
            pointTask = new GetPointTask(curTravel.getId(), update);
            pointTask.execute();
        }
    }

    /**
     * Cancels a lookup still in flight so that its onPostExecute does not touch views while the
     * fragment is paused. onPostExecute also checks isAdded for cases that slip through.
     */
    @Override
    public void onPause() {
        Logger.v(Tag, "OnPause", false);
        if (pointTask != null && pointTask.getStatus() != AsyncTask.Status.FINISHED) {
            pointTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Установка цвета и текста на статус путешествия
     */
    public void setTravelStatus() {
        // The views are looked up again on every call. This keeps the fields valid even if
        // setTravelStatus is called before initTravelButtons.
        travelStatus = mView.findViewById(R.id.status_service_text);
        coordsText = mView.findViewById(R.id.coords_text);
        coordsShareButton = mView.findViewById(R.id.coords_share_button);
        coordsShareCard = mView.findViewById(R.id.coords_card);
        pointCard = mView.findViewById(R.id.point_card);
        taskCard = mView.findViewById(R.id.task_card);
        // Tapping the last-point card does nothing until GetPointTask has set travelPoint.
        pointCard.setOnClickListener(v -> {
            if (travelPoint != null && getActivity() != null) {
                ((LiveGPSTracker) getActivity()).showLastPoint(travelPoint.getId());
            }
        });
        // The task card shares onClickListener, which opens send statistics or, without
        // credentials, the login/registration dialog.
        taskCard.setOnClickListener(onClickListener);
        // The whole coordinates card forwards taps to the share icon, so both reach the same
        // dialog.
        coordsShareCard.setOnClickListener(v -> {
            coordsShareButton.callOnClick();
        });
        // "-" is the placeholder written when no coordinates are known, so sharing is refused with
        // a toast.
        coordsShareButton.setOnClickListener(v -> {
            if (coordsText.getText().toString().equals("-"))
                CustomTools.ShowToast(getContext(), getString(R.string.loc_share_error));
            else {
                // Item 0 copies the coordinates to the clipboard, and any other item opens a share
                // chooser. The positive button is labelled cancel and only closes the dialog.
                final String[] m_rgc = {getString(R.string.copy_clipboard), getString(R.string.menu_log_send)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.menu_premode_title)).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.setItems(m_rgc, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(getString(R.string.my_location), coordsText.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            CustomTools.ShowToast(getContext(), getString(R.string.copy_clipboard_complete));
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_location));
                            String versionname = "";
                            try {
                                // If the package lookup fails, versionname stays empty and the
                                // share text simply has an empty version.
                                versionname = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            settings.getString("m_platform", "");
                            // The plain-text share body holds the coordinates, a version line, the
                            // store page address and the service site string, separated by blank
                            // lines.
                            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_location) + ": " + coordsText.getText().toString() + "\n\n" + getString(R.string.share_body_p2, versionname) + "\nhttps://play.google.com/store/apps/details?id=com.app.LiveGPSTracker&hl=ru&gl=US\n\n" + getString(R.string.service_site_http));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                            // The chooser's request code 1111 has no case in onActivityResult, so
                            // its result only reaches super.
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.share_content_description)), 1111);
                        }
                    }
                });
                builder.show();
            }
        });

        // lostlat and lostlon are stored as strings. Both must be non-empty and parse as doubles,
        // or the placeholder "-" is shown. Each value is printed with six decimals on its own line
        // in the default locale; for example 55.7558 becomes 55.755800.
        if (settings.getString("lostlat", "").length() != 0 && settings.getString("lostlon", "").length() != 0) {
            try {
                Double lat = Double.parseDouble(settings.getString("lostlat", ""));
                Double lon = Double.parseDouble(settings.getString("lostlon", ""));
                coordsText.setText(String.format("%.6f", lat) + "\n" + String.format("%.6f", lon));
            } catch (NumberFormatException nfe) {
                coordsText.setText("-");
            }
        } else {
            coordsText.setText("-");

        }
        // Status rules. With active not equal to 1 and the service stopped, the status is "new"
        // when the travel has no data and "stop" when it has data. active 1 always shows "finish".
        // Otherwise (the service is running) the indicator is redrawn from its current tag, which
        // also refreshes the start card colour.
        if (curTravel != null) {
            if (!curTravel.isDataPresent() && !ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && curTravel.getActive() != 1)
                travelStatus.setText(R.string.status_gps_new);
            else if (curTravel.isDataPresent() && !ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && curTravel.getActive() != 1)
                travelStatus.setText(R.string.status_gps_stop);
            else if (curTravel.getActive() == 1) {
                travelStatus.setText(R.string.status_gps_finish);
            } else {
                if (gps_state.getTag().equals(MainFragment.GPS_STATE_GREEN)) {
                    UpdateActivityColor(R.drawable.indikator);
                }
                if (gps_state.getTag().equals(MainFragment.GPS_STATE_YELLOW)) {
                    UpdateActivityColor(R.drawable.indicator_yellow);
                }
                if (gps_state.getTag().equals(MainFragment.GPS_STATE_RED)) {
                    UpdateActivityColor(R.drawable.indicator_red);
                }
            }
        }
    }

    /**
     * Looks up the travel buttons, sets which of the two layouts shows and the play/pause state,
     * then attaches the click handlers. The handlers are attached even when there is no travel, so
     * the buttons still respond.
     */
    public void initTravelButtons() {
        beginTravelButton = mView.findViewById(R.id.begin_travel);
        startButton = mView.findViewById(R.id.start_travel);
        stopButton = mView.findViewById(R.id.stop_travel);
        beginTravelLayout = mView.findViewById(R.id.begin_travel_layout);
        buttonTravelLayout = mView.findViewById(R.id.btn_travel_layout);
        startButtonText = mView.findViewById(R.id.start_button_text);
        pauseButtonText = mView.findViewById(R.id.pause_button_text);
        stopButtonText = mView.findViewById(R.id.stop_button_text);
        pauseIcon = mView.findViewById(R.id.c1);
        if (travelManager != null && curTravel != null) {
            // The control row is shown when the travel has data, the service is running, or the
            // travel is finished. Otherwise the new_travel preference (true by default) decides
            // between the begin card and the controls.
            if (curTravel.isDataPresent() || ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") || curTravel.getActive() == 1) {
                beginTravelLayout.setVisibility(View.INVISIBLE);
                buttonTravelLayout.setVisibility(View.VISIBLE);
            } else {
                if (settings.getBoolean("new_travel", true)) {
                    beginTravelLayout.setVisibility(View.VISIBLE);
                    buttonTravelLayout.setVisibility(View.INVISIBLE);
                    startButtonText.setText(R.string.start_new_travel_button);
                } else {
                    beginTravelLayout.setVisibility(View.INVISIBLE);
                    buttonTravelLayout.setVisibility(View.VISIBLE);
                }
            }
            // A finished travel (active 1) overrides the choice above and shows the begin card,
            // relabelled to create a new travel.
            if (curTravel.getActive() == 1) {
                beginTravelLayout.setVisibility(View.VISIBLE);
                buttonTravelLayout.setVisibility(View.INVISIBLE);
                startButtonText.setText(R.string.create_new_travel_button);
            }
            // While the service runs, the pause card shows a pause icon and the start card is
            // disabled. Otherwise it shows play and the start card is enabled.
            if (ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                pauseIcon.setImageResource(R.drawable.ic_pause);
                pauseButtonText.setText(R.string.pause_travel_button);
                startButton.setEnabled(false);
            } else {
                pauseIcon.setImageResource(R.drawable.ic_play);
                pauseButtonText.setText(R.string.play_travel_button);
                startButton.setEnabled(true);
            }
        }
        // The pause/play card. When not started it checks storage and fine-location permission and
        // calls start(); if either permission is missing it asks through PermissionActivity, and
        // the PLAY_TRAVEL_REQUEST result clicks this card again. When started it calls stopTravel.
        startButton.setOnClickListener(v -> {

            if (!isStartPress) {
                if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    start();
                } else {
                    PermissionActivity.startForResult(MainFragment.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PLAY_TRAVEL_REQUEST);
                }
            } else {
                stopTravel();
            }
        });
        // Finish works straight away when the tracker is not marked started. When it is marked
        // started, it needs the service to really be running, or an error toast is shown instead.
        stopButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                if (isStartPress) {
                    if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                        ((LiveGPSTracker) getActivity()).finishTravel();
                    } else {
                        CustomTools.ShowToast(getContext(), getString(R.string.stop_travel_error));
                    }
                } else
                    ((LiveGPSTracker) getActivity()).finishTravel();
            }
        });
        // The begin card. With both permissions and a travel that is not finished, it clears
        // new_travel and either cross-fades from the begin card to the control row or, if the row
        // is already visible, starts tracking. A finished travel opens the new-travel screen
        // instead.
        beginTravelButton.setOnClickListener(v -> {
            // Any fade still running from an earlier tap or broadcast is cleared first, so the
            // visibility set afterwards is not overwritten when an old animation ends.
            beginTravelLayout.clearAnimation();
            buttonTravelLayout.clearAnimation();
            if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (curTravel != null && curTravel.getActive() != 1) {
                    settings.edit().putBoolean("new_travel", false).commit();
                    if (buttonTravelLayout.getVisibility() != View.VISIBLE) {
                        // The card is disabled during the cross-fade so a double tap cannot start
                        // a second one. It is not re-enabled here.
                        beginTravelButton.setEnabled(false);
                        // The fade-out runs for 500 ms, and the fade-in is delayed by 500 ms and
                        // runs for another 500 ms, so the swap takes 1000 ms. Visibility changes
                        // only in the onAnimationEnd callbacks.
                        Animation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setInterpolator(new AccelerateInterpolator());
                        fadeOut.setDuration(500);
                        AnimationSet animFadeOut = new AnimationSet(false);
                        animFadeOut.addAnimation(fadeOut);
                        beginTravelLayout.setAnimation(animFadeOut);
                        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                beginTravelLayout.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setInterpolator(new DecelerateInterpolator());
                        fadeIn.setDuration(500);
                        fadeIn.setStartOffset(500);
                        AnimationSet animFadeIn = new AnimationSet(false);
                        animFadeIn.addAnimation(fadeIn);
                        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                buttonTravelLayout.setVisibility(View.VISIBLE);
                                // Once the control row is visible the travel is ready but not
                                // recording, so the status shows the stopped text.
                                travelStatus.setText(R.string.status_gps_stop);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        buttonTravelLayout.setAnimation(animFadeIn);
                    } else {
                        start();
                    }
                } else {
                    if (curTravel != null && curTravel.getActive() == 1) {
                        newTravel(getActivity());

                    }
                }
            } else {
                // Unlike the start card, this request passes the activity rather than the
                // fragment, and START_TRAVEL_REQUEST has no case in this fragment's
                // onActivityResult.
                PermissionActivity.startForResult(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, START_TRAVEL_REQUEST);
            }
        });
    }

    /**
     * Остановка трекера
     */
    private void stopTravel() {
        // Does nothing unless GPSService is running. With show_stop_dialog true (the default) it
        // asks for confirmation first; otherwise it stops at once.
        if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            if (settings.getBoolean("show_stop_dialog", true)) {
                // The "don't show again" checkbox is built in code and set as the dialog view.
                // Ticking it clears show_stop_dialog when the user confirms.
                RelativeLayout mCheckBoxLayout = new RelativeLayout(getContext());
                mCheckBoxLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                checkBoxParams.setMargins(50, 30, 4, 4);
                final CheckBox localChk = new CheckBox(getContext());
                localChk.setText(getString(R.string.no_show_message));
                localChk.setLayoutParams(checkBoxParams);
                mCheckBoxLayout.addView(localChk);
                // The dialog cannot be cancelled and has only a confirm button, so the only way to
                // close it is to confirm the stop.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.stop_travel_warning))
                        .setTitle(getString(R.string.external_gps_alert_title)).setCancelable(false)
                        .setPositiveButton(getString(R.string.first_run_dialog_agree_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (localChk.isChecked()) {
                                            settings_editor.putBoolean("show_stop_dialog", false).commit();
                                        }
                                        // Commons.stop_tracker stops the service, and
                                        // SetButtonStartStopped then resets the indicator, clears
                                        // isStartPress and releases the keep-screen-on flag.
                                        Commons.stop_tracker(getActivity(), Tag);
                                        SetButtonStartStopped();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.setView(mCheckBoxLayout);
                alert.show();
            } else {
                Commons.stop_tracker(getActivity(), Tag);
                SetButtonStartStopped();
            }
        }
    }

    /**
     * Вовращаемся в активити и обновляем текст из настроечного файла
     */
    @Override
    public void onResume() {
        // Refreshes state after the user returns from another screen.
        super.onResume();
        // Storage permission may have been granted while the fragment was paused, so a missing
        // TravelManager is fetched here. The logger is then pointed at the current travel's Log
        // folder.
        if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (travelManager == null && getActivity() != null) {
                travelManager = ((LiveGPSTracker) getActivity()).getTravelManager();
                Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                Logger.setTravelParams(travelManager.createTechLog());
            }
        }
        // The send-status block is rebuilt on every resume because the login may have changed in
        // another screen, so login and password are read fresh each time.
        if (settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {//если данные не настроены
            timeText.setVisibility(View.GONE);//скрываем таймер
            warningImage.setVisibility(View.VISIBLE);//появляется предупреждение о том что нужно настроить интернет
            sendText.setText("-");//текст скрыт
        } else {
            timeText.setVisibility(View.VISIBLE);//отображается таймер
            warningImage.setVisibility(View.GONE);//скрывается предупреждение
            sendText.setText(settings.getString("send_msg", getString(R.string.no_send_travel)));//отображаем информацию об отправке треков
            timeText.setText(settings.getString("send_time", "00:00"));//отображается время
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Создание диалогового окна
     *
     * @param m_hint сообщение для отображения в окне
     */
    private void createDialog(String m_hint) {
        final Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // A transparent background and the Theme_Panel style let the inflated layout draw its own
        // frame.
        window.setBackgroundDrawable(new ColorDrawable(0));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        dlg.setContentView(layout);
        dlg.setCancelable(true);//диалог можно отменить
        dlg.setCanceledOnTouchOutside(false);//диалог нельзя отменить кликом за его пределами
        Configuration conf = getResources().getConfiguration();
        // Both window dimensions are derived from the visible display width. For a width of 1000
        // px, landscape gives 700 x 500 and portrait gives 900 x 900. Other orientations keep the
        // default size.
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //для горизонтальной ориентации экрана
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //для вертикальной ориентации экрана
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }
        Button dialogCancelButton = dlg.findViewById(R.id.cancel_btn_dlg);
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        Button dialogApplyButton = dlg.findViewById(R.id.apply_btn_dlg);
        dialogApplyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list holds only the current travel, and its site id is taken before sending
                // so the reply can be looked up by it.
                ArrayList<TravelManager.Travel> travelArrayList = new ArrayList<TravelManager.Travel>();
                travelArrayList.add(travelManager.getCurrentTravel());
                int siteid = travelManager.getCurrentTravel().getSiteId();
                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {
                        // newValues maps site id strings to result codes. A missing or non-numeric
                        // value leaves result at 0. A value above 100, for example "150",
                        // invalidates the manager; anything else shows the error toast. The dialog
                        // closes in both cases.
                        String siteString = String.valueOf(siteid);
                        int result = 0;
                        try {
                            result = Integer.valueOf(newValues.get(siteString));
                        } catch (NumberFormatException e) {
                        }
                        if (result > 100) {
                            travelManager.invalidate();
                        } else {
                            CustomTools.ShowToast(getContext(), getString(R.string.travel_error_3));
                        }
                        dlg.dismiss();

                    }
                });
                travelManager.sendTravelToServer(travelArrayList);

            }
        });
        TextView titleView = dlg.findViewById(R.id.caption_text);
        titleView.setText(m_hint);
        dlg.show();
    }

    /**
     * Opens TravelParamsActivity from the given activity. Its result arrives as
     * NEW_TRAVEL_REQUEST, and this fragment handles that code only when it receives the result
     * itself.
     */
    public static void newTravel(Activity activity) {
        Intent intent = new Intent(activity, TravelParamsActivity.class);
        activity.startActivityForResult(intent, NEW_TRAVEL_REQUEST);
    }

    /**
     * Handler for the task card. Without storage permission it requests it, and the
     * TASK_TRAVEL_REQUEST result clicks the card again. With permission it opens send statistics
     * when credentials exist, or a login/registration choice when they do not.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionActivity.startForResult(MainFragment.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, TASK_TRAVEL_REQUEST);
            } else {

                if (travelManager != null) {
                    if (travelManager.isTravelStarted()) {
                        // While a travel is recording, the service is asked to write its cache
                        // first so the statistics screen sees current data.
                        getContext().sendBroadcast(new Intent("write_cache_travel"));
                    }
                }
                if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) { // проверяем занесены ли данные логина в настройки
                    final TextView listPackets;
                    listPackets = mView.findViewById(R.id.list_packets);
                    Intent intent = new Intent(getContext(), SendStatActivity.class);
                    // SendStatActivity gets the visible send status text, both sent-point counts
                    // and the time of the last send in milliseconds (0 when none is stored).
                    intent.putExtra("status", listPackets.getText().toString());
                    intent.putExtra("textcount", pointCount[0]);
                    intent.putExtra("photocount", pointCount[1]);
                    long time = settings.getLong("timemillies", 0);
                    intent.putExtra("timemillies", time);
                    startActivity(intent);
                } else {
                    // The dialog is built the same way as in createDialog, including the
                    // width-based sizing, but here the two buttons lead to registration and login.
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.dlg_two_buttons, null, false);
                    final Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
                    Rect displayRectangle = new Rect();
                    Window window = dlg.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    dlg.setContentView(layout);
                    dlg.setCancelable(true);//диалог можно отменить
                    dlg.setCanceledOnTouchOutside(false);//диалог нельзя отменить кликом за его пределами
                    Configuration conf = getResources().getConfiguration();
                    if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        //для горизонтальной ориентации экрана
                        dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
                    } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        //для вертикальной ориентации экрана
                        dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
                    }
                    Button dialogCancelButton = dlg.findViewById(R.id.cancel_btn_dlg);
                    dialogCancelButton.setText(getString(R.string.auth_reg));
                    dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Registration and login are blocked while GPSService runs, because
                            // changing the account then is refused with a toast.
                            if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                                CustomTools.ShowToast(getContext(), getString(R.string.service_running_error));
                            } else {
                                Intent intent_settings_reg = new Intent(getActivity(), Activity_Registration.class);
                                try {
                                    String packageName = getActivity().getPackageName();
                                    String versionName = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
                                    intent_settings_reg.putExtra("app_ver", versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    intent_settings_reg.putExtra("app_version", "na");
                                }
                                intent_settings_reg.putExtra("reg_hosting", false);
                                intent_settings_reg.putExtra("logo_caption", getActivity().getString(R.string.login_form_caption));
                                intent_settings_reg.putExtra("app_theme", 0);
                                // Registration and login share request code 0x2714. Its case in
                                // onActivityResult resets the send-status block when either screen
                                // returns.
                                startActivityForResult(intent_settings_reg, 0x2714);
                                dlg.dismiss();
                            }
                        }
                    });
                    Button dialogApplyButton = dlg.findViewById(R.id.apply_btn_dlg);
                    dialogApplyButton.setText(getString(R.string.auth_login));
                    dialogApplyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                                CustomTools.ShowToast(getContext(), getString(R.string.service_running_error));
                            } else {
                                // A stored reg_state of 2 makes the login form open with
                                // reg_not_confirm set; any other value, including a missing key
                                // (-1), sends false.
                                int reg_state = settings.getInt("reg_state", -1);
                                Intent intent_settings_log = new Intent(getActivity(), Activity_LoginForm.class);
                                if (reg_state == 2) {
                                    intent_settings_log.putExtra("reg_not_confirm", true);
                                } else {
                                    intent_settings_log.putExtra("reg_not_confirm", false);
                                }
                                intent_settings_log.putExtra("start_from_settings", true);
                                String packageName = null;
                                try {
                                    packageName = getActivity().getPackageName();
                                    String versionName = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
                                    intent_settings_log.putExtra("app_version", versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    intent_settings_log.putExtra("app_version", "na");
                                }
                                intent_settings_log.putExtra("app_prefix", "lgt");
                                intent_settings_log.putExtra("device_reg", false);
                                intent_settings_log.putExtra("reg_hosting", false);
                                intent_settings_log.putExtra("login_caption", getActivity().getString(R.string.login_form_caption));
                                startActivityForResult(intent_settings_log, 0x2714);
                                dlg.dismiss();
                            }
                        }
                    });
                    TextView titleView = dlg.findViewById(R.id.caption_text);
                    titleView.setText(getString(R.string.auth_warning_dlg));
                    dlg.show();
                }
            }
        }
    };

    /**
     * Wires the send-tracks button. Without storage permission it requests it, and the
     * SEND_TRAVEL_REQUEST result clicks the button again; with permission it calls
     * sendButtonClick.
     */
    private void SetButtonSendTracks() {
        btnSendTracks = mView.findViewById(R.id.btn_sendtracks);
        btnSendTracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionActivity.startForResult(MainFragment.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SEND_TRAVEL_REQUEST);
                } else {
                    MainFragment.sendButtonClick(getActivity(), settings);
                }
            }
        });
    }

    /**
     * Manual track upload, chosen by service state. Nothing happens if SendTravelService is
     * already running. Otherwise a network connection and both login and password are needed, or a
     * toast explains what is missing. With GPSService stopped, the upload is scheduled as an alarm
     * for SendTravelReceiver. With GPSService running, SEND_INTENT is broadcast instead. Both
     * paths broadcast "sending", reset the stored send status and mark handmode.
     */
    public static void sendButtonClick(Activity activity, SharedPreferences settings) {
        Intent intent;
        SharedPreferences.Editor settings_editor = settings.edit();
        if (!ServiceManagerImpl.isServiceRunning(activity, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            if (!ServiceManagerImpl.isServiceRunning(activity, "com.app.LiveGPSTracker", SendTravelService.class.getName())) {
                if (CustomTools.haveNetworkConnection(activity, "SendTrack")) {
                    if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                        // "sending" makes a visible MainFragment show the start-of-send text and
                        // timestamp at once, before any result comes back.
                        activity.sendBroadcast(new Intent("sending"));
                        if (settings_editor != null) {
                            settings_editor.putString("send_msg", activity.getString(R.string.start_send_travel));
                            // The "send_time" text here holds the time on one line and the date on
                            // the next. In the running-service branch below it holds only the time.
                            settings_editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000L));
                            // The counters and timestamp are reset here so a screen restored
                            // before the send ends does not show the previous result.
                            settings_editor.putInt("send_textcount", 0);
                            settings_editor.putInt("send_photocount", 0);
                            settings_editor.putLong("timemillies", System.currentTimeMillis());
                            settings_editor.commit();
                        }
                        intent = new Intent(activity, SendTravelReceiver.class);
                        intent.putExtra("handmode", true);
                        // CustomTools.start_alarm receives the receiver intent with handmode set
                        // and the fixed arguments 14 and 1.
                        CustomTools.start_alarm(activity, intent, "Send track", 14, 1);
                    } else {
                        CustomTools.ShowToast(activity, activity.getString(R.string.login_error));
                    }
                } else {
                    CustomTools.ShowToast(activity, activity.getString(R.string.no_internet_connection));
                }
            }
        } else {
            if (!ServiceManagerImpl.isServiceRunning(activity, "com.app.LiveGPSTracker", SendTravelService.class.getName())) {
                if (CustomTools.haveNetworkConnection(activity, "SendTrack")) {
                    if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                        activity.sendBroadcast(new Intent("sending"));
                        if (settings_editor != null) {
                            settings_editor.putString("send_msg", activity.getString(R.string.start_send_travel));
                            // When GPSService is running, send_time holds only the time, without
                            // the date line stored in the branch above.
                            settings_editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()));
                            settings_editor.putInt("send_textcount", 0);
                            settings_editor.putInt("send_photocount", 0);
                            settings_editor.putLong("timemillies", System.currentTimeMillis());
                            settings_editor.commit();
                        }
                        // While tracking, the upload request is broadcast as SEND_INTENT with
                        // handmode, so whatever listens for that action starts the upload.
                        intent = new Intent();
                        intent.setAction(SEND_INTENT);
                        intent.putExtra("handmode", true);
                        activity.sendBroadcast(intent);
                    } else {
                        CustomTools.ShowToast(activity, activity.getString(R.string.login_error));
                    }
                } else {
                    CustomTools.ShowToast(activity, activity.getString(R.string.no_internet_connection));
                }
            }
        }
    }

    /**
     * Re-runs the action the user started once a permission screen returns, and refreshes state
     * after the new-travel and login screens. super is always called at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PLAY_TRAVEL_REQUEST:
                if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The permission check is repeated because the permission screen may return
                    // without the permission being granted. Clicking the card goes back through
                    // its own handler.
                    startButton.callOnClick();
                }
                break;
            case WRITE_REQUEST:
                if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (getActivity() != null) {
                        travelManager = ((LiveGPSTracker) getActivity()).getTravelManager();
                    }
                    // setOnPermissionTravelName runs only when the manager reports result 0.
                    // travelManager is used without a null check here, so this case relies on the
                    // activity having supplied one.
                    if (travelManager.getResult() == 0) {
                        setOnPermissionTravelName();
                    }
                }
                break;
            case TASK_TRAVEL_REQUEST:
                if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    taskCard.callOnClick();
                }
                break;
            case SEND_TRAVEL_REQUEST:
                if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    btnSendTracks.callOnClick();
                }
                break;
            case NEW_TRAVEL_REQUEST:
                if (travelManager != null) {
                    travelManager.invalidate();
                    // -1 is Activity.RESULT_OK. The "mode" extra is inverted: mode=false gives
                    // onDistance=true for the activity's invalidate.
                    if (resultCode == -1) {
                        boolean onDistance = !data.getExtras().getBoolean("mode");
                        if (getActivity() != null) {
                            ((LiveGPSTracker) getActivity()).invalidate(onDistance);
                        }
                    }
                }

                break;
            case 0x2714:
                // Shows the warning when no credentials are stored. Otherwise the send block is
                // reset to its defaults instead of the last stored status.
                if (login.equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {//если данные не настроены
                    timeText.setVisibility(View.GONE);//скрываем таймер
                    warningImage.setVisibility(View.VISIBLE);//появляется предупреждение о том что нужно настроить интернет
                    sendText.setText("-");//текст скрыт
                } else {
                    timeText.setVisibility(View.VISIBLE);//отображается таймер
                    warningImage.setVisibility(View.GONE);//скрывается предупреждение
                    sendText.setText(getString(R.string.no_send_travel));//отображаем информацию об отправке треков
                    timeText.setText("00:00");//отображается время
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts the screen into the stopped state: red indicator with the RED tag, animation stopped,
     * play icon, stopped status, and the keep-screen-on flag cleared. It does not stop the service
     * itself; callers do that first or are reacting to a service that already stopped.
     * getActivity() must be non-null here.
     */
    public void SetButtonStartStopped() {
        gps_state.setImageDrawable(getResources().getDrawable(R.drawable.indicator_red));
        if (wait_gps_drawable.isRunning()) {
            wait_gps_drawable.stop();
        }
        gps_state.setTag(MainFragment.GPS_STATE_RED);
        isStartPress = false;//можно снова стартовать
        pauseButtonText.setText(R.string.play_travel_button);
        pauseIcon.setImageResource(R.drawable.ic_play);
        travelStatus.setText(R.string.status_gps_stop);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//экран может погаснуть
    }

    /**
     * Starts tracking from either layout. While trip_current_update is set it only shows a sync
     * toast. If the begin card is visible it clicks that card instead. Otherwise, if not already
     * started, it reloads the travel and starts the tracker when active is 0 or 2. Any other
     * active value, such as 1, opens the finish dialog with start=true.
     */
    public void start() {
        if (settings.getBoolean("trip_current_update", false)) {
            CustomTools.ShowToast(getContext(), getString(R.string.sync_message));
        } else {
            if (beginTravelLayout.getVisibility() == View.VISIBLE) {
                beginTravelButton.callOnClick();
            } else {

                if (!isStartPress) {
                    // The current travel is reloaded before its active flag is read, because that
                    // flag may have changed since the fragment last loaded it.
                    travelManager.invalidate();
                    if (travelManager.getCurrentTravel().getActive() == 0 || travelManager.getCurrentTravel().getActive() == 2) {
                        // SetButtonStartStarted runs only when Commons.start_tracker returns true,
                        // so a failed start leaves the button state unchanged.
                        if (Commons.start_tracker(getContext(), Tag, 1)) {
                            SetButtonStartStarted();
                        }
                    } else {
                        showFinishDialog(getActivity(), travelManager, settings, true);
                    }
                }
            }
        }
    }

    /**
     * Shows the blinking yellow indicator and sets the YELLOW tag. A running animation is stopped
     * and restarted so it plays again from the first frame. If the drawable is null, the catch
     * shows a static yellow indicator instead.
     */
    private void WaitGPSAnimation() {
        if (gps_state != null) {
            if (wait_gps_drawable != null)
                gps_state.setImageDrawable(wait_gps_drawable);
            gps_state.setTag(MainFragment.GPS_STATE_YELLOW);
            try {
                if (!wait_gps_drawable.isRunning()) {
                    wait_gps_drawable.start();
                } else {
                    wait_gps_drawable.stop();
                    wait_gps_drawable.start();
                }
            } catch (NullPointerException e) {
                Logger.e(Tag, "NullPointerException WaitGPSAnimation", e, false);
                gps_state.setImageDrawable(getResources().getDrawable(R.drawable.indicator_yellow));
                gps_state.setTag(MainFragment.GPS_STATE_YELLOW);
            }
        }
    }


    /**
     * Puts the screen into the started state: yellow waiting animation, isStartPress true, pause
     * icon, start card disabled and greyed, searching status, screen kept on. The local time is
     * reset to 00:00, and the total time and both distances are shown from preferences.
     */
    public void SetButtonStartStarted() {
        WaitGPSAnimation();
        isStartPress = true;//один раз нажали и теперь нельзя нажимать на кнопку старт
        pauseButtonText.setText(R.string.pause_travel_button);
        pauseIcon.setImageResource(R.drawable.ic_pause);
        startButton.setEnabled(false);//кнопка старта недоступна
        startButton.setCardBackgroundColor(getResources().getColor(R.color.colorList));//цвет фона
        travelStatus.setText(R.string.status_gps_search);//строчка статус меняется на "Поиск сигнала"
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//не гасим экран
        UpdateTimeView(settings.getInt("allwaytime", 0));
        UpdateLocalTimeView(0);
        UpdateDistanceView();
        UpdateLocalDistanceView();
    }

    /**
     * Изменение времени
     */
    private void UpdateLocalTimeView(int allwaytime) {
        int minutes = (allwaytime / 60);
        int secs = allwaytime - minutes * 60;
        tview_localwaytime.setText(String.format("%02d:%02d", minutes, secs));
    }

    /**
     * Изменение времени
     */
    private void UpdateTimeView(int allwaytime) {
        int minutes = (allwaytime / 60);
        int secs = allwaytime - minutes * 60;
        tview_allwaytime.setText(String.format("%02d:%02d", minutes, secs));
    }

    /**
     * Изменение расстояния
     */
    private void UpdateDistanceView() {
        double alldistance = (double) settings.getInt("allwaydistance", 0) / 1000;
        alldistance = new BigDecimal(alldistance).setScale(2, RoundingMode.UP).doubleValue();
        tview_allwaydistance.setText(String.valueOf(alldistance));
    }

    /**
     * Изменение расстояния
     */
    private void UpdateLocalDistanceView() {
        double alldistance = (double) settings.getInt("localwaydistance", 0) / 1000;
        alldistance = new BigDecimal(alldistance).setScale(2, RoundingMode.UP).doubleValue();
        tview_localwaydistance.setText(String.valueOf(alldistance));
    }

    /**
     * Three-button dialog for a travel that cannot simply be resumed. Cancel closes it, create
     * opens TravelParamsActivity with NEW_TRAVEL_REQUEST, and continue marks the travel active=2
     * and sends finishTravel. The server's answer is reported by toasts, and on success a
     * travelname broadcast carries the start flag back to the fragment.
     */
    public static void showFinishDialog(final Activity activity,
                                        final TravelManager travelManager,
                                        final SharedPreferences settings,
                                        final boolean start) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_three_buttons, null, false);
        final Dialog dlg = new Dialog(activity, android.R.style.Theme_Panel);
        // This builder is created but never shown; the Dialog below is the one displayed.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Panel));
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        window.setBackgroundDrawable(new ColorDrawable(0));
        dlg.setContentView(layout);
        dlg.setCancelable(true);//диалог можно отменить
        dlg.setCanceledOnTouchOutside(false);//диалог нельзя отменить кликом за его пределами
        Configuration conf = activity.getResources().getConfiguration();
        // The sizing matches createDialog: 70% by 50% of the display width in landscape and 90% by
        // 90% in portrait.
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //для горизонтальной ориентации экрана
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //для вертикальной ориентации экрана
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }
        Button dialogCancelButton = dlg.findViewById(R.id.cancel_btn_dlg);
        dialogCancelButton.setText(activity.getString(R.string.cancel));
        Button createButton = dlg.findViewById(R.id.create_btn_dlg);
        createButton.setText(activity.getString(R.string.create_button));
        Button continueButton = dlg.findViewById(R.id.apply_btn_dlg);
        continueButton.setText(activity.getString(R.string.continue_button));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.load_message));
                progressDialog.show();
                // The current travel is captured and set to active 2 before finishTravel is
                // called, so the listener can read this same travel's site id.
                final TravelManager.Travel travel = travelManager.getCurrentTravel();
                travel.setActive(2);
                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // ResultCode 0 means the request went through, and the per-site code in
                        // newValues decides what follows. A missing entry makes parseInt throw,
                        // which leaves result at 0. Results 0, 1 and -1 broadcast travelname with
                        // the start flag, results 2 to 7 show matching error toasts, and result 3
                        // also calls repeatSend.
                        if (ResultCode == 0) {
                            if (newValues != null) {
                                String siteString = String.valueOf(travel.getSiteId());
                                int result = 0;
                                try {
                                    result = Integer.parseInt(newValues.get(siteString));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                if (result == 0 || result == 1 || result == -1) {
                                    Intent intent = new Intent("com.app.LiveGPSTracker.travelname");
                                    intent.putExtra("start", start);
                                    activity.sendBroadcast(intent);
                                }
                                if (result == 2) {

                                    CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated) + " " + activity.getString(R.string.travel_error_2));
                                }
                                if (result == 3) {

                                    CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated) + " " + activity.getString(R.string.travel_error_3));
                                    repeatSend(settings, travelManager);
                                }
                                if (result == 4) {

                                    CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_4));
                                }
                                if (result == 5) {

                                    CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_5) + "\n" + activity.getString(R.string.travel_error_5_dlg));
                                }
                                if (result == 6) {

                                    CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_6) + "\n" + activity.getString(R.string.travel_error_5_dlg));
                                }
                                if (result == 7) {

                                    CustomTools.ShowToast(activity, activity.getString(R.string.pass_no_access));
                                }

                            }
                        }
                            // These checks sit outside the ResultCode 0 block and cover the other
                            // codes. Code 3 queues the travel for a retry through repeatSend, and
                            // 1001 to 1005 show their own messages. Any other code closes the
                            // progress dialog without a message.
                            if (ResultCode == 3) {
                                CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated) + " " + activity.getString(R.string.travel_error_3));
                                repeatSend(settings, travelManager);
                            }
                            if (ResultCode == 1001) {
                                CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated) + " " + activity.getString(R.string.travel_error_1001));
                            }
                            if (ResultCode == 1002) {
                                CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated) + " " + activity.getString(R.string.travel_error_1002));
                            }
                            if (ResultCode == 1003) {
                                CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated) + " " + activity.getString(R.string.travel_error_1003));
                            }
                            if (ResultCode == 1004) {
                                CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_1004));
                            }
                            if (ResultCode == 1005) {
                                CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_1005));
                            }
                    }
                });
                travelManager.finishTravel(travel);
            }
        });

        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create starts the new-travel screen from the activity, so the result goes to
                // that activity's onActivityResult.
                Intent intent = new Intent(activity, TravelParamsActivity.class);
                activity.startActivityForResult(intent, NEW_TRAVEL_REQUEST);
                dlg.dismiss();
            }
        });
        dlg.setTitle(activity.getString(R.string.external_gps_alert_title));
        TextView titleView = dlg.findViewById(R.id.caption_text);
        titleView.setText(activity.getString(R.string.travel_finished_dialog_message));
        // The caption is set to 16 sp. setTitle has no visible effect under the Theme_Panel style.
        titleView.setTextSize(16);
        dlg.show();
    }

    /**
     * Queues the current travel for a background finish. The finish_travels preference holds a
     * JSON list of travels; an entry with the same id is replaced, otherwise the travel is
     * appended. The list is saved, then a one-time FinishTravelService work request that needs a
     * connected network is enqueued.
     */
    private static void repeatSend(SharedPreferences settings, TravelManager travelManager) {
        String finishJson = settings.getString("finish_travels", "");
        ArrayList<TravelManager.Travel> finishTravels = new ArrayList<>();
        // An empty string leaves the new empty list. Gson turns the literal "null" into null, and
        // the null check below skips everything in that case.
        if (finishJson.length() != 0) {
            finishTravels = new Gson().fromJson(finishJson, new TypeToken<ArrayList<TravelManager.Travel>>() {
            }.getType());
        }
        if (finishTravels != null) {
            boolean isExist = false;
            int i = 0;
            // i counts the entries passed before a match, so after the loop it is the index of the
            // matching entry. For example, a match at the third entry gives i=2 for the set call.
            for (TravelManager.Travel finishTravel : finishTravels) {
                if (travelManager.getCurrentTravel().getId() == finishTravel.getId()) {
                    isExist = true;
                    break;
                } else
                    i++;
            }
            if (!isExist) {
                finishTravels.add(travelManager.getCurrentTravel());
            } else {
                finishTravels.set(i, travelManager.getCurrentTravel());
            }
            settings.edit()
                    .putString("finish_travels", new Gson().toJson(finishTravels))
                    .commit();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest myWorkRequest =
                    new OneTimeWorkRequest.Builder(FinishTravelService.class)
                            .setConstraints(constraints)
                            .build();
            // cancelAllWork cancels every WorkManager request of the app, not only earlier finish
            // requests, before the new one is enqueued.
            WorkManager.getInstance().cancelAllWork();
            WorkManager.getInstance().enqueue(myWorkRequest);
        }
    }


    /**
     * Runs when THREAD_START_INTENT arrives. It shows a cancellable Progress dialog, writes a
     * marker to the current travel's log, packs the track files into a zip and starts
     * HTTPThreadImpl with the track path. The log write is skipped if a NullPointerException is
     * thrown, for example when no log stream is returned.
     */
    private void StartSendThread() {
        dialog = new Progress(getActivity());
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.send_thread_message));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        FileOutputStream filew = null;
        try {
            filew = filemrg.CreateLogStream(travelManager.getCurrentTravelPath());
            filemrg.WriteToLog(filew, getString(R.string.write_to_log));
            filemrg.CloseLogFile(filew);
        } catch (NullPointerException e) {
        }
        String path = settings.getString("prefs_app_folder", "") + "/Tracks/";
        // The zip is built before the thread starts, because the upload thread uses the same
        // FileManagerImpl.
        filemrg.PackInZip();
        Resources rec = getContext().getResources();
        httpThread = new HTTPThreadImpl(settings, rec, path, filemrg, getContext(), 2);
        httpThread.start();

    }

    /**
     * Sets text on any view under this fragment by resource id. The id comes from the broadcast,
     * so it must be a TextView in this layout.
     */
    private void UpdateActivityText(int textViewId, String text) {
        Logger.v(Tag, "UpdateActivitytext. Set text: " + text, false);
        TextView txtView;
        txtView = mView.findViewById(textViewId);
        txtView.setText(text);
    }

    /**
     * Метод устанавливает нужный цвет на индикатор
     *
     * @param newcolor - индикаторы, описание в ресурсах ид
     */
    private void UpdateActivityColor(int newcolor) {
        // Every colour change re-enables the start card and paints it yellow, which undoes the
        // disabled grey set by SetButtonStartStarted.
        if (startButton != null) {
            startButton.setEnabled(true);
            startButton.setCardBackgroundColor(getResources().getColor(R.color.colorYellow));
        }
        // Yellow is routed to WaitGPSAnimation so it blinks. Every other colour stops the
        // animation and shows a static drawable.
        if (newcolor == R.drawable.indicator_yellow) {
            WaitGPSAnimation();
        } else {
            if (wait_gps_drawable.isRunning()) {
                wait_gps_drawable.stop();
            }
            gps_state.setImageDrawable(getResources().getDrawable(newcolor));
            // The tag follows the drawable: indikator is GREEN, indicator_red is RED. Any other
            // drawable id keeps the previous tag.
            switch (newcolor) {
                case R.drawable.indikator:
                    gps_state.setTag(MainFragment.GPS_STATE_GREEN);
                    break;
                case R.drawable.indicator_red:
                    gps_state.setTag(MainFragment.GPS_STATE_RED);
                    break;
                case R.drawable.indicator_yellow:
                    gps_state.setTag(MainFragment.GPS_STATE_YELLOW);
                    break;
            }
            if (travelStatus != null) {
                // While the service runs, a red or yellow tag means the signal is lost. Green with
                // more than 3 satellites shows the count, for example "4" when satCount is 4. With
                // 3 or fewer, green leaves the status text unchanged.
                if ((gps_state.getTag().equals(MainFragment.GPS_STATE_RED) || gps_state.getTag().equals(MainFragment.GPS_STATE_YELLOW)) && ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    travelStatus.setText(R.string.status_gps_lost);
                }
                if (newcolor == R.drawable.indikator && satCount > 3 && ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    travelStatus.setText(getString(R.string.status_gps_find, String.valueOf(satCount)));
                }
            }
        }
    }

    /**
     * Asks the host activity to refresh the travel name and then rebuild its pager. Each call
     * checks getActivity() again.
     */
    private void setOnPermissionTravelName() {
        if (getActivity() != null) {
            ((LiveGPSTracker) getActivity()).setTravelName();
        }
        if (getActivity() != null) {
            ((LiveGPSTracker) getActivity()).initViewPager();
        }
    }

    /**
     * BroadCast Receivers ресиверы получения данных от сервисов
     */
    BroadcastReceiver fromServiceReceiver = new BroadcastReceiver() {
        // Handles every action in the filter, but only while the fragment is attached and visible.
        // Broadcasts that arrive while it is hidden are dropped, including satellite counts and
        // coordinates. The first group of checks are separate ifs; from UPDATE_ACTIVITY_INTENT on,
        // the checks form an else-if chain, so only one of those branches runs.
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (!isDetached() && isVisible()) {
                // starttracker runs the same path as the start card, so the trip_current_update
                // and active-flag checks in start() still apply.
                if (intent.getAction().equalsIgnoreCase("starttracker")) {
                    start();
                }
                if (intent.getAction().equals("sending")) {
                    // Same text and two-line timestamp that sendButtonClick stores in its
                    // stopped-service branch, shown here without waiting for preferences.
                    timeText.setText(TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000L));
                    sendText.setText(getString(R.string.start_send_travel));
                }
                if (intent.getAction().equals("com.app.LiveGPSTracker.WritePoint")) {

                    // Forces a redraw of the last-point card only when the sender sets
                    // lastpointupdate, even if the point id is the same.
                    if (intent.getBooleanExtra("lastpointupdate", false)) {

                        getLastPoint(true);
                    }
                }
                if (intent.getAction().equals("com.app.LiveGPSTracker.permission")) {


                    setOnPermissionTravelName();
                }
                // Sent by showFinishDialog after a successful finish. The travel name is
                // refreshed. If the travel now has data and the begin card is still showing, the
                // same 1000 ms cross-fade as the begin card runs; otherwise the start label is
                // reset to the new-travel text. Only the presence of the start key is checked, not
                // its value.
                if (intent.getAction().equals("com.app.LiveGPSTracker.travelname")) {
                    if (intent.getExtras() != null) {
                        if (intent.getExtras().containsKey("start")) {
                            boolean start = intent.getExtras().getBoolean("start");
                            if (getActivity() != null) {
                                ((LiveGPSTracker) getActivity()).setTravelName();
                            }
                            if (travelManager.getCurrentTravel().isDataPresent() && beginTravelLayout.getVisibility() == View.VISIBLE) {
                                if (curTravel != null && curTravel.getActive() != 1) {
                                    Animation fadeOut = new AlphaAnimation(1, 0);
                                    fadeOut.setInterpolator(new AccelerateInterpolator());
                                    fadeOut.setDuration(500);
                                    AnimationSet animFadeOut = new AnimationSet(false);
                                    animFadeOut.addAnimation(fadeOut);
                                    beginTravelLayout.setAnimation(animFadeOut);
                                    animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            beginTravelLayout.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    Animation fadeIn = new AlphaAnimation(0, 1);
                                    fadeIn.setInterpolator(new DecelerateInterpolator());
                                    fadeIn.setDuration(500);
                                    fadeIn.setStartOffset(500);
                                    AnimationSet animFadeIn = new AnimationSet(false);
                                    animFadeIn.addAnimation(fadeIn);
                                    animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            buttonTravelLayout.setVisibility(View.VISIBLE);
                                            travelStatus.setText(R.string.status_gps_stop);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    buttonTravelLayout.setAnimation(animFadeIn);
                                }
                            } else {
                                startButtonText.setText(R.string.start_new_travel_button);
                            }
                        }
                    }
                }
                if (intent.getAction().equals("com.app.LiveGPSTracker.checkgps")) {
                    SetButtonStartStopped();
                }
                // A count above 3 switches the status to the satellite count and the indicator to
                // green. A broadcast without the satcount key reuses the last stored count.
                // Coordinates, when present, are shown with six decimals.
                if (intent.getAction().equals("com.app.LiveGPSTracker.satcount")) {
                    if (intent.getExtras().containsKey("satcount")) {
                        satCount = intent.getIntExtra("satcount", 0);
                    }
                    if (satCount > 3) {
                        travelStatus.setText(getString(R.string.status_gps_find, String.valueOf(satCount)));
                        UpdateActivityColor(R.drawable.indikator);
                    }
                    if (intent.getExtras().containsKey("lat")) {
                        double lat = intent.getDoubleExtra("lat", 0);
                        double lon = intent.getDoubleExtra("lon", 0);
                        coordsText.setText(String.format("%.6f", lat) + "\n" + String.format("%.6f", lon));
                    }
                }
                // Main progress update from the service. In order it: cross-fades to the control
                // row when data has appeared, reads the colour and satellite count, shows the fix,
                // refreshes the last point when needed, updates coordinates, indicator, text and
                // toast, and finally updates distance and time from the extras.
                if (intent.getAction().equals(UPDATE_ACTIVITY_INTENT)) {

                    // curTravel is refreshed only here, when data has appeared while the begin
                    // card is still visible. Without the fade the user would stay on the begin
                    // card during recording.
                    if (travelManager != null && travelManager.getCurrentTravel().isDataPresent() && beginTravelLayout.getVisibility() == View.VISIBLE) {
                        curTravel = travelManager.getCurrentTravel();
                        if (curTravel != null && curTravel.getActive() != 1) {
                            Animation fadeOut = new AlphaAnimation(1, 0);
                            fadeOut.setInterpolator(new AccelerateInterpolator());
                            fadeOut.setDuration(500);
                            AnimationSet animFadeOut = new AnimationSet(false);
                            animFadeOut.addAnimation(fadeOut);
                            beginTravelLayout.setAnimation(animFadeOut);
                            animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    beginTravelLayout.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setInterpolator(new DecelerateInterpolator());
                            fadeIn.setDuration(500);
                            fadeIn.setStartOffset(500);
                            AnimationSet animFadeIn = new AnimationSet(false);
                            animFadeIn.addAnimation(fadeIn);
                            animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    buttonTravelLayout.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            buttonTravelLayout.setAnimation(animFadeIn);
                        }
                    }
                    Logger.v(Tag, "UPDATE_ACTIVITY_INTENT", false);//пишем в лог пришел вывод активити
                    // color carries a drawable resource id such as indicator_red; -1 means no
                    // colour change. A change also asks the activity to refresh its widget image.
                    int color = intent.getIntExtra("color", -1);//берем значение цвета индикатора
                    if (intent != null) {
                        if (intent.getExtras() != null) {
                            if (intent.getExtras().containsKey("satcount")) {
                                satCount = intent.getIntExtra("satcount", 0);
                            }
                        }
                    }
                    if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && satCount > 3) {
                        travelStatus.setText(getString(R.string.status_gps_find, String.valueOf(satCount)));
                        UpdateActivityColor(R.drawable.indikator);
                    }
                    // The last point is looked up again when a point was deleted or the service is
                    // no longer running. While recording, new points arrive through WritePoint
                    // instead.
                    if ((intent.getExtras() != null && intent.getExtras().containsKey("deletepoint")) || !ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {

                        getLastPoint();
                    }
                    if (intent != null) {
                        if (intent.getExtras() != null) {
                            if (intent.getExtras().containsKey("lat")) {
                                double lat = intent.getDoubleExtra("lat", 0);
                                double lon = intent.getDoubleExtra("lon", 0);
                                coordsText.setText(String.format("%.6f", lat) + "\n" + String.format("%.6f", lon));
                            }
                        }
                    }
                    if (color != -1) {
                        UpdateActivityColor(color);//обновляем цвет индикатора
                        LiveGPSTracker liveGPSTracker = (LiveGPSTracker) getActivity();
                        if (liveGPSTracker != null) {
                            liveGPSTracker.makeWidgetPhoto();
                        }
                    }

                    // A toast-flagged message also calls closeAfterPoint on the activity. Because
                    // the same extra key is present, the last point is reloaded at the end of this
                    // branch.
                    boolean m_toast = intent.getBooleanExtra("toast", false);
                    int textid = intent.getIntExtra("id", -1);//берем id текстового поля
                    String text = intent.getStringExtra("text");
                    Logger.v(Tag, "Get intent text: " + text, false);
                    if (textid != -1) {//если найден текст инфы
                        UpdateActivityText(textid, text);//обновляем текст на активити
                    }
                    if (m_toast) {
                        CustomTools.ShowToast(getContext(), text);//выводим уведомление
                        if (getActivity() != null) {
                            ((LiveGPSTracker) getActivity()).closeAfterPoint();
                        }
                    }
                    int isenable = intent.getIntExtra("isenable", -1);
                    int distance = intent.getIntExtra("distance", 0);//берем пройденное расстояние
                    // The distance extra only triggers a refresh. The views reread allwaydistance
                    // and localwaydistance from preferences, so those values must already be saved
                    // when this broadcast arrives.
                    if (distance > 0) {
                        UpdateDistanceView();
                        UpdateLocalDistanceView();
                    }
                    // A missing extra gives -1, so 0 is a valid value. For example allwaytimeval 0
                    // shows "00:00", while a missing extra leaves the view as it was.
                    int allwaytimeval = intent.getIntExtra("allwaytimeval", -1);//берем время из интента
                    if (allwaytimeval >= 0) {
                        UpdateTimeView(allwaytimeval);//обновление времени
                    }
                    int localwaytimeval = intent.getIntExtra("localwaytimeval", -1);//берем время из интента
                    if (localwaytimeval >= 0) {
                        UpdateLocalTimeView(localwaytimeval);//обновление времени локального
                    }
                    if (intent.getExtras() != null && intent.getExtras().containsKey("toast")) {
                        getLastPoint();
                    }
                } else if (intent.getAction().equals(THREAD_EXIST_INTENT)) {
                    CustomTools.ShowToast(getContext(), getString(R.string.tracker_toast_snd_already_run));
                } else if (intent.getAction().equals(MainFragment.THREAD_START_INTENT)) {
                    // Opens the upload progress and starts the HTTP thread. THREAD_STOP_INTENT
                    // later closes the dialog through the dialog field.
                    StartSendThread();
                } else if (intent.getAction().equals(MainFragment.THREAD_STOP_INTENT)) {
                    dialog.dismiss();
                } else if (intent.getAction().equals(MainFragment.NO_GPS_INTENT)) {
                    // Without GPS the screen returns to the stopped state, and the activity opens
                    // its GPS check with true and 0.
                    SetButtonStartStopped();
                    if (getActivity() != null) {
                        ((LiveGPSTracker) getActivity()).checkGps(true, 0);//проверяем GPS и запускаем окно настроек GPS
                    }
                } else if (intent.getAction().equals(MainFragment.START_PROPERTIES_INTENT)) {
                    LiveGPSTracker liveGPSTracker = (LiveGPSTracker) getActivity();
                    if (liveGPSTracker != null) {
                        liveGPSTracker.StartPropertiesActivity(true);
                    }
                } else if (intent.getAction().equals("start_go_button")) {
                    // Remote start: ignored while GPSService is already running. Otherwise it
                    // clicks whichever card is visible, so the permission checks inside the
                    // handlers still apply.
                    if (!ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                        if (beginTravelLayout.getVisibility() == View.VISIBLE) {
                            beginTravelButton.callOnClick();
                        } else
                            startButton.callOnClick();
                    }
                } else if (intent.getAction().equals(SendTravelService.SEND_SERVICE_INTENT)) {
                    // Progress from SendTravelService. "start" shows the sending text with a time
                    // and date. "stop" shows the final message and counts and saves them to
                    // preferences, then refreshes the last point, whose send status may have
                    // changed.
                    String cmd = intent.getExtras().getString("command");//берем команду
                    if (cmd != null && cmd.equals("start")) {
                        TextView listPackets;
                        listPackets = mView.findViewById(R.id.list_packets);
                        timeText.setText(TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000L));//время обновления информации отправки трека
                        listPackets.setText(getString(R.string.start_send_travel));//устанавливаем информацию об отправке трека
                    }
                    if (cmd != null && cmd.equals("stop")) {
                        String msg = intent.getExtras().getString("message");//берем окончательное сообщение об отправке
                        pointCount[0] = intent.getExtras().getInt("textcount");//количество отправленных текстовых точек
                        pointCount[1] = intent.getExtras().getInt("photocount");//количество отправленных фоток точек
                        TextView listPackets;
                        listPackets = mView.findViewById(R.id.list_packets);//поле списка пакетов
                        long time = System.currentTimeMillis();
                        timeText.setText(TravelManager.getTime(time) + "\n" + TravelManager.getNormalDate(time / 1000L));//время обновления информации отправки трека
                        listPackets.setText(msg);//отображение итогового сообщения на экран
                        // Saving the status lets onCreateView and onResume show the last result
                        // after the fragment is recreated. send_time stores the on-screen two-line
                        // text, not a raw timestamp.
                        if (settings_editor != null) {
                            settings_editor.putString("send_msg", msg);
                            settings_editor.putString("send_time", timeText.getText().toString());
                            settings_editor.putInt("send_textcount", pointCount[0]);
                            settings_editor.putInt("send_photocount", pointCount[1]);
                            settings_editor.putLong("timemillies", time);
                            settings_editor.commit();
                        }

                        getLastPoint();
                    }
                } else if (intent.getAction().equals("rename_travel_intent")) {
                    // The service reports a renamed travel. The manager is reloaded and the
                    // activity's title refreshed before the message is shown in a toast.
                    String message = intent.getExtras().getString("message");
                    if (travelManager != null) {
                        travelManager.invalidate();
                    }
                    if (getActivity() != null) {
                        ((LiveGPSTracker) getActivity()).setTravelName();
                    }
                    CustomTools.ShowToast(getContext(), getString(R.string.send_travel_track_rename) + " " + message);
                } else if (intent.getAction().equals("restart_service_stop")) {
                    // Restart request, part one: stopTravel, which may ask for confirmation when
                    // show_stop_dialog is still true.
                    stopTravel();
                } else if (intent.getAction().equals("restart_service_start")) {
                    // Restart request, part two: starts again only with both permissions granted,
                    // and marks the status as a service restart.
                    if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                            CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        start();
                        if (travelStatus != null)
                            travelStatus.setText(R.string.status_restart_service);
                    }
                }
            }

        }

    };

    @Override
    public void onStop() {
        super.onStop();
        Logger.v(Tag, "OnStop", false);
    }

    /**
     * Убираем ресивер
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.v(Tag, "OnDestroy", false);
        // A RuntimeException is ignored, which covers unregistering a receiver that was never
        // registered. That happens when onCreateView did not run for this instance.
        try {
            getContext().unregisterReceiver(fromServiceReceiver);
            Logger.v(Tag, "unregister receiver", false);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Диалоговое окно отправки треков
     */
    public class Progress extends ProgressDialog {
        /**
         * Progress dialog used for track upload. Back stops the running HTTP thread and then
         * closes the dialog.
         */
        public Progress(Context context) {
            super(context);
        }

        /**
         * Overrides back so that it stops the upload thread as well as closing the dialog; a null
         * thread only closes the dialog.
         */
        @Override
        public void onBackPressed() {
            if (httpThread != null)
                httpThread.stop();
            dismiss();
        }
    }

    /**
     * @return состояние GPS сигнала
     */
    public String getGpsState() {
        // Returns one of the GPS_STATE_* tag values, or an empty string before onCreateView has
        // set the indicator.
        if (gps_state != null)
            return gps_state.getTag().toString();
        else
            return "";

    }

    /**
     * String list adapter for list_row. Each row is stretched to an equal share of the parent
     * height when that share is above 60 px. For example, a 600 px parent with 5 items gives rows
     * of 120 px, while 20 items give 30 px, so the layout height is kept.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;
        private int selectedIndex = -1;

        public CustomListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_row, parent, false);
            }
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // parent.getHeight() is 0 before layout, which gives norm 0 and keeps the default
            // height. An empty list is not a concern here because getView is only called for
            // existing positions.
            int norm = parent.getHeight() / items.size();
            if (60 < norm) {
                params.height = norm;
            }
            convertView.setLayoutParams(params);
            TextView textView = (TextView) convertView.findViewById(R.id.textview_caption);
            textView.setText(items.get(position));
            return convertView;
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }
    }

    /**
     * Adapter over resolved activities. Each row shows the activity's icon and label from the
     * PackageManager, and the item id is simply the position.
     */
    private class AppAdapter extends BaseAdapter {

        List<ResolveInfo> mInfos;
        PackageManager mPm;

        private AppAdapter(PackageManager pm, List<ResolveInfo> infos) {
            mInfos = infos;
            mPm = pm;
        }

        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResolveInfo info = mInfos.get(position);
            // A recycled row is reused when given; otherwise custom_chooser_row is inflated
            // against the activity.
            ViewGroup mainView = (ViewGroup) (convertView == null ? View.inflate(getActivity(), R.layout.custom_chooser_row, null) : convertView);
            ((ImageView) mainView.findViewById(R.id.app_image)).setImageDrawable(info.activityInfo.loadIcon(mPm));
            ((TextView) mainView.findViewById(R.id.app_name)).setText(info.activityInfo.loadLabel(mPm));
            TextView t = (TextView) mainView.findViewById(R.id.app_name);
            // For one particular package name the loaded label is replaced with a string resource.
            if (info.activityInfo.packageName.equals("com.vkontakte.android")) {
                t.setText(getString(R.string.vkontakte));
            }

            return mainView;
        }

    }

    /**
     * Loads the last point of a travel off the main thread, then fills the last-point card: icon
     * by point type, name, a formatted time stamp and the send state. With no point the card shows
     * a placeholder message and image.
     */
    private class GetPointTask extends AsyncTask<Void, Void, Void> {
        private TravelManager.TravelPoint point;
        private int id;
        private boolean update;

        public GetPointTask(int id, boolean update) {
            this.id = id;
            this.update = update;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Logger.v(Tag, "Get last point task", false);
            if (travelManager != null) {
                // The cache is written to the database before the query, so points still held in
                // memory are counted as the last point.
                travelManager.writeCacheToDB();
                point = travelManager.getLastPointsById(id);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The task may finish after the fragment is gone, so the views are touched only while
            // it is still added and not detached.
            if (!isDetached() && isAdded()) {
                if (point != null) {
                    // The first result is always drawn. After that the card redraws only when the
                    // point id changes or update is true. For example, id 7 followed by id 7 with
                    // update=false returns early, while id 8 or update=true redraws.
                    if (travelPoint == null)
                        travelPoint = point;
                    else {
                        if (travelPoint.getId() != point.getId() || update)
                            ;
                        else
                            return;
                    }
                    travelPoint = point;
                    // Type 3 is a photo point. The image is looked for in the travel's ToSend
                    // folder, then in the photo album folder. A found file is loaded by Glide at
                    // 72 x 60 dp. Otherwise a non-empty thumbnail string is decoded into the icon;
                    // if neither exists the generic photo icon stays.
                    if (point.getPointType() == 3) {
                        pointIcon.setImageResource(R.drawable.point_photo);
                        if (!point.getImageFile().equals("")) {
                            File mediaImage = new File(travelManager.getTravelPath(id) + "/ToSend/" + point.getImageFile());
                            if (!mediaImage.exists())
                                mediaImage = new File(TravelManager.getPhotoAlbumPath(requireContext(), travelManager.getTravelById(id)) + "/" + point.getImageFile());
                            if (mediaImage.exists()) {
                                // The dp sizes are converted to pixels for the current screen
                                // density, for example 72 dp becomes 144 px at density 2.0.
                                int pWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
                                int pHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                Glide.with(getActivity()).load(mediaImage).override(pWidth, pHeight).into(pointIcon);
                            } else {
                                if (point.getThumbnail() != null && !point.getThumbnail().equals("")) {
                                    TravelManager.stringToBitmap(getActivity(), point.getThumbnail(), pointIcon);
                                }
                            }
                        }
                    }
                    if (point.getPointType() == 1) {
                        pointIcon.setImageResource(R.drawable.point);
                    }
                    // Type 2 starts with the generic text icon and replaces it when the icon code
                    // is in the switch. Codes that are missing, such as 9 to 11 and 28, keep the
                    // generic icon.
                    if (point.getPointType() == 2) {
                        int iconPoint = point.getIconPoint();
                        pointIcon.setImageResource(R.drawable.point_text);
                        switch (iconPoint) {
                            case 1:
                                pointIcon.setImageResource(R.drawable.mm_20_red);
                                break;
                            case 2:
                                pointIcon.setImageResource(R.drawable.mm_20_blue);
                                break;
                            case 3:
                                pointIcon.setImageResource(R.drawable.mm_20_yellow);
                                break;
                            case 4:
                                pointIcon.setImageResource(R.drawable.mm_20_white);
                                break;
                            case 5:
                                pointIcon.setImageResource(R.drawable.mm_20_orange);
                                break;
                            case 6:
                                pointIcon.setImageResource(R.drawable.mm_20_purple);
                                break;
                            case 7:
                                pointIcon.setImageResource(R.drawable.mm_20_green);
                                break;
                            case 8:
                                pointIcon.setImageResource(R.drawable.mm_20_black);
                                break;
                            case 12:
                                pointIcon.setImageResource(R.drawable.konus_red);
                                break;
                            case 13:
                                pointIcon.setImageResource(R.drawable.konus_red_white);
                                break;
                            case 14:
                                pointIcon.setImageResource(R.drawable.palatka);
                                break;
                            case 15:
                                pointIcon.setImageResource(R.drawable.bad);
                                break;
                            case 16:
                                pointIcon.setImageResource(R.drawable.elka);
                                break;
                            case 17:
                                pointIcon.setImageResource(R.drawable.food);
                                break;
                            case 18:
                                pointIcon.setImageResource(R.drawable.petrol);
                                break;
                            case 19:
                                pointIcon.setImageResource(R.drawable.dps);
                                break;
                            case 20:
                                pointIcon.setImageResource(R.drawable.flag_red);
                                break;
                            case 21:
                                pointIcon.setImageResource(R.drawable.flag_blue);
                                break;
                            case 22:
                                pointIcon.setImageResource(R.drawable.flag_yellow);
                                break;
                            case 23:
                                pointIcon.setImageResource(R.drawable.flag_pink);
                                break;
                            case 24:
                                pointIcon.setImageResource(R.drawable.flag_orange);
                                break;
                            case 25:
                                pointIcon.setImageResource(R.drawable.flag_purple);
                                break;
                            case 26:
                                pointIcon.setImageResource(R.drawable.flag_green);
                                break;
                            case 27:
                                pointIcon.setImageResource(R.drawable.dom);
                                break;
                            case 29:
                                pointIcon.setImageResource(R.drawable.klad);
                                break;
                            case 30:
                                pointIcon.setImageResource(R.drawable.klad2);
                                break;
                            case 31:
                                pointIcon.setImageResource(R.drawable.lyzhnik);
                                break;
                            case 32:
                                pointIcon.setImageResource(R.drawable.peshehod);
                                break;
                            case 33:
                                pointIcon.setImageResource(R.drawable.plyazh);
                                break;
                            case 34:
                                pointIcon.setImageResource(R.drawable.samolet);
                                break;
                            case 35:
                                pointIcon.setImageResource(R.drawable.velik);
                                break;
                            case 36:
                                pointIcon.setImageResource(R.drawable.vigvam);
                                break;
                            case 37:
                                pointIcon.setImageResource(R.drawable.v_lyzhnik);
                                break;
                            case 38:
                                pointIcon.setImageResource(R.drawable.yakor);
                                break;
                            case 39:
                                pointIcon.setImageResource(R.drawable.shop);
                                break;
                            case 40:
                                pointIcon.setImageResource(R.drawable.ancientmonument);
                                break;
                            case 41:
                                pointIcon.setImageResource(R.drawable.parking);
                                break;
                        }
                    }
                    pointName.setText(point.getNamePoint());
                    // mDate is expected to hold at least 8 digits and mTime at least 6, sliced as
                    // year, month, day and hour, minute, second. A shorter string makes substring
                    // throw.
                    String dateString = point.getmDate().substring(0, 4) + "-" + point.getmDate().substring(4, 6) + "-" + point.getmDate().substring(6, 8) + " " + point.getmTime().substring(0, 2) + ":" + point.getmTime().substring(2, 4) + ":" + point.getmTime().substring(4, 6);
                    pointDate.setText(dateString);
                    // A send id of 0 marks a point that has not been sent yet; any other value is
                    // shown as sent.
                    if (point.getSendId() == 0)
                        pointStatus.setText(getString(R.string.nosend_point));
                    else
                        pointStatus.setText(getString(R.string.send_point));
                    pointName.setMaxLines(1);
                    pointName.setSingleLine(true);
                } else {
                    pointDate.setText("");
                    pointName.setText(R.string.no_point_message);
                    pointName.setMaxLines(2);
                    pointName.setSingleLine(false);
                    pointStatus.setText("");
                    pointIcon.setImageResource(R.drawable.ic_baseline_image_24);
                }
            }
        }
    }


}
