package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The application: sets up the logger and the app folder, listens to network changes, holds the one TravelManager
 * (made on first use, once the storage permission is granted) and gives WorkManager its
 * configuration, which sets it up on its first use.
 */
public class App_Application extends Application implements Configuration.Provider {
    private static final String Tag = "LGTA_Application";
    private static App_Application instance;
    private TravelManager travelManager;

    public static App_Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Logger.setContext(this);
        Logger.setAppVersion(CustomTools.get_version_name(this));
        Logger.setFileLogging(settings.getBoolean("pref_log_mode", false));
        String folder = settings.getString("prefs_app_folder", "");
        if (folder.equals("")) {
            settings.edit().putString("prefs_app_folder", Commons.getAppPath(this)).commit();
        } else if (FileUtils.isNewApiRequired() && !folder.startsWith(Commons.getAppPath(this)) && !new File(folder).canWrite()) {
            // a folder of an older version that this Android no longer lets the app write: the
            // main screen offers to copy the data (StatModel.updateFolder)
            settings.edit().putBoolean("map_folder_update_dialog", true).commit();
        }
        // Android 7 and later tell network changes only to receivers registered at run time (the
        // manifest entry serves the older ones): the offline queue hears the network come back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ContextCompat.registerReceiver(this, new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** The store of trips, or null without the storage permission. */
    public synchronized TravelManager getTravelManager() {
        if (travelManager == null && CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            travelManager = new TravelManager(this);
        return travelManager;
    }

    /** A new TravelManager, e.g. after the app folder changed. */
    public synchronized TravelManager newTravelManager() {
        travelManager = null;
        return getTravelManager();
    }

    /** Copies the data of an old app folder into the app's folder, which becomes prefs_app_folder. */
    public static void setNewAppFolder(Context context, String oldFolder) {
        moveFolder(context, oldFolder, Commons.getAppPath(context), "prefs_app_folder");
    }

    /** Copies the map tiles of an old folder into the app's map folder (pref_map_folder). */
    public static void setNewMapFolder(Context context, String oldFolder) {
        moveFolder(context, oldFolder, Commons.getMapPath(context), "pref_map_folder");
    }

    /** Copies the offline maps of an old folder into the app's folder (pref_mapsforge_folder). */
    public static void setNewMapForgeFolder(Context context, String oldFolder) {
        moveFolder(context, oldFolder, Commons.getAppPath(context), "pref_mapsforge_folder");
    }

    private static void moveFolder(Context context, String oldFolder, String newFolder, String pref) {
        if (oldFolder != null && !oldFolder.equals("") && !new File(oldFolder).getAbsolutePath().equals(new File(newFolder).getAbsolutePath())) {
            try {
                copy(new File(oldFolder), new File(newFolder));
            } catch (IOException e) {
                Logger.e(Tag, "Folder not copied: " + oldFolder, e, true);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(pref, newFolder).commit();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.exists() && !to.mkdirs()) throw new IOException("Can't create " + to);
            String[] children = from.list();
            if (children != null) {
                for (String child : children) copy(new File(from, child), new File(to, child));
            }
        } else if (from.exists()) {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                FileManagerImpl.copy(in, out);
            }
        }
    }
}
