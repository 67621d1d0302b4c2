/*
 * Turns pending send requests into an alarm for SendTravelReceiver. start_job schedules one run
 * after a given delay, but only on Lollipop or later, with a stored login and password, and while
 * GPSService is not running. When the job runs, onStartJob checks two one-shot preference flags:
 * "send_service" always sets the alarm, and "send_service_wifi" sets it only on a Wi-Fi
 * connection. Each flag is cleared once its alarm is set, so each request sends once.
 */
package com.app.LiveGPSTracker.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class JobSendData extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {

        Logger.i("JobSender", "Send data to server", false);

        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if(settings.getBoolean("send_service", false)) {

            Intent send_intent = new Intent(context, SendTravelReceiver.class);

            CustomTools.start_alarm(context, send_intent, "Send track", 13, 5);

            settings.edit().putBoolean("send_service", false).commit();
        }

        if(settings.getBoolean("send_service_wifi", false)) {
            // If the device is not on Wi-Fi, the flag stays set, so a later job run can still
            // send.
            if (NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(context) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {

                Intent send_intent = new Intent(context, SendTravelReceiver.class);

                CustomTools.start_alarm(context, send_intent, "Send track", 13, 5);

                settings.edit().putBoolean("send_service_wifi", false).commit();
            }
        }

        // Returning false tells the system the work finished synchronously, so jobFinished is
        // never needed.
        return false;
    }

    public static int start_job(Context context, long timeout, String tag) {

        int jobId = 0;
        if( Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP)
            return jobId;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        String lgt_login = settings.getString("pref_lgt_login", "");
        String lgt_passwd = settings.getString("pref_lgt_passwd", "");

        if(lgt_login.equals("") || lgt_passwd.equals("") || ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService"))
            return jobId;

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        Logger.i(tag, "Create new job ", true);

        jobScheduler.cancelAll();
        ComponentName serviceName = new ComponentName(context, JobSendData.class);
        JobInfo.Builder builder = new JobInfo.Builder((int)new Date().getTime(), serviceName);
        // Setting the deadline equal to the latency makes the job run at about timeout ms even if
        // the network constraint is unmet, e.g. 60000 runs it after a minute.
        builder.setMinimumLatency(timeout);
        builder.setOverrideDeadline(timeout);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(10), JobInfo.BACKOFF_POLICY_LINEAR);

        // schedule returns JobScheduler.RESULT_SUCCESS (1) or RESULT_FAILURE (0), so jobId ends up
        // as 1 or 0 here.
        jobId = jobScheduler.schedule(builder.build());

        if(jobId > 0)
            Logger.i("JobSender", "New job created", true);
        else
            Logger.i("JobSender", "New job dosn't created", true);

        return jobId;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job stopped early.
        return false;
    }
}
