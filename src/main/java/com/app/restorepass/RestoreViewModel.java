/*
 * Runs the two network calls of the password reset on background AsyncTasks and reports each
 * outcome through one MutableLiveData. getRequestCode and changePassword each build a parameter
 * map, post it through HttpTools to the same endpoint and wrap the reply. A non-empty response
 * becomes a CompleteRequest and a null or empty one becomes an ErrorRequest with empty data, each
 * tagged with its action constant so the observer can tell them apart. postValue is used because
 * results are produced on a background thread.
 */
package com.app.restorepass;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class RestoreViewModel extends AndroidViewModel {
    /**
     * Action tags carried in every result to say which request answered.
     */
    public static final int ACTION_GET_CODE = 1;
    public static final int ACTION_SET_PASSWORD = 2;
    private String Tag = this.getClass().getName();

    /**
     * Base result; the subclasses add no fields, so the runtime type alone marks success or
     * failure.
     */
    public class RequestResult {
        public int action;
        public String data;

        public RequestResult(int action, String data) {
            this.action = action;
            this.data = data;
        }
    }

    public class CompleteRequest extends RequestResult {
        public CompleteRequest(int action, String data) {
            super(action, data);
        }
    }

    public class ErrorRequest extends RequestResult {
        public ErrorRequest(int action, String data) {
            super(action, data);
        }
    }

    /**
     * Shared by both requests and holding only the latest result; LiveData hands that last value
     * to a newly registered observer, so a recreated activity receives the most recent answer
     * again.
     */
    private MutableLiveData<RequestResult> request = new MutableLiveData<>();
    private Context context;
    public RestoreViewModel(Application application) {
        super(application);
        // The application context is kept rather than an activity, since the model outlives
        // activity recreation.
        context = getApplication().getApplicationContext();
    }

    public void getRequestCode(String name, String address) {
        Logger.v(Tag, "Get password code", false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String response = getCode(name, address);
                // An empty response is treated the same as null and reported as an error.
                if (response != null && response.length() != 0) {
                    // the answer carries the reset code, so it is not written to the log
                    Logger.v( Tag, "Get code request answer received", false );
                    request.postValue(new CompleteRequest(ACTION_GET_CODE, response));
                } else {
                    Logger.v( Tag, "Get code request answer: null", false );
                    request.postValue(new ErrorRequest(ACTION_GET_CODE,""));
                }

                return null;
            }
        }.execute();
    }

    public MutableLiveData<RequestResult> getRequest() {
        return request;
    }

    private String getCode(String user, String address) {
        String url_select;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String login = preferences.getString("pref_lgt_login", "");
        String pass = CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", ""));

        Map<String, String> urlParams = new HashMap<>();

        // Both requests send act=getpass and v=1; this one adds mod=1 and the username, while the
        // change request sends the codes and new password instead.
        urlParams.put("act", "getpass");
        urlParams.put("v", "1");
        urlParams.put("mod", "1");

        urlParams.put("getusername", user);
        urlParams.put("hostname", address);

        urlParams.put("lang", Connection.getCurrentLocale(context));
        // Returns the response string directly, so the call is synchronous, which is why it runs
        // inside doInBackground.
        url_select = HttpTools.get_https_post_response(context, "https://service.example/phpb/tparam.php", urlParams);
        return url_select;
    }

    public void changePassword(String code1, String code2, String newPassword, String address) {
        Logger.v(Tag, "Set new password", false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String response = setPassword(code1, code2, newPassword, address);
                if (response != null && response.length() != 0) {
                    Logger.v( Tag, "Set password request answer: " + response, false );
                    request.postValue(new CompleteRequest(ACTION_SET_PASSWORD, response));
                } else {
                    Logger.v( Tag, "Set password request answer: null", false );
                    request.postValue(new ErrorRequest(ACTION_SET_PASSWORD,""));
                }

                return null;
            }
        }.execute();
    }

    private String setPassword(String code1, String code2, String newPassword, String address) {
        String url_select;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String login = preferences.getString("pref_lgt_login", "");
        String pass = CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", ""));

        Map<String, String> urlParams = new HashMap<>();

        urlParams.put("act", "getpass");
        urlParams.put("v", "1");
        // code1 is the code from the first reply and code2 is the answer the user typed.
        urlParams.put("tpassd", code1);
        urlParams.put("p", code2);
        urlParams.put("passwd", newPassword);
        urlParams.put("hostname", address);

        urlParams.put("lang", Connection.getCurrentLocale(context));
        url_select = HttpTools.get_https_post_response(context, "https://service.example/phpb/tparam.php", urlParams);
        return url_select;
    }
}
