package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Brings the trips in step with the account. Input: "isSiync" (send the trips that are not on the
 * server yet) and "login" (the account the trips were kept for). When the account changed, its
 * trips are loaded from the server and their tracks are queued for DownloadTrackService. While it
 * runs, "trip_current_update" holds back recording and new points.
 */
public class FirstSyncWorker extends Worker {

    private static final String Tag = "LGTA_FirstSync";

    public FirstSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        TravelManager travelManager = App_Application.getInstance().getTravelManager();
        if (travelManager == null || !travelManager.isSignin()) return Result.success();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isSync = getInputData().getBoolean("isSiync", false);
        String oldLogin = getInputData().getString("login");
        settings.edit().putBoolean("trip_current_update", true).commit();
        try {
            if (isSync) {
                ArrayList<TravelManager.Travel> local = new ArrayList<>();
                for (TravelManager.Travel travel : travelManager.getTravelsList()) {
                    if (travel.getSiteId() < 0) local.add(travel);
                }
                if (local.size() != 0) {
                    Logger.i(Tag, "Send " + local.size() + " travels to the account", true);
                    CountDownLatch sent = new CountDownLatch(1);
                    travelManager.addOnAddTravelListener((ResultCode, newValues) -> sent.countDown());
                    travelManager.sendTravelToServer(local);
                    sent.await();
                }
            }
            if (!settings.getString("pref_lgt_login", "").equals(oldLogin)) {
                Logger.i(Tag, "Load the travels of the account", true);
                CountDownLatch loaded = new CountDownLatch(1);
                // the travel manager tells the screen from the main thread that it updates
                new Handler(Looper.getMainLooper()).post(() -> travelManager.loadTravelsFromServer(result -> loaded.countDown()));
                loaded.await();
                queueTracks(travelManager, settings);
            }
        } catch (InterruptedException e) {
            Logger.e(Tag, "Sync interrupted", e, true);
        } finally {
            settings.edit().putBoolean("trip_current_update", false).commit();
        }
        return Result.success();
    }

    /** The trips of the server whose track is not here go to DownloadTrackService. */
    private void queueTracks(TravelManager travelManager, SharedPreferences settings) {
        String queued = settings.getString("download_tracks", "");
        ArrayList<TravelManager.Travel> tracks = queued.length() == 0 ? null
                : new Gson().fromJson(queued, new TypeToken<ArrayList<TravelManager.Travel>>() {
        }.getType());
        if (tracks == null) tracks = new ArrayList<>();
        for (TravelManager.Travel travel : travelManager.getTravelsList()) {
            if (travel.getSiteId() <= 0 || travel.isDataPresent()) continue;
            boolean present = false;
            for (TravelManager.Travel t : tracks) {
                if (t.getId() == travel.getId()) present = true;
            }
            if (!present) tracks.add(travel);
        }
        if (tracks.size() == 0) return;
        settings.edit().putString("download_tracks", new Gson().toJson(tracks)).commit();
        WorkManager.getInstance(getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(DownloadTrackService.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build());
    }
}
