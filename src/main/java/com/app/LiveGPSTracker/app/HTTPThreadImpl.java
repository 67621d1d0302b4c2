/*
 * Runs one hand-started send of the current trip through SendTravelService and turns its end into
 * two broadcasts. start registers a receiver for the service's stop broadcast and then starts the
 * service. Either that broadcast or stop calls finish, which unregisters the receiver and reports
 * the point count, the message and the success flag.
 */
package com.app.LiveGPSTracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import com.app.LiveGPSTracker.app.screens.MainFragment;

/**
 * The send job the main screen shows with its progress dialog: it has SendTravelService send the
 * trip and, once it is done (or stopped), tells the screen (thread_stop_intent) and the recording
 * service (thread_stopped_intent, with the number of points sent).
 */
public class HTTPThreadImpl {

    private final Context context;
    private boolean started = false;

    private final BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if ("stop".equals(intent.getStringExtra("command"))) {
                finish(intent.getIntExtra("textcount", 0) + intent.getIntExtra("photocount", 0),
                        intent.getStringExtra("message"), true);
            }
        }
    };

    public HTTPThreadImpl(SharedPreferences settings, Resources resources, String path, FileManagerImpl fileManager, Context context, int mode) {
        // The application context is used for both registering and unregistering, so both calls go
        // to the same context.
        this.context = context.getApplicationContext();
    }

    public void start() {
        started = true;
        // The receiver is not exported, so only broadcasts from within the app reach it.
        ContextCompat.registerReceiver(context, sendReceiver, new IntentFilter(SendTravelService.SEND_SERVICE_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
        context.startService(new Intent(context, SendTravelService.class).putExtra("handmode", true));
    }

    public void stop() {
        if (!started) return;
        context.stopService(new Intent(context, SendTravelService.class));
        // A stop by the user reports zero points, an empty message and no success.
        finish(0, "", false);
    }

    private void finish(int count, String message, boolean success) {
        // The started flag makes finish run once per start, so a stop after the service's
        // broadcast does not unregister the receiver a second time, which would throw.
        if (!started) return;
        started = false;
        context.unregisterReceiver(sendReceiver);
        context.sendBroadcast(new Intent(MainFragment.THREAD_STOP_INTENT));
        context.sendBroadcast(new Intent("thread_stopped_intent")
                .putExtra("packetcount", String.valueOf(count))
                .putExtra("lastsession", message)
                .putExtra("isSuccessSession", success));
    }
}
