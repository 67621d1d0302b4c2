/*
 * Puts a button on a home screen widget that broadcasts a custom action back to this provider.
 * onReceive handles that action by starting an activity with a photo flag, then passes every
 * intent to the base class so that standard widget broadcasts still reach onUpdate.
 */
package com.app.lgt.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.lib.logger.Logger;

public class WidgetFotoButton extends AppWidgetProvider {

    private static final String Tag = "LGTA_WidgetFotoButton";

    /**
     * Action matched in onReceive; the broadcast intent is also explicit to this class.
     */
    public static String ACTION_WIDGET_FOTO_RECEIVER = "ActionFotoWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_foto_layout);
        Intent active = new Intent(context, WidgetFotoButton.class);
        active.setAction(ACTION_WIDGET_FOTO_RECEIVER);
        // Request code 0, so every widget instance shares one pending intent; Android 12 and later
        // require the mutability flag.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_foto, actionPendingIntent);
        // The same RemoteViews and click intent go to every widget id in the batch.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_WIDGET_FOTO_RECEIVER.equals(action)) {
            // Checks by package and service class name; both branches start the same activity with
            // the same extras, and only the not-running branch logs.
            if(!ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                Logger.i(Tag, "service no started", true);
                Intent startIntent = new Intent(context, LiveGPSTracker.class);
                // A receiver is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("event", "");
                startIntent.putExtra("widget_photo", true);
                context.startActivity(startIntent);
            }
            else {
                Intent startIntent = new Intent(context, LiveGPSTracker.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("event", "");
                startIntent.putExtra("widget_photo", true);
                context.startActivity(startIntent);
            }
        }
        // Called for every action so the base class still dispatches update, delete and other
        // widget broadcasts.
        super.onReceive(context, intent);
    }
}
