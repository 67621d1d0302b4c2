package com.app.LiveGPSTracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

/**
 * Does at the phone's start what the setting pref_autostart_new says: 0 nothing, 1 opens the
 * main screen, 2 starts the tracker again when it was running at shutdown (work_before_reboot,
 * kept by Receiver_PowerOff).
 */
public class Receiver_PowerOn extends BroadcastReceiver {
    private static final String Tag = "LGTA_PowerOn";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = settings.getString("pref_autostart_new", "1");
        Logger.i(Tag, "Power on, start mode " + mode, true);
        if (mode.equals("1")) {
            context.startActivity(new Intent(context, LiveGPSTracker.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (mode.equals("2") && settings.getBoolean("work_before_reboot", false)) {
            Commons.start_tracker(context, Tag, 0);
        }
    }
}
