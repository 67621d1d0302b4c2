/*
 * Runs GPS tracking as an Android service that turns fixes from the GPS provider into track points
 * stored through TravelManager, and schedules track uploads by time, distance or size. onCreate
 * picks the speed profile (premode) and starts the accelerometer. onStartCommand checks the
 * provider, resets state, registers the command receiver and then calls _startService, which hooks
 * satellite status and requests one fix per second. onLocationChanged, the status listener and the
 * receiver share flags such as isUnavailable, color, beginSection, oldLocation and trackTime; a
 * 10-second Timer turns trackTime into minute counters in SharedPreferences. Time, text and photo
 * points arrive as broadcasts, and onDestroy writes a final point and starts a send.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.sensors.AccelerometerListener;
import com.app.LiveGPSTracker.app.sensors.LinearAcceleration;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Being the LocationListener lets requestLocationUpdates(..., this) deliver fixes and provider
 * events to the methods below. They run on the looper of the thread that registered, which is the
 * main thread, because onStartCommand makes that call.
 */
public class GPSService extends Service implements LocationListener {

    private static final String TAG = "LGTA_GPSService";

    /**
     * NOTIFICATION_ID is the id passed to startForeground. NOTIFICATION_ID_LIGHT is handed to
     * CustomTools.get_notification and is the id used for the plain notification that mNM posts
     * and cancels in the foreground switch.
     */
    private static final int NOTIFICATION_ID = 100000578; // ID на нотификацията на foreground услугата
    private static final int NOTIFICATION_ID_LIGHT = 100002; // ID на обикновената нотификация

    // Intent
    public static final String ACTIVITY_STARTED_INTENT = "activity_started_intent";
    /**
     * These public actions are registered on serviceReceiver. ACTIVITY_STARTED_INTENT sets
     * isActivityEnabled and pushes the full indicator state, and ACTIVITY_STOPED_INTENT clears it.
     * THREAD_STOPED_INTENT keeps packet and session text until a UI is present.
     */
    public static final String ACTIVITY_STOPED_INTENT = "activity_stoped_intent";
    public static final String THREAD_STOPED_INTENT = "thread_stopped_intent";
    public static final String COORDS_FOR_SMS_INTENT = "coords_for_sms_intent";

    /**
     * Fetched in onStartCommand; onDestroy and the point savers check it for null before use.
     */
    private LocationManager lm;
    public final Handler mHandler = new Handler();

    private TravelManager travelManager;

    private FileManagerImpl filemanager;

    /**
     * Latest fix accepted past the satellite gate in onLocationChanged. The point savers may also
     * set it to a last-known or synthetic Location. The satellite-status freshness check and
     * onDestroy's final point read it.
     */
    private Location last_location;
    /**
     * Satellites used in the fix, refreshed on every status event. onLocationChanged needs at
     * least 3 of them unless an external GPS is set, and the green indicator needs more than 3.
     */
    private int satCount = 0; // брой използвани спътници
    private boolean enable;
    /**
     * Set by a first fix or by a location newer than 10 s, and cleared when that freshness check
     * fails. The foreground-mode switch uses it to choose the green or the yellow notification.
     */
    private boolean has_gps_fix; // отразява дали имаме текущи координати

    /**
     * Set when the device leaves idle mode and Commons.is_wakeup_screen agrees. On the next GPS
     * start with more than 3 satellites, it lets the service go green at once instead of waiting
     * for a fix event; it is then cleared.
     */
    private boolean is_wakeup_doze = false;

    private Resources res; //! gps_service class Res mResources
    /**
     * Starts true and is cleared only by a first fix, a fresh location or AVAILABLE. While true,
     * onLocationChanged writes no track points. The notification is switched only when this flag
     * changes, so repeated events do not repost it.
     */
    private boolean isUnavailable;

    private GpsStatus.Listener status_listener;
    /**
     * All satellite logic lives in status_listener. On N and later gnss_callback only forwards its
     * four events to it, and onDestroy unregisters whichever of the two was registered.
     */
    private GnssStatus.Callback gnss_callback; // from N on it feeds status_listener
    /**
     * Written by onSatelliteStatusChanged before it forwards the event, so the listener reads the
     * new count.
     */
    private int gnssSatCount = 0;
    /**
     * Location of the last written track point, or the first fix before any point is written. It
     * is the baseline for distance, bearing difference and elapsed time, and it moves forward only
     * when a point is saved.
     */
    private Location oldLocation;

    private boolean isMetresCount; // Флаг счетчика количества проездки метров

    private boolean isFileSizeCount;
    private int countermetres; // Счетчик количества проездки метров

    private int state;

    private int distance;

    private double oldlat; // помощна стойност за координатите на точкара
    private double oldlon; // помощна стойност за координатите на точкара

    private FileOutputStream coordstream;
    private FileOutputStream techLogStream;

    private Timer timer;
    private int prorezhivanie;

    /**
     * Drawable id sent to the UI as "color": yellow while waiting or lost, red when stopped or out
     * of service, and the green indikator once more than 3 satellites are used.
     */
    private int color; // цвета на индикатора
    private int threadstatecounter;
    private Timer timer_checker;
    private boolean isThreadStarted;

    /**
     * True until the first track point is written. It forces that first accepted fix to be saved
     * whatever the thresholds say, and it makes an external GPS turn the indicator green on its
     * first fix.
     */
    private boolean firststart;
    /**
     * While false and GPS is available, fixes go through the threshold logic in onLocationChanged.
     * Otherwise an available fix is only appended to the tempcoordstr preference.
     */
    private boolean sendrequest;
    /**
     * Milliseconds of track time between written points. It is increased in synchronized blocks on
     * the service and is drained one minute at a time by the way-time timer and by onDestroy.
     */
    private long trackTime = 0;

    /**
     * Set true after a save_pntcoord_intent prepares coordinates, and false when a
     * cancel_point_intent arrives.
     */
    private boolean is_point_creation_process; // показва че е стартиран процеса на запис на точка

    /**
     * Folder that holds points.wpt for CreatePoint: the prefs_app_folder preference followed by
     * "/Trips/".
     */
    private String absulutPath;

    /**
     * True only when the service stopped itself because GPS was off and no UI was open. onDestroy
     * then skips the listener cleanup and stores not_restart instead.
     */
    private boolean forceStop;

    private int checktimecounter;

    private Criteria locationCriteria; //! gps_service class Res Criteria for choicing provider

    private Timer waytimecounter;

    /**
     * Taken from the start intent's isActivityStarted extra and then toggled by the activity start
     * and stop broadcasts. Most lgt_update_activity_intent broadcasts are sent only while it is
     * true; point-creation toasts are sent regardless.
     */
    private boolean isActivityEnabled; // показва създадена ли е главна програма.
    //Ако да - всички данни от услигата влизат там
    private boolean isnogpsstopping; // показва дали GPS е изключен от настройките

    /**
     * Assigned only on the GPS-enabled path of onStartCommand. The pre-O plain notification and
     * the foreground switch use it.
     */
    private NotificationManager mNM; //! gps_service class Res NotificationManager mNM

    /**
     * Chosen from the travel's send type in onStartCommand: type 2 turns on isSizeInterval and
     * type 1 turns on isDistanceInterval. Either one makes each written point add to
     * counterToStartService.
     */
    private boolean isSizeInterval;
    private boolean isDistanceInterval;

    private boolean isAccelerateSupport = false;
    /**
     * Last shake force reported by accelerometerListener. With no linear-acceleration sensor,
     * onLocationChanged sets it to the premode threshold plus 1, so the acceleration test always
     * passes.
     */
    private float acceleration = 0f;
    /**
     * Set back to 1 when GPS starts or when a fix returns after unavailability. Only when the
     * travel does not join parts (getJoinParts() == 0) does the next written point carry it, and
     * it then drops to 0. So only the first point after a gap opens a section.
     */
    private int beginSection = 1; // 1 - начало сремента, 0 - вовтори или следващ
    private ArrayList<TravelManager.Premode> premodes;
    /**
     * Active speed profile whose getAngle, getAcceleration, getSpeed, getLength and getTime
     * thresholds decide when a fix becomes a track point. It may be replaced every five minutes
     * when automatic switching is on.
     */
    private TravelManager.Premode premode;
    private TravelManager.Travel currentTravel;
    /**
     * Speed samples in km/h gathered during the current five-minute premode window. The list is
     * cleared after each evaluation.
     */
    private ArrayList<Double> speedList = new ArrayList<Double>();
    /**
     * Location time in ms at the start of the premode window; 0 means no window has started yet.
     */
    private long modeTime = 0;

    /**
     * Coordinates prepared by SavePointCoordinates, with an empty string meaning none. The point
     * savers use them as a fallback when there is no usable GPS location.
     */
    private String savelat;
    private String savelon;
    /**
     * SystemClock.elapsedRealtime() at the latest fix. The satellite-status branch compares it
     * with a 10-second window, so wall-clock changes do not affect the check.
     */
    private long last_location_millis;

    private static SharedPreferences settings;

    private SharedPreferences.Editor settings_editor;

    private String packetValue; // при отваряне на програмата - обновяваме индикатора
    private String lastsession; // при отваряне на програмата - обновяваме индикатора

    /**
     * Result of travelManager.startTravel(). onLocationChanged retries the call on each accepted
     * fix until it returns true.
     */
    private boolean isStartTravel;
    /**
     * Meters (distance send type) or characters of point text (size send type) added since the
     * last send trigger. A manual send_intent and reaching the travel's interval reset it to 0.
     */
    private int counterToStartService;


    /**
     * Only onShake matters here: it stores the force that the adaptive test in onLocationChanged
     * compares with premode.getAcceleration().
     */
    private AccelerometerListener accelerometerListener = new AccelerometerListener() {
        @Override
        public void onAccelerationChanged(float x, float y, float z) {}

        @Override
        public void onShake(float force) {
            acceleration = force;
        }
    };

    /**
     * Chooses the premode before any command arrives. The travel's premode id is used only if some
     * entry in premodes has that id; otherwise id 3 is used. For example, ids {1,2,3} with a
     * travel premode of 5 give 3, and a null current travel gives id 0, which falls back the same
     * way. The settings are loaded here because onStartCommand reads them at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        travelManager = App_Application.getInstance().getTravelManager();
        if (travelManager != null) {
            premodes = travelManager.getPremodes();
            currentTravel = travelManager.getCurrentTravel();

            boolean isAvailableMode = false;
            int premodeId = currentTravel != null ? currentTravel.getPreMode() : 0;
            if (premodes != null) {
                for (TravelManager.Premode premode : premodes) {
                    if (premode.getId() == premodeId) {
                        isAvailableMode = true;
                        break;
                    }
                }
            }
            premode = isAvailableMode ? travelManager.getPremodeById(premodeId) : travelManager.getPremodeById(3);
        }
        if (LinearAcceleration.isSupported(getApplicationContext())){
            LinearAcceleration.configure_calibration(9.8f);
            isAccelerateSupport = true;
            if (!LinearAcceleration.isListening()) {
                LinearAcceleration.startListening(accelerometerListener);
            }
        }

        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        Logger.i(TAG, "OnCreate", false);
    }

    /**
     * Arithmetic mean of speedList, e.g. [10, 20, 30] gives 20. An empty list gives 0.0/0, which
     * is NaN, so the only caller checks that the size is not 0 first.
     */
    private double getAvgSpeed() {
        double sumSpeed = 0;
        for (double speed : speedList) {
            sumSpeed = sumSpeed + speed;
        }
        return sumSpeed / speedList.size();
    }



    /**
     * Runs for every start request, including the sticky restart. It posts the waiting
     * notification, then either stops (no TravelManager, or GPS off and no UI) or resets all
     * tracking state, registers serviceReceiver and calls _startService. Listener callbacks read
     * that state, so _startService must come last.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.i(TAG, "onStartCommand. startId = " + startId, true);

        // Foreground is always entered on O and later, and also when the is_foreground preference
        // is set, before any other work is done.
        if (settings.getBoolean("is_foreground", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notifyintent = new Intent(this, LiveGPSTracker.class);
            startForeground(NOTIFICATION_ID,
                    CustomTools.get_notification(this,
                            notifyintent,
                            R.drawable.icon_yellow,
                            R.drawable.gps_indicator_large_yellow,
                            getText(R.string.notification_gps_wait).toString(),
                            "",
                            NOTIFICATION_ID_LIGHT,
                            false,
                            true));
        }

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // stopSelf only requests the stop; the method goes on, but the next block is skipped
        // because it requires a TravelManager.
        if (travelManager == null) {
            if (settings.getBoolean("is_foreground", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        }

        if (travelManager != null && currentTravel != null) {
            isStartTravel = travelManager.startTravel();
            int sendType = currentTravel.getSendType();
            // Send type 0 uses a repeating alarm of getIntervalInMinutes() * 60000 ms (15 minutes
            // gives 900000). Types 1 and 2 are counted per point in onLocationChanged. Any other
            // value sets nothing here, and type 3 is also left out of the send in onDestroy.
            switch (sendType) {
                case 0 :
                    int minuteInterval = currentTravel.getIntervalInMinutes();
                    Intent runIntent = new Intent(getApplicationContext(), SendTravelReceiver.class);
                    // Every send path in this class needs non-empty pref_lgt_login and
                    // pref_lgt_passwd; without them no alarm is set.
                    if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                        CustomTools.start_alarm(getApplicationContext(), runIntent, "Send track", 14, minuteInterval * 60000);
                    }
                    break;
                case 1 :
                    isDistanceInterval = true;
                    break;
                case 2 :
                    isSizeInterval = true;
                    break;
                default:
                    break;
            }

            isnogpsstopping = false; // по подразбиране го задаваме на false

            isActivityEnabled = false;

            forceStop = false; // по поадразбиране, ако в интентите не стане ясно, записваме false

            checktimecounter = 0;

            // On a START_STICKY restart the intent is null, and a start without extras has null
            // getExtras(). The caught NullPointerException leaves isActivityEnabled false in both
            // cases.
            try {
                // проверяваме интента с кой е стартиран сървиса дали има записано текущ статус на дейтелноста
                isActivityEnabled = intent.getExtras().getBoolean("isActivityStarted");
                Logger.i(TAG, "activity state - " + String.valueOf(isActivityEnabled), false);
            } catch (NullPointerException e) { }

            // With GPS off, no listeners are registered. With no UI open, the activity is launched
            // with event no_gps_intent and the service stops with forceStop set. With a UI open,
            // only a no_gps_intent broadcast is sent and the service keeps running idle.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.i(TAG, "GPS provider not enabled", true);
                isnogpsstopping = true; // показва, че е изключен сензора за гпс

                if (!isActivityEnabled) {
                    Intent mIntent = new Intent(this.getBaseContext(), LiveGPSTracker.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("event", "no_gps_intent");
                    getApplication().startActivity(mIntent);
                    forceStop = true;
                    stopSelf();

                } else {
                    Intent update_act_intent = new Intent();
                    update_act_intent.setAction("no_gps_intent");
                    sendBroadcast(update_act_intent);
                }
            } else {
                Logger.i(TAG, "GPS provider enabled", true);

                res = this.getBaseContext().getResources();
                absulutPath = settings.getString("prefs_app_folder", "") + "/Trips/";

                //get NotificationManager
                mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // set GPS Criteria
                locationCriteria = new Criteria();
                locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                locationCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                locationCriteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
                locationCriteria.setPowerRequirement(Criteria.POWER_HIGH);
                locationCriteria.setAltitudeRequired(true);
                locationCriteria.setSpeedRequired(true);
                locationCriteria.setCostAllowed(true);
                locationCriteria.setBearingRequired(true);

                // These are the commands handled by serviceReceiver. RECEIVER_NOT_EXPORTED means
                // only broadcasts from this app reach it, so the activity drives the service
                // through them.
                IntentFilter intentFilter = new IntentFilter("send_intent");
                intentFilter.addAction("close_intent");
                intentFilter.addAction("create_point_intent");
                intentFilter.addAction("point_with_text_intent");
                intentFilter.addAction("photo_point_intent");
                intentFilter.addAction("save_pntcoord_intent");
                intentFilter.addAction("cancel_point_intent");
                intentFilter.addAction(THREAD_STOPED_INTENT);
                intentFilter.addAction(ACTIVITY_STOPED_INTENT);
                intentFilter.addAction(ACTIVITY_STARTED_INTENT);
                intentFilter.addAction(COORDS_FOR_SMS_INTENT);
                intentFilter.addAction("frgrnd_mode_intent");
                intentFilter.addAction("write_cache_travel");
                // The device-idle action only exists from M on, so it is added to the filter only
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                }

                ContextCompat.registerReceiver(this, serviceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

                // Clears the cached coordinate strings from any earlier session before tracking
                // starts.
                settings_editor.putString("tempcoordstr", "");
                settings_editor.putString("lastcoordstr", "");
                settings_editor.commit();

                oldlat = 0.0;
                oldlon = 0.0;
                sendrequest = false;
                firststart = true;
                // isUnavailable starts true, so no point is written until a fix event or a fresh
                // location marks GPS as available.
                isUnavailable = true; // флаг GPS не отговаря
                isMetresCount = false; // флаг за подсчет на дължината
                isFileSizeCount = false; // флаг за подсчет на размерите на файла
                isThreadStarted = false; // флаг за проверка работи ли нишката
                is_point_creation_process = false; // флаг за проверка - работи ли процеса по записа на точка
                timer = null;
                state = -1;
                prorezhivanie = -1;
                countermetres = 0;
                distance = 0;

                // When nozero is absent or false, the session distance and time counters are set
                // to 0. When it is set, the counters are kept this once and the flag is removed,
                // so the next start resets them again.
                if (!settings.getBoolean("nozero", false)) {
                    settings_editor.putInt("localwaydistance", 0); // Трасе сега
                    settings_editor.putInt("localwaytime", 0); // експлоатационно време сега
                    settings_editor.commit();
                } else {
                    settings_editor.remove("nozero");
                    settings_editor.commit();
                }

                color = R.drawable.indicator_yellow;

                // Called only after every flag above is reset and the receiver is registered,
                // because the callbacks it installs read these fields.
                _startService();
            }
        }

        // START_STICKY makes the system recreate the service after it is killed, delivering a null
        // intent, which the extras lookup above already handles.
        return START_STICKY;
    }

    /**
     * Cleanup runs in this order: listeners and timer, a final track point, the way-time minute,
     * then stopping the travel and alarms, scheduling an upload per the prefs_track preference,
     * stopping the accelerometer, and cancelling notifications.
     */
    @Override
    public void onDestroy() {
        Logger.v(TAG, "Destroy", false);
        // With forceStop or isnogpsstopping, nothing was registered in onStartCommand, so
        // unregistering is skipped. A forced stop only records not_restart.
        if (!forceStop) {
            if (!isnogpsstopping) {
                if (lm != null) {
                    lm.removeUpdates(this);
                    // Only one of the two status hooks is ever registered (the GNSS callback from
                    // N on, the GpsStatus listener before), so only the matching one is removed.
                    if (gnss_callback != null) {
                        lm.unregisterGnssStatusCallback(gnss_callback);
                    } else if (status_listener != null) {
                        lm.removeGpsStatusListener(status_listener);
                    }
                }
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; catching it keeps destruction going.
                try {
                    unregisterReceiver(serviceReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StopWayTimeTimer();

                // The last known coordinates are saved only while GPS was available, so a lost
                // signal does not overwrite the lostlat and lostlon stored when it was lost.
                if (!isUnavailable) {
                    SaveLastKnownCoord();
                }
                settings_editor.putString("tempcoordstr", "");
                settings_editor.putString("lastcoordstr", "");
                settings_editor.commit();

                if (settings.getBoolean("is_foreground", false)) {
                    stopForeground(true);
                }
            }
        } else {
            settings_editor.putBoolean("not_restart", true);
            settings_editor.commit();
        }

        // Writes one more track point at the last fix, stamped with the current time, so the track
        // ends where the device was last seen even if the thresholds had not fired.
        if (last_location != null) {
            //записваме трасето
            TravelManager.TravelPoint point = new TravelManager.TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0); // не знаем дали е изпратен
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else {
                point.setBeginSection(0);
            }
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                // The battery level arrives as a string; a value that is not a number is recorded
                // as 100.
                int charge = Integer.valueOf(Commons.getBatteryLevel(getApplicationContext()));
                point.setCharge(charge);
            } catch (NumberFormatException e) {
                point.setCharge(100);
            }
            long time = System.currentTimeMillis();
            point.setmDate(TravelManager.getDateFieldFormat(time));
            point.setmTime(TravelManager.getTimeFieldFormat(time));
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            // getRawOffset excludes daylight saving, and the int division truncates before
            // Math.round sees it. For example, 7200000 ms gives 2, and 19800000 ms (5.5 h) gives
            // 5.
            int utc = Math.round(tz.getRawOffset() / (1000 * 60 * 60));
            point.setUtc(utc);
            point.setUnixtime(time / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            // HDOP is derived from accuracy as accuracy / 8; for example, 16 m gives 2.0.
            point.setHdop(last_location.getAccuracy() / 8);
            point.setPointType(0);
            point.setImageFile("");
            point.setIconPoint(0);
            point.setNamePoint("");
            point.setDescPoint("");
            travelManager.writePoint(point);

            // Adds the time since the last written point, then turns at most one full minute into
            // counters. For example, 150000 ms leaves 90000 and adds 1 to allwaytime and
            // localwaytime.
            if (oldLocation != null) {
                synchronized (this) { trackTime += last_location.getTime() - oldLocation.getTime(); }
            }
            if (trackTime >= 60000) {
                trackTime = trackTime - 60000; // убираме една минута
                int allwaytimeval = settings.getInt("allwaytime", 0) + 1;
                settings_editor.putInt("allwaytime", allwaytimeval);
                int localwaytime = settings.getInt("localwaytime", 0) + 1;
                settings_editor.putInt("localwaytime", localwaytime);
                settings_editor.commit();

                if (isActivityEnabled) {
                    Intent update_act_intent = new Intent();
                    update_act_intent.setAction("lgt_update_activity_intent");
                    update_act_intent.putExtra("allwaytimeval", allwaytimeval);
                    update_act_intent.putExtra("localwaytimeval", localwaytime);
                    update_act_intent.putExtra("satcount", satCount);
                    sendBroadcast(update_act_intent);
                }
            }
        }

        if (travelManager != null) {
            travelManager.stopTravel();
        }

        // Stopping alarm for sending travel
        Intent runIntent = new Intent(getApplicationContext(), SendTravelReceiver.class);
        CustomTools.stop_alarm(getApplicationContext(), runIntent, "Send Service");
        if (travelManager != null) {
            travelManager.invalidate();
        }

        // With prefs_track "1" an upload is started at once and an alarm is set. With "2" it
        // starts only on Wi-Fi; otherwise send_service_wifi is stored. Any other value, or send
        // type 3, sends nothing.
        if (currentTravel != null && currentTravel.getSendType() != 3) {
            // Starting send track
            String stateSend = settings.getString("prefs_track", "1");
            if (stateSend.equals("1")) {

                if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                    Intent intent = new Intent(SendTravelService.SEND_SERVICE_INTENT);
                    intent.putExtra("command", "start");
                    sendBroadcast(intent);

                    CustomTools.start_alarm(getApplicationContext(), runIntent, "Send track", 13, 3);
                }
            } else if (stateSend.equals("2")) {
                int status = NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext());
                if (status == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {
                    if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {

                        Intent intent = new Intent(SendTravelService.SEND_SERVICE_INTENT);
                        intent.putExtra("command", "start");
                        sendBroadcast(intent);

                        CustomTools.start_alarm(getApplicationContext(), runIntent, "Send track", 13, 3);
                    }
                } else {
                    settings.edit().putBoolean("send_service_wifi", true).commit();
                }
            }
        }
        // Stop listening acceleration
        if (LinearAcceleration.isListening()) {
            LinearAcceleration.stopListening();
        }

        // cancelAll removes every notification this app has posted, including the plain one posted
        // under NOTIFICATION_ID_LIGHT.
        NotificationManager notificationManager;
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * With an external GPS no satellite listener is installed, so satCount stays 0 and fixes pass
     * the gate in onLocationChanged only through pref_external_gps. Updates are then requested
     * from the GPS provider and the way-time timer starts.
     */
    private void _startService() {
        Logger.i(TAG, "startService", true);
        // поставяме listener
        if (!settings.getBoolean("pref_external_gps", false)) {
            status_listener = new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event) {
                    // If fine location permission is revoked while running, any status event stops
                    // the service before getGpsStatus could be called without permission.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        StopServiseIntent();
                        return;
                    }
                    // Before N the count is rebuilt from getGpsStatus by counting satellites with
                    // usedInFix. From N on the value prepared by gnss_callback is used.
                    int sts = gnssSatCount; // брой използвани сателити (from N on counted by gnss_callback)

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        sts = 0;
                        for (GpsSatellite gpsS : lm.getGpsStatus(null).getSatellites()){
                            if (gpsS.usedInFix()){
                                sts++;
                            }
                        }
                    }

                    satCount = sts;

                    switch (event) {
                        // GPS start resets to the yellow waiting state and sets beginSection to 1,
                        // so the next written point opens a new section.
                        case GpsStatus.GPS_EVENT_STARTED:
                            Logger.e(TAG, "Started!", true);
                            update_notification(R.drawable.icon_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString());
                            color = R.drawable.indicator_yellow;
                            enable = true;
                            beginSection = 1;
                            if (is_wakeup_doze) {
                                if (satCount > 3) {
                                    color = R.drawable.indikator;
                                    isUnavailable = false;
                                    is_wakeup_doze = false;
                                    update_notification(R.drawable.icon, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());
                                }
                            }
                            UpdateActivity();
                            break;
                        // GPS stop saves the last known coordinates before marking GPS
                        // unavailable; the red notification is posted only if it was available.
                        case GpsStatus.GPS_EVENT_STOPPED:
                            Logger.e(TAG, "Stopped", true);
                            color = R.drawable.indicator_red;
                            if (!isUnavailable) {
                                update_notification(R.drawable.icon_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());
                            }
                            SaveLastKnownCoord();
                            isUnavailable = true;
                            enable = false;
                            oldlat = 0.0;
                            oldlon = 0.0;
                            UpdateActivity();
                            break;
                        // The green colour needs more than 3 satellites, while the green
                        // notification and the new section are triggered only by the move out of
                        // unavailability.
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            Logger.e(TAG, "First Fix/ Refix", true);
                            if (satCount > 3) {
                                color = R.drawable.indikator;
                            }
                            if (isUnavailable) {
                                beginSection = 1;
                                update_notification(R.drawable.icon, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());
                            }
                            isUnavailable = false;
                            enable = true;
                            has_gps_fix = true;
                            UpdateActivity();
                            break;

                        // Freshness is judged from the elapsed-realtime stamp of the last fix. A
                        // fix 4 s old counts as current and turns GPS available once. One 12 s old
                        // expires it once: the coordinates are saved, the state goes yellow and
                        // unavailable, and has_gps_fix is cleared. Nothing happens before the
                        // first fix.
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            if (last_location != null) {
                                if ((SystemClock.elapsedRealtime() - last_location_millis) < (10 * 1000)) {
                                    // fix has been aquired since delta < 10 sec
                                    if (!has_gps_fix) {
                                        Logger.e(TAG, "Fix Acquired", true);
                                        if (satCount > 3) {
                                            color = R.drawable.indikator;
                                        }
                                        if (isUnavailable) {
                                            update_notification(R.drawable.icon, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());
                                        }
                                        isUnavailable = false;
                                        enable = true;
                                        UpdateActivity();
                                    }
                                    has_gps_fix = true;
                                } else {
                                    // fix has expired since delta > 10 sec
                                    if (has_gps_fix) {
                                        Logger.e(TAG, "Fix Lost (expired)", true);
                                        color = R.drawable.indicator_yellow;
                                        if (!isUnavailable) {
                                            update_notification(R.drawable.icon_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_lost).toString());
                                        }
                                        SaveLastKnownCoord();
                                        isUnavailable = true;
                                        enable = false;
                                        oldlat = 0.0;
                                        oldlon = 0.0;
                                        UpdateActivity();
                                    }

                                    has_gps_fix = false;
                                }
                            }
                            break;
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // GpsStatus is not served to apps that target S and later: the same events from GnssStatus
                gnss_callback = new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                        status_listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
                    }

                    @Override
                    public void onStopped() {
                        status_listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        status_listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Counts the used satellites before forwarding, because the shared
                        // listener reads gnssSatCount rather than the status object.
                        gnssSatCount = usedInFix(status);
                        status_listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                    }
                };
                lm.registerGnssStatusCallback(gnss_callback);
            } else {
                lm.addGpsStatusListener(status_listener);
            }
        }

        // Asks for at most one fix per 1000 ms with no minimum distance, so the thresholds in
        // onLocationChanged decide what is kept.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        if (currentTravel != null) {
            state = currentTravel.getSendType();
        }

        StartWayTimeTimer();
    }

    /** The satellites used in the fix (GnssStatus, from N on). */
    static int usedInFix(GnssStatus status) {
        // Walks satellite indices 0 to getSatelliteCount() - 1 and counts those flagged as used;
        // for example, 12 visible with 7 used returns 7.
        int sts = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            if (status.usedInFix(i)) {
                sts++;
            }
        }
        return sts;
    }

    /**
     * Pushes only the satellite count and indicator colour, and only while the activity has
     * reported itself started.
     */
    private void UpdateActivity() {
        if (isActivityEnabled) { // Проверяем, стартирала ли программата
            Logger.i(TAG, "onStatusChanged; send intent", false);

            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("color", color);
            sendBroadcast(update_act_intent);
        }
    }

    // Метод, преключающий типа нотификации
    private void update_notification(int indicator_id, int large_indicator_id, String show_text) {
        // With the notification-icon preference on and is_foreground off, O and later re-enter
        // foreground with the new icons, while older versions post a plain notification through
        // mNM. Otherwise the foreground notification is replaced when is_foreground is set, which
        // defaults to true on O and later. In every other case the current notification is left as
        // it is.
        if (settings.getBoolean("pref_notification_icon", false) && !settings.getBoolean("is_foreground",false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
                Intent notifyintent = new Intent(this, LiveGPSTracker.class);
                startForeground(NOTIFICATION_ID,
                        CustomTools.get_notification(this,
                                notifyintent,
                                indicator_id,
                                large_indicator_id,
                                show_text,
                                "",
                                NOTIFICATION_ID_LIGHT,
                                false,
                                true));
            } else {
                Intent notifyintent = new Intent(this, LiveGPSTracker.class);
                CustomTools.ShowNotification(
                        this, notifyintent, mNM,
                        indicator_id,
                        large_indicator_id,
                        show_text, "",
                        NOTIFICATION_ID_LIGHT,
                        false, true);
            }
        } else if (settings.getBoolean("is_foreground", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            stopForeground(true);
            Intent notifyintent = new Intent(this, LiveGPSTracker.class);
            startForeground(NOTIFICATION_ID,
                    CustomTools.get_notification(this,
                            notifyintent,
                            indicator_id,
                            large_indicator_id,
                            show_text,
                            "",
                            NOTIFICATION_ID_LIGHT,
                            false,
                            true));
        }
    }

    /**
     * On O and later the service leaves foreground before stopping, matching the way it entered
     * foreground in onStartCommand.
     */
    private void StopServiseIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Fills savelat and savelon for a point to be created later. Place 1 uses the GPS provider's
     * last known location and leaves the previous values if there is none. Place 0 takes the
     * stored lostlat and lostlon and moves each by a random offset, or clears both if either is 0
     * or unparsable. Any other place changes nothing.
     */
    private void SavePointCoordinates(int coords_place) {
        Logger.i(TAG, "save point coordinates", true);
        if (coords_place == 1) { // fine - запишем последние известни координаты
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                StopServiseIntent();
                return;
            }
            if (lm != null) {
                Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    savelat = String.valueOf(location.getLatitude());
                    savelon = String.valueOf(location.getLongitude());
                }
            }
        } else if (coords_place == 0) { // последните запазени координати с произволно отместване
            double lat = 0, lon = 0;

            try {
                lat = Double.valueOf(settings.getString("lostlat", "0.0"));
            } catch (NumberFormatException e) {}

            try {
                lon = Double.valueOf(settings.getString("lostlon", "0.0"));
            } catch (NumberFormatException e) {}

            // A missing or unparsable stored value stays 0, and then both fields are cleared
            // instead of placing a point at the equator or the prime meridian.
            if (lat != 0 && lon != 0) {
                double offset_lat = GetRandomOffset();
                double offset_lon = GetRandomOffset();

                lat = lat + offset_lat;
                lon = lon + offset_lon;
                savelat = String.valueOf(lat);
                savelon = String.valueOf(lon);
                Logger.i(TAG, "savelat = " + savelat + "; savelon = " + savelon, false);
                settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
                settings_editor.commit();
            } else {
                savelat = "";
                savelon = "";
            }
        }
    }

    /**
     * Returns a magnitude from 0.0001 up to, but not including, 0.0005 with a random sign. For
     * example, nextDouble 0.5 gives 0.0001 + 0.0002 = 0.0003, negated when nextInt(2) returns 1.
     */
    private double GetRandomOffset() {
        Random rnd = new Random();
        double offset = rnd.nextDouble(); // в интервала от 0 до 1

        int sign = new Random().nextInt(2);

        if (sign == 1) {
            sign = -1;
        } else {
            sign = 1;
        }
        offset = (0.0001 + offset * 0.0004) * sign;
        return offset;
    }

    /**
     * Appends one comma-separated waypoint line to points.wpt under absulutPath. The four header
     * lines are written only when the file did not exist, then a success toast is broadcast.
     * IOException is only logged.
     */
    private void CreatePoint(String pointname, String point_descr, String lat, String lon) {
        Logger.i(TAG, "Create Point", true);
        File pntFile = new File(absulutPath + "points.wpt");
        String tData = "";
        if (!pntFile.exists()) {
            try {
                this.openFileOutput("points.wpt", Context.MODE_PRIVATE);
            } catch (IOException e) {
                Logger.e(TAG, "", e, true);
            }
            tData = "OziExplorer Waypoint File Version 1.1\n"
                    + "WGS 84\n"
                    + "Reserved 2\n"
                    + "magellan\n";
        }

        int SVal = 2; // индикатор за тип на точка
        String note = point_descr;

        long numday = 25570;
        double TCreated = 0;
        FileOutputStream fStream;

        try {
            fStream = new FileOutputStream(pntFile, true);


            // Commas in the name become spaces because commas separate the fields of the line.
            pointname = pointname.contains(",") ? pointname.replaceAll(",", " ") : pointname;

            String PointId = "-1";
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            long mTimekMillis = System.currentTimeMillis();
            TimeZone mTimeZone = cal.getTimeZone();
            int mGMTOffset = mTimeZone.getOffset(mTimekMillis);
            // Keeps only whole hours of the current offset, in seconds: 19800000 ms becomes 5 h,
            // which is 18000 s.
            mGMTOffset = mGMTOffset / 1000 / 60 / 60 * 3600;
            // Converts to days: (Unix seconds + offset seconds + 25570 days in seconds) / 86400.
            // For example, Unix 0 with offset 0 gives 25570.0.
            TCreated = (double) (date.getTime() / 1000) + mGMTOffset + numday * 24 * 60 * 60;
            TCreated = TCreated / (24 * 60 * 60);

            String wptString = PointId + "," + pointname + "," + lat + "," + lon + ","
                    + String.valueOf(TCreated) + ", "
                    + SVal + ", 1, 3, 0, 65535," + note + ", 0, 0, 0, -777, 6, 0,17,0,10.0,2,,,\n";
            if (!"".equals(tData)) {
                tData = tData + wptString;
            } else {
                tData = wptString;
            }

            byte b[] = tData.getBytes();
            fStream.write(b);
            fStream.flush();
            fStream.close();

            String monstr = getText(R.string.tracker_point_created1) + " " + pointname + " " +  getText(R.string.tracker_point_created2);

            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("text", monstr);
            update_act_intent.putExtra("toast", true);
            sendBroadcast(update_act_intent);

            Logger.v(TAG, "Point " + pointname + " created", true);

        } catch (IOException e) {
            Logger.e(TAG, "", e, true);
        }
    }

    /**
     * Stores the GPS provider's last known position as lostlat and lostlon with the current time,
     * for SavePointCoordinates place 0. With no last known location the caught
     * NullPointerException leaves 0, and nothing is stored.
     */
    private void SaveLastKnownCoord() {
        double lat = 0, lon = 0;
        if (lm != null) {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        StopServiseIntent();
                        return;
                    }
                    lat = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
                    lon = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
                } catch (NullPointerException e) {}

                if (lat != 0 && lon != 0) {
                    settings_editor.putString("lostlat", String.valueOf(lat));
                    settings_editor.putString("lostlon", String.valueOf(lon));
                    settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
                    settings_editor.commit();
                }
            }
        }
    }

    /**
     * Every 10 s, after a first 10 s delay, moves one full minute out of trackTime into the
     * allwaytime and localwaytime preferences and tells an open UI. It runs on the Timer's own
     * thread and synchronizes on the service, the same monitor used where trackTime grows. For
     * example, 75000 ms becomes 15000 with each counter +1.
     */
    private void StartWayTimeTimer() {
        waytimecounter = new Timer();
        waytimecounter.schedule(
                new TimerTask() {
                    public void run() {
                        synchronized (GPSService.this) {
                        if (trackTime > 60000) {
                            trackTime = trackTime - 60000; // убираме една минута
                            int allwaytimeval = settings.getInt("allwaytime", 0) + 1;
                            settings_editor.putInt("allwaytime", allwaytimeval);
                            int localwaytime = settings.getInt("localwaytime", 0) + 1;
                            settings_editor.putInt("localwaytime", localwaytime);
                            settings_editor.commit();
                            Logger.i("GPSService", "TimerTask trackTime: " + trackTime, true);
                            if (isActivityEnabled) {
                                Intent update_act_intent = new Intent();
                                update_act_intent.setAction("lgt_update_activity_intent");
                                update_act_intent.putExtra("satcount", satCount);
                                update_act_intent.putExtra("allwaytimeval", allwaytimeval);
                                update_act_intent.putExtra("localwaytimeval", localwaytime);
                                sendBroadcast(update_act_intent);
                            }
                        }
                        }
                    }
                },
                10000,
                10000
        );
    }

    /**
     * Cancels and drops the timer so that a later StartWayTimeTimer cannot leave two of them
     * running.
     */
    private void StopWayTimeTimer() {
        if (waytimecounter != null) {
            waytimecounter.cancel();
            waytimecounter = null;
        }
    }

    /**
     * Each fix passes three gates (enough satellites or an external GPS, non-zero in-range
     * coordinates, GPS available) and then the premode thresholds. A point is written only when a
     * threshold fires. Writing one updates trackTime, the section flag, the send counters,
     * oldLocation and the distance preferences. The UI gets speed and position for every in-range
     * fix.
     */
    @Override
    public void onLocationChanged(Location loc) {

        // When the application holds a TravelManager and the current travel is active, this hands
        // off to Commons.stop_tracker. Without one, the service stops if storage write permission
        // is missing. Execution then goes on either way.
        if (App_Application.getInstance().getTravelManager() != null) {
            Logger.v(TAG, "App travel manager is selected", false);
            if (travelManager != null && currentTravel != null && currentTravel.getActive() == 1) {
                Commons.stop_tracker(getApplicationContext(), TAG);
            }
        } else {
            Logger.v(TAG, "App travel manager is null", false);
            if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (settings.getBoolean("is_foreground", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                stopSelf();
            }
        }

        // At least 3 used satellites are required unless an external GPS is configured, since that
        // case has no satellite count.
        if (loc != null && (satCount >= 3 || settings.getBoolean("pref_external_gps", false))) {
            if (!isStartTravel) {
                isStartTravel = travelManager.startTravel();
            }

            TravelManager.TravelPoint point = new TravelManager.TravelPoint();
            String newline = "";

            // ако сме с външен гпс и е първото стартиране
            if ((settings.getBoolean("pref_external_gps", false))
                && (firststart)) {
                Logger.i(TAG, "external gps, first start", true);
                color = R.drawable.indikator;
                isUnavailable = false;
                enable = true;
                UpdateActivity();

                update_notification(R.drawable.icon, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());
            }

            last_location_millis = SystemClock.elapsedRealtime()  ;
            last_location = loc;

            boolean saverequest;
            double lat = 0, lon = 0;

            try {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            } catch (NumberFormatException e) {
                Logger.e(TAG, "", e, true);
            }

            // Zero latitude or longitude and out-of-range values are dropped before anything is
            // stored or sent.
            if (lat != 0 && lon != 0 && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
                String gpslat = String.valueOf(lat);
                String gpslon = String.valueOf(lon);

                double speedval = 0.0;// в м/сек

                try {
                    speedval = loc.getSpeed(); // in m/s
                    BigDecimal bigD = new BigDecimal(speedval / 0.514); // във възли
                    bigD.setScale(2, BigDecimal.ROUND_UP).doubleValue();
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "Location lon NumberFormatException", e, true);
                }

                // Altitude is rounded away from zero to two decimals: 123.451 becomes 123.46 and
                // -5.001 becomes -5.01.
                double alt = 0;
                try {
                    BigDecimal bigD = new BigDecimal(loc.getAltitude());
                    bigD = bigD.setScale(2, BigDecimal.ROUND_UP); // закръглена до стотни
                    alt = bigD.doubleValue();
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "", e, true);
                } catch (NullPointerException e) {
                    Logger.e(TAG, "", e, true);
                }
                newline += gpslon + "," + gpslat + "," + alt + "\n";
                Logger.v(TAG, newline, false);
                // Meters from the last written point, rounded up to an integer: 12.2 becomes 13.
                // On the very first fix oldLocation is this fix, so the distance is 0.
                int distance = 0;
                if (oldLocation == null) oldLocation = loc;
                try {
                    if (oldLocation != null) {
                        distance = new BigDecimal(TravelManager.distanceBetween(oldLocation, loc)).setScale(0, BigDecimal.ROUND_UP).intValue();
                    }
                } catch (IllegalArgumentException e) {}

                if (!LinearAcceleration.isSupported(getApplicationContext())) {
                    acceleration = premode.getAcceleration() + 1;
                }
                // Bearing change folded into 0..180: bearings 350 and 10 differ by 340, which
                // becomes 20.
                int angleDiff = (int)Math.abs(loc.getBearing() - oldLocation.getBearing());
                if (angleDiff > 180) {
                    angleDiff = 360 - angleDiff;
                }
                Logger.i(TAG, "speed:" + Math.round(loc.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(loc.getBearing()) + "; difference:" + angleDiff, true);
                if ((!sendrequest) && (!isUnavailable)) {
                    // Every five minutes of fix time, the premode becomes the one whose speed lies
                    // closest below the average sample speed. With speeds 5, 20 and 60 and an
                    // average of 35 it picks 20; with an average of 3 none is below and the
                    // premode stays. Samples over 1 km/h are always kept, those up to 1 km/h only
                    // with acceleration above 0, and 0 never.
                    if ((currentTravel != null && currentTravel.getSwitchPremode() == 1)) {

                        if (modeTime == 0) {
                            modeTime = loc.getTime();
                        }

                        if ((loc.getTime() - modeTime) >= (5 * 60 * 1000)) {
                            if (speedList.size() != 0) {
                                double avgSpeed = getAvgSpeed();
                                if (premodes != null) {
                                    String oldPremode = premode.getName();
                                    double min_diff = 10000;
                                    for (TravelManager.Premode prmd : premodes) {
                                        if (avgSpeed > prmd.getSpeed()) {
                                            double cur_diff = Math.abs(prmd.getSpeed() - avgSpeed);
                                            if (min_diff > cur_diff) {
                                                min_diff = Math.abs(prmd.getSpeed() - avgSpeed);
                                                premode = prmd;
                                            }
                                        }
                                    }
                                    if (!oldPremode.equals(premode.getName())) {
                                        Logger.i("GPSService", "Premode was changed. Average speed: " + avgSpeed + "Premode: " + premode.getParams(), true);
                                    } else {
                                        Logger.i("GPSService", "Premode not changed. Average speed: " + avgSpeed + "Premode: " + premode.getParams(), true);
                                    }
                                }
                                speedList.clear();
                            }
                            modeTime = loc.getTime();
                        }
                        if (loc.getSpeed() * 3.6 > 1) {
                            speedList.add(loc.getSpeed() * 3.6);
                        } else if (loc.getSpeed() * 3.6 > 0 && loc.getSpeed() * 3.6 <= 1) {
                            if (acceleration > 0) {
                                speedList.add(loc.getSpeed() * 3.6);
                            }
                        }
                    }

                    // Logs only the first reason that applies; the save test below uses the same
                    // conditions.
                    if ((angleDiff > premode.getAngle() && acceleration > premode.getAcceleration() && ((loc.getSpeed() * 3.6) > premode.getSpeed()))) {
                        Logger.i("LGTA_GPSService", "Save track point adaptive. Speed:" + Math.round(loc.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(loc.getBearing()) + "; difference:" + angleDiff + "; distance:" + distance +
                                "time:" + (loc.getTime() - oldLocation.getTime()) / 1000, true);
                    } else if (distance > premode.getLength()) {
                        Logger.i("LGTA_GPSService", "Save track point distance. Speed:" + Math.round(loc.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(loc.getBearing()) + "; difference:" + angleDiff + "; distance:" + distance +
                                "time:" + (loc.getTime() - oldLocation.getTime()) / 1000, true);
                    } else if (((loc.getTime() - oldLocation.getTime()) / 1000) > premode.getTime()) {
                        Logger.i("LGTA_GPSService", "Save track point time. Speed:" + Math.round(loc.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(loc.getBearing()) + "; difference:" + angleDiff + "; distance:" + distance +
                                "time:" + (loc.getTime() - oldLocation.getTime()) / 1000, true);
                    } else if (firststart) {
                        Logger.i("LGTA_GPSService", "Save track point first. Speed:" + Math.round(loc.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(loc.getBearing()) + "; difference:" + angleDiff, true);
                    }

                    // A point is saved on a turn (angle, acceleration and speed all above the
                    // premode), on distance above getLength(), on whole seconds since the last
                    // point above getTime(), or on the first fix. With length 100 and time 60,
                    // moving 120 m saves by distance, and 40 m in 75 s saves by time.
                    if ((angleDiff > premode.getAngle() && acceleration > premode.getAcceleration() && ((loc.getSpeed() * 3.6) > premode.getSpeed())) || distance > premode.getLength()
                            || ((loc.getTime() - oldLocation.getTime()) / 1000) > premode.getTime() || firststart) {
                        synchronized (this) { trackTime += loc.getTime() - oldLocation.getTime(); }
                        Logger.i("GPSService", "Location time: " + (loc.getTime() - oldLocation.getTime()) + "tracTime: " + trackTime, true);

                        point.setChildCode(travelManager.getChildCode());
                        point.setSendId(0); // пока не известно отправить ли ее

                        // When a point opens a section its distance is set to 0, so the gap since
                        // the previous section is not added to the distance preferences or the
                        // send counter.
                        if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                            point.setBeginSection(beginSection); // 1 - начало сремента, 0 - вовтори или следващ
                            if (beginSection == 1) {
                                distance = 0;
                            }
                            beginSection = 0;
                        } else {
                            point.setBeginSection(0); // 1 - начало сремента, 0 - вовтори или следващ
                        }
                        point.setLatitude(lat);
                        point.setLongitude(lon);
                        point.setAzimuth(Math.round(loc.getBearing()));
                        point.setSpeed(speedval);
                        point.setAltitude(loc.getAltitude());
                        try {
                            int charge = Integer.valueOf(Commons.getBatteryLevel(getApplicationContext()));
                            point.setCharge(charge);
                        } catch (NumberFormatException e) {
                            point.setCharge(100);
                        }
                        long time = System.currentTimeMillis();
                        point.setmDate(TravelManager.getDateFieldFormat(time));
                        point.setmTime(TravelManager.getTimeFieldFormat(time));
                        Calendar cal = Calendar.getInstance();
                        TimeZone tz = cal.getTimeZone();
                        int utc = Math.round(tz.getRawOffset() / (1000 * 60 * 60));
                        point.setUtc(utc);
                        point.setUnixtime(time / 1000);
                        point.setSatCount(satCount);
                        point.setAccuracy(loc.getAccuracy());
                        point.setHdop(loc.getAccuracy() / 8);
                        point.setPointType(0);
                        point.setImageFile("");
                        point.setIconPoint(0);
                        point.setNamePoint("");
                        point.setDescPoint("");
                        travelManager.writePoint(point);

                        // Every written track point is also broadcast as Gson JSON under the
                        // "point" extra of the WritePoint action.
                        Intent intent = new Intent("com.app.LiveGPSTracker.WritePoint");
                        Gson gson = new Gson();
                        intent.putExtra("point", gson.toJson(point));
                        sendBroadcast(intent);

                        if (firststart) {
                            firststart = false;
                            distance = 0;
                        }

                        // Distance sends accumulate meters per written point. With a 1000 m
                        // interval, steps of 400, 400 and 300 reach 1100, which sets the alarm and
                        // resets the counter to 0.
                        if (isDistanceInterval) {
                            counterToStartService = counterToStartService + new BigDecimal(distance).setScale(0, BigDecimal.ROUND_UP).intValue();
                            if (currentTravel != null && counterToStartService >= currentTravel.getIntervalInMeters()) {
                                // Starting send track
                                Logger.i("GPSService", "Send by interval: counter=" + counterToStartService + " dist interval: " + currentTravel.getIntervalInMeters(), true);
                                counterToStartService = 0;
                                Intent runIntent = new Intent(getApplicationContext(), SendTravelReceiver.class);
                                if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                                    CustomTools.start_alarm(getApplicationContext(), runIntent, "Send track", 14, 1);
                                }
                            }
                        }

                        // Size sends accumulate the character length of each point's
                        // getFileString() until it reaches getIntervalInBytes().
                        if (isSizeInterval) {
                            counterToStartService = counterToStartService + point.getFileString().length();
                            if (currentTravel != null && counterToStartService >= currentTravel.getIntervalInBytes()) {
                                Logger.i("GPSService", "Send by size: counter=" + counterToStartService + " size interval: " + currentTravel.getIntervalInBytes(), true);
                                counterToStartService = 0;
                                Intent runIntent = new Intent(getApplicationContext(), SendTravelReceiver.class);
                                if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                                    CustomTools.start_alarm(getApplicationContext(), runIntent, "Send track", 14, 1);
                                }
                            }
                        }

                        // Moved only after a save, so the thresholds always measure from the last
                        // written point and not from the last fix.
                        oldLocation = loc; // обновяваме стойноста за старата локация

                        // записване на информацията за пробега
                        saverequest = (settings.getBoolean("pref_external_gps", false) && isUnavailable) ? false : true;
                        if (saverequest) {
                            int allwaydistance = settings.getInt("allwaydistance", 0);
                            int localwaydistance = settings.getInt("localwaydistance", 0);

                            Logger.i("Distance:", " " + allwaydistance +
                                    " local: " + distance +
                                    " satelites: " + satCount +
                                    " acc: " + loc.getAccuracy() + " speed: " + loc.getSpeed() +
                                    " old speed: " + oldLocation.getSpeed() +
                                    " way: " + oldLocation.getSpeed() * ((loc.getTime() - oldLocation.getTime()) / 1000), true);

                            // Adds this point's distance to both the lifetime and the session
                            // totals kept in preferences.
                            settings_editor.putInt("allwaydistance", allwaydistance + distance);
                            settings_editor.putInt("localwaydistance", localwaydistance + distance);
                            settings_editor.commit();
                        }
                    }
                } else {
                    // When thresholds are bypassed by sendrequest and GPS is available, the fix is
                    // appended to the tempcoordstr preference as "lon,lat,alt".
                    if (!isUnavailable) {
                        // добавяме точката към tempstr
                        String tempstr =  settings.getString("tempcoordstr", "");
                        tempstr = tempstr + newline;
                        settings_editor.putString("tempcoordstr", tempstr);
                        settings_editor.commit();
                        Logger.v(TAG, "tempstr: " + tempstr, false);
                    }
                }

                saverequest = (settings.getBoolean("pref_external_gps", false) && isUnavailable) ? false : true;

                // изпращаме на активитито данните за скоростта и сателитите

                if (saverequest) {
                    if (isActivityEnabled) {
                        // Speed is shown in km/h rounded up: 4.2 m/s is 15.12 km/h, which shows as
                        // 16.
                        BigDecimal bigD = new BigDecimal(loc != null ? speedval * 3.6 : 0);
                        bigD = bigD.setScale(0, BigDecimal.ROUND_UP);
                        int speedint_val = bigD.intValue();

                        Intent update_act_intent = new Intent();
                        update_act_intent.setAction("lgt_update_activity_intent");
                        update_act_intent.putExtra("gpsservice", true);
                        update_act_intent.putExtra("satcount", satCount);
                        update_act_intent.putExtra("id", R.id.tbl_speed);
                        update_act_intent.putExtra("text", String.valueOf(speedint_val));
                        update_act_intent.putExtra("distance", distance);
                        double lat_val = loc != null ? loc.getLatitude() : 0.0;
                        double lon_val = loc != null ? loc.getLongitude() : 0.0;
                        update_act_intent.putExtra("lat", lat_val);
                        update_act_intent.putExtra("lon", lon_val);
                        sendBroadcast(update_act_intent);
                    } else {
                        color = R.drawable.indikator;
                        enable = true;
                    }
                }
            }
        } else {
            Logger.v(TAG, "Location null", true);
        }
    } // onLocationChanged

    /**
     * Only an open UI is told; disabling the provider does not change isUnavailable here, the
     * status callbacks do that.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (isActivityEnabled) {
            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("color", R.drawable.indicator_red);

            sendBroadcast(update_act_intent);

            oldlat = 0.0;
            oldlon = 0.0;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (isActivityEnabled) {
            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("color", R.drawable.indikator);
            sendBroadcast(update_act_intent);
        }
    }

    /**
     * Acts only for an external GPS, which has no satellite events. Each status maps to a colour,
     * notification and availability just like the satellite events, and the result is sent to an
     * open UI. Android Q and later no longer invoke this callback.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.i(TAG, "onStatusChanged", false);
        if (settings.getBoolean("pref_external_gps", false)) {
            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            Logger.i(TAG, "onStatusChanged", false);
            if (status == LocationProvider.OUT_OF_SERVICE) {
                color = R.drawable.indicator_red;
                if (!isUnavailable) {
                    update_notification(R.drawable.icon_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());
                }
                isUnavailable = true;
                enable = false;
                oldlat = 0.0;
                oldlon = 0.0;

                SaveLastKnownCoord();
                Logger.v(TAG, "OUT_OF_SERVICE", false);
            }

            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                color = R.drawable.indicator_yellow;
                if (!isUnavailable) {
                    update_notification(R.drawable.icon_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_lost).toString());
                }
                isUnavailable = true;
                enable = false;
                oldlat = 0.0;
                oldlon = 0.0;

                SaveLastKnownCoord();
                Logger.v(TAG, "TEMPORARILY_UNAVAILABLE", false);
            }

            if (status == LocationProvider.AVAILABLE) {
                if (satCount > 3) {
                    color = R.drawable.indikator;
                }
                if (isUnavailable) {
                    update_notification(R.drawable.icon, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());
                }
                isUnavailable = false;
                enable = true;
                Logger.v(TAG, "AVAILABLE", false);
            }

            if (isActivityEnabled) {
                Logger.i("GPSService", "onStatusChanged; send intent", false);
                update_act_intent.putExtra("color", color);
                update_act_intent.putExtra("isenable", 0);
                update_act_intent.putExtra("enable", enable);
                sendBroadcast(update_act_intent);
            }
        }
    }

    /**
     * Dispatches the commands registered in onStartCommand. It runs on the main thread, like the
     * location callbacks, so the flags it changes are not raced by them.
     */
    BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("send_intent")) {
                Logger.i(TAG, "sent intent", true);

                counterToStartService = 0;

                // Пущаме алярма, отговорен за изпращане на трасето
                Intent runIntent = new Intent(getApplicationContext(), SendTravelReceiver.class);
                // The handmode extra is copied to the send alarm intent; the counter reset above
                // restarts distance or size counting after a manual send.
                runIntent.putExtra("handmode", intent.getExtras().getBoolean("handmode"));
                if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                    CustomTools.start_alarm(getApplicationContext(), runIntent, "Send track", 14, 1);
                }
            } // Обработка интента за прекратяване на работата на сървиса
            else if (intent.getAction().equals("close_intent")) {
                Logger.i(TAG, "close intent", true);

                StopServiseIntent();
            } // Обработка интента за създаване на точка с време
            else if (intent.getAction().equals("create_point_intent")) {
                Logger.i(TAG, "create point intent", true);

                // A time point is created only when a coord_place of 0 or more is given. The
                // position comes from saveTimePoint's own fallbacks, not from this value.
                if (intent.getIntExtra("coord_place", -1) >= 0) {
                    saveTimePoint();
                }
            } else if (intent.getAction().equals("point_with_text_intent")) {
                Logger.i(TAG, "create point with text intent", true);

                String name = intent.getStringExtra("NewPointName");
                String desc = intent.getStringExtra("NewPointDescr");
                int icon = intent.getIntExtra("Icon", 0);
                saveTextPoint(name, desc, icon);
            } else if (intent.getAction().equals("photo_point_intent")) {
                Logger.i(TAG, "create photo point", true);

                String PhotoPointName = intent.getStringExtra("name");
                String fileName = intent.getStringExtra("NewPointName");
                String PhotoPointDescr = intent.getStringExtra("desc");
                savePhotoPoint(fileName, PhotoPointName, PhotoPointDescr);
            }  // Обработка интента за записване на координатите на новата точка
            else if (intent.getAction().equals("save_pntcoord_intent")) {
                // Coordinates are prepared first and the flag is raised only for a valid place of
                // 0 or more.
                int coords_place = intent.getIntExtra("coord_place", -1);
                if (coords_place >= 0) {
                    SavePointCoordinates(coords_place);
                    is_point_creation_process = true;
                }
            } // Обработка интента за отказ за създаване на новата точка
            else if (intent.getAction().equals("cancel_point_intent")) {
                Logger.i(TAG, "cancel point intent", true);

                is_point_creation_process = false; // прекратяваме опита
                savelat = "";
                savelon = "";
            } // Обработка интента за спиране на нишката за изпращане на данните
            else if (intent.getAction().equals(THREAD_STOPED_INTENT)) {
                Logger.i(TAG, "stop thread intent", true);

                isThreadStarted = false;
                // Without a UI, the packet count and last-session text are held until
                // ACTIVITY_STARTED_INTENT forwards and clears them.
                if (!isActivityEnabled) {
                    packetValue = intent.getStringExtra("packetcount"); // прочитаме данните и ги добавяме в помошна стойност за да ги отразим когато активитито е стартирано
                    lastsession = intent.getStringExtra("lastsession");
                }
                boolean isSuccessSession = intent.getBooleanExtra("isSuccessSession", false);
            } // Обработка интента за стартиране на интерфейса на програмата
            else if (intent.getAction().equals(ACTIVITY_STARTED_INTENT)) {
                Logger.i(TAG, "activity start intent", true);

                // казваме, че сме стартирали активити и трябва да получаваме и пращаме данни към него
                isActivityEnabled = true;
                // One intent object is reused: any stored session and packet text is sent first,
                // each under its own view id, then the full indicator state and the way-time
                // counters.
                Intent update_act_intent = new Intent();
                update_act_intent.setAction("lgt_update_activity_intent");

                update_act_intent.putExtra("satcount", satCount);

                //обновяваме данните
                if (lastsession != null) {
                    update_act_intent.putExtra("id", R.id.list_date);
                    update_act_intent.putExtra("text", lastsession); // поствяме данните за елемента с id = R.id.list_date
                    sendBroadcast(update_act_intent);
                    lastsession = null;
                }

                if (packetValue != null) {
                    update_act_intent.putExtra("id", R.id.list_packets);
                    update_act_intent.putExtra("text", packetValue); // поствяме данните за елемента с id = R.id.list_packets
                    sendBroadcast(update_act_intent);
                    packetValue = null;
                }

                update_act_intent.putExtra("color", color);
                update_act_intent.putExtra("isenable", 0);
                update_act_intent.putExtra("enable", enable);
                Logger.i(TAG, String.valueOf(color) + "; " + String.valueOf(enable), false);
                int allwaytimeval = settings.getInt("allwaytime", 0);
                update_act_intent.putExtra("allwaytimeval", allwaytimeval);
                int localwaytime = settings.getInt("localwaytime", 0);
                update_act_intent.putExtra("localwaytimeval", localwaytime);
                update_act_intent.putExtra("distance", 0 + 1);

                sendBroadcast(update_act_intent);
            } // Обработка интента за спиране на интерфейса на програмата
            else if (intent.getAction().equals(ACTIVITY_STOPED_INTENT)) {
                Logger.i(TAG, "activity stop intent", true);

                isActivityEnabled = false;
            }
            else if (intent.getAction().equals(COORDS_FOR_SMS_INTENT)) {
            } else if (intent.getAction().equals("frgrnd_mode_intent")) {
                Logger.i(TAG, "foreground mode switch state", true);

                try {
                    // new_value true cancels the plain notification and enters foreground; false
                    // leaves foreground and reposts the same content as a plain notification. The
                    // content is green when has_gps_fix is set and yellow otherwise. If mNM was
                    // never assigned, the NullPointerException is caught and logged.
                    boolean new_state = intent.getBooleanExtra("new_value", false);
                    Notification notification = CustomTools.get_notification(GPSService.this,
                            new Intent(GPSService.this, LiveGPSTracker.class),
                            R.drawable.icon_yellow,
                            R.drawable.gps_indicator_large_yellow,
                            GPSService.this.getText(R.string.notification_gps_lost).toString(),
                            "",
                            NOTIFICATION_ID_LIGHT,
                            false,
                            true);
                    if (!has_gps_fix) {
                        notification = CustomTools.get_notification(GPSService.this,
                                new Intent(GPSService.this, LiveGPSTracker.class),
                                R.drawable.icon_yellow,
                                R.drawable.gps_indicator_large_yellow,
                                GPSService.this.getText(R.string.notification_gps_lost).toString(),
                                "",
                                NOTIFICATION_ID_LIGHT,
                                false,
                                true);
                    } else {
                        notification = CustomTools.get_notification(GPSService.this,
                                new Intent(GPSService.this, LiveGPSTracker.class),
                                R.drawable.icon,
                                R.drawable.gps_indicator_large_green,
                                GPSService.this.getText(R.string.notification_gps_read).toString(),
                                "",
                                NOTIFICATION_ID_LIGHT,
                                false,
                                true);
                    }
                    if (new_state) {
                        try {
                            mNM.cancel(NOTIFICATION_ID_LIGHT);
                        } catch (NullPointerException e) {
                            Logger.e(TAG, "", e, false);
                        }
                        startForeground(NOTIFICATION_ID, notification);
                    } else {
                        stopForeground(true);
                        mNM.notify(NOTIFICATION_ID_LIGHT, notification);
                    }
                } catch (NullPointerException e) {
                    Logger.e(TAG, "", e, true);
                }
            } else if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                Logger.i(TAG, "Idle mode changed", true);

                // is_wakeup_doze is set only when Commons.is_wakeup_screen returns true;
                // Commons.wake_up_from_idle is called on every idle-mode change.
                if (Commons.is_wakeup_screen(context)) {
                    is_wakeup_doze = true;
                }
                Commons.wake_up_from_idle(getApplicationContext());
            } else if (intent.getAction().equals("write_cache_travel")) {
                // Writes TravelManager's cached points to the database on request, when a
                // TravelManager exists.
                if (travelManager != null) {
                    travelManager.writeCacheToDB(null);
                }
            }
        }
    };

    /**
     * Returns null, so the service cannot be bound and is controlled only through start commands
     * and broadcasts.
     */
    @Override
    public IBinder onBind(Intent arg0) { return null; }

    /**
     * Position sources are tried in order: last_location, then the GPS last known location if
     * under 30 minutes (1800000 ms) old, then savelat/savelon, then the network provider. It
     * writes a plain track point followed by a type 2 point carrying name, description and icon,
     * and both share beginSection. If location permission is missing it returns with no toast.
     */
    private void saveTextPoint(String name, String desc, int icon) {
        if (last_location == null) {
            if (lm != null) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                last_location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last_location != null && System.currentTimeMillis() - last_location.getTime() > 30 * 60 * 1000)
                    last_location = null;
            }
        }

        // A provider-less Location is built from savelat and savelon; a value that cannot be
        // parsed leaves 0 for that coordinate.
        if (last_location == null) {
            // точка с уред без gps
            Logger.i("GPSService", "Choose LBS coords: " + savelat + ", " + savelon, false);
            if (savelat != null && savelon != null && !savelat.equals("") && !savelon.equals("")) {
                last_location = new Location("");
                double lat = 0, lon = 0;
                try {
                    lat = Double.valueOf(savelat);
                    lon = Double.valueOf(savelon);
                } catch (NumberFormatException e) {}

                last_location.setLatitude(lat);
                last_location.setLongitude(lon);
            } else {
                if (lm != null) {
                    last_location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }

        if (travelManager != null && last_location != null) {
            TravelManager.TravelPoint point = new TravelManager.TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0); // не знаем дали е изпратен
            // Both points pass through this section logic, so if a section is open only this first
            // one carries 1 and the named point gets 0.
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else {
                point.setBeginSection(0);
            }
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                int charge = Integer.valueOf(Commons.getBatteryLevel(getApplicationContext()));
                point.setCharge(charge);
            } catch (NumberFormatException e) {
                point.setCharge(100);
            }
            long time = System.currentTimeMillis();
            point.setmDate(TravelManager.getDateFieldFormat(time));
            point.setmTime(TravelManager.getTimeFieldFormat(time));
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            int utc = Math.round(tz.getRawOffset() / (1000 * 60 * 60));
            point.setUtc(utc);
            point.setUnixtime(time / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            point.setHdop(last_location.getAccuracy() / 8);
            travelManager.writePoint(point);

            TravelManager.TravelPoint cPoint = new TravelManager.TravelPoint();
            cPoint.setChildCode(travelManager.getChildCode());
            cPoint.setSendId(0); // не знаем дали е изпратен
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                cPoint.setBeginSection(beginSection);
                beginSection = 0;
            } else {
                cPoint.setBeginSection(0);
            }
            cPoint.setLatitude(last_location.getLatitude());
            cPoint.setLongitude(last_location.getLongitude());
            cPoint.setAzimuth(Math.round(last_location.getBearing()));
            cPoint.setSpeed(last_location.getSpeed());
            cPoint.setAltitude(last_location.getAltitude());
            try {
                int charge = Integer.valueOf(Commons.getBatteryLevel(getApplicationContext()));
                cPoint.setCharge(charge);
            } catch (NumberFormatException e) {
                cPoint.setCharge(100);
            }
            long ctime = System.currentTimeMillis();
            cPoint.setmDate(TravelManager.getDateFieldFormat(ctime));
            cPoint.setmTime(TravelManager.getTimeFieldFormat(ctime));
            Calendar ccal = Calendar.getInstance();
            TimeZone ctz = ccal.getTimeZone();
            int cutc = Math.round(ctz.getRawOffset() / (1000 * 60 * 60));
            cPoint.setUtc(cutc);
            cPoint.setUnixtime(ctime / 1000);
            cPoint.setSatCount(satCount);
            cPoint.setAccuracy(last_location.getAccuracy());
            cPoint.setHdop(last_location.getAccuracy() / 8);
            cPoint.setPointType(2);
            cPoint.setImageFile("");
            cPoint.setIconPoint(icon);
            cPoint.setNamePoint(name);
            cPoint.setDescPoint(desc);
            travelManager.writePoint(cPoint);

            Logger.i("LGTA_GPSService", "Save text point", true);

            Intent intent = new Intent("com.app.LiveGPSTracker.WritePoint");
            Gson gson = new Gson();
            intent.putExtra("point", gson.toJson(cPoint));
            sendBroadcast(intent);

            String monstr = getText(R.string.tracker_point_created1) + " " + name + " " + getText(R.string.tracker_point_created2);

            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("text", monstr); // изпращаме текста
            update_act_intent.putExtra("toast", true);
            sendBroadcast(update_act_intent);

            Logger.v(TAG, "Point " + name + " created", true);
        } else {
            // Notify point doesn't wrote
            String mon_str = getText(R.string.tracker_point_created_error) + " " + name;
            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("text", mon_str); // изпращаме текста
            update_act_intent.putExtra("toast", true);
            sendBroadcast(update_act_intent);

            Logger.v(TAG, "Point " + name + " doesn't created.", true);
        }
    }

    /**
     * The point time comes from the file name photo_ddMMyyyy_HHmmss.jpg; a name that cannot be
     * parsed uses the current time. An empty point name becomes that time as HH:mm/dd-MM-yyyy. The
     * location fallbacks match saveTextPoint. The time and position are written into EXIF for the
     * album copy and the ToSend copy when each exists, then a track point and a type 3 point with
     * the file name follow.
     */
    private void savePhotoPoint(String FileName, String PointName, String PDesc) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmmss");
        String dateString = FileName.replace("photo_", "");
        dateString = dateString.replace(".jpg", "");
        long timestamp = 0;
        try {
            Date date = sdf.parse(dateString);
            timestamp = date.getTime();
            Logger.v(TAG, "Set point time from file date. Value = " + timestamp + "System time is " + System.currentTimeMillis(), true);
        } catch (ParseException e) {
            timestamp = System.currentTimeMillis();
            Logger.v(TAG, "Set point time as system time", true);
        }

        if (PointName.equals("") && timestamp != 0) {
            Date date = new Date((timestamp != 0) ? timestamp : System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("HH:mm/dd-MM-yyyy");
            PointName = format.format(date);
        }

        if (last_location == null) {
            if (lm != null) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                last_location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last_location != null && System.currentTimeMillis() - last_location.getTime() > 30 * 60 * 1000)
                    last_location = null;
            }
        }

        if (last_location == null) {    // точка с уред без gps
            Logger.i("GPSService", "Choose LBS coords: " + savelat + ", " + savelon, false);
            if (savelat != null && savelon != null && !savelat.equals("") && !savelon.equals("")) {
                last_location = new Location("");
                double lat = 0, lon = 0;
                try {
                    lat = Double.valueOf(savelat);
                    lon = Double.valueOf(savelon);
                } catch (NumberFormatException e) {}

                last_location.setLatitude(lat);
                last_location.setLongitude(lon);
            } else {
                if (lm != null) {
                    last_location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }

        if (travelManager != null && last_location != null) {

            String pathphoto = TravelManager.getPhotoAlbumPath(getApplicationContext(), currentTravel);
            File photofile = new File(pathphoto + "/" + FileName);

            // The canonical-path check rejects names that resolve outside the album folder, such
            // as names containing "..", before the file is opened for EXIF writing.
            if (isInsideFolder(new File(pathphoto + "/"), photofile) && photofile.exists()) {
                try {
                    Logger.v(TAG, "Write Exif data to gallery photo", true);
                    ExifInterface ei = new ExifInterface(photofile.getAbsolutePath());
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    String timeString = sdf2.format(timestamp);
                    ei.setAttribute(ExifInterface.TAG_DATETIME, timeString);
                    Logger.v(TAG, "Exif DATETIME: " + timeString, true);
                    // Latitude and longitude are stored as TravelManager.GPS.convert values with
                    // separate N/S and E/W reference tags.
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, TravelManager.GPS.convert(last_location.getLatitude()));
                    Logger.v(TAG, "Exif LAT: " + TravelManager.GPS.convert(last_location.getLatitude()), true);
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, TravelManager.GPS.latitudeRef(last_location.getLatitude()));
                    Logger.v(TAG, "Exif LAT_REF: " + TravelManager.GPS.latitudeRef(last_location.getLatitude()), true);
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, TravelManager.GPS.convert(last_location.getLongitude()));
                    Logger.v(TAG, "Exif LON: " + TravelManager.GPS.convert(last_location.getLongitude()), true);
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, TravelManager.GPS.longitudeRef(last_location.getLongitude()));
                    Logger.v(TAG, "Exif LON_REF: " + TravelManager.GPS.longitudeRef(last_location.getLongitude()), true);
                    ei.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            File photo = new File (travelManager.getCurrentTravelPath() + "/ToSend" + "/" + FileName);
            if (isInsideFolder(new File(travelManager.getCurrentTravelPath() + "/ToSend" + "/"), photo) && photo.exists()) {
                try {
                    Logger.v(TAG, "Write Exif data to send photo", true);
                    ExifInterface ei = new ExifInterface(photo.getAbsolutePath());
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    String timeString = sdf2.format(timestamp);
                    ei.setAttribute(ExifInterface.TAG_DATETIME, timeString);
                    Logger.v(TAG, "Exif DATETIME: " + timeString, true);
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, TravelManager.GPS.convert(last_location.getLatitude()));
                    Logger.v(TAG, "Exif LAT: " + TravelManager.GPS.convert(last_location.getLatitude()), true);
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, TravelManager.GPS.latitudeRef(last_location.getLatitude()));
                    Logger.v(TAG, "Exif LAT_REF: " + TravelManager.GPS.latitudeRef(last_location.getLatitude()), true);
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, TravelManager.GPS.convert(last_location.getLongitude()));
                    Logger.v(TAG, "Exif LON: " + TravelManager.GPS.convert(last_location.getLongitude()), true);
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, TravelManager.GPS.longitudeRef(last_location.getLongitude()));
                    Logger.v(TAG, "Exif LON_REF: " + TravelManager.GPS.longitudeRef(last_location.getLongitude()), true);
                    ei.saveAttributes();
                    ei.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            TravelManager.TravelPoint tPoint = new TravelManager.TravelPoint();
            tPoint.setChildCode(travelManager.getChildCode());
            tPoint.setSendId(0); // не знаем дали е изпратен
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                tPoint.setBeginSection(beginSection);
                beginSection = 0;
            } else {
                tPoint.setBeginSection(0);
            }
            tPoint.setLatitude(last_location.getLatitude());
            tPoint.setLongitude(last_location.getLongitude());
            tPoint.setAzimuth(Math.round(last_location.getBearing()));
            tPoint.setSpeed(last_location.getSpeed());
            tPoint.setAltitude(last_location.getAltitude());
            try {
                int charge = Integer.valueOf(Commons.getBatteryLevel(getApplicationContext()));
                tPoint.setCharge(charge);
            } catch (NumberFormatException e) {
                tPoint.setCharge(100);
            }
            // The track point takes the photo's time rather than the current time.
            tPoint.setmDate(TravelManager.getDateFieldFormat(timestamp));
            tPoint.setmTime(TravelManager.getTimeFieldFormat(timestamp));
            Calendar tcal = Calendar.getInstance();
            TimeZone ttz = tcal.getTimeZone();
            int tutc = Math.round(ttz.getRawOffset() / (1000 * 60 * 60));
            tPoint.setUtc(tutc);
            tPoint.setUnixtime(timestamp / 1000);
            tPoint.setSatCount(satCount);
            tPoint.setAccuracy(last_location.getAccuracy());
            tPoint.setHdop(last_location.getAccuracy() / 8);

            travelManager.writePoint(tPoint);

            Logger.i(TAG, "Save photo point", true);

            TravelManager.TravelPoint cPoint = new TravelManager.TravelPoint();
            cPoint.setChildCode(travelManager.getChildCode());
            cPoint.setSendId(0); // не знаем дали е изпратен
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                cPoint.setBeginSection(beginSection);
                beginSection = 0;
            } else {
                cPoint.setBeginSection(0);
            }
            cPoint.setLatitude(last_location.getLatitude());
            cPoint.setLongitude(last_location.getLongitude());
            cPoint.setAzimuth(Math.round(last_location.getBearing()));
            cPoint.setSpeed(last_location.getSpeed());
            cPoint.setAltitude(last_location.getAltitude());
            try {
                int charge = Integer.valueOf(Commons.getBatteryLevel(getApplicationContext()));
                cPoint.setCharge(charge);
            } catch (NumberFormatException e) {
                cPoint.setCharge(100);
            }
            // The photo point is stamped 1 ms after the track point; its unix time is this value
            // in whole seconds.
            long ctime = timestamp + 1;
            cPoint.setmDate(TravelManager.getDateFieldFormat(ctime));
            cPoint.setmTime(TravelManager.getTimeFieldFormat(ctime));
            Calendar ccal = Calendar.getInstance();
            TimeZone ctz = ccal.getTimeZone();
            int cutc = Math.round(ctz.getRawOffset() / (1000 * 60 * 60));
            cPoint.setUtc(cutc);
            cPoint.setUnixtime(ctime / 1000);
            cPoint.setSatCount(satCount);
            cPoint.setAccuracy(last_location.getAccuracy());
            cPoint.setHdop(last_location.getAccuracy() / 8);
            cPoint.setPointType(3);
            cPoint.setImageFile(FileName);
            cPoint.setIconPoint(0);
            cPoint.setNamePoint(PointName);
            cPoint.setDescPoint(PDesc);
            travelManager.writePoint(cPoint);

            Intent intent = new Intent("com.app.LiveGPSTracker.WritePoint");
            Gson gson = new Gson();
            intent.putExtra("point", gson.toJson(cPoint));
            sendBroadcast(intent);

            // Marks the current travel as having data when a photo point is added.
            if (currentTravel != null) {
                travelManager.setTravelDataPresent(currentTravel, 1, null);
            }

            String mon_str = getText(R.string.tracker_point_created1) + " " + FileName + " " + getText(R.string.tracker_point_created2);

            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("text", mon_str); // изпращаме текста
            update_act_intent.putExtra("toast", true);
            sendBroadcast(update_act_intent);

            Logger.v(TAG, "Point " + FileName + " created", true);

        } else {

            // Notify point doesn't wrote
            String mon_str = getText(R.string.tracker_point_created_error) + " " + FileName;
            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("text", mon_str); // изпращаме текста
            update_act_intent.putExtra("toast", true);
            sendBroadcast(update_act_intent);

            String msg = "Point " + FileName + " doesn't created.";
            Logger.v(TAG, msg, true);
        }
    }

    /**
     * Appends a separator to the base so that "/a/b" does not match "/a/bc/x" by string prefix. An
     * IOException while resolving either path counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Zero-padded clock parts: numparams 1 gives the hour, 2 adds the minute, 3 adds the second,
     * and any other value gives "". For example, 9:05:07 with ":" and 2 gives "09:05".
     */
    static public String getCurrentTime(String spltr, int numparams) {
        String time = "";
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        switch (numparams) {
            case 1:
                time = String.format("%02d", hour);
                break;
            case 2:
                time = String.format("%02d%s%02d", hour, spltr, min);
                break;
            case 3:
                time = String.format("%02d%s%02d%s%02d", hour, spltr, min, spltr, sec);
                break;
        }
        return time;
    }

    static public String getCurrentDate(String spltr) {
        String date = "";
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        // Calendar.MONTH counts from 0, hence ++month. Day 7 of the third month with "-" gives
        // "07-03-" followed by the four-digit year, which %02d prints in full.
        date = String.format("%02d%s%02d%s%02d", day, spltr, ++month, spltr, year);
        return date;
    }

    /**
     * Names the point HH:mm/dd-MM-yyyy from the current clock and uses the same location fallbacks
     * as saveTextPoint. It writes a plain track point and a type 1 point, then broadcasts the
     * point JSON and a toast, or an error toast when no TravelManager or location is available.
     */
    private void saveTimePoint() {
        if (last_location == null) {
            if (lm != null) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                last_location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last_location != null && System.currentTimeMillis() - last_location.getTime() > 30 * 60 * 1000) {
                    last_location = null;
                }
            }
        }

        if (last_location == null) {    // точка с уред без gps
            Logger.i("GPSService", "Choose LBS coords: " + savelat + ", " + savelon, false);
            if (savelat != null &&
                savelon != null &&
                !savelat.equals("") &&
                !savelon.equals("")) {

                last_location = new Location("");
                double lat = 0, lon = 0;
                try {
                    lat = Double.valueOf(savelat);
                    lon = Double.valueOf(savelon);
                } catch (NumberFormatException e) {}


                last_location.setLatitude(lat);
                last_location.setLongitude(lon);
            } else {
                // The network fallback fetches a LocationManager here instead of relying on the
                // field.
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    last_location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }

        String PointName = "";

        PointName = getCurrentTime(":", 2);
        PointName += "/" + getCurrentDate("-");

        if (travelManager != null && last_location != null) {
            TravelManager.TravelPoint point = new TravelManager.TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0); // не знаем дали е изпратен
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else {
                point.setBeginSection(0);
            }
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                int charge = Integer.valueOf(Commons.getBatteryLevel(getApplicationContext()));
                point.setCharge(charge);
            } catch (NumberFormatException e) {
                point.setCharge(100);
            }
            long time = System.currentTimeMillis();
            point.setmDate(TravelManager.getDateFieldFormat(time));
            point.setmTime(TravelManager.getTimeFieldFormat(time));
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            int utc = Math.round(tz.getRawOffset() / (1000 * 60 * 60));
            point.setUtc(utc);
            point.setUnixtime(time / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            point.setHdop(last_location.getAccuracy() / 8);
            travelManager.writePoint(point);

            Logger.i("LGTA_GPSService", "Save time point", true);

            TravelManager.TravelPoint cPoint = new TravelManager.TravelPoint();
            cPoint.setChildCode(travelManager.getChildCode());
            cPoint.setSendId(0); // не знаем дали е изпратен
            // As in the other savers, the second point gets 0 whenever the first one has just
            // consumed an open section.
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                cPoint.setBeginSection(beginSection);
                beginSection = 0;
            } else {
                cPoint.setBeginSection(0);
            }
            cPoint.setLatitude(last_location.getLatitude());
            cPoint.setLongitude(last_location.getLongitude());
            cPoint.setAzimuth(Math.round(last_location.getBearing()));
            cPoint.setSpeed(last_location.getSpeed());
            cPoint.setAltitude(last_location.getAltitude());
            try {
                int charge = Integer.valueOf(Commons.getBatteryLevel(getApplicationContext()));
                cPoint.setCharge(charge);
            } catch (NumberFormatException e) {
                cPoint.setCharge(100);
            }
            long ctime = System.currentTimeMillis();
            cPoint.setmDate(TravelManager.getDateFieldFormat(ctime));
            cPoint.setmTime(TravelManager.getTimeFieldFormat(ctime));
            Calendar ccal = Calendar.getInstance();
            TimeZone ctz = ccal.getTimeZone();
            int cutc = Math.round(ctz.getRawOffset() / (1000 * 60 * 60));
            cPoint.setUtc(cutc);
            cPoint.setUnixtime(ctime / 1000);
            cPoint.setSatCount(satCount);
            cPoint.setAccuracy(last_location.getAccuracy());
            cPoint.setHdop(last_location.getAccuracy() / 8);
            cPoint.setPointType(1);
            cPoint.setImageFile("");
            cPoint.setIconPoint(0);
            cPoint.setNamePoint(PointName);
            cPoint.setDescPoint("");

            travelManager.writePoint(cPoint);

            Intent intent = new Intent("com.app.LiveGPSTracker.WritePoint");
            Gson gson = new Gson();
            intent.putExtra("point", gson.toJson(cPoint));
            sendBroadcast(intent);

            String mon_str = getText(R.string.tracker_point_created1) + " " + PointName + " " + getText(R.string.tracker_point_created2);

            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("text", mon_str); // изпращаме текста
            update_act_intent.putExtra("toast", true);
            sendBroadcast(update_act_intent);

            String msg = "Point " + PointName + " created";
            Logger.v(TAG, msg, true);

        } else {
            String mon_str = getText(R.string.tracker_point_created_error) + " " + PointName;
            Intent update_act_intent = new Intent();
            update_act_intent.setAction("lgt_update_activity_intent");
            update_act_intent.putExtra("satcount", satCount);
            update_act_intent.putExtra("text", mon_str); // изпращаме текста
            update_act_intent.putExtra("toast", true);
            sendBroadcast(update_act_intent);

            String msg = "Point " + PointName + " doesn't created.";
            Logger.v(TAG, msg, true);
        }
    }
}
