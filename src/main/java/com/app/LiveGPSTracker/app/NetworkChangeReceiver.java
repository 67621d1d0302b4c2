/*
 * Resumes a pending track upload when a network becomes available. It reads two preference flags
 * that are set elsewhere, schedules an alarm that fires SendTravelReceiver, and clears whichever
 * flag it acted on. After that it cancels every JobScheduler job of the app. The nested
 * NetworkUtil turns the active network into small integer codes, which onReceive uses for both the
 * "any connection" test and the Wi-Fi-only test.
 */
package com.app.LiveGPSTracker.app;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public NetworkChangeReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // A nonzero value means the active network is Wi-Fi or mobile; no active network, or any
        // other network type, gives 0.
        int status = NetworkUtil.getConnectivityStatusString(context);

        Logger.i("NetworkState", "Change network connect", false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (status != 0) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // SendTravelReceiver sets "send_service" to true after a send fails for lack of a
            // connection, so any returning network re-triggers the upload.
            if (prefs.getBoolean("send_service", false))
            {
                CustomTools.start_alarm(context, new Intent(context, SendTravelReceiver.class), "Send track", 13, 5);
                // Clearing the flag with a synchronous commit makes later network broadcasts skip
                // this branch until another failed send sets it again.
                prefs.edit().putBoolean("send_service", false).commit();
            }
            // Wi-Fi-only variant: on a mobile connection the flag stays set, so the upload waits
            // until Wi-Fi is the active network.
            if (prefs.getBoolean("send_service_wifi", false))
            {
                if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_WIFI)
                {
                    CustomTools.start_alarm(context, new Intent(context, SendTravelReceiver.class), "Send track", 13, 5);
                    prefs.edit().putBoolean("send_service_wifi", false).commit();
                }
            }

            // This runs on every connected broadcast, even when neither flag was set, and removes
            // all pending jobs of this app. That includes the 30-second retry job that
            // SendTravelReceiver schedules, so the alarm path replaces it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.cancelAll();
            }


        }

        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

        }

    }

    /**
     * The TYPE_* and NETWORK_STATUS_* constants share the values 0, 1 and 2, so both methods
     * return the same numbers for the same network.
     */
    public static class NetworkUtil {
        public static final int TYPE_WIFI = 1;
        public static final int TYPE_MOBILE = 2;
        public static final int TYPE_NOT_CONNECTED = 0;
        public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
        public static final int NETWORK_STATUS_WIFI = 1;
        public static final int NETWORK_STATUS_MOBILE = 2;
        public static int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which falls through to
            // TYPE_NOT_CONNECTED, as do network types other than Wi-Fi and mobile.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;
                if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
            return TYPE_NOT_CONNECTED;
        }
        /**
         * Returns an int, not a string; it maps TYPE_* to NETWORK_STATUS_*, which is an identity
         * mapping because the values match, e.g. Wi-Fi 1 gives 1.
         */
        public static int getConnectivityStatusString(Context context) {
            int conn = NetworkUtil.getConnectivityStatus(context);
            // Starting at 0 means any unmatched code also reports not connected.
            int status = 0;
            if (conn == NetworkUtil.TYPE_WIFI) {
                status = NetworkUtil.NETWORK_STATUS_WIFI;
            } else if (conn == NetworkUtil.TYPE_MOBILE) {
                status = NetworkUtil.NETWORK_STATUS_MOBILE;
            } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
                status = NetworkUtil.NETWORK_STATUS_NOT_CONNECTED;
            }
            return status;
        }
    }
}
