/*
 * Drains a queue of trips kept as a JSON list in the shared preferences, handing each trip to the
 * travel manager one at a time and blocking until its listener reports a result code. Trips whose
 * result is 3 stay queued, together with any entries added to the preference while the work ran,
 * and the work asks for a retry until the queue is empty.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Sends the finishes (active 1) and restores (active 2) of trips that could not reach the server,
 * queued as JSON under "finish_travels"; the trips the server still can't be reached for stay
 * queued and the work is retried.
 */
public class FinishTravelService extends Worker {

    private static final String Tag = "LGTA_FinishTravel";

    public FinishTravelService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String queued = preferences.getString("finish_travels", "");
        if (queued.length() == 0) return Result.success();
        // The anonymous TypeToken subclass carries the generic list type, so Gson builds Travel
        // objects rather than maps.
        ArrayList<TravelManager.Travel> travels = new Gson().fromJson(queued, new TypeToken<ArrayList<TravelManager.Travel>>() {
        }.getType());
        if (travels == null || travels.size() == 0) return Result.success();
        TravelManager travelManager = App_Application.getInstance().getTravelManager();
        // Without a travel manager nothing is sent and the queue is left as stored.
        if (travelManager == null) return Result.retry();

        ArrayList<TravelManager.Travel> notSent = new ArrayList<>();
        for (TravelManager.Travel travel : travels) {
            // A fresh latch for each trip makes the sends strictly sequential: the next trip
            // starts only after the listener has counted down for this one.
            final CountDownLatch latch = new CountDownLatch(1);
            final int[] resultCode = {3};
            travelManager.addOnAddTravelListener((ResultCode, newValues) -> {
                resultCode[0] = ResultCode;
                latch.countDown();
            });
            travelManager.finishTravel(travel);
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Returning here skips the rewrite below, so the stored queue is left unchanged.
                return Result.retry();
            }
            Logger.i(Tag, "Travel " + travel.getId() + " active " + travel.getActive() + ": result " + resultCode[0], true);
            if (resultCode[0] == 3) notSent.add(travel);
        }
        Gson gson = new Gson();
        ArrayList<String> takenJson = new ArrayList<>();
        // Entries are matched by their JSON form, since the re-read list holds new objects. For
        // example, if A and B were taken, A came back with 3 and C was queued meanwhile, the store
        // becomes [A, C].
        for (TravelManager.Travel travel : travels) takenJson.add(gson.toJson(travel));
        ArrayList<TravelManager.Travel> current = gson.fromJson(preferences.getString("finish_travels", ""), new TypeToken<ArrayList<TravelManager.Travel>>() {
        }.getType());
        if (current != null) {
            for (TravelManager.Travel travel : current) {
                if (!takenJson.contains(gson.toJson(travel))) notSent.add(travel);
            }
        }
        // commit writes synchronously, so the queue is stored before the result is returned.
        preferences.edit().putString("finish_travels", notSent.size() == 0 ? "" : gson.toJson(notSent)).commit();
        return notSent.size() == 0 ? Result.success() : Result.retry();
    }
}
