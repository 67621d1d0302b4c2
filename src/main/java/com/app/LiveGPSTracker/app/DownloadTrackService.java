/*
 * Runs as a WorkManager worker that loads the travels whose tracks still need downloading, shows
 * an ongoing progress notification and reports the outcome. It reads the pending travels as a JSON
 * list from the default shared preference "download_tracks" and starts TravelManager.LoadTrackTask
 * on the main thread. The worker thread meanwhile blocks on a one-shot latch. The task's listener
 * updates the notification's progress, then shows either a completion text or the names of the
 * returned travels, and broadcasts a reload action. With network it clears the pending list;
 * without network it stores the returned travels back and asks WorkManager to retry.
 */
package com.app.LiveGPSTracker.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.LiveGPSTracker.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class DownloadTrackService extends Worker {
    /**
     * Opened once by onLoadCompete; doWork waits on it so the worker does not return before the
     * load task finishes.
     */
    private  final  CountDownLatch syncLatch = new CountDownLatch(1);
    private  String CHANNEL_ID = "Service_LGT";						// The id of the channel.
    private  String CHANNEL_NAME = "Main channel";
    /**
     * A single fixed id, so every notify call replaces the same notification and cancel removes
     * it.
     */
    private  final int NOTIFY_ID = 1000;
    private  TravelManager.LoadTrackTask loadTrackTask;

    private ArrayList<TravelManager.Travel> travelsList;
    private  TravelManager  travelManager;
    private  SharedPreferences preferences;


    public DownloadTrackService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        travelManager = App_Application.getInstance().getTravelManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Passed to LoadTrackTask as its last argument; it is false on every run.
        boolean stopmode = false;
        String missed_data = preferences.getString("download_tracks", "");
        // A one-element array lets the anonymous listener replace the result that doWork returns
        // after the latch opens; it starts as success and becomes retry only in the offline case.
        final ListenableWorker.Result[] resultService = {ListenableWorker.Result.success()};
        // Nothing to load: the latch would never be released
        if (missed_data.length()==0) return resultService[0];
        Gson gson = new Gson();
        // The preference holds the same JSON form that onLoadCompete writes back with Gson.toJson.
        travelsList = gson.fromJson(missed_data, new TypeToken<ArrayList<TravelManager.Travel>>() {}.getType());
        if( travelsList == null || travelsList.size() == 0) return resultService[0];


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {			    // Create the NotificationChannel, but only on API 26+
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nmgrC = getApplicationContext().getSystemService(NotificationManager.class);
            nmgrC.createNotificationChannel(channel);
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getApplicationContext().getString(R.string.notify_load_track_message))
                .setContentText(getApplicationContext().getString(R.string.notify_load_track_progress))
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);;
        // Arrays so the listener can change them; with 3 travels the notification shows 0 of 3
        // until onProgressUpdate reports.
        final int[] PROGRESS_MAX = {travelsList.size()};
        final int[] PROGRESS_CURRENT = {0};
        builder.setProgress(PROGRESS_MAX[0], PROGRESS_CURRENT[0], false);
        notificationManager.notify(NOTIFY_ID, builder.build());

        loadTrackTask = new TravelManager.LoadTrackTask(getApplicationContext(), travelsList, travelManager, new TravelManager.OnLoadTrackListener() {
            @Override
            public void onLoadCompete(ArrayList<TravelManager.Travel> list) {
                // An empty list is treated as full success; otherwise the returned travels' names
                // go into the error text.
                if(list!=null && list.size() == 0) {
                    builder.setContentText(getApplicationContext().getString(R.string.notify_load_track_complete))
                            .setProgress(0,0,false)
                            .setOngoing(false);
                    notificationManager.notify(NOTIFY_ID, builder.build());
                }
                else {
                    // Names are joined one per line, so travels "A" and "B" give "A\nB".
                    String nameStr = "";
                    for (int i = 0; i < list.size(); i++) {
                        if (i > 0) nameStr += "\n";
                        nameStr += list.get(i).getTravelName();
                    }

                    builder.setContentText(getApplicationContext().getString(R.string.notify_load_track_error, nameStr))
                            .setProgress(0, 0, false)
                            .setOngoing(false)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getApplicationContext().getString(R.string.notify_load_track_error, nameStr)));
                    notificationManager.notify(NOTIFY_ID, builder.build());
                }
                // Sent in both branches so any receiver of this action can reload its travels.
                getApplicationContext().sendBroadcast(new Intent("com.app.LiveGPSTracker.app.reload_travels"));

                // With network the pending list is cleared even when travels were returned, so
                // they are not retried. Without network and a non-empty list, those travels
                // replace the pending list, the notification is removed and retry is requested.
                // Offline with an empty list leaves the preference unchanged. commit writes before
                // the latch opens.
                if(CustomTools.haveNetworkConnection(getApplicationContext(), "DownloadTrackService")) {
                    preferences.edit().putString("download_tracks", "").commit();
                } else  if(list!=null && list.size() != 0) {
                    String missed_data = new Gson().toJson(list);
                    preferences.edit().putString("download_tracks", missed_data).commit();
                    notificationManager.cancel(NOTIFY_ID);
                    resultService[0] = ListenableWorker.Result.retry();
                }
                // Must stay last so resultService holds its final value when doWork resumes.
                syncLatch.countDown();
            }

            @Override
            public void onProgressUpdate(int i, int max) {
                // The task's max replaces the initial travel count.
                PROGRESS_MAX[0] = max;
                PROGRESS_CURRENT[0] = i;
                builder.setProgress(PROGRESS_MAX[0], PROGRESS_CURRENT[0], false);
                notificationManager.notify(NOTIFY_ID, builder.build());
            }
        }, stopmode  );
        // an AsyncTask starts on the main thread (its onPreExecute tells the screen)
        new Handler(Looper.getMainLooper()).post(() -> loadTrackTask.execute());
        try {
            // On interruption the stack trace is printed and the current value of resultService is
            // returned.
            syncLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return resultService[0];
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }
}
