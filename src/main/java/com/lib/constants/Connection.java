/*
 * Groups the client side of a login and registration flow against one HTTPS service. Four
 * AsyncTask subclasses post form fields to fixed endpoints off the UI thread, and static
 * translators map the service's reply codes to localized strings. Each task takes its inputs as
 * positional execute() arguments and hashes the password with CustomTools.getMD5String before
 * sending. Each task also checks substrings of the app's package name to decide which app-specific
 * fields to add. Callers get results through a public delegate field that must be assigned before
 * execute(); TaskConfirmServer has no delegate and shows a toast itself. The locale helpers store
 * the chosen language as a numeric string under Constants.PREF_LANG and apply it to the Activity's
 * resources configuration.
 */
package com.lib.constants;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.lgtregistration.AsyncTaskComplete;
import com.app.lgtregistration.R;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class  Connection {

    /**
     * Compared against the fifth TaskAddDevice argument, and only an exact match turns the IMEI
     * check on. IMEI_NO_CHECK is never compared in this class, so it behaves like any other
     * non-matching value and leaves the check off.
     */
    public static final String IMEI_CHECK = "check";
    public static final String IMEI_NO_CHECK = "nocheck";

    /**
     * Maps a registration reply to its message through independent equalsIgnoreCase tests. The
     * codes are distinct, so at most one test matches. The empty reply gets its own message, while
     * an unlisted code such as "1009" returns "". A null str throws NullPointerException on the
     * first comparison.
     */
    public static String TranslateRegistrationCode(Context ctx, String str) {
        String res = "";
        if (str.equalsIgnoreCase("1000"))
            res = ctx.getString(R.string.registration_answ_1000);
        if (str.equalsIgnoreCase("1001"))
            res = ctx.getString(R.string.registration_answ_1001);
        if (str.equalsIgnoreCase("1002"))
            res = ctx.getString(R.string.registration_answ_1002);
        if (str.equalsIgnoreCase("1003"))
            res = ctx.getString(R.string.registration_answ_1003);
        if (str.equalsIgnoreCase("1004"))
            res = ctx.getString(R.string.registration_answ_1004);
        if (str.equalsIgnoreCase("1005"))
            res = ctx.getString(R.string.registration_answ_1005);
        if (str.equalsIgnoreCase("1006"))
            res = ctx.getString(R.string.registration_answ_1006);
        if (str.equalsIgnoreCase("1007"))
            res = ctx.getString(R.string.registration_answ_1007);
        if (str.equalsIgnoreCase("1008"))
            res = ctx.getString(R.string.registration_answ_1008);
        if (str.equals(""))
            res = ctx.getString(R.string.registration_confirm_answ_empty);

        return res;
    }

    /**
     * Follows the same lookup pattern for the confirmation reply and covers five codes. Unlike
     * TranslateRegistrationCode, it does not single out the empty reply, so "" returns "".
     */
    public static String TranslateConfirmCode(Context ctx, String str) {
        String res = "";
        if (str.equalsIgnoreCase("1000"))
            res = ctx.getString(R.string.registration_confirm_answ_1000);
        if (str.equalsIgnoreCase("1001"))
            res = ctx.getString(R.string.registration_confirm_answ_1001);
        if (str.equalsIgnoreCase("1002"))
            res = ctx.getString(R.string.registration_confirm_answ_1002);
        if (str.equalsIgnoreCase("1003"))
            res = ctx.getString(R.string.registration_confirm_answ_1003);
        if (str.equalsIgnoreCase("1004"))
            res = ctx.getString(R.string.registration_confirm_answ_1004);

        return res;
    }

    /**
     * Looks up the reply to a request for a new confirmation code and covers four codes. Anything
     * else, including "", gives "".
     */
    public static String TranslateConfirmNewCode(Context ctx, String str) {
        String res = "";
        if (str.equalsIgnoreCase("1000"))
            res = ctx.getString(R.string.registration_confirm_new_code_answ_1000);
        if (str.equalsIgnoreCase("1001"))
            res = ctx.getString(R.string.registration_confirm_new_code_answ_1001);
        if (str.equalsIgnoreCase("1002"))
            res = ctx.getString(R.string.registration_confirm_new_code_answ_1002);
        if (str.equalsIgnoreCase("1003"))
            res = ctx.getString(R.string.registration_confirm_new_code_answ_1003);

        return res;
    }

    /**
     * Looks up the reply to a confirmation check and covers five codes. Unlisted replies give "".
     */
    public static String TranslateCheckCodeConfirmation(Context ctx, String str) {
        String res = "";
        if (str.equalsIgnoreCase("1000"))
            res = ctx.getString(R.string.registration_check_confirmation_answ_1000);
        if (str.equalsIgnoreCase("1001"))
            res = ctx.getString(R.string.registration_check_confirmation_answ_1001);
        if (str.equalsIgnoreCase("1002"))
            res = ctx.getString(R.string.registration_check_confirmation_answ_1002);
        if (str.equalsIgnoreCase("1003"))
            res = ctx.getString(R.string.registration_check_confirmation_answ_1003);
        if (str.equalsIgnoreCase("1004"))
            res = ctx.getString(R.string.registration_check_confirmation_answ_1004);


        return res;
    }

    /**
     * Posts the login and the MD5 of the password to the user-check endpoint and passes the raw
     * reply to delegate.checkLoginProcessFinish on the UI thread. Expects execute(login,
     * password).
     */
    public static class TaskLoginConfirm extends AsyncTask<String, Void, String> {
        private String login;
        private String password;

        /**
         * Adds firstlogin=1 to the request, but only inside the package-name branch that sets tgst
         * to "mda".
         */
        private boolean firstLogin = false;
        /**
         * Sent as gapass only when non-empty, so the default "" leaves it out. A null passed to
         * the third constructor would throw at the length() check in doInBackground.
         */
        private String gaPassword = "";

        /**
         * Must be assigned before execute(), because onPostExecute calls it without a null test
         * whenever the reply is non-null.
         */
        public CheckLoginTaskComplete delegate = null;
        private Context context;

        public TaskLoginConfirm(Context context) {
            this.context = context;
        }

        public TaskLoginConfirm(Context context, boolean firstLogin) {
            this.context = context;
            this.firstLogin = firstLogin;
        }

        public TaskLoginConfirm(Context context, boolean firstLogin, String gaPassword) {
            this.context = context;
            this.firstLogin = firstLogin;
            this.gaPassword = gaPassword;
        }


        @Override
        protected String doInBackground(String... param) {
            try {
                // With a single argument, reading param[1] throws and the catch leaves password
                // null while login is already set. With no arguments, both stay null.
                if (param.length > 0) {
                    login = param[0];
                    password = param[1];
                }
            }catch (IndexOutOfBoundsException e){}

            String md5_string = CustomTools.getMD5String(password);

            Map<String, String> para = new HashMap<String, String>();
            para.put("login", login);
            para.put("passmd", md5_string);

            // The three package-name checks run in order and write the same keys into one HashMap.
            // If a package name contained more than one substring, the later put would replace
            // tgst and tgsv, and the last matching branch would win.
            if (context.getPackageName().contains("LiveGPSTracker")) {
                para.put("tgst", "lgta");
                para.put("tgsv", "12");
            }

            if (context.getPackageName().contains("rtt.viewer")) {
                para.put("tgst", "mda");
                para.put("tgsv", "12");
                if (firstLogin) {
                    para.put("firstlogin", "1");
                }
            }

            if (gaPassword.length() != 0) {
                para.put("gapass", gaPassword);
            }

            if (context.getPackageName().contains("realtimetracker")) {
                para.put("tgst", "rtt");
                para.put("tgsv", "12");
            }

            // Blocks the worker thread until the POST returns. Whatever string HttpTools yields
            // becomes the argument of onPostExecute.
            String request = HttpTools.get_https_post_response(context,
                    "https://service-host.example/rttcheckuser.php",
                    para);
            return request;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null reply is dropped here, so the delegate is not called for it.
            if (result != null) {
                delegate.checkLoginProcessFinish(result);
            }


        }

    }

    /**
     * Checks a hostname, user and password triple against the server-check endpoint and shows the
     * translated reply as a toast on the UI thread. Expects execute(hostname, user, password).
     */
    public static class TaskConfirmServer extends AsyncTask<String, Void, String> {
        private String hostname;
        private String user;
        private String password;

        private Context context;

        public TaskConfirmServer(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                // Arguments are read in order. A short array throws at the first missing index,
                // and the remaining fields stay null.
                if (param.length > 0) {
                    hostname = param[0];
                    user = param[1];
                    password = param[2];
                }
            }catch (IndexOutOfBoundsException e){}

            String md5_string = CustomTools.getMD5String(password);

            Map<String, String> para = new HashMap<>();
            para.put("hostname", hostname);
            para.put("username", user);
            para.put("passmd", md5_string);

            String request = HttpTools.get_https_post_response(context,
                    "https://service-host.example/regacccheckserver.php",
                    para);
            return request;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // TranslateConfirmServerCode returns "" for an unlisted reply, so the toast then
                // carries empty text.
                CustomTools.ShowToast(context, TranslateConfirmServerCode(context, result));
            }

        }

    }

    /**
     * Registers a device identifier for an account at the device endpoint. Expects execute(login,
     * password, imei, payState[, flag]). The fifth argument is read only when the package name
     * contains the substring that also governs the credential and action rules below.
     */
    public static class TaskAddDevice extends AsyncTask<String, Void, String> {
        private String login;
        private String password;
        private String imei;
        private String pay_state;

        private boolean checkImei = false;

        /**
         * Set only by the Context-only constructor. In that mode onPostExecute delivers every
         * result, including null, without any Activity check.
         */
        private boolean isServiceRun = false;

        public AsyncTaskComplete delegate = null;
        private Context context;
        /**
         * Held weakly so that a pending task does not keep a closed Activity reachable. It stays
         * null in service mode.
         */
        private WeakReference<Activity> mainActivityWeakRef = null;

        public TaskAddDevice(Context context, Activity mainActivity) {
            this.context = context;
            mainActivityWeakRef = new WeakReference<>(mainActivity);
        }

        public TaskAddDevice(Context context) {
            this.context = context;
            isServiceRun = true;
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                if (param.length > 0) {
                    login = param[0];
                    password = param[1];
                    imei = param[2];
                    pay_state = param[3];
                    // Because && short-circuits, param[4] is never read for other packages, so a
                    // four-argument call is fine there. For this package a four-argument call
                    // throws here after the first four fields are set, and the catch leaves
                    // checkImei false.
                    if (context.getPackageName().contains("realtimetracker") && param[4] != null && param[4].length() != 0) {
                        if (param[4].equals(IMEI_CHECK)) {
                            checkImei = true;
                        }
                    }
                }
            }catch (IndexOutOfBoundsException e){}

            String md5_string = CustomTools.getMD5String(password);

            Map<String, String> para = new HashMap<String, String>();

            // For this package the credentials are left out when login is empty, so the request
            // then carries only the device fields. Other packages always send them.
            if (context.getPackageName().contains("realtimetracker")) {
                if (login.length() != 0) {
                    para.put("username", login);
                    para.put("passmd", md5_string);
                }
            } else {
                para.put("username", login);
                para.put("passmd", md5_string);
            }

            // dev and pay are always sent, and pay carries the fourth argument unchanged.
            para.put("dev", "6");
            para.put("imei", imei);

            para.put("pay", pay_state);

            if (context.getPackageName().contains("realtimetracker")) {
                // action=checkimei is added only when the flag was IMEI_CHECK and imei is
                // non-empty. For example, arguments ("", "", "abc123", "0", "check") under this
                // package send dev, imei, pay and action, but no username or passmd.
                if (checkImei && imei.length() != 0) {
                    para.put("action", "checkimei");
                }
            }

            String request = HttpTools.get_https_post_response(context,
                    "https://service-host.example/regdevice.php",
                    para);
            return request;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // In Activity mode the result is delivered only while the Activity is still reachable
            // and not finishing, so a closed screen never receives it. In both modes, delegate
            // must be set before the task finishes.
            if (mainActivityWeakRef != null) {
                if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) {
                    delegate.processFinish(result);
                }
            }

            if (isServiceRun) {
                delegate.processFinish(result);
            }
        }

    }

    /**
     * Maps device-registration replies like the other translators, with one exception. Any reply
     * that merely contains "1005" is returned verbatim: "1005:extra" comes back as "1005:extra",
     * and the later tests use equalsIgnoreCase, so they cannot overwrite it. Unlisted replies give
     * "".
     */
    public static String TranslateAddDeviceAnswer(Context ctx, String str) {
        String res = "";
        if (str.equalsIgnoreCase("1000"))
            res = ctx.getString(R.string.adddevice_answ_1000);
        if (str.equalsIgnoreCase("1001"))
            res = ctx.getString(R.string.adddevice_answ_1001);
        if (str.equalsIgnoreCase("1002"))
            res = ctx.getString(R.string.adddevice_answ_1002);
        if (str.equalsIgnoreCase("1003"))
            res = ctx.getString(R.string.adddevice_answ_1003);
        if (str.equalsIgnoreCase("1004"))
            res = ctx.getString(R.string.adddevice_answ_1004);
        if (str.contains("1005"))
            res = str;
        if (str.equalsIgnoreCase("1006"))
            res = ctx.getString(R.string.adddevice_answ_1006);
        if (str.equalsIgnoreCase("1007"))
            res = ctx.getString(R.string.adddevice_answ_1007);
        if (str.equalsIgnoreCase("1008"))
            res = ctx.getString(R.string.adddevice_answ_1008);
        if (str.equalsIgnoreCase("1010"))
            res = ctx.getString(R.string.adddevice_answ_1010);

        return res;
    }

    /**
     * Looks up the reply for TaskConfirmServer's toast and covers five codes. Others give "".
     */
    public static String TranslateConfirmServerCode(Context ctx, String str) {
        String res = "";
        if (str.equalsIgnoreCase("1000"))
            res = ctx.getString(R.string.server_confirm_answ_1000);
        if (str.equalsIgnoreCase("1001"))
            res = ctx.getString(R.string.server_confirm_answ_1001);
        if (str.equalsIgnoreCase("1002"))
            res = ctx.getString(R.string.server_confirm_answ_1002);
        if (str.equalsIgnoreCase("1003"))
            res = ctx.getString(R.string.server_confirm_answ_1003);
        if (str.equalsIgnoreCase("1004"))
            res = ctx.getString(R.string.server_confirm_answ_1004);

        return res;
    }

    /**
     * Looks up the login reply for codes 1001–1004, 1103, 1105 and the empty reply. "1000" is not
     * listed and therefore yields "".
     */
    public static String TranslateConfirmLoginCode(Context ctx, String str) {
        String res = "";
        if (str.equalsIgnoreCase("1001"))
            res = ctx.getString(R.string.login_confirm_answ_1001);
        if (str.equalsIgnoreCase("1002"))
            res = ctx.getString(R.string.login_confirm_answ_1002);
        if (str.equalsIgnoreCase("1003"))
            res = ctx.getString(R.string.login_confirm_answ_1003);
        if (str.equalsIgnoreCase("1004"))
            res = ctx.getString(R.string.login_confirm_answ_1004);

        if (str.equalsIgnoreCase("1103"))
            res = ctx.getString(R.string.login_incorrect_imei);

        if (str.equalsIgnoreCase("1105"))
            res = ctx.getString(R.string.login_disabled_imei);

        if (str.equals(""))
            res = ctx.getString(R.string.login_confirm_answ_empty);

        return res;
    }

    /**
     * Applies the stored language and returns its number. A stored positive number goes to
     * setLocale and is returned unchanged, so "5" applies English yet returns 5. Zero, a negative
     * number, non-numeric text or a missing key fall back to setDefaultLocale, which also rewrites
     * the preference. For example, "2" gives Russian and returns 2, and "x" gives the system-based
     * choice.
     */
    public static int initLocale(Activity activity) {
        int loc = 1;
        if (PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).contains(Constants.PREF_LANG)) {
            try {
                // The default "1" is never reached here, because contains() already confirmed the
                // key exists.
                loc = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(Constants.PREF_LANG, "1"));
                if (loc > 0) {
                    setLocale(activity, loc);
                } else {
                    loc = setDefaultLocale(activity);
                }
            } catch (NumberFormatException e) {
                loc = setDefaultLocale(activity);
            }

        } else {
            loc = setDefaultLocale(activity);
        }
        return loc;
    }

    /**
     * Maps 1 to English, 2 to Russian and any other number to English. It then sets the JVM
     * default locale and updates the base context's resources. Strings already loaded keep their
     * old language.
     */
    public static void setLocale(Activity activity, int loc) {

        String lang;

        switch (loc) {
            case 1:
                lang = "en";
                break;

            case 2:
                lang = "ru";
                break;

            default:
                lang = "en";
                break;
        }

        // The Locale carries only a language and no country, so resources with region qualifiers
        // are not selected.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
    }


    /**
     * Chooses the language from the device's system locale, because Resources.getSystem() is not
     * affected by the per-Activity update made below. Russian, Belarusian or Ukrainian select
     * Russian (2), and anything else selects English (1). The choice is saved with commit(), which
     * writes synchronously, before it is applied, so a later initLocale finds the key.
     */
    public static int setDefaultLocale(Activity activity) {
        String lang;
        int loc = 1;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        String curr_lang;
        // From API 24 the configuration holds a locale list whose first entry is the top
        // preference. Older versions expose only the single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            curr_lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            curr_lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        }

        if (curr_lang.equals("ru") || curr_lang.equals("be") || curr_lang.equals("uk")) {
            lang = "ru";
            loc = 2;
        } else {
            lang = "en";
            loc = 1;
        }

        // Stores the number as a string, "1" or "2", because initLocale and getCurrentLocale read
        // it back with getString and parse it.
        if (lang.equals("en")) {
            sp.edit().putString(Constants.PREF_LANG, "1").commit();
        }

        if (lang.equals("ru")) {
            sp.edit().putString(Constants.PREF_LANG, "2").commit();
        }


        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

        return loc;
    }

    /**
     * Reads the stored language number without changing any configuration: 1 gives "en", 2 gives
     * "ru", and any other number gives "". A missing key reads as "1", and a non-numeric value
     * leaves loc at 1, so both give "en".
     */
    public static String getCurrentLocale(Context ctx) {
        String lang;
        int loc = 1;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        try {
            loc = Integer.valueOf(sp.getString(Constants.PREF_LANG, "1"));
        } catch (NumberFormatException e) {
        }

        switch (loc) {
            case 1:
                lang = "en";
                break;

            case 2:
                lang = "ru";
                break;

            default:
                lang = "";
                break;
        }

        return lang;
    }


    /**
     * Maps an integer error code to its message. Any code outside the listed cases, including the
     * gaps 1013–1015 and 1020–1032, falls to the network-error string.
     */
    public static String getTparamError(Context ctx, int param) {
        String res = "";

        switch (param) {
            case 1001:
                res = ctx.getString(R.string.tracker_error_1001);
                break;
            case 1002:
                res = ctx.getString(R.string.tracker_error_1002);
                break;
            case 1003:
                res = ctx.getString(R.string.tracker_error_1003);
                break;
            case 1004:
                res = ctx.getString(R.string.tracker_error_1004);
                break;
            case 1005:
                res = ctx.getString(R.string.tracker_error_1005);
                break;
            case 1006:
                res = ctx.getString(R.string.tracker_error_1006);
                break;
            case 1007:
                res = ctx.getString(R.string.tracker_error_1007);
                break;
            case 1008:
                res = ctx.getString(R.string.tracker_error_1008);
                break;
            case 1009:
                res = ctx.getString(R.string.tracker_error_1009);
                break;
            case 1010:
                res = ctx.getString(R.string.tracker_error_1010);
                break;
            case 1011:
                res = ctx.getString(R.string.tracker_error_1011);
                break;
            case 1012:
                res = ctx.getString(R.string.tracker_error_1012);
                break;
            case 1016:
                res = ctx.getString(R.string.tracker_error_1016);
                break;
            case 1017:
                res = ctx.getString(R.string.tracker_error_1017);
                break;
            case 1018:
                res = ctx.getString(R.string.tracker_error_1018);
                break;
            case 1019:
                res = ctx.getString(R.string.tracker_error_1019);
                break;
            case 1033:
                res = ctx.getString(R.string.tracker_error_1033);
                break;
            case 1034:
                res = ctx.getString(R.string.tracker_error_1034);
                break;
            case 1035:
                res = ctx.getString(R.string.tracker_error_1035);
                break;
            case 1036:
                res = ctx.getString(R.string.tracker_error_1036);
                break;

            default:
                res = ctx.getString(R.string.adddevice_network_error);
                break;
        }

        return res;
    }

    /**
     * Returns the telephony device ID when the device has telephony and READ_PHONE_STATE is
     * granted. Otherwise it returns the connected Wi-Fi MAC address with colons removed, for
     * example "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". The result stays "" when neither source
     * applies. A null from either platform call is returned as null, because imei is assigned
     * before the NullPointerException from replaceAll is caught.
     */
    public static String getImei(Context context) {
        String imei = "";

        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    && CustomTools.check_permission(context, Manifest.permission.READ_PHONE_STATE)) {
                imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } else {
                // Without telephony access fall back to the Wi-Fi MAC address
                if (checkWifiOnAndConnected(context)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    imei = wifiInfo.getMacAddress();
                    imei = imei.replaceAll(":", "");
                }
            }
        } catch (NullPointerException ne) {
        }
        return imei;
    }


    /**
     * Gates the MAC fallback in getImei. It returns true only when the adapter is on and
     * getConnectionInfo() reports a real network ID.
     */
    public static boolean checkWifiOnAndConnected(Context ctx) {

        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo.getNetworkId() == -1) {
                return false; // Not connected to an access point
            }
            return true; // Connected to an access point
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }

    /**
     * Holds account and tariff values with plain getters and setters, and no method computes on
     * them. The getCountry and setCountry pair reads and writes field cc, so Gson's JSON uses the
     * key "cc" and not "country".
     */
    public static class Account {
        private int result = 0;
        private int tarfree = 0;
        private int tarid = 0;

        private double tarcost = 0;
        private String tarname = "";
        private double balance = 0;
        private String vlt = "";
        private String cc = "";
        private String rst = "";
        private int cdev = 0;
        private int checkimei = 0;
        private String apppass = "";
        private double tarpay=0;

        public  double getTarpay(){
            return tarpay;
        }
        public void setTarpay(double tp) {
            this.tarpay = tp;
        }

        public String getApppass() {
            return apppass;
        }

        public void setApppass(String apppass) {
            this.apppass = apppass;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public int getTarfree() {
            return tarfree;
        }

        public void setTarfree(int tarfree) {
            this.tarfree = tarfree;
        }

        public int getTarid() {
            return tarid;
        }

        public void setTarid(int tarid) {
            this.tarid = tarid;
        }

        public double getTarcost() {
            return tarcost;
        }

        public void setTarcost(double tarcost) {
            this.tarcost = tarcost;
        }

        public String getTarname() {
            return tarname;
        }

        public void setTarname(String tarname) {
            this.tarname = tarname;
        }

        public double getBalance() {
            return balance;
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }

        public String getVlt() {
            return vlt;
        }

        public void setVlt(String vlt) {
            this.vlt = vlt;
        }

        public String getCountry() {
            return cc;
        }

        public void setCountry(String cc) {
            this.cc = cc;
        }

        public String getRst() {
            return rst;
        }

        public void setRst(String rst) {
            this.rst = rst;
        }

        public int getCdev() {
            return cdev;
        }

        public void setCdev(int cdev) {
            this.cdev = cdev;
        }

        public int getCheckimei() {
            return checkimei;
        }

        public void setCheckimei(int checkimei) {
            this.checkimei = checkimei;
        }

        /**
         * Makes a deep copy through a Gson round trip: the fields are serialized to JSON and
         * parsed into a new Account through its implicit no-argument constructor. Object.clone is
         * never called and Account does not implement Cloneable. A transient field, or one Gson
         * cannot serialize, would not survive the copy.
         */
        @Override
        public Account clone() {
            return new Gson().fromJson(new Gson().toJson(this), Account.class);
        }

        /**
         * Always writes two decimals, with '.' as the separator and no grouping, so 12.5 gives
         * "12.50" and 1234.567 gives "1234.57". The other symbols still come from the default
         * locale.
         */
        public static String format(double balance) {
            DecimalFormat decimalFormat;
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator('.');
            decimalFormat = new DecimalFormat("0.00", symbols);

            return decimalFormat.format(balance);
        }

    }

    /**
     * Fetches account information for a login in the given language. Expects execute(login,
     * password, locale[, imei]). The fourth argument is read only in the package branch that sends
     * app=rtt.
     */
    public static class TaskAccountInfo extends AsyncTask<String, Void, String> {
        private String login;
        private String password;
        private String locale;
        /**
         * Defaults to "" so that the imei field is left out of the request unless an IMEI argument
         * was supplied.
         */
        private String imei = "";

        public CheckLoginTaskComplete delegate = null;
        private Context context;

        public TaskAccountInfo(Context context) {
            this.context = context;
        }


        @Override
        protected String doInBackground(String... param) {

            try {
                if (param.length > 0) {
                    login = param[0];
                    password = param[1];
                    locale = param[2];
                    if (context.getPackageName().contains("realtimetracker")) {
                        imei = param[3];
                    }
                }
            }catch (IndexOutOfBoundsException e){}

            String md5_string = CustomTools.getMD5String(password);

            if (context.getPackageName().contains("realtimetracker")) {
                Map<String, String> para = new HashMap<String, String>();
                para.put("username", login);
                para.put("passmd", md5_string);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                // The pre-check runs when REGISTRATION_STATE is missing (read as -1) or not
                // positive, and its reply is otherwise discarded. The reply "1001" stores 0, which
                // still satisfies this test on the next call.
                if (sp.getInt(Constants.REGISTRATION_STATE, -1) <= 0) {
                    String request = HttpTools.get_https_post_response(context,
                            "https://service-host.example/regaccchecenabled.php",
                            para);

                    if (request.equalsIgnoreCase("1001")) {
                        sp.edit().putInt(Constants.REGISTRATION_STATE, 0).commit();
                    }
                }
            }

            // This is a fresh map, because the pre-check's map was local to its block. lang
            // carries the third argument unchanged.
            Map<String, String> para = new HashMap<String, String>();
            para.put("login", login);
            para.put("passmd", md5_string);
            para.put("lang", locale);

            if (context.getPackageName().contains("rtt.viewer")) {
                para.put("app", "mda");
            }

            if (context.getPackageName().contains("realtimetracker")) {
                para.put("app", "rtt");
                if (imei.length() != 0) {
                    para.put("imei", imei);
                }
            }

            String request = HttpTools.get_https_post_response(context,
                    "https://service-host.example/rttinfo.php",
                    para);
            // the last account info of a login, read by the add-device screen
            if (request.startsWith("{")) {
                // Only replies that start with '{' are stored, so a bare reply code never replaces
                // an earlier stored entry.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_req_" + login, request).commit();
            }
            return request;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Unlike TaskLoginConfirm, this task skips delivery only when no delegate is set, and
            // it passes a null reply through.
            if (delegate != null) {
                delegate.checkLoginProcessFinish(result);
            }
        }
    }

}
