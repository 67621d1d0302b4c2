/*
 * Reports whether a given service class of a given package is running. It scans ActivityManager's
 * list of running services and requires both the package name and the class name to match exactly.
 * The receivers call it before starting or restarting work.
 */
package com.app.LiveGPSTracker.app;

import android.app.ActivityManager;
import android.content.Context;

import com.lib.logger.Logger;

import java.util.List;

public class ServiceManagerImpl {
    private static final String Tag = "LiveGPSTracker_ServiceManager";

    public static boolean isServiceRunning(Context context, String spackage, String servicename) {

        Logger.i(Tag, "Checking if service is running",false);

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Match both the package and the class name of each running service
        boolean running = false;
        // Integer.MAX_VALUE asks for the whole list. Since Android 8 getRunningServices returns
        // only the caller's own services, which covers the shown callers because each of them
        // queries this app's package.
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i=0; i < list.size(); i++)
        {
            if (spackage.equals(list.get(i).service.getPackageName()) && servicename.equals(list.get(i).service.getClassName())){

                running = true;
                // The loop stops at the first match; no match leaves running false.
                break;
            }
        }
        {
            Logger.i(Tag, "Service was" + (running?"":" not") + " running",false);

            return running;
        }

    }

}
