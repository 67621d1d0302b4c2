package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.lgt.permissions.FirstRunActivity;
import com.lib.constants.Connection;
import com.lib.constants.Constants;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers of the app: language, folders, photo orientation, battery, preference value
 * forms, dialogs, the privacy policy, starting and stopping the tracker, the browser token.
 */
public class Commons {
    private static final String Tag = "LGTA_Commons";
    static final String URL_TOKEN = "https://service-host.example/lgttoken.php";
    private static final String GPS_SERVICE = "com.app.LiveGPSTracker.app.GPSService";

    /** Newest created first. */
    public static class TravelComp implements Comparator<TravelManager.Travel> {
        @Override
        public int compare(TravelManager.Travel e1, TravelManager.Travel e2) {
            return Long.compare(e2.getCreated(), e1.getCreated());
        }
    }

    /** Applies the language of the settings (pref_language: 1 English, 2 Russian; the system's
     * when unset) and returns it. */
    public static int initLocale(Context context) {
        if (context instanceof Activity) return Connection.initLocale((Activity) context);
        int loc = 1;
        try {
            loc = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.PREF_LANG, "1"));
        } catch (NumberFormatException ignore) {
        }
        setLocale(context, loc);
        return loc;
    }

    public static void setLocale(Context context, int loc) {
        if (context instanceof Activity) {
            Connection.setLocale((Activity) context, loc);
            return;
        }
        Locale locale = new Locale(loc == 2 ? "ru" : "en");
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /** "en" or "ru". */
    public static String getCurrentLocale(Context context) {
        return Connection.getCurrentLocale(context);
    }

    /** The default app folder (trips, store, logs): the app's own folder on the external storage. */
    public static String getAppPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        return dir.getAbsolutePath();
    }

    /** The default folder of the map tiles. */
    public static String getMapPath(Context context) {
        return getAppPath(context) + "/osmdroid";
    }

    /** The turn of a photo by its EXIF, in degrees. */
    public static int getCameraPhotoOrientation(Context context, File file) {
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Logger.e(Tag, "No EXIF in " + file, e, false);
            return 0;
        }
    }

    /** The battery charge in percent, or "" when unknown. */
    public static String getBatteryLevel(Context context) {
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return "";
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? "" : String.valueOf(level * 100 / scale);
    }

    /** Reads the form SparseBooleanArray.toString() writes: "{0=true, 2=false}". */
    public static SparseBooleanArray sparseBooleanArrayfromString(String text) {
        SparseBooleanArray array = new SparseBooleanArray();
        if (text == null) return array;
        for (String item : text.replace("{", "").replace("}", "").split(",")) {
            String[] pair = item.trim().split("=");
            if (pair.length == 2) {
                try {
                    array.put(Integer.parseInt(pair[0].trim()), Boolean.parseBoolean(pair[1].trim()));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return array;
    }

    /** A stored time interval (timeinterval_val) as its label (timeinterval). */
    public static String ConvertTimeIntervalIS(Context context, String value) {
        return convert(context.getResources().getStringArray(R.array.timeinterval_val), context.getResources().getStringArray(R.array.timeinterval), value);
    }

    /** A time interval label (timeinterval) as its stored value (timeinterval_val). */
    public static String ConvertTimeIntervalSI(Context context, String label) {
        return convert(context.getResources().getStringArray(R.array.timeinterval), context.getResources().getStringArray(R.array.timeinterval_val), label);
    }

    private static String convert(String[] from, String[] to, String value) {
        for (int i = 0; i < from.length && i < to.length; i++) {
            if (from[i].equals(value)) return to[i];
        }
        return value;
    }

    public static void showAlertDialog(Activity activity, String message) {
        showDialog(activity, R.string.warning_title, message);
    }

    /** The message under its title, with an OK button (not on a closing activity). */
    static void showDialog(Activity activity, int title, String message) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** true when the privacy policy is accepted (pref privacy_policy, also set by the login and
     * registration forms). */
    public static boolean isPolicy(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("privacy_policy", false);
    }

    /** Asks to accept the privacy policy (FirstRunActivity) unless it is; the activity then gets
     * requestCode in onActivityResult (RESULT_OK when accepted). */
    public static void checkPolicy(final Activity activity, final int requestCode) {
        FirstRunActivity.startForResult(activity, FirstRunActivity.MODE_ACCEPT_POLICY, requestCode);
    }

    /** Starts the recording service (mode 1: started from the activity) and its watchdog;
     * broadcasts com.app.LiveGPSTracker.start. */
    public static boolean start_tracker(Context context, String tag, int mode) {
        Logger.i(tag, "Start tracker", true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("not_restart", false).commit();
        Intent intent = new Intent().setClassName(context, GPS_SERVICE).putExtra("isActivityStarted", mode == 1);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException e) {
            Logger.e(tag, "Tracker not started", e, true);
            return false;
        }
        context.sendBroadcast(new Intent().setClassName(context, "com.app.LiveGPSTracker.app.Receiver_ServiceChecker"));
        context.sendBroadcast(new Intent("com.app.LiveGPSTracker.start"));
        return true;
    }

    /** Stops the recording service (the watchdog stops too); broadcasts com.app.LiveGPSTracker.stop. */
    public static void stop_tracker(Context context, String tag) {
        Logger.i(tag, "Stop tracker", true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("not_restart", true).commit();
        context.stopService(new Intent().setClassName(context, GPS_SERVICE));
        context.sendBroadcast(new Intent("com.app.LiveGPSTracker.stop"));
    }

    /** Registers the token of the browser link for the account; the answer holds 1000 when it is. */
    public static String getToken(Context context, int apptoken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("apptoken", String.valueOf(apptoken));
        return TravelManager.post(context, URL_TOKEN, params);
    }

    /** true when the screen is on (the device left the idle mode because of the user). */
    public static boolean is_wakeup_screen(Context context) {
        return CustomTools.isScreenOn(context);
    }

    /** Wakes the CPU for a moment when the device goes idle, so the recording goes on. */
    public static void wake_up_from_idle(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !pm.isDeviceIdleMode()) return;
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiveGPSTracker:idle");
        lock.acquire(10000);
    }
}
