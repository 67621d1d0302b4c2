/*
 * Serves a travel-tracking screen as a ViewModel that hands results to the UI through LiveData
 * fields. Work runs on AsyncTasks or on TravelManager callbacks against one shared TravelManager,
 * and results come back through setValue or postValue. The travel id field is set by
 * loadTravelStat or setId and is then read by the background tasks, so it must be set before they
 * run. Statistics load as a chain: loadTravelStat posts StatInfo after 300 ms. When StatInfo
 * finishes it asks for send info, and that callback starts MyTask for indicators and point counts.
 * taskStart is set true while a long operation is pending, and most paths set it back to false
 * when they complete.
 */
package com.app.LiveGPSTracker.app.models;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.AddPhotoShareActivity;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.PointActivity;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

/**
 * Keeps the selected travel and the state of its background jobs across configuration changes. The
 * same TravelManager reference is used by every task started here.
 */
public class StatModel extends AndroidViewModel {

    /**
     * Used as the log tag and also passed to the network check in generateToken.
     */
    private final String Tag = "StatViewModel";
    /**
     * Posted to token when there is no network. It differs from the -1 failure value and from real
     * tokens, which are always at least 1000000.
     */
    public static final Integer NO_INTERNET_CONNECTION = -2;
    /**
     * Travel id read by StatInfo, MyTask, PointTask, deletePoint and photo import at the moment
     * they run, not when they are created. A value of -1 stops the stat load and the point read.
     */
    private int id;
    private TravelManager.Travel currentTravel;


    /**
     * Holds the last StatInfo so that loadTravelStat starts a new one only when none exists or the
     * previous one has finished.
     */
    private StatInfo statInfoClass;
    private MutableLiveData<TravelManager.TravelStatInfo> statInfoData = new MutableLiveData<>();
    private MutableLiveData<TravelManager.TravelIndicator> indicatorData = new MutableLiveData<>();
    private MutableLiveData<TravelManager.SendInfo> sendInfoData = new MutableLiveData<>();
    private MutableLiveData<TravelManager.PointsCounter> pointsCounterData = new MutableLiveData<>();
    private int menuAdapterPosition = 0;
    /**
     * Busy flag for the UI. The constructor sets it to false so observers get a defined first
     * value.
     */
    private MutableLiveData<Boolean> taskStart = new MutableLiveData<>();
    private MutableLiveData<ArrayList<TravelManager.TravelPoint>> pointsData = new MutableLiveData<>();
    private MutableLiveData<String> loadData = new MutableLiveData<>();
    private MutableLiveData<String> travelData = new MutableLiveData<>();
    private MutableLiveData<ArrayList<TravelManager.Travel>> trackData = new MutableLiveData<>();
    /**
     * Holds {deleted count, not-synchronized count, selected entry count} after deletePoint
     * finishes.
     */
    private MutableLiveData<Integer[]> deletePoints = new MutableLiveData<>();
    /**
     * Holds {all failed, some failed} after photo import.
     */
    private MutableLiveData<Boolean[]> loadPoint = new MutableLiveData<>();
    private MutableLiveData<Boolean> updateFolder = new MutableLiveData<>();
    /**
     * Holds the generated payment token, -1 on failure, or NO_INTERNET_CONNECTION.
     */
    private MutableLiveData<Integer> token = new MutableLiveData<>();
    private UUID syncId;
    /**
     * Can be null. loadTravelStat and loadPoints fetch it again when storage permission is
     * granted, and updateTravelManager replaces it unconditionally.
     */
    private TravelManager travelManager;


    public StatModel(@NonNull Application application) {
        super(application);
        travelManager = App_Application.getInstance().getTravelManager();
        taskStart.setValue(false);
    }

    public MutableLiveData<Boolean[]> getLoadPoint() {
        return loadPoint;
    }

    public MutableLiveData<Integer[]> getDeletePoints() {
        return deletePoints;
    }

    public MutableLiveData<String> getTravelData() {
        return travelData;
    }

    public MutableLiveData<String> getLoadData() {
        return loadData;
    }

    public MutableLiveData<Boolean> getTaskStart() {
        return taskStart;
    }

    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    /**
     * Call this after the application has replaced its TravelManager, so later tasks do not keep
     * using the old instance.
     */
    public void updateTravelManager() {
        travelManager = App_Application.getInstance().getTravelManager();
    }

    public void setCurrentTravel(TravelManager.Travel currentTravel) {
        this.currentTravel = currentTravel;
    }

    public TravelManager.Travel getCurrentTravel() {
        return currentTravel;
    }

    public int getMenuAdapterPosition() {
        Logger.v(Tag, "Menu adapter position = " + menuAdapterPosition, false);
        return menuAdapterPosition;
    }

    public void setMenuAdapterPosition(int menuAdapterPosition) {
        this.menuAdapterPosition = menuAdapterPosition;
    }

    public void setId(int id) {
        this.id = id;
    }

    public MutableLiveData<TravelManager.TravelStatInfo> getStatInfoData() {
        return statInfoData;
    }

    public MutableLiveData<TravelManager.TravelIndicator> getIndicatorData() {
        return indicatorData;
    }

    public MutableLiveData<TravelManager.SendInfo> getSendInfoData() {
        return sendInfoData;
    }

    public MutableLiveData<TravelManager.PointsCounter> getPointsCounterData() {
        return pointsCounterData;
    }

    public MutableLiveData<ArrayList<TravelManager.TravelPoint>> getPointsData() {
        return pointsData;
    }

    /**
     * Stores the id first, so even a call with -1 changes what later tasks read. For any other id
     * it starts the stat chain after a delay.
     */
    public void loadTravelStat(int id) {
        this.id = id;
        if (travelManager == null) {
            // The manager is obtained only when write-storage permission is held. Without it the
            // field stays null and every task here skips its reads.
            if (CustomTools.check_permission(getApplication().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                travelManager = App_Application.getInstance().getTravelManager();
        }

        Logger.v(Tag, "Load travel statistic for travel id " + id, false);
        if (id == -1) return;
        // The cache-write broadcast is sent before the delayed stat read is scheduled.
        getApplication().sendBroadcast(new Intent("write_cache_travel"));


        // A Handler made with the no-argument constructor binds to the calling thread's looper, so
        // this method must be called from a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (statInfoClass == null) {
                    statInfoClass = new StatInfo();
                    statInfoClass.execute();
                } else {
                    // A call that arrives while StatInfo is pending or running starts nothing new.
                    // The running task still picks up the new id, because it reads the field when
                    // doInBackground runs.
                    if (statInfoClass.getStatus() == AsyncTask.Status.FINISHED) {
                        statInfoClass = new StatInfo();
                        statInfoClass.execute();
                    }
                }
            }
        }, 300);
    }

    /**
     * Reads the points of the given travel in the background and posts the list to pointsData. A
     * null list is posted when the read is skipped.
     */
    public void loadPoints(int id) {
        Logger.v(Tag, "Load travel points for travel id " + id, false);
        if (travelManager == null) {
            if (CustomTools.check_permission(getApplication().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                travelManager = App_Application.getInstance().getTravelManager();
        }

        PointTask task = new PointTask(id);
        task.execute();
    }


    /**
     * Sets the busy flag, then sets loadData to the server's raw answer and clears the flag when
     * the callback arrives.
     */
    public void loadFromServer() {
        taskStart.setValue(true);
        travelManager.loadTravelsFromServer(new TravelManager.OnLoadTravelsFromServer() {
            @Override
            public void OnLoadItems(String result) {
                loadData.setValue(result);
                taskStart.setValue(false);
            }
        });
    }

    /**
     * Requests one travel by its site id and sets the raw answer on travelData. This path never
     * clears taskStart itself, so observers see the busy flag stay true after the answer arrives.
     */
    public void loadTravel(TravelManager.Travel travel) {
        taskStart.setValue(true);
        travelManager.loadTravelFromServer(travel.getSiteId(), new TravelManager.OnLoadTravelsFromServer() {
            @Override
            public void OnLoadItems(String result) {
                travelData.setValue(result);
            }
        });
    }

    public MutableLiveData<ArrayList<TravelManager.Travel>> getTrackData() {
        return trackData;
    }

    /**
     * Uses the TravelManager passed in, not the field. When the task reports completion, the list
     * it calls problem goes to trackData and the busy flag is cleared.
     */
    public void loadTrack(ArrayList<TravelManager.Travel> toLoadTrack, final TravelManager travelManager) {
        taskStart.setValue(true);
        new TravelManager.LoadTrackTask(getApplication().getApplicationContext(), toLoadTrack, travelManager, new TravelManager.OnLoadTrackListener() {
            @Override
            public void onProgressUpdate(int progress, int total) {
            }

            @Override
            public void onLoadCompete(ArrayList<TravelManager.Travel> problem) {
                trackData.setValue(problem);
                taskStart.setValue(false);

            }
        }, true).execute();
    }

    @SuppressLint("StaticFieldLeak")
    public void deletePoint(final ArrayList<TravelManager.TravelPoint> points, final SparseBooleanArray selected) {
        taskStart.setValue(true);
        new AsyncTask<Void, Void, Void>() {
            int count = 0;
            int delCount = 0;
            int notSync = 0;
            // SparseBooleanArray.size() counts stored mappings, including ones set to false, so
            // total can be larger than the number of true entries.
            int total = selected.size();

            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<TravelManager.TravelPoint> deleteList = new ArrayList<>();
                for (TravelManager.TravelPoint point : points) {
                    if (selected.get(count)) {
                        Logger.i("Point editor", "Deleting point: siteid = " + point.getSiteid() + " sendid = " + point.getSendId(), true);
                        // Three cases. A point with both send id and site id non-zero is deleted
                        // on the server. A point with both at zero was never uploaded and is
                        // removed locally only. A point with exactly one of them at zero is
                        // counted in notSync and kept.
                        if (point.getSendId() != 0 && point.getSiteid() != 0) {
                            String result;
                            int listCount = 0;
                            Logger.i("Point editor", "Point synchronized with server. Trying to delete", true);
                            // Retry up to three times while the server gives no answer
                            do {
                                result = travelManager.updatePoint(currentTravel, point, "delpoint", null);
                                listCount++;
                            } while ((result == null || result.length() == 0) && listCount < 3);

                            Logger.i("Point editor", "Server answer: " + result, true);
                            // An answer containing 1000 or 1007 counts as a successful server
                            // deletion. A null or empty answer after the three tries counts as a
                            // failure.
                            if (result != null && (result.contains("1000") || result.contains("1007"))) {
                                deleteList.add(point);
                                delCount++;
                                Logger.i("Point editor", "Point deleted from server succesfully", true);
                            } else {
                                Logger.i("Point editor", "Point not deleted from server", true);
                            }
                        } else {
                            if (point.getSiteid() == 0 && point.getSendId() == 0) {
                                deleteList.add(point);
                                delCount++;
                                Logger.i("Point editor", "Point doesn't added to server. Trying to delete from local database", true);
                            } else {
                                notSync++;
                                Logger.i("Point editor", "Point doesn't synchronized with server. Can't delete this point", true);
                            }
                        }
                    }
                    // The counter advances for every point, selected or not, so it stays equal to
                    // the point's index in selected.
                    count++;
                }
                Logger.i("Point editor", "Count of deleting points: " + count + " deleted from server: " + delCount, true);
                if (deleteList.size() != 0) {
                    Logger.i("Point editor", "Start of points delete from local db. Count of points: " + deleteList.size(), true);
                    // One local deletion call covers every accepted point of the travel held in
                    // id.
                    travelManager.deletePoint(deleteList, id);
                } else {
                    Logger.i("Point editor", "Local deletion not completed. Count of points, removing from server is 0", true);
                }
                Logger.i("Point editor", "End of points delete", true);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Example: five points with positions 0, 2 and 3 selected. Position 0 is
                // synchronized and the server answers 1000, position 2 has both ids at zero, and
                // position 3 has only a site id. The result is {2, 1, 3}.
                deletePoints.setValue(new Integer[]{delCount, notSync, total});
                taskStart.setValue(false);
            }
        }.execute();

    }

    /**
     * Imports photos chosen in a picker result as travel points and reports the outcome on
     * loadPoint.
     */
    public void loadPoints(final Activity activity, final Intent data) {
        taskStart.setValue(true);
        new AsyncTask<Void, Void, Void>() {
            int count = 0;
            boolean all = false;
            boolean part = false;

            @Override
            protected Void doInBackground(Void... voids) {
                // Before Jelly Bean an intent carries no ClipData, so only the single data Uri is
                // handled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    if (!getPhotoFromFile(activity, data.getData())) all = true;
                } else {
                    if (data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            if (getPhotoFromFile(activity, data.getClipData().getItemAt(i).getUri())) count++;
                        }

                        // Example: four clips of which three return true gives count 3, so all is
                        // false and part is true. If no clip returns true, all is true.
                        if (count == 0) {
                            all = true;
                        } else {
                            if (count != data.getClipData().getItemCount()) part = true;
                        }
                    } else {
                        if (!getPhotoFromFile(activity, data.getData())) {
                            all = true;
                            // Clears the flag early from the background thread on a single-photo
                            // failure. onPostExecute clears it again in every case.
                            taskStart.postValue(false);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread, which is why loadPoint can use setValue
                // here.
                taskStart.postValue(false);
                loadPoint.setValue(new Boolean[]{all, part});
            }
        }.execute();
    }


    /**
     * Creates one travel point from a photo's EXIF position and time. Returns false when the path
     * cannot be resolved or a point with the same time already exists; photos rejected for missing
     * or unreadable EXIF data or a missing file still return true.
     */
    private boolean getPhotoFromFile(final Activity activity, Uri uri) {
        boolean result = true;
        String selectedImagePath;
        // Picks the Uri-to-path helper that matches the device's API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            selectedImagePath = PointActivity.getRealPathFromURI_BelowAPI11(activity, uri);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            selectedImagePath = PointActivity.getRealPathFromURI_API11to18(activity, uri);
        } else {
            selectedImagePath = PointActivity.getRealPathFromURI_API19(activity, uri);
        }

        if (selectedImagePath != null) {
            ExifInterface exif = null;
            try {
                exif = AddPhotoShareActivity.getExif(selectedImagePath);
            } catch (IOException e) {
                e.printStackTrace();
                // This method runs inside doInBackground, so each toast is sent to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomTools.ShowToast(activity, activity.getString(R.string.bad_file_import));
                    }
                });
            }

            if (exif != null) {
                String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String lon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
                String alt = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);

                // Date, latitude and longitude must all be present and non-empty. Altitude is
                // optional.
                if (date != null && !date.equals("") && lat != null && !lat.equals("") && lon != null && !lon.equals("")) {
                    AddPhotoShareActivity.Exif exifData = new AddPhotoShareActivity.Exif();

                    exifData.date = date;
                    // A failed coordinate conversion is logged and the method carries on. The
                    // non-zero coordinate check below decides whether a point is made.
                    try {
                        exifData.lat = AddPhotoShareActivity.convertRationalLatLonToFloat(lat, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AddPhotoShare", "Failed lat. Point not created", true);
                    }
                    try {
                        exifData.lon = AddPhotoShareActivity.convertRationalLatLonToFloat(lon, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AddPhotoShare", "Failed lon. Point not created", true);
                    }

                    exifData.file = selectedImagePath;

                    // An unreadable altitude is logged and ignored, and exifData.alt keeps
                    // whatever value it already had.
                    if (alt != null) {
                        try {
                            exifData.alt = AddPhotoShareActivity.convertRationalToDouble(alt);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.e("AddPhotoShare", "Failed altitude. Set 0", true);
                        }
                    }

                    // Both coordinates must be non-zero, so a photo lying exactly on the equator
                    // or the prime meridian is also rejected with the bad-file toast.
                    if (exifData.lat != 0.0d && exifData.lon != 0.0) {
                        File file = new File(selectedImagePath);
                        if (file.exists() == true) {
                            // Copies go to the ToSend subfolder of the travel's folder. mkdir
                            // creates only that last level and relies on the travel folder already
                            // existing.
                            String imageDirPath = travelManager.getTravelPath(id) + "/" + "ToSend";

                            File imageDir = new File(imageDirPath);
                            if (!imageDir.exists()) {
                                imageDir.mkdir();
                            }

                            File newFile = new File(imageDirPath + "/" + file.getName());


                            // Writes a resized copy of the photo into ToSend under the original
                            // file name. The thumbnail below is built from this copy.
                            TravelManager.resizeImageFileMainThread(activity, file, newFile, 2000);

                            TravelManager.TravelPoint pointParams = new TravelManager.TravelPoint();
                            pointParams.setNamePoint(exifData.date);
                            BigDecimal bigDecimal;
                            // new BigDecimal(double) keeps the double's exact binary value, and it
                            // is then rounded half-up to six decimals. For example, 55.75582349
                            // becomes 55.755823 and 37.6173456 becomes 37.617346.
                            bigDecimal = new BigDecimal(exifData.lat);
                            bigDecimal = bigDecimal.setScale(6, RoundingMode.HALF_UP);
                            pointParams.setLatitude(bigDecimal.doubleValue());
                            bigDecimal = new BigDecimal(exifData.lon);
                            bigDecimal = bigDecimal.setScale(6, RoundingMode.HALF_UP);
                            pointParams.setLongitude(bigDecimal.doubleValue());
                            pointParams.setAltitude(exifData.alt);

                            long unixTime;

                            // Parses the EXIF timestamp layout in the device's default time zone
                            // and divides the milliseconds by 1000 to get seconds. If parsing
                            // fails, the point keeps its default unixtime.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                            Date d = null;
                            try {
                                d = format.parse(exifData.date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (d != null) {
                                unixTime = d.getTime() / 1000;
                                pointParams.setUnixtime(unixTime);
                            }


                            // Duplicate check by timestamp. When the travel already has a point
                            // with the same unixtime, nothing is created and the method returns
                            // false.
                            ArrayList<Long> date2Points = new ArrayList<>();
                            date2Points.add(pointParams.getUnixtime());

                            int countPoints = travelManager.checkPoint(date2Points, id).size();
                            if (countPoints == 0) {
                                // The point records the original file's path, while its thumbnail
                                // is built from the resized copy in ToSend.
                                pointParams.setImageFile(file.getAbsolutePath());
                                pointParams.setThumbnail(TravelManager.bitmapToString(TravelManager
                                        .getBitmapWithoutRotate(getApplication().getApplicationContext(), imageDirPath + "/" + file.getName())));

                                pointParams.setIconPoint(0);
                                pointParams.setPointType(3);

                                Location location = new Location("GPS_PROVIDER");
                                location.setLatitude(pointParams.getLatitude());
                                location.setLongitude(pointParams.getLongitude());
                                location.setAltitude(pointParams.getAltitude());

                                TravelManager.PointPosition endDay;
                                // findChildCode returns, for the photo's time within this travel,
                                // the child code stored on the point and the endDay value passed
                                // to createPointFromPhoto.
                                endDay = travelManager.findChildCode(pointParams.getUnixtime(), id);
                                pointParams.setChildCode(endDay.childCode);

                                travelManager.createPointFromPhoto(pointParams, id, endDay.endDay);


                            } else {
                                result = false;
                            }

                        }

                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomTools.ShowToast(activity, activity.getString(R.string.bad_file_import));
                            }
                        });

                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomTools.ShowToast(activity, activity.getString(R.string.bad_file_import));
                        }
                    });
                }
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomTools.ShowToast(activity, activity.getString(R.string.image_path_error));
                }
            });
            result = false;
        }
        return result;
    }


    public MutableLiveData<Boolean> getUpdateFolder() {
        return updateFolder;
    }

    /**
     * Updates the stored folder settings in the background. The map-forge folder is written only
     * when the old app folder differs from it, compared case-insensitively. Travel data is then
     * reloaded from the new location, and true is posted to updateFolder.
     */
    public void updateFolder(final String newAppFolder, final String mapFolder, final String mapForgeFolder, final String oldAppFolder) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                App_Application.setNewAppFolder(getApplication().getApplicationContext(), newAppFolder);
                App_Application.setNewMapFolder(getApplication().getApplicationContext(), mapFolder);

                if (!oldAppFolder.equalsIgnoreCase(mapForgeFolder))
                    App_Application.setNewMapForgeFolder(getApplication().getApplicationContext(), mapForgeFolder);
                travelManager.initTravelData();
                updateFolder.postValue(true);
                return null;
            }
        }.execute();
    }

    public MutableLiveData<Integer> getToken() {
        return token;
    }

    /**
     * Checks the network on the calling thread. With no connection it sets NO_INTERNET_CONNECTION
     * right away; otherwise it starts TokenTask.
     */
    public void generateToken() {
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
            TokenTask tokenTask = new TokenTask();
            tokenTask.execute();
        } else {
            token.setValue(NO_INTERNET_CONNECTION);
        }
    }


    /**
     * Generates a random token, registers it through Commons.getToken when a login is stored, and
     * publishes it or -1.
     */
    private class TokenTask extends AsyncTask<Void, Void, Void> {
        String result = "";
        int apptoken = 0;
        long time = 0;

        SharedPreferences preferences;
        String username;

        public TokenTask() {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
            // The username is read when the task is built. An empty login means the server request
            // is skipped.
            username = preferences.getString("pref_lgt_login", "");

        }

        @Override
        protected Void doInBackground(Void... voids) {
            Logger.i(Tag, "Get token for payment", false);
            Random rand = new SecureRandom();
            // nextInt(999000000) yields 0 to 998999999, so after adding 1000000 the token lies
            // between 1000000 and 999999999. It is always positive and cannot clash with -1 or -2.
            apptoken = rand.nextInt(999000000) + 1000000;
            if (!username.equals("")) {
                result = Commons.getToken(getApplication().getApplicationContext(), apptoken);
            } else {
                // With no login the result is set to 1000 directly, so the token is published
                // without a server call.
                result = "1000";
            }

            // The time is recorded only when an answer arrived. It is checked against the
            // 60-second window in onPostExecute.
            if (result != null && result.length() != 0) time = System.currentTimeMillis();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Logger.i(Tag, "Token created. Result: " + result, false);
            int status;
            // The token is published only if the answer contains 1000 and onPostExecute runs less
            // than 60000 ms after the answer. For example, an answer containing 1000 handled 2
            // seconds later publishes apptoken. An empty answer leaves time at 0 and gives -1.
            if (result != null && result.length() != 0 && result.contains("1000") && (System.currentTimeMillis() - time) < 60000) {
                status = apptoken;
            } else {
                status = -1;
            }
            token.setValue(status);
        }
    }

    /**
     * Reads the points of the travel whose id is passed in and posts the list, even when it is
     * null.
     */
    private class PointTask extends AsyncTask<Void, Void, Void> {
        private int pointId;
        private ArrayList<TravelManager.TravelPoint> list;

        public PointTask(int id) {
            this.pointId = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The read is gated on the model's id field, not on pointId, and also on a non-null
            // manager and storage permission.
            if (id != -1 && travelManager != null) {
                if (CustomTools.check_permission(getApplication().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    list = travelManager.getPointsById(pointId);
                }
            }
            pointsData.postValue(list);
            return null;
        }
    }

    /**
     * Last step of the stat chain. It reads the indicators and point counts for id and posts both,
     * posting nulls when there is no manager.
     */
    private class MyTask extends AsyncTask<Void, Void, Void> {
        TravelManager.PointsCounter counter = null;
        TravelManager.TravelIndicator travelIndicator = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (travelManager != null) {
                travelIndicator = travelManager.getTravelIndicatorsById(id);
                counter = travelManager.getPointCount(id);
            }
            pointsCounterData.postValue(counter);
            indicatorData.postValue(travelIndicator);
            return null;
        }


    }

    /**
     * First step of the stat chain. It refreshes the manager and reads the travel statistics, then
     * requests send info on the main thread.
     */
    private class StatInfo extends AsyncTask<Void, Void, Void> {

        private TravelManager.TravelStatInfo statInfo = null;

        @Override
        protected Void doInBackground(Void... voids) {
            if (travelManager != null) {
                if (CustomTools.check_permission(getApplication().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // invalidate is called before getTravelInfoById on each run.
                    travelManager.invalidate();
                    statInfo = travelManager.getTravelInfoById(id);
                }
            }
            // Posted even when it is null, so observers are notified on every run.
            statInfoData.postValue(statInfo);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (travelManager != null) {
                if (CustomTools.check_permission(getApplication().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // MyTask is started only from this callback, so indicator and counter updates
                    // always follow sendInfoData. If there is no manager or no permission, neither
                    // is refreshed.
                    travelManager.getSendInfo(id, new TravelManager.OnSendInfoListener() {
                        @Override
                        public void onComlete(TravelManager.SendInfo info) {
                            sendInfoData.setValue(info);
                            MyTask myTask = new MyTask();
                            myTask.execute();
                        }
                    });
                }
            }

        }
    }

    /**
     * Builds a StatModel from the stored Application for whatever class is requested. Nothing in
     * the new model is set from the stored id.
     */
    public static class StatViewModelFactory implements ViewModelProvider.Factory {

        private Application mApplication;
        private int id;

        public StatViewModelFactory(Application application, int id) {
            mApplication = application;
            this.id = id;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new StatModel(mApplication);
        }

    }

}
