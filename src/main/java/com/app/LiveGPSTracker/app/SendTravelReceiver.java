/*
 * Starts a track upload when fired. With a network connection, a stored login and password, and
 * SendTravelService not already running, it broadcasts a "start" command on SEND_SERVICE_INTENT
 * and launches the service with the optional "handmode" and "travelid" extras. Without a
 * connection it does several things: writes a failed-attempt entry to the current trip's log,
 * stores zero counts and the attempt time in preferences, and broadcasts "stop" with an error
 * message. It also sets "send_service" so NetworkChangeReceiver retries when a network returns,
 * and schedules a job retry in 30 seconds.
 */
package com.app.LiveGPSTracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class SendTravelReceiver extends BroadcastReceiver {
    public SendTravelReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (CustomTools.haveNetworkConnection(context, "GPSService"))
        {
            // An empty login or password, or an upload already running, makes the receiver do
            // nothing at all on this branch, not even write to the log.
            if (!prefs.getString("pref_lgt_login", "").equals("") && !prefs.getString("pref_lgt_passwd", "").equals("") && !ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.SendTravelService")) {
                Intent i = new Intent(context, SendTravelService.class);
                // Only keys present in the triggering intent are copied, so the service falls back
                // to its own handling for missing ones.
                if (intent.getExtras() != null && intent.getExtras().containsKey("handmode"))
                    i.putExtra("handmode", intent.getExtras().getBoolean("handmode"));
                if (intent.getExtras() != null && intent.getExtras().containsKey("travelid"))
                    i.putExtra("travelid", intent.getExtras().getInt("travelid"));
                // The "start" broadcast goes out before the service is launched, so listeners hear
                // about the send first.
                Intent in = new Intent(SendTravelService.SEND_SERVICE_INTENT);
                in.putExtra("command", "start");
                context.sendBroadcast(in);
                CustomTools.start_service(context, i, 0);
            }
        }
        else{
            String log_path = prefs.getString("prefs_app_folder", "")+"/Trips/";
            FileManagerImpl fm = new FileManagerImpl(context, log_path);





            // The log stream targets the current trip's path, resolved through TravelManager,
            // under the app folder taken from "prefs_app_folder".
            FileOutputStream log = fm.CreateLogStream(App_Application.getInstance().getTravelManager().getCurrentTravelPath());


            // Each failed attempt adds one block: start time, reason, end time, then a separator
            // line, all with CRLF line endings.
            fm.WriteToLog(log, context.getString(R.string.send_travel_started) + " "+ fm.GetCurrentDate(".") + " " + fm.GetCurrentTime(":", 3) + "\r\n");
            fm.WriteToLog(log, context.getString(R.string.no_internet_connection) + "\r\n");
            fm.WriteToLog(log, context.getString(R.string.send_travel_time_end) + " "+ fm.GetCurrentDate(".") + " " + fm.GetCurrentTime(":", 3) + "\r\n");
            fm.WriteToLog(log, "------------------------\r\n");
            fm.CloseLogFile(log);

            // Counts are zero because nothing was sent; the same zeros go both into the broadcast
            // and into the stored preferences.
            int textcount = 0;
            int photocount = 0;
            Intent in = new Intent(SendTravelService.SEND_SERVICE_INTENT);
            in.putExtra("command", "stop");
            in.putExtra("message", context.getString(R.string.error));
            in.putExtra("textcount", textcount);
            in.putExtra("photocount", photocount);
            SharedPreferences.Editor et = prefs.edit();
            if (et != null){
                in.putExtra("message", context.getString(R.string.error));
                // "send_time" stores the time, a newline, then the date, so it reads as two lines
                // when shown.
                et.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis()/1000));
                et.putInt("send_textcount", textcount);
                et.putInt("send_photocount", photocount);
                et.putLong("timemillies", System.currentTimeMillis());
                et.commit();
            }


            context.sendBroadcast(in);
            // NetworkChangeReceiver checks this flag to schedule the send alarm once a network
            // comes back.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("send_service", true).commit();
            // This job is a second retry path; if a network appears first, NetworkChangeReceiver
            // cancels all of the app's jobs and relies on its alarm instead.
            JobSendData.start_job(context, TimeUnit.SECONDS.toMillis(30), "SendTravelService");
        }
    }
}
