/*
 * Runs as a self-rearming watchdog. Each broadcast checks GPSService; if the service is absent, it
 * sets a one-shot wake-up alarm that starts it about 10 seconds later. It then re-arms its own
 * alarm for 60 seconds ahead. Setting "not_restart" to true breaks the loop, because the re-arm
 * step sits inside the same branch, so no further checker alarm is set.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.util.Calendar;

/*
 * Checks whether GPSService is running, schedules its start if it is not,
 * and reschedules this receiver to run again in 60 seconds.
 * */
public class Receiver_ServiceChecker extends BroadcastReceiver {
    private static final String Tag = "LiveGPSTracker_Receiver_ServiceChecker";
    public Receiver_ServiceChecker() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Logger.i(Tag, "Alarm", false);
        // Both the restart and the self re-arm are inside this check; with the flag true the chain
        // of alarms ends on this broadcast.
        if (!prefs.getBoolean("not_restart", false)) {
            Logger.i(Tag, "Check Service", false);
            if (ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService"))
            {
            }
            else
            {
                Logger.i(Tag, "Service was not running. Start.", false);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent startIntent = new Intent(context, GPSService.class);
                PendingIntent pi;
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later
                // check replaces a still-pending start alarm instead of adding a second one.
                pi = PendingIntent.getService(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                int time = 10;
                calendar.add(Calendar.SECOND, time);
                long millis = calendar.getTimeInMillis();
                // AlarmManager.set is inexact on newer Android versions, so the start may come
                // later than 10 seconds.
                am.set(AlarmManager.RTC_WAKEUP, millis, pi);
            }

            Logger.i(Tag, "Set restart myself", false);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent startIntent = new Intent(context, Receiver_ServiceChecker.class);
            PendingIntent pi;
            pi = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling before setting keeps at most one checker alarm pending for this intent.
            am.cancel(pi);

            // Example: a check at second 0 schedules the next check at about second 60, and, if
            // the service was down, a start at about second 10.
            int alarm_time = 60;
            Logger.i(Tag, "alarm_time = " + String.valueOf(alarm_time), false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, alarm_time);
            long millis = calendar.getTimeInMillis();

            am.set(AlarmManager.RTC_WAKEUP, millis, pi);
        }
    }
}
