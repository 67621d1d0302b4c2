/*
 * Stores trips, their points and the speed profiles in an SQLite database under the app folder,
 * and sends and loads trips and points through the server. The trips are kept in memory in travels
 * and currentTravel; invalidate() rebuilds both from the database after each change. Recorded
 * points first collect in a small cache that writeCacheToDB writes in one transaction, and the
 * point queries write that cache first so they see the latest points. Server work and the
 * background reads run one after another on one shared single-thread executor, and their results
 * are posted to the main looper. A trip operation takes and clears the listener set by
 * addOnAddTravelListener, so each listener answers one call. Store access assumes initTravelData
 * left result at 0; invalidate, getPremodes and writeCacheToDB do nothing otherwise.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.sqlwrapper.SQL_DataBaseHelper;
import com.google.gson.Gson;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The store of trips, their points and the speed profiles (SQLite under the app folder through
 * com.app.sqlwrapper), the trip folders, and the client of the server for trips and points.
 * One instance lives in App_Application. Server results come back on the main thread.
 */
public class TravelManager {
    private static final String Tag = "LGTA_TravelManager";
    /**
     * Value of is_current for the current trip; every other trip has 0.
     */
    public static final int TRIP_CURRENT = 1;
    public static final String DB_NAME = "lgt_travels.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_TRAVELS = "table_travels";
    public static final String TABLE_POINTS = "table_points";
    public static final String TABLE_PREMODES = "table_premodes";
    static final String URL_TRAVEL = "https://service-host.example/lgttravel.php";
    static final String URL_POINT = "https://service-host.example/lgtpoint.php";
    /** Track points kept in memory before they are written in one transaction. */
    private static final int CACHE_SIZE = 10;

    private final Context context;
    private final SharedPreferences settings;
    /**
     * Static, so all instances and the static image helpers share one worker thread. Queued tasks
     * run strictly in order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * 1 until initTravelData has opened the store, then 0.
     */
    private int result = 1;
    private String appPath = "";
    /**
     * Replaced as a whole under this object's lock by invalidate; the getters read it under the
     * same lock.
     */
    private ArrayList<Travel> travels = new ArrayList<>();
    private Travel currentTravel;
    /**
     * Guarded by its own monitor, not by this object, so writePoint does not wait on the trip
     * getters.
     */
    private final ArrayList<TravelPoint> cache = new ArrayList<>();
    /**
     * Recording state: childCode is the day number being recorded and childDate is the yyyyMMdd
     * date it was fixed for.
     */
    private boolean travelStarted = false;
    private int childCode = 0;
    private String childDate = "";
    /**
     * Reset by getNotSendedPoints and raised by setPointsSended for each track point.
     */
    private int lastSendedPoints = 0;
    /**
     * Taken and cleared by takeListener, so it serves one operation.
     */
    private OnAddTravelListener addTravelListener;
    private OnUpdateTravelDB updateTravelListener;

    public interface OnUpdateTravelDB {
        void onStartUpdate();

        void onCompleteUpdate();
    }

    /** Result of an add, update, finish, delete or send: ResultCode 0 ok, 3 server not reached,
     * 1001-1005 server errors; newValues maps each trip's site id (as sent) to its value: a new
     * site id (>100), 1 ok, -1 kept local only (not signed in), 2-6 errors, 7 no access. */
    public interface OnAddTravelListener {
        void OnAddItem(int ResultCode, HashMap<String, String> newValues);
    }

    public interface OnLoadTravelsFromServer {
        void OnLoadItems(String result);
    }

    public interface OnLoadTrackListener {
        void onProgressUpdate(int progress, int total);

        void onLoadCompete(ArrayList<Travel> failed);
    }

    public interface OnBboxListener {
        void OnProgress(int pos, int all);

        void OnComplete(ArrayList<Travel> list, String error);
    }

    public interface OnResizeFile {
        void OnResize();
    }

    public interface OnSendInfoListener {
        void onComlete(SendInfo info);
    }

    public interface OnSendPointComplete {
        void onComplete(int[] result);
    }

    public interface OnUpdatePoint {
        void OnUpdate(String result, String updateType);
    }

    public interface OnLoadTravelInfo {
        void onLoad(TravelStatInfo travel);
    }

    public static class Travel {
        private int id;
        /**
         * Server id of the trip. It is negative for a trip kept only here (see getLastSiteId) and
         * positive once the server has given one.
         */
        private int siteId;
        private String travelName = "";
        /** creation time, seconds */
        private long created;
        /** first and last day of the trip, seconds */
        private long createdDate;
        private long finishedDate;
        /** 0 open, 1 finished, 2 restored */
        private int active;
        /**
         * TRIP_CURRENT for the current trip, else 0.
         */
        private int isCurrent;
        private int preMode = 3;
        private int switchPremode;
        /** 0 by time, 1 by distance, 2 by size, 3 by hand */
        private int sendType;
        private int intervalInMinutes = 10;
        private int intervalInMeters = 1000;
        /**
         * 10240 bytes is 10 × 1024.
         */
        private int intervalInBytes = 10240;
        private int joinParts;
        private int accessMode;
        private int dataPresent;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public int getSiteId() { return siteId; }
        public void setSiteId(int siteId) { this.siteId = siteId; }
        public String getTravelName() { return travelName; }
        /**
         * null becomes "".
         */
        public void setTravelName(String travelName) { this.travelName = travelName == null ? "" : travelName; }
        public long getCreated() { return created; }
        /** seconds; a value in milliseconds is taken as such */
        public void setCreated(long created) { this.created = created > 100000000000L ? created / 1000 : created; }
        /**
         * A createdDate of 0 falls back to the creation time.
         */
        public long getCreatedDate() { return createdDate != 0 ? createdDate : created; }
        public void setCreatedDate(long createdDate) { this.createdDate = createdDate; }
        public long getFinishedDate() { return finishedDate; }
        public void setFinishedDate(long finishedDate) { this.finishedDate = finishedDate; }
        public int getActive() { return active; }
        public void setActive(int active) { this.active = active; }
        public int getIsCurrent() { return isCurrent; }
        public void setIsCurrent(int isCurrent) { this.isCurrent = isCurrent; }
        public int getPreMode() { return preMode; }
        public void setPreMode(int preMode) { this.preMode = preMode; }
        public int getSwitchPremode() { return switchPremode; }
        public int getSendType() { return sendType; }
        public void setSendType(int sendType) { this.sendType = sendType; }
        public int getIntervalInMinutes() { return intervalInMinutes; }
        public void setIntervalInMinutes(int intervalInMinutes) { this.intervalInMinutes = intervalInMinutes; }
        public int getIntervalInMeters() { return intervalInMeters; }
        public void setIntervalInMeters(int intervalInMeters) { this.intervalInMeters = intervalInMeters; }
        public int getIntervalInBytes() { return intervalInBytes; }
        public void setIntervalInBytes(int intervalInBytes) { this.intervalInBytes = intervalInBytes; }
        public int getJoinParts() { return joinParts; }
        public void setJoinParts(int joinParts) { this.joinParts = joinParts; }
        public int getAccessMode() { return accessMode; }
        public void setAccessMode(int accessMode) { this.accessMode = accessMode; }
        /**
         * Any nonzero value counts as present.
         */
        public boolean isDataPresent() { return dataPresent != 0; }
        public void setDataPresent(int dataPresent) { this.dataPresent = dataPresent; }
    }

    /** A trip with its totals: distance in metres, time in seconds (track points of each day). */
    public static class TravelStatInfo extends Travel {
        /**
         * Filled only by getTravelInfoById.
         */
        private float distanceWay;
        private long timeWay;

        public float getDistanceWay() { return distanceWay; }
        public long getTimeWay() { return timeWay; }
    }

    /** Speeds in km/h, altitudes in metres. */
    public static class TravelIndicator {
        /**
         * Filled by getTravelIndicatorsById.
         */
        private double maxSpeed, avgSpeed, maxAltitude, minAltitude;

        public double getMaxSpeed() { return maxSpeed; }
        public double getAvgSpeed() { return avgSpeed; }
        public double getMaxAltitude() { return maxAltitude; }
        public double getMinAltitude() { return minAltitude; }
    }

    public static class PointsCounter {
        /**
         * One count per point_type, indices 0 to 3.
         */
        private int trackPoints, timePoints, textPoints, photoPoints;

        public int getTrackPoints() { return trackPoints; }
        public int getTimePoints() { return timePoints; }
        public int getTextPoints() { return textPoints; }
        public int getPhotoPoints() { return photoPoints; }
    }

    /** Sent and unsent points of a trip: track points, text points (time and text), photo points. */
    public static class SendInfo {
        private int sendPoint, sendTextPoint, sendPhotoPoint, noSendPoint, noSendTextPoint, noSendPhotoPoint;

        /**
         * Total of the three sent counts; unsent points are not included.
         */
        public int getSendCount() { return sendPoint + sendTextPoint + sendPhotoPoint; }
        public int getSendPoint() { return sendPoint; }
        public int getSendTextPoint() { return sendTextPoint; }
        public int getSendPhotoPoint() { return sendPhotoPoint; }
        public int getNoSendPoint() { return noSendPoint; }
        public int getNoSendTextPoint() { return noSendTextPoint; }
        public int getNoSendPhotoPoint() { return noSendPhotoPoint; }
    }

    /** Where a point of a given time goes in a trip: its day, and whether that day is a new last day. */
    public static class PointPosition {
        /**
         * The day number the point belongs to.
         */
        public int childCode;
        public boolean endDay;
    }

    /** A trip as the server lists it (Gson). */
    public static class LoadTravel {
        /**
         * Gson fills the fields from JSON keys of the same names; id is the trip's site id on the
         * server.
         */
        public int id;
        public String name;
        public long created, createddate, finisheddate;
        public int active, premode, switchpremode, sendtype, intervalminutes, intervalmeters, intervalbytes, joinparts, accessmode;
    }

    /** A speed profile: a track point is stored when the turn, acceleration and speed all pass
     * their limits, or the distance (m) or the time (s) since the last point passes its limit. */
    public static class Premode {
        private int id;
        private String name = "";
        private double speed;
        private int angle;
        private float acceleration;
        private int length;
        private long time;
        private int isDefault;

        public int getId() { return id; }
        public String getName() { return name; }
        public double getSpeed() { return speed; }
        public int getAngle() { return angle; }
        public float getAcceleration() { return acceleration; }
        public int getLength() { return length; }
        public long getTime() { return time; }
        public boolean isDefault() { return isDefault != 0; }

        /**
         * The profile's name and limits as one line of text.
         */
        public String getParams() {
            return name + " (speed " + speed + " km/h, angle " + angle + ", acceleration " + acceleration
                    + ", length " + length + " m, time " + time + " s)";
        }
    }

    public static class TravelPoint implements Cloneable {
        /**
         * transient, so Gson skips it. It is set to the row's trip before the point is cached or
         * stored.
         */
        private transient int travelId;
        /**
         * Row id; 0 until the point is inserted.
         */
        private int id;
        private int siteid;
        /** 0 not sent, 1 sent */
        private int sendId;
        /**
         * Day number of the point in its trip, counted from 1.
         */
        private int childCode;
        /**
         * Nonzero when the point starts a new section; getTravelInfoById then adds no distance
         * from the point before it.
         */
        private int beginSection;
        private double latitude, longitude, altitude, speed, accuracy, hdop;
        private int azimuth, charge, utc, satCount;
        /**
         * Local date as yyyyMMdd and time as HHmmss.
         */
        private String mDate = "", mTime = "";
        /** seconds */
        private long unixtime;
        /** 0 track, 1 time, 2 text, 3 photo */
        private int pointType;
        private String imageFile = "", namePoint = "", descPoint = "";
        private int iconPoint;
        /** a small JPEG (see bitmapToString) */
        private byte[] thumbnail;

        public int getId() { return id; }
        public int getSiteid() { return siteid; }
        public void setSiteid(int siteid) { this.siteid = siteid; }
        public int getSendId() { return sendId; }
        public void setSendId(int sendId) { this.sendId = sendId; }
        public int getChildCode() { return childCode; }
        public void setChildCode(int childCode) { this.childCode = childCode; }
        public int getBeginSection() { return beginSection; }
        public void setBeginSection(int beginSection) { this.beginSection = beginSection; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public double getAltitude() { return altitude; }
        public void setAltitude(double altitude) { this.altitude = altitude; }
        public int getAzimuth() { return azimuth; }
        public void setAzimuth(int azimuth) { this.azimuth = azimuth; }
        /** m/s */
        public double getSpeed() { return speed; }
        public void setSpeed(double speed) { this.speed = speed; }
        public int getCharge() { return charge; }
        public void setCharge(int charge) { this.charge = charge; }
        public String getmDate() { return mDate; }
        public void setmDate(String mDate) { this.mDate = mDate == null ? "" : mDate; }
        public String getmTime() { return mTime; }
        public void setmTime(String mTime) { this.mTime = mTime == null ? "" : mTime; }
        /** offset of local time from UTC, hours */
        public void setUtc(int utc) { this.utc = utc; }
        public long getUnixtime() { return unixtime; }
        public void setUnixtime(long unixtime) { this.unixtime = unixtime; }
        public int getSatCount() { return satCount; }
        public void setSatCount(int satCount) { this.satCount = satCount; }
        public double getAccuracy() { return accuracy; }
        public void setAccuracy(double accuracy) { this.accuracy = accuracy; }
        public double getHdop() { return hdop; }
        public void setHdop(double hdop) { this.hdop = hdop; }
        public int getPointType() { return pointType; }
        public void setPointType(int pointType) { this.pointType = pointType; }
        public String getImageFile() { return imageFile; }
        public void setImageFile(String imageFile) { this.imageFile = imageFile == null ? "" : imageFile; }
        public int getIconPoint() { return iconPoint; }
        public void setIconPoint(int iconPoint) { this.iconPoint = iconPoint; }
        public String getNamePoint() { return namePoint; }
        public void setNamePoint(String namePoint) { this.namePoint = namePoint == null ? "" : namePoint; }
        public String getDescPoint() { return descPoint; }
        public void setDescPoint(String descPoint) { this.descPoint = descPoint == null ? "" : descPoint; }
        public byte[] getThumbnail() { return thumbnail; }
        public void setThumbnail(byte[] thumbnail) { this.thumbnail = thumbnail; }

        /** The point as one line of text, as it is counted for sending by size. */
        public String getFileString() {
            // Fields are separated by ";" and the line ends with a newline.
            return latitude + ";" + longitude + ";" + altitude + ";" + speed + ";" + azimuth + ";" + unixtime + ";"
                    + utc + ";" + satCount + ";" + accuracy + ";" + charge + ";" + pointType + ";" + iconPoint + ";"
                    + namePoint + ";" + descPoint + ";" + imageFile + "\n";
        }

        @Override
        public TravelPoint clone() {
            try {
                return (TravelPoint) super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen, because the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    /** EXIF forms of a coordinate. */
    public static class GPS {
        /** 55.7558 gives "55/1,45/1,20880/1000" */
        public static String convert(double coordinate) {
            // The sign is dropped; latitudeRef and longitudeRef give the hemisphere.
            coordinate = Math.abs(coordinate);
            int degrees = (int) coordinate;
            // 55.7558: degrees 55, the remainder 0.7558 × 60 = 45.348 gives minutes 45, and 0.348
            // × 60 × 1000 = 20880 thousandths of a second.
            coordinate = (coordinate - degrees) * 60;
            int minutes = (int) coordinate;
            int seconds = (int) Math.round((coordinate - minutes) * 60 * 1000);
            return degrees + "/1," + minutes + "/1," + seconds + "/1000";
        }

        public static String latitudeRef(double latitude) {
            // 0 counts as north.
            return latitude < 0 ? "S" : "N";
        }

        public static String longitudeRef(double longitude) {
            return longitude < 0 ? "W" : "E";
        }
    }

    /** Loads the tracks of the given trips from the server into the store; reports the trips that
     * failed. With stopmode the first failure ends the load and the rest count as failed. */
    public static class LoadTrackTask extends AsyncTask<Void, Integer, ArrayList<Travel>> {
        private final ArrayList<Travel> list;
        private final TravelManager travelManager;
        private final OnLoadTrackListener listener;
        private final boolean stopmode;

        public LoadTrackTask(Context context, ArrayList<Travel> list, TravelManager travelManager, OnLoadTrackListener listener, boolean stopmode) {
            // A null list becomes empty, so the task reports no failures.
            this.list = list == null ? new ArrayList<>() : list;
            this.travelManager = travelManager;
            this.listener = listener;
            this.stopmode = stopmode;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the loads and tells the update listener they start.
            if (travelManager != null) travelManager.startUpdate();
        }

        @Override
        protected ArrayList<Travel> doInBackground(Void... voids) {
            ArrayList<Travel> failed = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Travel travel = list.get(i);
                // With stopmode, once one trip has failed each later trip is added to failed
                // without a request. For three trips where the second fails, failed holds the
                // second and third. Without a TravelManager every trip fails.
                if (travelManager == null || (stopmode && failed.size() != 0) || !travelManager.loadTrack(travel))
                    failed.add(travel);
                // Progress counts every trip, skipped ones too.
                publishProgress(i + 1, list.size());
            }
            return failed;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (listener != null) listener.onProgressUpdate(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(ArrayList<Travel> failed) {
            if (travelManager != null) {
                // Reads the trips again, so data_present set by loadTrack is seen in memory.
                travelManager.invalidate();
                if (travelManager.updateTravelListener != null)
                    travelManager.updateTravelListener.onCompleteUpdate();
            }
            if (listener != null) listener.onLoadCompete(failed);
        }
    }

    public TravelManager(Context context) {
        // Only the application context is kept, not the context passed in.
        this.context = context.getApplicationContext();
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The store is opened at once, so getResult tells callers right after construction whether
        // it opened.
        initTravelData();
    }

    // ---------------------------------------------------------------- store

    private static Map<String, String> tables() {
        // Table name to its column definitions, kept in insertion order.
        Map<String, String> tables = new LinkedHashMap<>();
        // The min and max columns are written only by createTravelsBbox.
        tables.put(TABLE_TRAVELS, " (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER, name TEXT, created INTEGER,"
                + " created_date INTEGER, finished_date INTEGER, active INTEGER, is_current INTEGER, premode INTEGER,"
                + " switch_premode INTEGER, send_type INTEGER, interval_minutes INTEGER, interval_meters INTEGER,"
                + " interval_bytes INTEGER, join_parts INTEGER, access_mode INTEGER, data_present INTEGER,"
                + " min_lat REAL, min_lon REAL, max_lat REAL, max_lon REAL)");
        tables.put(TABLE_POINTS, " (_id INTEGER PRIMARY KEY AUTOINCREMENT, travel_id INTEGER, site_id INTEGER, send_id INTEGER,"
                + " child_code INTEGER, begin_section INTEGER, latitude REAL, longitude REAL, altitude REAL, azimuth INTEGER,"
                + " speed REAL, charge INTEGER, m_date TEXT, m_time TEXT, utc INTEGER, unixtime INTEGER, sat_count INTEGER,"
                + " accuracy REAL, hdop REAL, point_type INTEGER, image_file TEXT, icon_point INTEGER, name_point TEXT,"
                + " desc_point TEXT, thumbnail BLOB)");
        tables.put(TABLE_PREMODES, " (_id INTEGER PRIMARY KEY AUTOINCREMENT, premode_name TEXT, premode_speed REAL,"
                + " premode_angle INTEGER, premode_acceleration REAL, premode_length INTEGER, premode_time INTEGER,"
                + " premode_isdefault INTEGER)");
        return tables;
    }

    /** Opens the store in the app folder (pref prefs_app_folder) and reads the trips; getResult()
     * is 0 when it opened. */
    public synchronized void initTravelData() {
        appPath = settings.getString("prefs_app_folder", "");
        // On the first run the path from Commons is stored in the settings; commit writes it
        // synchronously.
        if (appPath.equals("")) {
            appPath = Commons.getAppPath(context);
            settings.edit().putString("prefs_app_folder", appPath).commit();
        }
        try {
            File dir = new File(appPath + "/Trips");
            // A failure to create the Trips folder throws into the catch below, which leaves
            // result at 1.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Can't create " + dir);
            SQL_DataBaseManager.initializeInstance(new SQL_DataBaseHelper(context, appPath + "/" + DB_NAME, tables(), DB_VERSION));
            SQLiteDatabase db = open();
            try {
                // An empty profile table gets four default profiles with isDefault 1; the
                // arguments are speed, angle, acceleration, length and time.
                if (count(db, "SELECT COUNT(*) FROM " + TABLE_PREMODES) == 0) {
                    addPremode(db, context.getString(R.string.premode_auto), 10, 15, 0.5f, 300, 60, 1);
                    addPremode(db, context.getString(R.string.premode_bike), 5, 20, 0.3f, 150, 60, 1);
                    addPremode(db, context.getString(R.string.premode_man), 2, 30, 0.2f, 50, 120, 1);
                    addPremode(db, context.getString(R.string.premode_manrun), 4, 25, 0.3f, 80, 90, 1);
                }
            } finally {
                close();
            }
            // Set before invalidate, which returns at once while result is not 0.
            result = 0;
            invalidate();
            if (getTravelsCount() == 0) {
                // the screens always show a current trip: a new store gets its first one
                Travel first = new Travel();
                // The first trip is named after the current date as TravelParamsActivity.getDate
                // gives it.
                first.setTravelName(TravelParamsActivity.getDate(System.currentTimeMillis()));
                addLocalTravel(first);
            }
        } catch (Exception e) {
            Logger.e(Tag, "Travel database not opened in " + appPath, e, true);
            result = 1;
        }
    }

    private static long addPremode(SQLiteDatabase db, String name, double speed, int angle, float acceleration, int length, long time, int isDefault) {
        ContentValues cv = new ContentValues();
        cv.put("premode_name", name);
        cv.put("premode_speed", speed);
        cv.put("premode_angle", angle);
        cv.put("premode_acceleration", acceleration);
        cv.put("premode_length", length);
        cv.put("premode_time", time);
        cv.put("premode_isdefault", isDefault);
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return db.insert(TABLE_PREMODES, null, cv);
    }

    /** Adds a speed profile of the user's own with the values of from; returns its id. */
    public long addPremode(String name, Premode from) {
        SQLiteDatabase db = open();
        try {
            return addPremode(db, name, from.getSpeed(), from.getAngle(), from.getAcceleration(), from.getLength(), from.getTime(), 0);
        } finally {
            close();
        }
    }

    /**
     * A new Handler on each call, bound to the main looper, so posted work runs on the main
     * thread.
     */
    private static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Each open() here is paired with close() in a finally block.
     */
    private static SQLiteDatabase open() {
        return SQL_DataBaseManager.getInstance().openDatabase();
    }

    private static void close() {
        SQL_DataBaseManager.getInstance().closeDatabase();
    }

    /**
     * First column of the first row, or 0 when the query gives no row.
     */
    private static long count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** 0 when the store opened. */
    public int getResult() {
        return result;
    }

    public void addOnUpdateTravelListener(OnUpdateTravelDB listener) {
        // Only one listener is kept; a new one replaces the previous.
        updateTravelListener = listener;
    }

    private void startUpdate() {
        if (updateTravelListener != null) updateTravelListener.onStartUpdate();
    }

    /** The listener of the next trip operation (add, update, finish, delete, send). */
    public void addOnAddTravelListener(OnAddTravelListener listener) {
        // takeListener clears it, so it must be set again before each operation.
        addTravelListener = listener;
    }

    /** Writes the cached points and reads the trips again. */
    public void invalidate() {
        // Does nothing while the store is not open.
        if (result != 0) return;
        // Cached points are written first, so their trips' data_present flags are in the rows read
        // below.
        writeCacheToDB();
        ArrayList<Travel> list = new ArrayList<>();
        SQLiteDatabase db = open();
        // Ordered by _id, so the list is in creation order.
        try (Cursor c = db.query(TABLE_TRAVELS, null, null, null, null, null, "_id")) {
            while (c.moveToNext()) list.add(readTravel(c, new Travel()));
        } finally {
            close();
        }
        Travel current = null;
        // When several rows carry is_current, the one with the highest _id wins.
        for (Travel t : list) {
            if (t.getIsCurrent() == TRIP_CURRENT) current = t;
        }
        // Both fields are swapped under the lock, so readers never see a list and a current trip
        // from two different reads.
        synchronized (this) {
            travels = list;
            currentTravel = current;
        }
    }

    /**
     * Generic, so it fills a TravelStatInfo as well as a plain Travel. It writes the private
     * fields directly, as the enclosing class may.
     */
    private static <T extends Travel> T readTravel(Cursor c, T travel) {
        Travel t = travel;
        t.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        t.siteId = c.getInt(c.getColumnIndexOrThrow("site_id"));
        t.travelName = str(c, "name");
        t.created = c.getLong(c.getColumnIndexOrThrow("created"));
        t.createdDate = c.getLong(c.getColumnIndexOrThrow("created_date"));
        t.finishedDate = c.getLong(c.getColumnIndexOrThrow("finished_date"));
        t.active = c.getInt(c.getColumnIndexOrThrow("active"));
        t.isCurrent = c.getInt(c.getColumnIndexOrThrow("is_current"));
        t.preMode = c.getInt(c.getColumnIndexOrThrow("premode"));
        t.switchPremode = c.getInt(c.getColumnIndexOrThrow("switch_premode"));
        t.sendType = c.getInt(c.getColumnIndexOrThrow("send_type"));
        t.intervalInMinutes = c.getInt(c.getColumnIndexOrThrow("interval_minutes"));
        t.intervalInMeters = c.getInt(c.getColumnIndexOrThrow("interval_meters"));
        t.intervalInBytes = c.getInt(c.getColumnIndexOrThrow("interval_bytes"));
        t.joinParts = c.getInt(c.getColumnIndexOrThrow("join_parts"));
        t.accessMode = c.getInt(c.getColumnIndexOrThrow("access_mode"));
        t.dataPresent = c.getInt(c.getColumnIndexOrThrow("data_present"));
        return travel;
    }

    private static String str(Cursor c, String column) {
        // A NULL text column becomes "".
        String s = c.getString(c.getColumnIndexOrThrow(column));
        return s == null ? "" : s;
    }

    /**
     * _id is not put, so an insert gets a new row id and an update keeps the old one.
     */
    private static ContentValues travelValues(Travel t) {
        ContentValues cv = new ContentValues();
        cv.put("site_id", t.siteId);
        cv.put("name", t.travelName);
        cv.put("created", t.created);
        cv.put("created_date", t.createdDate);
        cv.put("finished_date", t.finishedDate);
        cv.put("active", t.active);
        cv.put("is_current", t.isCurrent);
        cv.put("premode", t.preMode);
        cv.put("switch_premode", t.switchPremode);
        cv.put("send_type", t.sendType);
        cv.put("interval_minutes", t.intervalInMinutes);
        cv.put("interval_meters", t.intervalInMeters);
        cv.put("interval_bytes", t.intervalInBytes);
        cv.put("join_parts", t.joinParts);
        cv.put("access_mode", t.accessMode);
        cv.put("data_present", t.dataPresent);
        return cv;
    }

    /**
     * Without withThumbnail the thumbnail column is not read and stays null.
     */
    private static TravelPoint readPoint(Cursor c, boolean withThumbnail) {
        TravelPoint p = new TravelPoint();
        p.travelId = c.getInt(c.getColumnIndexOrThrow("travel_id"));
        p.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        p.siteid = c.getInt(c.getColumnIndexOrThrow("site_id"));
        p.sendId = c.getInt(c.getColumnIndexOrThrow("send_id"));
        p.childCode = c.getInt(c.getColumnIndexOrThrow("child_code"));
        p.beginSection = c.getInt(c.getColumnIndexOrThrow("begin_section"));
        p.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
        p.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
        p.altitude = c.getDouble(c.getColumnIndexOrThrow("altitude"));
        p.azimuth = c.getInt(c.getColumnIndexOrThrow("azimuth"));
        p.speed = c.getDouble(c.getColumnIndexOrThrow("speed"));
        p.charge = c.getInt(c.getColumnIndexOrThrow("charge"));
        p.mDate = str(c, "m_date");
        p.mTime = str(c, "m_time");
        p.utc = c.getInt(c.getColumnIndexOrThrow("utc"));
        p.unixtime = c.getLong(c.getColumnIndexOrThrow("unixtime"));
        p.satCount = c.getInt(c.getColumnIndexOrThrow("sat_count"));
        p.accuracy = c.getDouble(c.getColumnIndexOrThrow("accuracy"));
        p.hdop = c.getDouble(c.getColumnIndexOrThrow("hdop"));
        p.pointType = c.getInt(c.getColumnIndexOrThrow("point_type"));
        p.imageFile = str(c, "image_file");
        p.iconPoint = c.getInt(c.getColumnIndexOrThrow("icon_point"));
        p.namePoint = str(c, "name_point");
        p.descPoint = str(c, "desc_point");
        if (withThumbnail) p.thumbnail = c.getBlob(c.getColumnIndexOrThrow("thumbnail"));
        return p;
    }

    /**
     * The row's trip comes from the parameter, not from p.travelId.
     */
    private static ContentValues pointValues(TravelPoint p, int travelId) {
        ContentValues cv = new ContentValues();
        cv.put("travel_id", travelId);
        cv.put("site_id", p.siteid);
        cv.put("send_id", p.sendId);
        cv.put("child_code", p.childCode);
        cv.put("begin_section", p.beginSection);
        cv.put("latitude", p.latitude);
        cv.put("longitude", p.longitude);
        cv.put("altitude", p.altitude);
        cv.put("azimuth", p.azimuth);
        cv.put("speed", p.speed);
        cv.put("charge", p.charge);
        cv.put("m_date", p.mDate);
        cv.put("m_time", p.mTime);
        cv.put("utc", p.utc);
        cv.put("unixtime", p.unixtime);
        cv.put("sat_count", p.satCount);
        cv.put("accuracy", p.accuracy);
        cv.put("hdop", p.hdop);
        cv.put("point_type", p.pointType);
        cv.put("image_file", p.imageFile);
        cv.put("icon_point", p.iconPoint);
        cv.put("name_point", p.namePoint);
        cv.put("desc_point", p.descPoint);
        cv.put("thumbnail", p.thumbnail);
        return cv;
    }

    /** Points of a trip by time; where is an extra condition on the points (or null). */
    private ArrayList<TravelPoint> queryPoints(int travelId, String where, String[] args, boolean withThumbnail, String limit) {
        // The cache is written first, so cached points appear in the result.
        writeCacheToDB();
        ArrayList<String> all = new ArrayList<>();
        all.add(String.valueOf(travelId));
        // The trip id binds the leading "travel_id = ?", and the caller's args follow in order for
        // the where part.
        if (args != null) java.util.Collections.addAll(all, args);
        ArrayList<TravelPoint> list = new ArrayList<>();
        SQLiteDatabase db = open();
        // With a limit the order is newest first, so a limit of "1" gives the latest point.
        // Without one the points come by time, then by row id.
        try (Cursor c = db.query(TABLE_POINTS, null, "travel_id = ?" + (where == null ? "" : " AND " + where),
                all.toArray(new String[0]), null, null, limit != null ? "unixtime DESC, _id DESC" : "unixtime, _id", limit)) {
            while (c.moveToNext()) list.add(readPoint(c, withThumbnail));
        } finally {
            close();
        }
        return list;
    }

    /**
     * Changes only the row; callers run invalidate when the in-memory trips must follow.
     */
    private void setTravelColumn(int travelId, String column, long value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        SQLiteDatabase db = open();
        try {
            db.update(TABLE_TRAVELS, cv, "_id = ?", new String[]{String.valueOf(travelId)});
        } finally {
            close();
        }
    }

    // ---------------------------------------------------------------- trips

    public synchronized Travel getCurrentTravel() {
        return currentTravel;
    }

    public synchronized Travel getTravelById(int id) {
        // Searches the in-memory list, so a trip added since the last invalidate is not found.
        for (Travel t : travels) {
            if (t.getId() == id) return t;
        }
        return null;
    }

    public synchronized ArrayList<Travel> getTravelsList() {
        // A copy of the list, so callers can iterate while invalidate swaps it; the Travel objects
        // themselves are shared.
        return new ArrayList<>(travels);
    }

    public synchronized int getTravelsCount() {
        return travels.size();
    }

    /** The folder of a trip: <app folder>/Trips/<id>, holding ToSend/ (photos to send) and Log/. */
    public String getTravelPath(int id) {
        File dir = new File(appPath + "/Trips/" + id);
        // The folder is created when missing, so callers can use the path at once.
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The folder of the current trip, or <app folder>/Trips without one. */
    public String getCurrentTravelPath() {
        Travel t = getCurrentTravel();
        return t != null ? getTravelPath(t.getId()) : new File(appPath + "/Trips").getAbsolutePath();
    }

    /** Album folder for the photos of a trip: Pictures/LiveGPSTracker/<trip name>. */
    public static String getPhotoAlbumPath(Context context, Travel travel) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/LiveGPSTracker";
        // Characters not allowed in file names become "_": a trip named "a/b:c" gives the folder
        // "a_b_c".
        if (travel != null && !travel.getTravelName().equals(""))
            path += "/" + travel.getTravelName().replaceAll("[\\\\/:*?\"<>|]", "_");
        return path;
    }

    /** The trip parameters for the log. */
    public String createTechLog() {
        Travel t = getCurrentTravel();
        if (t == null) return "No current travel";
        return "Travel: id=" + t.getId() + ", siteId=" + t.getSiteId() + ", name=" + t.getTravelName() + ", active=" + t.getActive()
                + ", premode=" + t.getPreMode() + ", switchPremode=" + t.getSwitchPremode() + ", sendType=" + t.getSendType()
                + ", minutes=" + t.getIntervalInMinutes() + ", meters=" + t.getIntervalInMeters() + ", bytes=" + t.getIntervalInBytes()
                + ", joinParts=" + t.getJoinParts() + ", accessMode=" + t.getAccessMode();
    }

    /** A new local site id for a trip not yet on the server: below every site id in use, negative. */
    public synchronized int getLastSiteId() {
        // min starts at 0, so with site ids 250, -1 and -3 the result is -4, and with no negative
        // id it is -1.
        int min = 0;
        for (Travel t : travels) min = Math.min(min, t.getSiteId());
        return min - 1;
    }

    public boolean isSignin() {
        // Signed in only when both the login and the password settings are non-empty.
        return !settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("");
    }

    /** true when some trip is not yet on the server. */
    public synchronized boolean isNeedSync() {
        for (Travel t : travels) {
            // A negative site id marks a trip kept only here.
            if (t.getSiteId() < 0) return true;
        }
        return false;
    }

    /** Stores a new trip as the current one, without the server. */
    public void addLocalTravel(Travel travel) {
        // Cached points are written before the current trip changes.
        writeCacheToDB();
        // A site id of 0 or more becomes a new negative one, so the trip counts as kept only here.
        if (travel.getSiteId() >= 0) travel.setSiteId(getLastSiteId());
        if (travel.getCreated() == 0) travel.setCreated(System.currentTimeMillis() / 1000);
        // A new trip starts open and empty, with its first day at its creation time and no finish
        // date.
        travel.setCreatedDate(travel.getCreated());
        travel.setFinishedDate(0);
        travel.setIsCurrent(TRIP_CURRENT);
        travel.setActive(0);
        travel.setDataPresent(0);
        ContentValues cv = travelValues(travel);
        cv.remove("_id");
        SQLiteDatabase db = open();
        try {
            // Clearing is_current on every row and inserting the new current trip happen in one
            // transaction, so the store never ends with two current trips.
            db.beginTransaction();
            ContentValues notCurrent = new ContentValues();
            notCurrent.put("is_current", 0);
            db.update(TABLE_TRAVELS, notCurrent, null, null);
            travel.setId((int) db.insert(TABLE_TRAVELS, null, cv));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
        // Resets the recording state, so recording the new trip starts from its own days.
        stopDay();
        // After this, currentTravel is the new trip.
        invalidate();
    }

    /** Stores a new trip as the current one and sends it to the server (result to the listener). */
    public void addTravel(Travel travel) {
        addLocalTravel(travel);
        ArrayList<Travel> list = new ArrayList<>();
        // The stored instance is sent; if it is not found, sendTravels skips the null entry.
        list.add(getTravelById(travel.getId()));
        sendTravels(list, takeListener());
    }

    /** Stores the new parameters of a trip and sends them to the server (result to the listener). */
    public void updateTravel(Travel travel) {
        Travel stored = getTravelById(travel.getId());
        if (stored != null) {
            // Fields the caller does not set come from the stored copy: the current flag, the site
            // id and the data flag. A trip not in memory keeps the caller's values.
            travel.setIsCurrent(stored.getIsCurrent());
            travel.setSiteId(stored.getSiteId());
            travel.setDataPresent(stored.isDataPresent() ? 1 : 0);
        }
        SQLiteDatabase db = open();
        try {
            // Every trip column is overwritten with the caller's values.
            db.update(TABLE_TRAVELS, travelValues(travel), "_id = ?", new String[]{String.valueOf(travel.getId())});
        } finally {
            close();
        }
        invalidate();
        ArrayList<Travel> list = new ArrayList<>();
        list.add(travel);
        sendTravels(list, takeListener());
    }

    /** Sends the trips: those not on the server are added there and get their server site id. */
    public void sendTravelToServer(ArrayList<Travel> list) {
        // A copy, so the caller's list may change while the send waits on the executor.
        sendTravels(new ArrayList<>(list), takeListener());
    }

    /** Finishes (active 1) or restores (active 2) a trip; it changes here at once, and on the
     * server when it is there. */
    public void finishTravel(final Travel travel) {
        final OnAddTravelListener listener = takeListener();
        // A restore (2) stays 2; any other value finishes the trip.
        final int active = travel.getActive() == 2 ? 2 : 1;
        travel.setActive(active);
        setTravelColumn(travel.getId(), "active", active);
        // Finishing stamps the finish date now, in seconds; a restore keeps the stored date.
        if (active == 1) setTravelColumn(travel.getId(), "finished_date", System.currentTimeMillis() / 1000);
        // The local change shows before the server answers.
        invalidate();
        executor.execute(() -> {
            HashMap<String, String> values = new HashMap<>();
            String key = String.valueOf(travel.getSiteId());
            // A trip kept only here, or a user not signed in, gives "-1" with result 0 and no
            // request.
            if (travel.getSiteId() <= 0 || !isSignin()) {
                values.put(key, "-1");
                report(listener, 0, values);
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("act", "finish");
            params.put("id", key);
            params.put("active", String.valueOf(active));
            String[] answer = new String[1];
            int code = request(URL_TRAVEL, params, answer);
            // The value is stored only on success; otherwise only the code is reported.
            if (code == 0) values.put(key, answer[0]);
            report(listener, code, values);
        });
    }

    /** Deletes the trips on the server, and here too when deleteLocal is set (or when they are not
     * on the server); a trip the server refuses (7) stays. */
    public void deleteTravels(final ArrayList<Travel> list, final boolean deleteLocal) {
        final OnAddTravelListener listener = takeListener();
        final ArrayList<Travel> toDelete = new ArrayList<>(list);
        executor.execute(() -> {
            HashMap<String, String> values = new HashMap<>();
            int code = 0;
            // Trips are handled in order; the first request that fails ends the loop, and the
            // remaining trips stay untouched.
            for (Travel travel : toDelete) {
                String key = String.valueOf(travel.getSiteId());
                if (travel.getSiteId() > 0 && isSignin()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("act", "delete");
                    params.put("id", key);
                    String[] answer = new String[1];
                    code = request(URL_TRAVEL, params, answer);
                    if (code != 0) break;
                    values.put(key, answer[0]);
                    // "7" means the server refused, and the trip stays here as it is.
                    if (answer[0].equals("7")) continue;
                    // Removed from the server but kept here: it gets a new negative site id, so it
                    // counts as kept only here again. invalidate runs at once, so the next
                    // getLastSiteId sees that id and gives a lower one.
                    if (!deleteLocal) {
                        setTravelColumn(travel.getId(), "site_id", getLastSiteId());
                        invalidate();
                        continue;
                    }
                } else if (travel.getSiteId() > 0 && !deleteLocal) {
                    values.put(key, "-1");
                    continue;
                } else {
                    values.put(key, "1");
                }
                deleteLocalTravel(travel);
            }
            invalidate();
            report(listener, code, values);
        });
    }

    /**
     * Deletes the trip's points, its row and its folder.
     */
    private void deleteLocalTravel(Travel travel) {
        String[] id = {String.valueOf(travel.getId())};
        SQLiteDatabase db = open();
        try {
            db.delete(TABLE_POINTS, "travel_id = ?", id);
            db.delete(TABLE_TRAVELS, "_id = ?", id);
            // When the current trip is deleted, the remaining trip with the highest _id becomes
            // current; with none left, there is no current trip.
            if (travel.getIsCurrent() == TRIP_CURRENT)
                db.execSQL("UPDATE " + TABLE_TRAVELS + " SET is_current = 1 WHERE _id = (SELECT MAX(_id) FROM " + TABLE_TRAVELS + ")");
        } finally {
            close();
        }
        CustomTools.deleteDir(new File(appPath + "/Trips/" + travel.getId()));
    }

    /**
     * Taken and cleared under the lock, so each listener is used for exactly one operation.
     */
    private synchronized OnAddTravelListener takeListener() {
        OnAddTravelListener listener = addTravelListener;
        addTravelListener = null;
        return listener;
    }

    private void report(final OnAddTravelListener listener, final int code, final HashMap<String, String> values) {
        Logger.i(Tag, "Travel request result " + code + " " + values, true);
        // The result is always logged; the listener runs on the main thread.
        if (listener != null) handler().post(() -> listener.OnAddItem(code, values));
    }

    /** Adds (site id < 0) or updates each trip on the server, off the main thread; new site ids are
     * stored here. */
    private void sendTravels(final ArrayList<Travel> list, final OnAddTravelListener listener) {
        executor.execute(() -> {
            HashMap<String, String> values = new HashMap<>();
            int code = 0;
            for (Travel travel : list) {
                // Null entries, such as a trip that getTravelById did not find, are skipped.
                if (travel == null) continue;
                String key = String.valueOf(travel.getSiteId());
                // Without sign-in each trip is reported "-1" and nothing is sent.
                if (!isSignin()) {
                    values.put(key, "-1");
                    continue;
                }
                HashMap<String, String> params = travelParams(travel);
                // A negative site id adds the trip on the server; any other site id, 0 included,
                // updates it.
                params.put("act", travel.getSiteId() < 0 ? "add" : "update");
                String[] answer = new String[1];
                code = request(URL_TRAVEL, params, answer);
                // The first failing request ends the loop; later trips stay unsent, and the
                // failing code is reported.
                if (code != 0) break;
                values.put(key, answer[0]);
                try {
                    int siteId = Integer.parseInt(answer[0]);
                    // Only a trip kept only here takes the answer as its new site id, and only
                    // when the answer is above 100. An answer of "512" for site id -2 stores 512,
                    // while "1" for an update changes nothing. The keys of values stay the site
                    // ids as sent, here "-2".
                    if (siteId > 100 && travel.getSiteId() < 0) {
                        setTravelColumn(travel.getId(), "site_id", siteId);
                    }
                } catch (NumberFormatException ignore) {
                }
            }
            // Reads the trips again, so the new site ids are in memory.
            invalidate();
            report(listener, code, values);
        });
    }

    private static HashMap<String, String> travelParams(Travel t) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(t.getSiteId()));
        params.put("name", t.getTravelName());
        params.put("created", String.valueOf(t.getCreated()));
        params.put("createddate", String.valueOf(t.getCreatedDate()));
        params.put("finisheddate", String.valueOf(t.getFinishedDate()));
        params.put("active", String.valueOf(t.getActive()));
        params.put("premode", String.valueOf(t.getPreMode()));
        params.put("switchpremode", String.valueOf(t.getSwitchPremode()));
        params.put("sendtype", String.valueOf(t.getSendType()));
        params.put("intervalminutes", String.valueOf(t.getIntervalInMinutes()));
        params.put("intervalmeters", String.valueOf(t.getIntervalInMeters()));
        params.put("intervalbytes", String.valueOf(t.getIntervalInBytes()));
        params.put("joinparts", String.valueOf(t.getJoinParts()));
        params.put("accessmode", String.valueOf(t.getAccessMode()));
        return params;
    }

    /** One trip request: 0 with answer[0] = the trip's value, 3 when the server is not reached,
     * or the server's error code. */
    private int request(String url, HashMap<String, String> params, String[] answer) {
        String reply = post(url, params);
        // An empty reply means the server was not reached.
        if (reply.equals("")) return 3;
        try {
            // The answer is a JSON array, and only its first object is read.
            JSONObject o = new JSONArray(reply).getJSONObject(0);
            int code = o.getInt("result");
            // 1000 means success; any other code, such as 1003, is returned as it is.
            if (code != 1000) return code;
            // A missing "value" counts as "1".
            answer[0] = o.optString("value", "1");
            return 0;
        } catch (JSONException e) {
            Logger.e(Tag, "Bad answer: " + reply, e, true);
            // An answer that does not parse is also treated as a server not reached.
            return 3;
        }
    }

    private String post(String url, HashMap<String, String> params) {
        return post(context, url, params);
    }

    /** A POST with the account of the settings; "" when the server is not reached. */
    static String post(Context context, String url, HashMap<String, String> params) {
        // Without a network connection no request is made.
        if (!CustomTools.haveNetworkConnection(context, Tag)) return "";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The account fields are added to the caller's map; the password goes as its MD5 string.
        params.put("login", settings.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        String reply = HttpTools.get_https_post_response(context, url, params);
        // A null reply becomes "", and the reply is trimmed.
        return reply == null ? "" : reply.trim();
    }

    /** The trips of the account; those not here are added. The answer goes to the callback:
     * a JSON list of LoadTravel, or [{"result":"100x"}], or "" without the server. */
    public void loadTravelsFromServer(final OnLoadTravelsFromServer callback) {
        // The update listener hears of the start on the caller's thread, before the request is
        // queued.
        startUpdate();
        executor.execute(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("act", "list");
            final String reply = post(URL_TRAVEL, params);
            // A reply containing "result" is an error answer and is not parsed as a trip list.
            if (!reply.equals("") && !reply.contains("result")) {
                try {
                    JSONArray array = new JSONArray(reply);
                    for (int i = 0; i < array.length(); i++) {
                        LoadTravel lt = new Gson().fromJson(array.getJSONObject(i).toString(), LoadTravel.class);
                        // Only trips with a positive id that no trip here already has as its site
                        // id are added.
                        if (lt.id > 0 && getTravelBySiteId(lt.id) == null) addServerTravel(lt);
                    }
                } catch (JSONException e) {
                    Logger.e(Tag, "Bad travel list: " + reply, e, true);
                }
                invalidate();
            }
            // Both listeners run on the main thread; the callback gets the raw reply, error
            // answers included.
            handler().post(() -> {
                if (updateTravelListener != null) updateTravelListener.onCompleteUpdate();
                if (callback != null) callback.OnLoadItems(reply);
            });
        });
    }

    private synchronized Travel getTravelBySiteId(int siteId) {
        for (Travel t : travels) {
            if (t.getSiteId() == siteId) return t;
        }
        return null;
    }

    private void addServerTravel(LoadTravel lt) {
        Travel t = new Travel();
        t.siteId = lt.id;
        t.setTravelName(lt.name);
        t.created = lt.created;
        t.createdDate = lt.createddate;
        t.finishedDate = lt.finisheddate;
        t.active = lt.active;
        t.preMode = lt.premode;
        t.switchPremode = lt.switchpremode;
        t.sendType = lt.sendtype;
        t.intervalInMinutes = lt.intervalminutes;
        t.intervalInMeters = lt.intervalmeters;
        t.intervalInBytes = lt.intervalbytes;
        t.joinParts = lt.joinparts;
        t.accessMode = lt.accessmode;
        // The added trip becomes current only when the store had no trips.
        boolean first = getTravelsCount() == 0;
        t.isCurrent = first ? TRIP_CURRENT : 0;
        SQLiteDatabase db = open();
        try {
            t.id = (int) db.insert(TABLE_TRAVELS, null, travelValues(t));
        } finally {
            close();
        }
        // Added to the in-memory list directly; the caller reads the trips again afterwards.
        synchronized (this) {
            travels.add(t);
            if (first) currentTravel = t;
        }
    }

    /** One trip of the server: [LoadTravel], or [{"result":"100x"}], or "" without the server. */
    public void loadTravelFromServer(final int siteId, final OnLoadTravelsFromServer callback) {
        executor.execute(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("act", "get");
            params.put("id", String.valueOf(siteId));
            final String reply = post(URL_TRAVEL, params);
            if (callback != null) handler().post(() -> callback.OnLoadItems(reply));
        });
    }

    /** The days of a trip on the server, blocking: [{"childcodes":[1,2]}]. */
    public String getTravelDaysRequest(Travel travel) {
        // Without a trip there is no request, and the answer is "".
        if (travel == null) return "";
        HashMap<String, String> params = new HashMap<>();
        params.put("act", "days");
        params.put("id", String.valueOf(travel.getSiteId()));
        return post(URL_TRAVEL, params);
    }

    /** Loads the server track of a trip into the store (points already here by time are kept). */
    private boolean loadTrack(Travel travel) {
        try {
            String days = getTravelDaysRequest(travel);
            // A reply of "" or one with "result" means failure; nothing is stored.
            if (days.equals("") || days.contains("result")) return false;
            JSONArray childCodes = new JSONArray(days).getJSONObject(0).getJSONArray("childcodes");
            // One request per day of the trip.
            for (int i = 0; i < childCodes.length(); i++) {
                HashMap<String, String> params = new HashMap<>();
                params.put("act", "track");
                params.put("id", String.valueOf(travel.getSiteId()));
                params.put("childcode", String.valueOf(childCodes.getInt(i)));
                String reply = post(URL_TRAVEL, params);
                // A failing day ends the load with false; days stored before it stay.
                if (reply.equals("") || reply.contains("result")) return false;
                JSONArray array = new JSONArray(reply);
                ArrayList<Long> times = new ArrayList<>();
                ArrayList<TravelPoint> points = new ArrayList<>();
                for (int j = 0; j < array.length(); j++) {
                    TravelPoint p = pointFromJson(array.getJSONObject(j));
                    p.travelId = travel.getId();
                    // Each point takes the day number that was asked for.
                    p.childCode = childCodes.getInt(i);
                    points.add(p);
                    times.add(p.unixtime);
                }
                // Points whose time the trip already has are skipped, matching on unixtime alone.
                ArrayList<Long> present = checkPoint(times, travel.getId());
                SQLiteDatabase db = open();
                try {
                    // Each day is written in one transaction.
                    db.beginTransaction();
                    for (TravelPoint p : points) {
                        if (!present.contains(p.unixtime)) db.insert(TABLE_POINTS, null, pointValues(p, travel.getId()));
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    close();
                }
            }
            // The data flag is set only when the server listed at least one day; a trip with no
            // days still returns true.
            if (childCodes.length() != 0) setTravelColumn(travel.getId(), "data_present", 1);
            return true;
        } catch (JSONException e) {
            Logger.e(Tag, "Track of travel " + travel.getSiteId() + " not loaded", e, true);
            return false;
        }
    }

    /** A point as the server gives it (getpoint, track). */
    private static TravelPoint pointFromJson(JSONObject o) {
        TravelPoint p = new TravelPoint();
        // The server's id becomes the site id; the point counts as sent because it came from the
        // server.
        p.siteid = o.optInt("id");
        p.sendId = 1;
        p.pointType = o.optInt("type");
        p.beginSection = o.optInt("begin");
        p.latitude = o.optDouble("lat", 0);
        p.longitude = o.optDouble("lng", 0);
        p.unixtime = o.optLong("utime");
        // Date and time strings are made from unixtime in the device time zone.
        p.mDate = getDateFieldFormat(p.unixtime * 1000);
        p.mTime = getTimeFieldFormat(p.unixtime * 1000);
        p.iconPoint = o.optInt("icon");
        p.namePoint = o.optString("name", "");
        p.descPoint = o.optString("desc", "");
        p.azimuth = o.optInt("azimuth");
        p.speed = o.optDouble("speed", 0);
        p.altitude = o.optDouble("alt", 0);
        // The battery value is rounded to a whole number.
        p.charge = (int) Math.round(o.optDouble("battery", 0));
        p.accuracy = o.optDouble("accuracy", 0);
        p.hdop = o.optDouble("hdop", 0);
        p.satCount = o.optInt("sat");
        String photo = o.optString("photo", "");
        // With a photo, the file name is "photoname", or else the last path segment of "photo":
        // "a/b/c.jpg" gives "c.jpg".
        if (!photo.equals("")) p.imageFile = o.optString("photoname", photo.substring(photo.lastIndexOf('/') + 1));
        return p;
    }

    /** Keeps the bounding box of each trip's points in the store (for the search in a zone). */
    public void createTravelsBbox(final OnBboxListener listener) {
        // A snapshot of the trips, taken on the caller's thread.
        final ArrayList<Travel> list = getTravelsList();
        executor.execute(() -> {
            String error = "";
            try {
                for (int i = 0; i < list.size(); i++) {
                    String[] id = {String.valueOf(list.get(i).getId())};
                    SQLiteDatabase db = open();
                    try (Cursor c = db.rawQuery("SELECT MIN(latitude), MIN(longitude), MAX(latitude), MAX(longitude) FROM "
                            + TABLE_POINTS + " WHERE travel_id = ?", id)) {
                        // MIN is NULL for a trip without points, so that trip's row is left
                        // unchanged.
                        if (c.moveToFirst() && !c.isNull(0)) {
                            ContentValues cv = new ContentValues();
                            cv.put("min_lat", c.getDouble(0));
                            cv.put("min_lon", c.getDouble(1));
                            cv.put("max_lat", c.getDouble(2));
                            cv.put("max_lon", c.getDouble(3));
                            db.update(TABLE_TRAVELS, cv, "_id = ?", id);
                        }
                    } finally {
                        close();
                    }
                    final int pos = i + 1;
                    // Progress is posted to the main thread after each trip.
                    if (listener != null) handler().post(() -> listener.OnProgress(pos, list.size()));
                }
            } catch (Exception e) {
                Logger.e(Tag, "Bbox not created", e, true);
                error = String.valueOf(e.getMessage());
            }
            final String err = error;
            if (listener != null) handler().post(() -> listener.OnComplete(list, err));
        });
    }

    /** Sets the data flag of a trip; done (may be null) then runs on the main thread. */
    public void setTravelDataPresent(Travel travel, int present, Runnable done) {
        if (travel != null) {
            // The caller's object, the row and the in-memory copy are all set, without reading the
            // trips again.
            travel.setDataPresent(present);
            setTravelColumn(travel.getId(), "data_present", present);
            Travel stored = getTravelById(travel.getId());
            if (stored != null) stored.setDataPresent(present);
        }
        if (done != null) handler().post(done);
    }

    /** Start and end (milliseconds) of a trip, from imported photos; a start of 0 keeps the start. */
    public void setTravelDate(long start, long end, int travelId) {
        // Milliseconds become seconds; an end of 0 also leaves the finish date as it is.
        if (start != 0) setTravelColumn(travelId, "created_date", start / 1000);
        if (end != 0) setTravelColumn(travelId, "finished_date", end / 1000);
        invalidate();
    }

    // ---------------------------------------------------------------- statistics

    /** The trip with its distance and time, or null. */
    public TravelStatInfo getTravelInfoById(int id) {
        Travel t = getTravelById(id);
        // null for a trip not in memory.
        if (t == null) return null;
        TravelStatInfo info = new TravelStatInfo();
        SQLiteDatabase db = open();
        try (Cursor c = db.query(TABLE_TRAVELS, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            readTravel(c, info);
        } finally {
            close();
        }
        // Only track points (type 0), ordered by time.
        ArrayList<TravelPoint> track = queryPoints(id, "point_type = 0", null, false, null);
        long last = 0;
        TravelPoint prev = null;
        for (TravelPoint p : track) {
            // Distance and time count only between consecutive points of the same day, where the
            // later point does not start a section. Points at 0 s and 60 s on day 1, then one on
            // day 2, add 60 s and nothing for the change of day.
            if (prev != null && prev.getChildCode() == p.getChildCode() && p.getBeginSection() == 0) {
                info.distanceWay += (float) distanceBetween(prev, p);
                info.timeWay += p.getUnixtime() - prev.getUnixtime();
            }
            prev = p;
            last = Math.max(last, p.getUnixtime());
        }
        // Raises the finish date to the latest track point, only in the returned info; the row is
        // not changed.
        if (info.getFinishedDate() < last) info.setFinishedDate(last);
        return info;
    }

    /** As getTravelInfoById(id), read off the main thread; the callback runs on the main thread. */
    public void getTravelInfoById(final int id, final OnLoadTravelInfo callback) {
        executor.execute(() -> {
            // Runs on the executor, so it waits behind any queued server work.
            final TravelStatInfo info = getTravelInfoById(id);
            handler().post(() -> callback.onLoad(info));
        });
    }

    public TravelIndicator getTravelIndicatorsById(int id) {
        TravelIndicator indicator = new TravelIndicator();
        TravelStatInfo info = getTravelInfoById(id);
        writeCacheToDB();
        SQLiteDatabase db = open();
        try (Cursor c = db.rawQuery("SELECT MAX(speed), MAX(altitude), MIN(altitude) FROM " + TABLE_POINTS
                + " WHERE travel_id = ? AND point_type = 0", new String[]{String.valueOf(id)})) {
            if (c.moveToFirst()) {
                // m/s × 3.6 gives km/h: 10 m/s becomes 36 km/h.
                indicator.maxSpeed = c.getDouble(0) * 3.6;
                indicator.maxAltitude = c.getDouble(1);
                indicator.minAltitude = c.getDouble(2);
            }
        } finally {
            close();
        }
        // Average speed is the whole distance over the whole time: 18000 m in 3600 s is 5 m/s, or
        // 18 km/h. With no counted time it stays 0.
        if (info != null && info.getTimeWay() > 0) indicator.avgSpeed = info.getDistanceWay() / info.getTimeWay() * 3.6;
        return indicator;
    }

    public PointsCounter getPointCount(int id) {
        int[] n = countByType(id, null);
        PointsCounter counter = new PointsCounter();
        counter.trackPoints = n[0];
        counter.timePoints = n[1];
        counter.textPoints = n[2];
        counter.photoPoints = n[3];
        return counter;
    }

    private int[] countByType(int id, String where) {
        writeCacheToDB();
        int[] n = new int[4];
        SQLiteDatabase db = open();
        // The where part is added without arguments of its own, so it must hold literals.
        try (Cursor c = db.rawQuery("SELECT point_type, COUNT(*) FROM " + TABLE_POINTS + " WHERE travel_id = ?"
                + (where == null ? "" : " AND " + where) + " GROUP BY point_type", new String[]{String.valueOf(id)})) {
            while (c.moveToNext()) {
                // Types outside 0 to 3 are not counted; types with no points stay at 0.
                if (c.getInt(0) >= 0 && c.getInt(0) < 4) n[c.getInt(0)] = c.getInt(1);
            }
        } finally {
            close();
        }
        return n;
    }

    /** Sent and unsent points of a trip, read off the main thread; the listener runs on the main thread. */
    public void getSendInfo(final int id, final OnSendInfoListener listener) {
        executor.execute(() -> {
            // Any nonzero send_id counts as sent.
            int[] sent = countByType(id, "send_id != 0");
            int[] notSent = countByType(id, "send_id = 0");
            final SendInfo info = new SendInfo();
            info.sendPoint = sent[0];
            // Time and text points are reported together.
            info.sendTextPoint = sent[1] + sent[2];
            info.sendPhotoPoint = sent[3];
            info.noSendPoint = notSent[0];
            info.noSendTextPoint = notSent[1] + notSent[2];
            info.noSendPhotoPoint = notSent[3];
            handler().post(() -> listener.onComlete(info));
        });
    }

    /** The number of track points marked sent in the last sending (since its getNotSendedPoints). */
    public int getCountlastSendedPoints() {
        return lastSendedPoints;
    }

    /** The points of a trip not yet sent, by time: a sending starts. */
    public ArrayList<TravelPoint> getNotSendedPoints(int travelId) {
        // Starts a new count for setPointsSended.
        lastSendedPoints = 0;
        return queryPoints(travelId, "send_id = 0", null, false, null);
    }

    /** Marks the points sent (with the site ids set on them). */
    public void setPointsSended(ArrayList<TravelPoint> points) {
        SQLiteDatabase db = open();
        try {
            db.beginTransaction();
            for (TravelPoint p : points) {
                // The points in memory are marked too.
                p.setSendId(1);
                ContentValues cv = new ContentValues();
                cv.put("send_id", 1);
                cv.put("site_id", p.getSiteid());
                db.update(TABLE_POINTS, cv, "_id = ?", new String[]{String.valueOf(p.getId())});
                // Only track points add to lastSendedPoints.
                if (p.getPointType() == 0) lastSendedPoints++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    // ---------------------------------------------------------------- recording

    public ArrayList<Premode> getPremodes() {
        ArrayList<Premode> list = new ArrayList<>();
        // Empty while the store is not open.
        if (result != 0) return list;
        SQLiteDatabase db = open();
        try (Cursor c = db.query(TABLE_PREMODES, null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                Premode p = new Premode();
                p.id = c.getInt(c.getColumnIndexOrThrow("_id"));
                p.name = str(c, "premode_name");
                p.speed = c.getDouble(c.getColumnIndexOrThrow("premode_speed"));
                p.angle = c.getInt(c.getColumnIndexOrThrow("premode_angle"));
                p.acceleration = c.getFloat(c.getColumnIndexOrThrow("premode_acceleration"));
                p.length = c.getInt(c.getColumnIndexOrThrow("premode_length"));
                p.time = c.getLong(c.getColumnIndexOrThrow("premode_time"));
                p.isDefault = c.getInt(c.getColumnIndexOrThrow("premode_isdefault"));
                list.add(p);
            }
        } finally {
            close();
        }
        return list;
    }

    /** The profile with this id, or the first one. */
    public Premode getPremodeById(int id) {
        ArrayList<Premode> list = getPremodes();
        for (Premode p : list) {
            if (p.getId() == id) return p;
        }
        // An unknown id gives the first profile; with no profiles, a new Premode with default
        // values.
        return list.isEmpty() ? new Premode() : list.get(0);
    }

    /** Starts recording the current trip (an open or restored one) and fixes its day. */
    public synchronized boolean startTravel() {
        Travel t = getCurrentTravel();
        // A finished trip (1) cannot be recorded; open (0) and restored (2) trips can.
        if (t == null || t.getActive() == 1) return false;
        travelStarted = true;
        // The day is taken from the stored points, and childDate is today.
        childCode = getTodayById(t.getId());
        childDate = getDateFieldFormat(System.currentTimeMillis());
        return true;
    }

    /** Ends recording: the cached points are written. */
    public synchronized void stopTravel() {
        // The cached points are written before recording ends.
        writeCacheToDB();
        travelStarted = false;
    }

    private synchronized void stopDay() {
        travelStarted = false;
        childCode = 0;
        childDate = "";
    }

    public synchronized boolean isTravelStarted() {
        return travelStarted;
    }

    /** The day of the trip being recorded; a new date starts the next day. */
    public synchronized int getChildCode() {
        Travel t = getCurrentTravel();
        // When not recording, the day is worked out from the store on each call.
        if (!travelStarted) return t == null ? 0 : getTodayById(t.getId());
        String today = getDateFieldFormat(System.currentTimeMillis());
        // When the calendar date differs from the date the day was fixed for, the day is worked
        // out again. If the last stored point is from an earlier date, that gives the next day
        // number.
        if (!today.equals(childDate)) {
            childDate = today;
            childCode = getTodayById(t.getId());
        }
        return childCode;
    }

    /** The number of days of a trip (its last day). */
    public int getChildCodeById(int id) {
        writeCacheToDB();
        SQLiteDatabase db = open();
        try {
            // 0 for a trip without points.
            return (int) count(db, "SELECT IFNULL(MAX(child_code), 0) FROM " + TABLE_POINTS + " WHERE travel_id = ?", String.valueOf(id));
        } finally {
            close();
        }
    }

    /** The day a point made now would have in a trip: its last day when that is today, else the next. */
    public int getTodayById(int id) {
        // Gets the newest point of the trip's highest day. The trip id is bound twice: once by
        // queryPoints and once for the subquery.
        ArrayList<TravelPoint> last = queryPoints(id, "child_code = (SELECT MAX(child_code) FROM " + TABLE_POINTS
                + " WHERE travel_id = ?)", new String[]{String.valueOf(id)}, false, "1");
        // A trip without points starts at day 1.
        if (last.isEmpty()) return 1;
        TravelPoint p = last.get(0);
        if (p.getChildCode() == 0) return 1;
        // A last point of day 3 dated today gives 3; dated earlier, it gives 4.
        return p.getmDate().equals(getDateFieldFormat(System.currentTimeMillis())) ? p.getChildCode() : p.getChildCode() + 1;
    }

    /** Adds a point of the trip being recorded (written with the next batch). */
    public void writePoint(TravelPoint point) {
        Travel t = getCurrentTravel();
        // Without a current trip the point is dropped.
        if (t == null || point == null) return;
        // The point belongs to the trip that is current when it is added, even if the current trip
        // changes before the write.
        point.travelId = t.getId();
        boolean flush;
        synchronized (cache) {
            cache.add(point);
            // Written once 10 points are cached, or at once for any time, text or photo point.
            flush = cache.size() >= CACHE_SIZE || point.getPointType() != 0;
        }
        // Written outside the cache lock, so writePoint is not held up by the database.
        if (flush) writeCacheToDB();
    }

    public void writeCacheToDB() {
        writeCacheToDB(null);
    }

    /** Writes the cached points; done (may be null) then runs on the main thread. */
    public void writeCacheToDB(Runnable done) {
        ArrayList<TravelPoint> points;
        synchronized (cache) {
            // Taken and cleared under the lock, so points added during the write go to the next
            // batch.
            points = new ArrayList<>(cache);
            cache.clear();
        }
        if (!points.isEmpty() && result == 0) {
            Set<Integer> travelIds = new HashSet<>();
            SQLiteDatabase db = open();
            try {
                db.beginTransaction();
                for (TravelPoint p : points) {
                    // The new row id is put back into the point.
                    p.id = (int) db.insert(TABLE_POINTS, null, pointValues(p, p.travelId));
                    // data_present is set once for each distinct trip in the batch.
                    if (travelIds.add(p.travelId))
                        db.execSQL("UPDATE " + TABLE_TRAVELS + " SET data_present = 1 WHERE _id = ?", new Object[]{p.travelId});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                close();
            }
            // The in-memory flags are set without reading the trips again.
            synchronized (this) {
                for (Travel t : travels) {
                    if (travelIds.contains(t.getId())) t.setDataPresent(1);
                }
            }
        }
        // done is posted even when there was nothing to write.
        if (done != null) handler().post(done);
    }

    /** A time (kind 1), text (2) or photo (3) point of the current trip made without the recording service. */
    public void createOfflinePoint(Location location, String fileName, String name, String desc, int icon, int kind) {
        Travel t = getCurrentTravel();
        if (t == null || location == null) return;
        long time = System.currentTimeMillis();
        TravelPoint p = new TravelPoint();
        p.setChildCode(getChildCode());
        p.setLatitude(location.getLatitude());
        p.setLongitude(location.getLongitude());
        p.setAltitude(location.getAltitude());
        p.setAzimuth(Math.round(location.getBearing()));
        p.setSpeed(location.getSpeed());
        p.setAccuracy(location.getAccuracy());
        // The hdop is estimated from the accuracy: 16 m gives 2.
        p.setHdop(location.getAccuracy() / 8);
        try {
            // A battery level that does not parse as a number is stored as 100.
            p.setCharge(Integer.parseInt(Commons.getBatteryLevel(context)));
        } catch (NumberFormatException e) {
            p.setCharge(100);
        }
        p.setmDate(getDateFieldFormat(time));
        p.setmTime(getTimeFieldFormat(time));
        // Whole hours of the raw offset, without daylight saving; a +5:30 zone gives 5.
        p.setUtc(java.util.TimeZone.getDefault().getRawOffset() / 3600000);
        p.setUnixtime(time / 1000);
        p.setPointType(kind);
        p.setImageFile(fileName);
        p.setIconPoint(icon);
        p.setNamePoint(name);
        p.setDescPoint(desc);
        // The thumbnail of a photo point is made from the file in the trip's ToSend folder.
        if (kind == 3 && fileName != null && !fileName.equals(""))
            p.setThumbnail(bitmapToString(getBitmap(context, getTravelPath(t.getId()) + "/ToSend/" + fileName)));
        // kind is not 0 for these points, so writePoint writes the cache at once.
        writePoint(p);
    }

    // ---------------------------------------------------------------- points

    /** The track of one day of a trip, by time, with the photo thumbnails (the map shows them). */
    public ArrayList<TravelPoint> getTrackById(int id, int childCode) {
        // Includes thumbnails, so the points of the day carry their images.
        return queryPoints(id, "child_code = ?", new String[]{String.valueOf(childCode)}, true, null);
    }

    /** The time, text and photo points of a trip, by time. */
    public ArrayList<TravelPoint> getPointsById(int id) {
        return queryPoints(id, "point_type > 0", null, true, null);
    }

    /** The last time, text or photo point of a trip, or null. */
    public TravelPoint getLastPointsById(int id) {
        // The limit reverses the order, so this is the newest such point.
        ArrayList<TravelPoint> list = queryPoints(id, "point_type > 0", null, true, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** Writes the point over its row; a point handed on without its thumbnail keeps the stored one. */
    public void updateLocalPoint(TravelPoint point, int travelId) {
        ContentValues cv = pointValues(point, travelId);
        // An empty or missing thumbnail is left out of the update, so the stored one stays.
        if (point.thumbnail == null || point.thumbnail.length == 0) cv.remove("thumbnail");
        SQLiteDatabase db = open();
        try {
            db.update(TABLE_POINTS, cv, "_id = ?", new String[]{String.valueOf(point.getId())});
        } finally {
            close();
        }
    }

    public void deletePoint(ArrayList<TravelPoint> points, int travelId) {
        SQLiteDatabase db = open();
        try {
            db.beginTransaction();
            for (TravelPoint p : points)
                db.delete(TABLE_POINTS, "_id = ? AND travel_id = ?", new String[]{String.valueOf(p.getId()), String.valueOf(travelId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    /** The times (seconds) of the list at which the trip already has a point. */
    public ArrayList<Long> checkPoint(ArrayList<Long> times, int travelId) {
        ArrayList<Long> present = new ArrayList<>();
        writeCacheToDB();
        SQLiteDatabase db = open();
        try {
            // One COUNT query per time; null entries are skipped.
            for (Long time : times) {
                if (time != null && count(db, "SELECT COUNT(*) FROM " + TABLE_POINTS + " WHERE travel_id = ? AND unixtime = ?",
                        String.valueOf(travelId), String.valueOf(time)) != 0) present.add(time);
            }
        } finally {
            close();
        }
        return present;
    }

    /** The day of a trip that a point of this time (seconds) belongs to: the day with its date,
     * or a new day among the others by date (endDay when it comes after all of them). */
    public PointPosition findChildCode(long unixtime, int travelId) {
        // The point's date in the device time zone.
        String date = getDateFieldFormat(unixtime * 1000);
        PointPosition position = new PointPosition();
        writeCacheToDB();
        SQLiteDatabase db = open();
        try {
            long day = count(db, "SELECT IFNULL(MAX(child_code), 0) FROM " + TABLE_POINTS + " WHERE travel_id = ? AND m_date = ?",
                    String.valueOf(travelId), date);
            // A day that already has this date takes the point, the highest such day when several
            // do.
            if (day > 0) {
                position.childCode = (int) day;
                return position;
            }
            // Otherwise the new day comes right after the highest day dated earlier. For days 1
            // and 2 dated A and C, a point of date B gets day 2 with endDay false, and one of date
            // D gets day 3 with endDay true.
            long before = count(db, "SELECT IFNULL(MAX(child_code), 0) FROM " + TABLE_POINTS + " WHERE travel_id = ? AND m_date < ?",
                    String.valueOf(travelId), date);
            long last = count(db, "SELECT IFNULL(MAX(child_code), 0) FROM " + TABLE_POINTS + " WHERE travel_id = ?", String.valueOf(travelId));
            position.childCode = (int) before + 1;
            position.endDay = before == last;
        } finally {
            close();
        }
        return position;
    }

    /** Stores an imported photo point in its day (see findChildCode); a new day among the others
     * moves the later days on by one. */
    public void createPointFromPhoto(TravelPoint point, int travelId, boolean endDay) {
        long ms = point.getUnixtime() * 1000;
        if (point.getmDate().equals("")) point.setmDate(getDateFieldFormat(ms));
        if (point.getmTime().equals("")) point.setmTime(getTimeFieldFormat(ms));
        // A point without a day goes to day 1.
        if (point.getChildCode() == 0) point.setChildCode(1);
        // An imported point starts as not sent.
        point.setSendId(0);
        writeCacheToDB();
        SQLiteDatabase db = open();
        try {
            db.beginTransaction();
            // Outside endDay, when no point has this date yet, every day from the point's day on
            // moves up by one to make room. In the findChildCode example, the point of date B
            // takes day 2, and the old day 2 becomes 3.
            if (!endDay && count(db, "SELECT COUNT(*) FROM " + TABLE_POINTS + " WHERE travel_id = ? AND m_date = ?",
                    String.valueOf(travelId), point.getmDate()) == 0) {
                db.execSQL("UPDATE " + TABLE_POINTS + " SET child_code = child_code + 1 WHERE travel_id = ? AND child_code >= ?",
                        new Object[]{travelId, point.getChildCode()});
            }
            point.id = (int) db.insert(TABLE_POINTS, null, pointValues(point, travelId));
            // The trip is marked as having data.
            db.execSQL("UPDATE " + TABLE_TRAVELS + " SET data_present = 1 WHERE _id = ?", new Object[]{travelId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    /** A point request to the server, blocking: type "setpoint" (with the photo file, may be
     * null), "getpoint" or "delpoint". Returns the raw answer ([{"result":"1000",...}]), "" when
     * the server is not reached, or "-2" when no request is made (trip not on the server, not
     * signed in). A point set there gets its site id and is marked sent. */
    public String updatePoint(Travel travel, TravelPoint point, String type, File image) {
        // "-2" means no request was made.
        if (travel == null || point == null || travel.getSiteId() <= 0 || !isSignin()) return "-2";
        HashMap<String, String> params = new HashMap<>();
        params.put("act", type);
        params.put("trip", String.valueOf(travel.getSiteId()));
        // The point's site id, 0 for a point the server does not have yet.
        params.put("id", String.valueOf(point.getSiteid()));
        if (type.equals("setpoint")) {
            params.putAll(pointParams(point));
            if (image != null && image.exists()) {
                try {
                    // The photo goes as Base64 without line breaks. A read error is logged, and
                    // the point is sent without its photo.
                    params.put("photo", Base64.encodeToString(FileManagerImpl.readBytes(image), Base64.NO_WRAP));
                    params.put("photoname", image.getName());
                } catch (IOException e) {
                    Logger.e(Tag, "Photo not read: " + image, e, true);
                }
            }
        }
        String reply = post(URL_POINT, params);
        if (type.equals("setpoint")) {
            try {
                JSONObject o = new JSONArray(reply).getJSONObject(0);
                // On "1000" the point takes the server id and counts as sent; its row is updated
                // only when it has one.
                if (o.getString("result").equals("1000")) {
                    point.setSiteid(o.getInt("id"));
                    point.setSendId(1);
                    if (point.getId() != 0) updateLocalPoint(point, travel.getId());
                }
            } catch (JSONException ignore) {
            }
        }
        return reply;
    }

    /** As updatePoint, off the main thread; the callback runs on the main thread. */
    public void updatePoint(final Travel travel, final TravelPoint point, final String type, final File image, final OnUpdatePoint callback) {
        executor.execute(() -> {
            final String reply = updatePoint(travel, point, type, image);
            if (callback != null) handler().post(() -> callback.OnUpdate(reply, type));
        });
    }

    /** Looks for a point without site id on the server by its time: result[0] is 1000 when it is
     * there (the point gets its site id and is marked sent), 1011 when it is not, -2 when no
     * request is made, -1 when the server is not reached, else the server's code. */
    public void resendPoint(final Travel travel, final TravelPoint point, final OnSendPointComplete callback) {
        executor.execute(() -> {
            // Stays -2 when no request is made.
            int code = -2;
            if (travel != null && point != null && travel.getSiteId() > 0 && isSignin()) {
                HashMap<String, String> params = new HashMap<>();
                params.put("act", "getpoint");
                params.put("trip", String.valueOf(travel.getSiteId()));
                params.put("utime", String.valueOf(point.getUnixtime()));
                String reply = post(URL_POINT, params);
                // From here on, -1 covers a reply that is empty or does not parse.
                code = -1;
                try {
                    JSONObject o = new JSONArray(reply).getJSONObject(0);
                    code = o.getInt("result");
                    if (code == 1000) {
                        point.setSiteid(o.getInt("id"));
                        point.setSendId(1);
                        if (point.getId() != 0) updateLocalPoint(point, travel.getId());
                    } else if (code == 1007) {
                        code = 1011;
                    }
                } catch (JSONException ignore) {
                }
            }
            final int[] answer = {code};
            handler().post(() -> callback.onComplete(answer));
        });
    }

    static HashMap<String, String> pointParams(TravelPoint p) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(p.getPointType()));
        params.put("childcode", String.valueOf(p.getChildCode()));
        params.put("begin", String.valueOf(p.getBeginSection()));
        params.put("lat", String.valueOf(p.getLatitude()));
        params.put("lng", String.valueOf(p.getLongitude()));
        params.put("utime", String.valueOf(p.getUnixtime()));
        // The date and time are formatted in the device time zone.
        params.put("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(p.getUnixtime() * 1000)));
        params.put("icon", String.valueOf(p.getIconPoint()));
        params.put("name", p.getNamePoint());
        params.put("desc", p.getDescPoint());
        params.put("azimuth", String.valueOf(p.getAzimuth()));
        params.put("speed", String.valueOf(p.getSpeed()));
        params.put("alt", String.valueOf(p.getAltitude()));
        params.put("battery", String.valueOf(p.getCharge()));
        params.put("accuracy", String.valueOf(p.getAccuracy()));
        params.put("hdop", String.valueOf(p.getHdop()));
        params.put("sat", String.valueOf(p.getSatCount()));
        return params;
    }

    // ---------------------------------------------------------------- helpers

    /** yyyyMMdd of a time in milliseconds. */
    public static String getDateFieldFormat(long millis) {
        // A new formatter on each call, in the device time zone; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
    }

    /** HHmmss of a time in milliseconds. */
    public static String getTimeFieldFormat(long millis) {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date(millis));
    }

    /** HH:mm of a time in milliseconds. */
    public static String getTime(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
    }

    /** dd.MM.yyyy of a time in seconds. */
    public static String getNormalDate(long seconds) {
        // Seconds are turned into milliseconds for Date.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(seconds * 1000));
    }

    /** Metres. */
    public static double distanceBetween(Location from, Location to) {
        return from.distanceTo(to);
    }

    /** Metres. */
    public static double distanceBetween(TravelPoint from, TravelPoint to) {
        float[] distance = new float[1];
        // Location.distanceBetween writes the distance in metres into the first array element.
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), distance);
        return distance[0];
    }

    /** The thumbnail of a point: the bitmap as a small JPEG (null for null). */
    public static byte[] bitmapToString(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** Shows a thumbnail (see bitmapToString) in the view. */
    public static void stringToBitmap(Context context, byte[] thumbnail, ImageView view) {
        if (thumbnail == null || thumbnail.length == 0 || view == null) return;
        // Bytes that do not decode leave the view unchanged.
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        if (bitmap != null) view.setImageBitmap(bitmap);
    }

    /** A thumbnail-sized bitmap of a photo, turned as its EXIF says; null when it can't be read. */
    public static Bitmap getBitmap(Context context, String path) {
        Bitmap bitmap = getBitmapWithoutRotate(context, path);
        // The rotation in degrees comes from Commons.getCameraPhotoOrientation.
        return bitmap == null ? null : rotateBitmap(bitmap, Commons.getCameraPhotoOrientation(context, new File(path)));
    }

    /** A thumbnail-sized bitmap (about 200 px) of a photo; null when it can't be read. */
    public static Bitmap getBitmapWithoutRotate(Context context, String path) {
        return decode(path, 200);
    }

    /** The photo with its longer side at most size px; null when it can't be read. */
    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the image bounds into options, without decoding any pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles while both halved sides stay at least size. For 4000×3000 and
        // size 200 it grows through 2 and 4 to 8, because at 16 the height would be 187. The photo
        // then decodes at 500×375.
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // An unreadable file gives zero bounds, so the loop stops at 1 and this decode returns
        // null.
        if (bitmap == null) return null;
        // Scales the longer side down to size: 500×375 with size 200 gives a scale of 0.4, or
        // 200×150. A smaller bitmap is returned as it is.
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return scale >= 1 ? bitmap : Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Multiples of 360, 0 included, return the same bitmap.
        if (bitmap == null || degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes a copy of the photo whose longer side is at most size, keeping its EXIF; blocking. */
    public static void resizeImageFileMainThread(Context context, File in, File out, int size) {
        try {
            Bitmap bitmap = decode(in.getAbsolutePath(), size);
            if (bitmap == null) return;
            File dir = out.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            }
            ExifInterface from = new ExifInterface(in.getAbsolutePath());
            ExifInterface to = new ExifInterface(out.getAbsolutePath());
            // Only these date, orientation and GPS tags are copied, and only those the source has.
            for (String tag : new String[]{ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_ORIENTATION,
                    ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
                    ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF}) {
                if (from.getAttribute(tag) != null) to.setAttribute(tag, from.getAttribute(tag));
            }
            // Writes the copied tags into the output file.
            to.saveAttributes();
        } catch (IOException | RuntimeException e) {
            // Read, write and EXIF errors are logged, not thrown.
            Logger.e(Tag, "Image not resized: " + in, e, true);
        }
    }

    /** As resizeImageFileMainThread, off the main thread; done then runs on the main thread. */
    public static void resizeImageFile(final Context context, final File in, final File out, final int size, final OnResizeFile done) {
        // Runs on the shared executor, so it waits behind queued server work.
        executor.execute(() -> {
            resizeImageFileMainThread(context, in, out, size);
            if (done != null) handler().post(done::OnResize);
        });
    }

    public static void showErrorDialog(Activity activity, String message) {
        Commons.showDialog(activity, R.string.error, message);
    }
}
