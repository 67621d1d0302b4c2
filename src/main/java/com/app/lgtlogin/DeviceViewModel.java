/*
 * Runs the device-related server requests off the main thread and publishes each outcome through
 * its own LiveData, which observers reach through the getters. regDevice, getTrackerState and
 * setPaymentTracker each start an AsyncTask whose background step calls one of the static request
 * builders. Those builders read the stored login and password from default shared preferences,
 * hash the password with CustomTools.getMD5String, and POST the parameters with HttpTools.
 * loadAccountBalance instead hands the work to Connection.TaskAccountInfo and writes into
 * balances. The imei under pref_imei and the test_tracker_created timestamp are read from the same
 * default shared preferences.
 */
package com.app.lgtlogin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceViewModel extends AndroidViewModel {
    /**
     * The runtime class name serves as the log tag for every Logger call here, including those
     * made from the inner tasks.
     */
    private final String Tag = getClass().getName();

    /**
     * These codes are carried in DeviceState.result; getTrackerState starts from RESULT_FAIL and
     * moves to RESULT_EPSENT or RESULT_OK depending on what the device list contains.
     */
    public final static int RESULT_OK = 1;
    public final static int RESULT_FAIL = 2;
    public final static int RESULT_EPSENT = 3;

    /**
     * This is the value posted to testTrackerState: result is one of the RESULT_ constants, and
     * isTest is set once the stored imei matched an entry whose testdev parses to 1.
     */
    public class DeviceState{
        public int result;
        public boolean isTest;

        public DeviceState(int result, boolean isTest){
            this.result = result;
            this.isTest = isTest;
        }
    }

    /**
     * Each LiveData is created once in the constructor and never replaced, so observers attached
     * through the getters keep receiving updates. addDeviceResult and balances use setValue, which
     * must run on the main thread, while testTrackerState and payData use postValue from
     * background threads.
     */
    private MutableLiveData<String> addDeviceResult;
    private MutableLiveData<DeviceState> testTrackerState;
    private MutableLiveData<String> payData;
    private MutableLiveData<String> balances;

    public DeviceViewModel(Application app){
        super(app);
        addDeviceResult = new MutableLiveData<>();
        testTrackerState = new MutableLiveData<>();
        payData = new MutableLiveData<>();
        balances = new MutableLiveData<>();
    }

    public MutableLiveData<String> getAddDeviceResult(){
        return addDeviceResult;
    }

    public MutableLiveData<DeviceState> getTestTrackerState(){
        return testTrackerState;
    }

    public MutableLiveData<String> getPayData(){
        return payData;
    }

    /**
     * Starts CreateTrackerTask with the model fixed at 262; testdevice is sent to the server as
     * the testdevice parameter, and the raw response ends up in addDeviceResult.
     */
    public void regDevice(Context context, String imei, String name, int testdevice){
        CreateTrackerTask task = new CreateTrackerTask(context, imei, 262, name, testdevice);
        task.execute();
    }

    public MutableLiveData<String> getBalances(){
        return balances;
    }

    /**
     * Runs addTracker on a worker thread and passes whatever it returns, unparsed, to
     * addDeviceResult in onPostExecute, which runs on the main thread, so setValue is allowed
     * there.
     */
    private class CreateTrackerTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private String imei;
        private String name;
        private int model;
        private int testdevice;
        /**
         * The returned response is also kept here, but onPostExecute uses its result parameter
         * instead.
         */
        private String addResult;

        public CreateTrackerTask(Context context, String imei, int model, String name, int testdevice){
            super();
            this.context = context;
            this.model = model;
            this.name = name;
            this.testdevice = testdevice;
            this.imei = imei;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Logger.i(Tag, "Save tracker task started", true);
            addResult = addTracker(context, imei, model, name, testdevice);
            return addResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Logger.i(Tag, "Save tracker task result: "+result, true);
            addDeviceResult.setValue(result);
        }
    }

    /**
     * Builds a tracker_add request (v=1) from the stored credentials plus the given imei, model,
     * name and test flag, posts it, and returns the response body unparsed. A missing login or
     * password preference falls back to an empty string, and that value is still sent.
     */
    public static String addTracker(Context context, String imei, int model, String name, int testdrive){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String login = preferences.getString("pref_lgt_login", "");
        String pass = preferences.getString("pref_lgt_passwd", "");
        String passmd5 = CustomTools.getMD5String(pass);

        Map<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("passmd", passmd5);
        params.put("v", "1");
        params.put("act", "tracker_add");
        params.put("imei", imei);
        params.put("model", String.valueOf(model));
        params.put("name", name);
        params.put("testdevice", String.valueOf(testdrive));

        String data = HttpTools.get_https_post_response(context, "https://trackhub.example/phpb/tparam.php", params);

        return data;
    }

    /**
     * Fetches the account's device list in the background and posts one DeviceState for the imei
     * stored under pref_imei. The state is RESULT_FAIL for a null or empty response, or when
     * result is not "ok". It is RESULT_EPSENT when no matching entry has testdev 1, and RESULT_OK
     * with isTest true otherwise. Example: with pref_imei "A" and Data
     * [{imei:"A",testdev:"0"},{imei:"A",testdev:"1"}], the first entry keeps RESULT_EPSENT and the
     * loop continues, and the second sets RESULT_OK.
     */
    public void getTrackerState() {
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>(){
            private SharedPreferences preferences;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Preferences are fetched in onPreExecute, on the main thread, before
                // doInBackground reads them; the application context is used, so no Activity is
                // referenced.
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Logger.v(Tag, "Get devices list from server", false);
                String data = getDevicesList(getApplication().getApplicationContext());
                int state = RESULT_FAIL;    // initial error
                boolean isTest = false;
                if (data != null && data.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.getString("result").equalsIgnoreCase("ok")) {
                            JSONArray json_items = jsonObject.getJSONArray("Data");
// device counts as absent unless a test device with this imei is found
                            state =  RESULT_EPSENT;
                            JSONObject json_item;
                            // The loop stops as soon as state becomes RESULT_OK; entries that are
                            // null, or whose imei is absent or JSON null, are skipped.
                            for (int i = 0; i < json_items.length() && state != RESULT_OK; i++) {
                                json_item = json_items.getJSONObject(i);
                                if (json_item != null && !json_item.isNull("imei")) {
                                    String imei = json_item.getString("imei");
                                    if (imei.equals(preferences.getString("pref_imei", ""))){
// Target imei received
                                        Logger.v(Tag, "Device "+imei+" was found.", false);
// check if it is in test mode
                                        if (!json_item.isNull("testdev")){
                                            String testdevice = json_item.getString("testdev");
                                            if (testdevice != null && testdevice.length() != 0) {

                                                try {

                                                    if (Integer.parseInt(testdevice) != 1){
// not a test device, keep searching
                                                        state =  RESULT_EPSENT;
                                                    } else {
                                                        isTest = true;
// Tracker is being tested
                                                        long testDate = preferences.getLong("test_tracker_created", 0);
                                                        if (testDate == 0) {
// get test period for current device
                                                            Logger.v(Tag, "Test date value is 0. Set from request for device.", false);
                                                            if (!json_item.isNull("dt")) {
                                                                String dt = json_item.getString("dt");
// set test date
                                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                                try {
                                                                    Date d = sdf.parse(dt);
                                                                    testDate = d.getTime();
                                                                    preferences.edit().putLong("test_tracker_created", testDate).commit();
                                                                    Logger.v(Tag, "Test date set to "+testDate, false);
                                                                } catch (ParseException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                        // RESULT_OK is set even when dt is missing or fails
                                                        // to parse, so test_tracker_created can stay 0.
                                                        state =  RESULT_OK;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    // A testdev that is not an integer leaves state
                                                    // unchanged, and the loop moves on to the next
                                                    // entry.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error keeps whatever state had been reached. A missing result
                        // field yields RESULT_FAIL, while a malformed entry inside Data yields
                        // RESULT_EPSENT.
                        e.printStackTrace();
                    }
                }
                // postValue is used because this runs on the worker thread; exactly one
                // DeviceState is posted per call, whatever the outcome.
                testTrackerState.postValue(new DeviceState(state, isTest));
                return null;
            }
        };
        t.execute();
    }

    /**
     * Requests the device list (v=3, app=mda) with the same credential parameters as addTracker;
     * getTrackerState expects a JSON object holding result and a Data array.
     */
    private static String getDevicesList(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String login = preferences.getString("pref_lgt_login", "");
        String pass = preferences.getString("pref_lgt_passwd", "");
        String passmd5 = CustomTools.getMD5String(pass);

        Map<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("passmd", passmd5);
        params.put("v", "3");
        params.put("app", "mda");

        String data = HttpTools.get_https_post_response(context, "https://trackhub.example/viewer_devices.php", params);

        return data;
    }

    /**
     * The response of the payment request is posted unparsed to payData.
     */
    public void setPaymentTracker(Context context){
        PayTrackerTask task = new PayTrackerTask(context);
        task.execute();
    }

    private class PayTrackerTask extends AsyncTask<Void, Void, Void>{
        private Context context;
        private SharedPreferences preferences;
        private String imei;
        private String lang;

        /**
         * The imei and locale are read when the task is constructed, on the calling thread, so a
         * later change to pref_imei does not affect a task already created.
         */
        public PayTrackerTask(Context context){
            this.context = context;
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            imei = preferences.getString("pref_imei", "");
            lang = Connection.getCurrentLocale(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String  paydata = setPayTracker(context, imei, lang);
            // postValue is required here because doInBackground runs off the main thread.
            payData.postValue(paydata);
            return null;
        }
    }

    /**
     * Sends a tracker_enable request with notfree=1 and the given language, using the same
     * credential handling as addTracker, and returns the body unparsed.
     */
    public static String setPayTracker(Context context, String imei, String lang){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String login = preferences.getString("pref_lgt_login", "");
        String pass = preferences.getString("pref_lgt_passwd", "");
        String passmd5 = CustomTools.getMD5String(pass);

        Map<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("passmd", passmd5);
        params.put("v", "1");
        params.put("act", "tracker_enable");
        params.put("imei", imei);
        params.put("notfree", "1");
        params.put("lang", lang);

        String data = HttpTools.get_https_post_response(context, "https://trackhub.example/phpb/tparam.php", params);

        return data;
    }

    /**
     * Publishes the balance response to balances. It publishes an empty string instead when there
     * is no network connection, or when the cached account record for the stored login is missing
     * or its getCheckimei() is not 1104. The login and password arguments go to TaskAccountInfo,
     * while the cache lookup uses pref_lgt_login.
     */
    public void loadAccountBalance(String login, String password){
        // check current state of login
        Context context = getApplication().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        // The cache key is "last_req_" plus the stored login, for example "last_req_user1"; its
        // JSON is mapped to Connection.Account by Gson.
        String last_request = preferences.getString("last_req_" + preferences.getString("pref_lgt_login", ""), "");
        Connection.Account last_checklogin = null;
        if (last_request == null || last_request.length() == 0){
            last_checklogin = null;
        } else {
            Gson gson = new Gson();
            last_checklogin = (Connection.Account)gson.fromJson(last_request, Connection.Account.class);
        }
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
            if (last_checklogin != null && last_checklogin.getCheckimei() == 1104) {
                Connection.TaskAccountInfo task = new Connection.TaskAccountInfo(getApplication().getApplicationContext());

                // The delegate calls setValue, which LiveData accepts only on the main thread.
                task.delegate = new CheckLoginTaskComplete() {
                    @Override
                    public void checkLoginProcessFinish(String output) {
                        balances.setValue(output);
                    }
                };

                // The task receives the login, the password, the fixed language "ru" and the
                // stored imei.
                task.execute(login, password, "ru", preferences.getString("pref_imei", ""));
            } else {
                balances.setValue("");
            }
        } else {
            balances.setValue("");
        }
    }
}
