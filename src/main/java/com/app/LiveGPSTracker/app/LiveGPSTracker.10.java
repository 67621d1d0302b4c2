/*
 * Records a location-tagged point (plain, with an icon, or a photo) into the current travel
 * through TravelManager.createOfflinePoint, then may call sendButtonClick. For plain and icon
 * points, showProgressDialog waits for a fix from the LocationService. Its buttons either save the
 * point at the current location or open Activity_Map so the place can be picked by hand. For
 * photos, onPhotoTaken finds the picture and may copy it to the album. It then resizes the picture
 * into a ToSend folder with ResizeTask and, once that finishes, picks how to get coordinates from
 * pref_fix_type. The shared fields ls, travelManager, settings, myDialog, photo_file, point and
 * pointFile/pointName/pointDesc/pointIcon link these steps, so location updates must be stopped on
 * every path that ends the wait.
 */
package com.app.LiveGPSTracker.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {

    /**
     * Location source shared by every flow here; each path that starts it is expected to stop it
     * once a point is created or the wait is abandoned.
     */
    private LocationService ls;
    private TravelManager travelManager;
    /**
     * Icon of the pending point, stored together with pointFile, pointName and pointDesc just
     * before Activity_Map is started for a result.
     */
    private int pointIcon;

    private ProgressDialog pd;
    /**
     * Back-button confirmation shown over myDialog; it is kept as a field so that myDialog's
     * dismiss listener can close it too.
     */
    private Dialog warningDialog;


    /**
     * Waiting dialog built by showProgressDialog; each call replaces the previous instance, and
     * the photo GPS flow dismisses it once a fix arrives.
     */
    private ProgressDialog myDialog;
    private SharedPreferences settings;
    private FileManagerImpl filemrg;
    /**
     * Photo currently being processed; onPhotoTaken deletes it after resizing, and the Back
     * confirmation deletes it if the user gives up.
     */
    private File photo_file;

    /**
     * Last started resize task; resizeImageFileWithGlide checks its status so that only one resize
     * runs at a time.
     */
    private ResizeTask resizeTask;


    /**
     * Details of a photo point that is waiting for a GPS fix; set to null once the point is
     * created or a dialog button takes over.
     */
    private TempPoint point = null;
    /**
     * When true, the activity finishes after a point is saved or after the user confirms leaving
     * the waiting dialog.
     */
    private boolean is_close_after_point = false;

    /**
     * Plain holder for the arguments a pending photo point will later pass to createOfflinePoint;
     * every field defaults to empty or zero.
     */
    private class TempPoint {
        String fileName = "";
        String name = "";
        String desc = "";
        int icon = 0;
        int type = 0;
        long date = 0;

        public TempPoint(String fileName, String name, String desc, int icon, int type, long date) {
            this.fileName = fileName;
            this.name = name;
            this.desc = desc;
            this.icon = icon;
            this.type = type;
            this.date = date;

        }
    }

    /**
     * Pending point details handed over before Activity_Map is started with request code 10008;
     * they stay empty until a map flow begins.
     */
    private String pointFile = "";
    private String pointName = "";
    private String pointDesc = "";

    /**
     * Shows a non-cancelable wait dialog while ls looks for a fix. pointType 0, 1 and 2 become the
     * last createOfflinePoint argument 1, 2 and 3, and icon is passed only for type 1. FileName,
     * name and desc are final because the listeners below capture them.
     */
    private void showProgressDialog(final String FileName, final String name, final String desc, final int icon, final int pointType) {
        myDialog = new ProgressDialog(this);
        myDialog.setMessage(getString(R.string.gps_wait_title));
        myDialog.setCancelable(false);
        // Every way of closing the wait dialog also closes the Back confirmation and stops ls, so
        // location updates do not keep running after the wait ends.
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (warningDialog != null && warningDialog.isShowing()) {
                    warningDialog.dismiss();
                }

                if (ls != null && ls.isStarted()) {
                    ls.stop();
                }
            }
        });
        // Returns true for every key, so no key ever reaches the dialog's default handling. Only a
        // Back key-down opens the confirmation; the Back key-up and all other keys are simply
        // swallowed.
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

                    LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View view = factory.inflate(R.layout.dlg_two_buttons, null, false);

                    // Theme_Panel together with the transparent background below leaves only the
                    // inflated two-button layout visible.
                    warningDialog = new Dialog(LiveGPSTracker.this, android.R.style.Theme_Panel);

                    // The frame is measured on the not-yet-shown dialog's decor view, and both
                    // sizes come only from its width. For a width of 1000 px, landscape gives
                    // 700x500 and portrait gives 900x900. Any other orientation keeps the default
                    // window size.
                    Rect displayRect = new Rect();
                    warningDialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);

                    warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    warningDialog.setContentView(view);
                    warningDialog.setCancelable(true);
                    warningDialog.setCanceledOnTouchOutside(false);

                    int orientation = getResources().getConfiguration().orientation;

                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int dialogW = (int) (displayRect.width() * 0.7f);
                        int dialogH = (int) (displayRect.width() * 0.5f);

                        warningDialog.getWindow().setLayout(dialogW, dialogH);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        int dialogW = (int) (displayRect.width() * 0.9f);
                        int dialogH = (int) (displayRect.width() * 0.9f);

                        warningDialog.getWindow().setLayout(dialogW, dialogH);
                    }

                    Button cancel = (Button) warningDialog.findViewById(R.id.cancel_btn_dlg);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            warningDialog.dismiss();
                        }
                    });

                    Button apply = (Button) warningDialog.findViewById(R.id.apply_btn_dlg);
                    // Confirming the exit closes both dialogs, and closing myDialog stops ls
                    // through its dismiss listener as well. It also deletes any photo that was
                    // taken for this point, then finishes the activity when is_close_after_point
                    // is set.
                    apply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            warningDialog.dismiss();
                            myDialog.dismiss();

                            if (ls != null) {
                                if (ls.isStarted()) {
                                    ls.stop();
                                }
                            }
                            if (photo_file != null) {

                                if (photo_file.exists()) {
                                    photo_file.delete();
                                }
                            }

                            warningDialog.dismiss();
                            if(is_close_after_point){
                               finish();
                            }

                        }
                    });

                    TextView caption = (TextView) warningDialog.findViewById(R.id.caption_text);
                    caption.setText(getString(R.string.point_exit));
                    warningDialog.show();
                }
                return true;
            }
        });
        // Quick save: if ls already holds a location, the point is created right away. Otherwise
        // ls is started and a fused listener creates the point from the first non-null location it
        // reads.
        myDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.load_quick), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (ls != null) {
                    Location location = ls.getLocation();
                    if (location != null) {
                        // At most one of these three calls runs; a pointType outside 0 to 2
                        // creates no point but still reaches the send and finish logic.
                        if(pointType == 0) travelManager.createOfflinePoint(location, FileName, name, desc, 0, 1);
                        if(pointType == 1) travelManager.createOfflinePoint(location, FileName, name, desc, icon, 2);
                        if(pointType == 2) travelManager.createOfflinePoint(location, FileName, name, desc, 0, 3);

                        if (ls != null) {
                            if (ls.isStarted()) {
                                ls.stop();
                            }
                        }
                        // Plain and icon points are sent whenever the current travel's send type
                        // is not 3. Photo points also need prefs_point to be "0", or to be "1"
                        // with a connectivity status of 1. For example, prefs_point "1" with
                        // status 2 creates the point but does not send it.
                        if(pointType != 2) {
                            if (travelManager.getCurrentTravel().getSendType() != 3) sendButtonClick();
                        }
                        else {
                            if (travelManager.getCurrentTravel().getSendType() != 3) {
                                if (settings.getString("prefs_point", "0").equals("0")) {
                                    sendButtonClick();
                                } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1) {
                                    sendButtonClick();
                                }
                            }
                        }
                        if(is_close_after_point){
                            finish();
                        }
                    } else {
                        // The listener ignores its argument and reads ls.getLocation() again,
                        // repeating the same create, stop, send and finish steps as the branch
                        // above.
                        if (!ls.isStarted()) {
                            ls.start();
                        }
                        ls.addFusedLocationListener(new LocationService.OnFusedLocationListener() {
                            @Override
                            public void OnChangeLocation(Location location) {
                                Location location2 = ls.getLocation();
                                if (location2 != null) {
                                    if(pointType == 0) travelManager.createOfflinePoint(location2, FileName, name, desc, 0, 1);
                                    if(pointType == 1) travelManager.createOfflinePoint(location2, FileName, name, desc, icon, 2);
                                    if(pointType == 2) travelManager.createOfflinePoint(location2, FileName, name, desc, 0, 3);

                                    if (ls != null) {
                                        if (ls.isStarted()) {
                                            ls.stop();
                                        }
                                    }
                                    if(pointType != 2) {
                                        if (travelManager.getCurrentTravel().getSendType() != 3) sendButtonClick();
                                    }
                                    else{
                                        if (travelManager.getCurrentTravel().getSendType() != 3) {
                                            if (settings.getString("prefs_point", "0").equals("0")) {
                                                sendButtonClick();
                                            } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1) {
                                                sendButtonClick();
                                            }
                                        }
                                    }
                                    if(is_close_after_point){
                                        finish();
                                    }
                                }
                            }
                        });
                    }
                }
                // These run as soon as the button is pressed, before any fix the listener is still
                // waiting for arrives.
                point = null;
                removeTempPoint();
                dialog.dismiss();
            }
        });

        // Pick on the map: stops ls, stores the point details in fields, and starts Activity_Map
        // for a result, passing point_type so the map knows which kind of point it is placing.
        myDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.load_map), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (ls != null) {
                    if (ls.isStarted()) {
                        ls.stop();
                    }
                }

                pointFile = FileName;
                pointName = name;
                pointDesc = desc;
                pointIcon = icon;
                Intent intent = new Intent(getApplicationContext(), Activity_Map.class);
                intent.putExtra("point_type",pointType);
                // map activity request
                startActivityForResult(intent, 10008);
                point = null;
                removeTempPoint();

                dialog.dismiss();
            }
        });

        myDialog.show();
    }

    /**
     * Copies src into dst in 1024-byte chunks and overwrites any existing dst. The loop ends when
     * read returns -1 at end of stream. The nested finally blocks close both streams even if a
     * read or write throws, and the exception still reaches the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A new ResizeTask starts only when none exists or the previous one has FINISHED. A request
     * made while a task is pending or running is dropped, and its callback never runs.
     * THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing behind
     * them.
     */
    private void resizeImageFileWithGlide(File from, final File to, final int maxSize, final OnResizeFile onResizeFile){

        if(resizeTask == null || resizeTask.getStatus() == AsyncTask.Status.FINISHED ) {
            resizeTask = new ResizeTask(onResizeFile, from, to, maxSize);
            resizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Called by ResizeTask when the resized copy is done; onPhotoTaken uses it to carry on with
     * point creation.
     */
    private interface OnResizeFile {
        void OnResize();
    }

    /**
     * Copies a fixed list of EXIF tags from oldPath into newPath. Tags missing from the old file
     * are skipped, so the new file keeps its own values for them. All changes are written in one
     * saveAttributes call at the end, and IOException is thrown if either file cannot be opened or
     * saved.
     */
    public static void copyExif(String oldPath, String newPath) throws IOException {
        String[] attributes = new String[] {
                "FNumber",
                "DateTime",
                "DateTimeDigitized",
                "ExposureTime",
                "Flash",
                "FocalLength",
                "GPSAltitude",
                "GPSAltitudeRef",
                "GPSDateStamp",
                "GPSLatitude",
                "GPSLatitudeRef",
                "GPSLongitude",
                "GPSLongitudeRef",
                "GPSProcessingMethod",
                "GPSTimeStamp",
                "ImageLength",
                "ImageWidth",
                "ISOSpeedRatings",
                "Make",
                "Model",
                "Orientation",
                "SubSecTime",
                "SubSecTimeDigitized",
                "SubSecTimeOriginal",
                "WhiteBalance"
        };

        ExifInterface oldExif = new ExifInterface(oldPath);
        ExifInterface newExif = new ExifInterface(newPath);

        for (int i = 0; i < attributes.length; i++) {
            String value = oldExif.getAttribute(attributes[i]);
            if (value != null)
                newExif.setAttribute(attributes[i], value);
        }

        newExif.saveAttributes();
    }

    /**
     * Handles a finished photo. It works out the photo file, optionally copies it to the photo
     * album, and resizes it into the ToSend folder. It then either creates the point here or hands
     * it to the running GPSService by broadcast.
     */
    protected void onPhotoTaken(Intent _data) {
        Intent photopointIntent = new Intent();
        photopointIntent.setAction("photo_point_intent");

        String pointName = "";
        String pointDesc = "";

        // Without extras both strings stay empty; if the extras exist but lack a key,
        // Bundle.getString gives null for that value.
        if (_data != null) {
            if (_data.getExtras() != null) {
                pointName = _data.getExtras().getString("name");
                pointDesc = _data.getExtras().getString("desc");
            }
        }

        // An empty stored name means the newest .jpg in the travel folder is used instead.
        String photoFileName = settings.getString("photoFileName", "");

        photo_file = null;
        String fileName = travelManager.getCurrentTravelPath() + "/";

        if (photoFileName.equals("")) {
            try {

                // If the folder cannot be listed, listFiles returns null and the sort throws a
                // NullPointerException. That exception is logged here, and photoFileName stays
                // empty.
                File[] files = new File(fileName).listFiles(new FileFilterImpl("jpg"));
                // Sorts in ascending order of lastModified, so the newest file comes last. For
                // example, files changed at times 100, 300 and 200 are ordered 100, 200, 300, and
                // the one at 300 is chosen.
                Arrays.sort(files, new Comparator() {
                    public int compare(Object o1, Object o2) {

                        if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                            return 1;
                        } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }

                });
                photoFileName = files[files.length - 1].getName();
                // The extension is removed because ".jpg" is added back wherever the name is used
                // below.
                photoFileName = photoFileName.replace(".jpg", "");

            } catch (NullPointerException e) {
                Logger.e("LGTA_MainScreen", "", e, true);
            }
        }

        photo_file = new File(fileName + photoFileName + ".jpg");
        photopointIntent.putExtra("NewPointName", photoFileName + ".jpg");
        // The album copy and the media-scan URI use the stored photoFileName preference directly,
        // not the name found by the fallback search above.
        if (settings.getBoolean("pref_copy_foto", false)) {
            String photoDir = TravelManager.getPhotoAlbumPath(getApplicationContext(), travelManager.getCurrentTravel());
            filemrg.copyFile(fileName, settings.getString("photoFileName", "") + ".jpg", photoDir);
            Uri contentUri = Uri.fromFile(new File(photoDir
                    + "/" + settings.getString("photoFileName", "") + ".jpg"));
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            sendBroadcast(mediaScanIntent);
        }

        try {
            // Resized copies are collected in a ToSend subfolder of the travel folder, which is
            // created here if missing.
            String toSendDir = fileName + "ToSend";
            File f = new File(toSendDir);
            if ((!f.exists())) {
                f.mkdir();
            }


            // Final copies so the resize callback can capture them; within the callback, pointName
            // and pointDesc refer to the activity fields.
            final String finalPhotoFileName = photoFileName;
            final String namePoint = pointName;
            final String descPoint = pointDesc;


            // копируем файл в директорию с отсылкой и уменьшаем размер картинки
            resizeImageFileWithGlide(photo_file, new File(f.getAbsolutePath() + "/" + photo_file.getName()), 2000, new OnResizeFile() {
                // Runs after the resized copy, limited to 2000 by the maxSize argument, has been
                // written. The original photo is deleted, so only the copy in ToSend remains.
                @Override
                public void OnResize() {

                    photo_file.delete();

                    // When GPSService is not running, this screen creates the point itself
                    // according to pref_fix_type, which defaults to 1. Otherwise the photo details
                    // are broadcast as photo_point_intent.
                    if (!ServiceManagerImpl.isServiceRunning(LiveGPSTracker.this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                        int pointType = settings.getInt("pref_fix_type", 1);
                        // Type 0 waits for a GPS fix behind the wait dialog with pointType 2, so
                        // its quick and map buttons still work while waiting.
                        if (pointType == 0) {

                            point = new TempPoint(finalPhotoFileName + ".jpg", namePoint, namePoint, 0, 2, 0);
                            showProgressDialog(finalPhotoFileName + ".jpg", namePoint, descPoint, 0, 2);
                            if (ls != null) {
                                if (!ls.isStarted()) {
                                    ls.start();
                                }
                            }

                            ls.addLocationListener(new LocationService.OnLocationListener() {
                                @Override
                                public void OnChangeLocation(Location location) {
                                    Logger.i("LGTA_MainScreen", "Gps location founded. Create photo point.", true);

                                    travelManager.createOfflinePoint(location, finalPhotoFileName + ".jpg", namePoint, descPoint, 0, 3);

                                    if (ls != null) {
                                        if (ls.isStarted()) {
                                            ls.stop();
                                        }
                                        // Removing the listener after the first fix stops later
                                        // updates from creating the same photo point again.
                                        ls.addLocationListener(null);
                                    }
                                    point = null;
                                    // Dismissing the wait dialog also fires its dismiss listener,
                                    // which closes the Back confirmation if it is open.
                                    myDialog.dismiss();
                                    if (travelManager.getCurrentTravel().getSendType() != 3) {
                                        if (settings.getString("prefs_point", "0").equals("0")) {
                                            sendButtonClick(); //отсылаем фототочку
                                        } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1) {
                                            sendButtonClick(); //отсылаем фототочку
                                        }
                                    }
                                    closeAfterPoint();
                                }
                            });
                        }
                        // Type 1 uses the last fused location if there is one; otherwise it shows
                        // its own wait dialog and creates the point on the first non-null fused
                        // update.
                        if (pointType == 1) {

                            Location location2 = ls.getLocation();
                            if (location2 != null) {
                                Logger.i("LGTA_MainScreen", "Fused location founded. Create photo point.", true);

                                travelManager.createOfflinePoint(location2, finalPhotoFileName + ".jpg", namePoint, descPoint, 0, 3);

                                if (ls != null) {
                                    if (ls.isStarted()) {
                                        ls.stop();
                                    }
                                }
                                if (travelManager.getCurrentTravel().getSendType() != 3) {
                                    if (settings.getString("prefs_point", "0").equals("0")) {
                                        sendButtonClick(); //отсылаем фототочку
                                    } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1) {
                                        sendButtonClick(); //отсылаем фототочку
                                    }
                                }
                                closeAfterPoint();
                            } else {
                                Logger.i("LGTA_MainScreen", "Fused location not founded. Wait location coords.", true);
                                // A local dialog that shadows the pd field; it is dismissed only
                                // by the fused listener below once a location arrives.
                                final ProgressDialog pd = new ProgressDialog(LiveGPSTracker.this);
                                pd.setMessage(getString(R.string.lbs_wait_title));
                                pd.setCancelable(false);
                                pd.show();
                                if (ls != null) {
                                    if (!ls.isStarted()) {
                                        ls.start();
                                    }
                                }
                                ls.addFusedLocationListener(new LocationService.OnFusedLocationListener() {
                                    @Override
                                    public void OnChangeLocation(Location location) {
                                        if (location != null) {
                                            Logger.i("LGTA_MainScreen", "Fused location founded. Create photo point.", true);

                                            travelManager.createOfflinePoint(location, finalPhotoFileName + ".jpg", namePoint, descPoint, 0, 3);

                                            if (ls != null) {
                                                if (ls.isStarted()) {
                                                    ls.stop();
                                                }
                                            }
                                            if (travelManager.getCurrentTravel().getSendType() != 3) {
                                                if (settings.getString("prefs_point", "0").equals("0")) {
                                                    sendButtonClick(); //отсылаем фототочку
                                                } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1) {
                                                    sendButtonClick(); //отсылаем фототочку
                                                }
                                            }
                                            closeAfterPoint();
                                            pd.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                        // Type 2 skips the wait entirely: it stores the photo point details and
                        // lets the user place the point on Activity_Map.
                        if (pointType == 2) {

                            if (ls != null) {
                                if (ls.isStarted()) {
                                    ls.stop();
                                }
                            }

                            pointFile = finalPhotoFileName + ".jpg";
                            LiveGPSTracker.this.pointName = namePoint;
                            LiveGPSTracker.this.pointDesc = descPoint;
                            pointIcon = 0;
                            Intent intent = new Intent(getApplicationContext(), Activity_Map.class);
                            intent.putExtra("point_type",2);
                            // map activity request
                            startActivityForResult(intent, 10008);
                        }
                    } else {
                        // The service path sends the file name set earlier, plus name and desc,
                        // and creates no point in this activity.
                        photopointIntent.putExtra("name", namePoint);
                        photopointIntent.putExtra("desc", descPoint);
                        sendBroadcast(photopointIntent);
                    }
                }
            });




        } catch (Exception e) {
            // Any exception thrown while preparing the folder or starting the resize is printed,
            // and no point is created.
            e.printStackTrace();
        }



    }


}
