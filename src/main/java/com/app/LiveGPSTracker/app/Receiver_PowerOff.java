/*
 * On power-off, stores in "work_before_reboot" whether GPSService was running and then stops the
 * tracker through Commons.stop_tracker. The check comes before the stop, so the saved value
 * reflects the tracker's state as the device went down.
 */
package com.app.LiveGPSTracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

public class Receiver_PowerOff extends BroadcastReceiver {
    private static final String Tag = "LGTA_PowerOff";
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(Tag,"Power off", true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context); SharedPreferences.Editor et;
        et = settings.edit();

        // Both branches use commit, which writes synchronously, so the flag is on disk before
        // shutdown proceeds.
        if (ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService"))
        {
            Logger.i(Tag, "state started", true);
            et.putBoolean("work_before_reboot", true);
            et.commit();
        }
        else
        {
            Logger.i(Tag, "state stopped", true);
            et.putBoolean("work_before_reboot", false);
            et.commit();
        }


        Commons.stop_tracker(context, "LGTA_PowerOff");
    }
}
