/*
 * Handles the step after a camera photo is taken outside the app: it finds the photo in the
 * current travel folder, shows a dialog with a preview and name and description fields, and
 * rotates the image on request in a background task. On confirm it writes name and description
 * files, can move the photo into an album folder, and writes a resized copy into a "ToSend"
 * subfolder. If the tracking service is not running, it then creates an offline point from a
 * location chosen by "pref_fix_type". If the service is running, it broadcasts the point data
 * instead. Inner listeners share the activity's fields (photo_file, point_dlg, pnt_name, pd, ls),
 * so settings, travelManager, filemrg and ls must be set before onExternalPhotoTaken is called.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.app.LiveGPSTracker.R;
import com.app.lgt.settings.AboutActivity;
import com.app.lgt.settings.SettingsScreen;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {

    /**
     * Callback given to resizeImageFileWithGlide; the confirm flow continues inside OnResize, so
     * everything after the resize depends on it being called.
     */
    private interface OnResizeFile {
        public void OnResize();
    }

    /**
     * Writes the "subj_" and "desc_" text files that carry a photo point's name and description,
     * keyed by the photo name.
     */
    private FileManagerImpl filemrg;

    /**
     * Pending point while waiting for a GPS fix (fix type 0); set before the listener is
     * registered and reset to null once the fix has produced the point.
     */
    private TempPoint point = null;
    /**
     * Copied from StartPropertiesActivity's argument just before the settings screen is launched
     * with request 10003.
     */
    private boolean isCloseActivityAfterFinish;
    /**
     * Set to true only by makeWidgetPhoto, before it calls MakePoint(2).
     */
    private boolean is_close_after_point = false;

    // Last opened path before Settings calls
    private String oldPath;

    /**
     * Photo currently shown in the dialog. When "pref_copy_foto" is on it is reassigned to the
     * album destination, so the later resize and delete steps act on the moved file.
     */
    private File photo_file;

    private TravelManager travelManager;
    private SharedPreferences settings;

    /**
     * Kept as fields because the anonymous listeners for the Back key, the confirm button and the
     * resize callback all read them after onExternalPhotoTaken returns.
     */
    private Dialog point_dlg;

    private EditText pnt_name;
    /**
     * One-shot flag that makeWidgetPhoto checks and clears.
     */
    private boolean is_widget_photo;
    /**
     * Progress dialog of the latest rotateTask. Each run overwrites it, so onPostExecute dismisses
     * the most recently shown one.
     */
    private ProgressDialog pd;
    /**
     * Location source for fix types 0 and 1; started on demand and stopped once a point has been
     * created.
     */
    private LocationService ls;


    /**
     * Point data saved for fix type 2, because startActivityForResult returns at once and the map
     * result arrives later.
     */
    private String pointFile = "", pointName = "", pointDesc = "";
    private int pointIcon;

    /**
     * Waiting dialog for the GPS-fix path; dismissed in the location listener right after the
     * point is created.
     */
    private ProgressDialog myDialog;


    /**
     * Data of a point that still waits for a location; every field defaults to empty or zero.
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
     * Rotates photo_file in place by rotation degrees on a pool thread behind a non-cancelable
     * progress dialog, then reloads the preview. A rotation of 0 skips the file work and only
     * loads the preview, which is how the first preview is shown.
     */
    private void rotateTask(final ImageView preview, final int rotation) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {

            // Written on the background thread and read in onPostExecute, which runs on the main
            // thread only after doInBackground has returned.
            boolean isOutMemory = false;

            @SuppressWarnings("deprecation")
            @Override
            protected void onPreExecute() {
                Logger.v("LGTA_MainScreen", "External photo taken. Prepare rotateTask. Start at " + System.currentTimeMillis(), false);
                super.onPreExecute();
                pd = new ProgressDialog(LiveGPSTracker.this);
                pd.setMessage(getString(R.string.load_message));
                pd.setCancelable(false);
                pd.show();
            }

            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Void... params) {
                Logger.v("LGTA_MainScreen", "External photo taken. doInBackground rotateTask. Start at " + System.currentTimeMillis(), false);
                // Decoding a full camera photo into a Bitmap can exceed the heap. The
                // OutOfMemoryError is caught here so onPostExecute can show an alert instead of
                // the app crashing.
                if (rotation != 0) {
                    try {
                        rotateImage(photo_file, rotation);
                    } catch (OutOfMemoryError e) {
                        isOutMemory = true;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Logger.v("LGTA_MainScreen", "External photo taken. PostExecute rotateTask. Start at " + System.currentTimeMillis(), false);
                if (!isOutMemory) {
                    if (preview != null) {
                        try {
                            // Both Glide caches are skipped because the path stays the same after
                            // a rotation; a cached copy would show the old orientation.
                            Glide.with(LiveGPSTracker.this).
                                    load(photo_file).
                                    diskCacheStrategy(DiskCacheStrategy.NONE).
                                    skipMemoryCache(true).
                                    fitCenter().
                                    into(preview);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // An alert must not be shown on an activity that is finishing, as its window
                    // may already be gone.
                    if (!isFinishing()) {
                        new AlertDialog.Builder(LiveGPSTracker.this).setTitle(R.string.error).setMessage(R.string.out_memory_error).setPositiveButton(R.string.close, null).show();
                    }
                }
                Logger.v("LGTA_MainScreen", "External photo taken. PostExecute rotateTask. Stop at " + System.currentTimeMillis(), false);
                if (pd != null) {
                    pd.dismiss();
                }
            }
        };
        // The thread pool lets the rotation run next to other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onExternalPhotoTaken() {
        Logger.v("LGTA_MainScreen", "External photo taken. Start at " + System.currentTimeMillis(), false);
        final Intent photopointIntent = new Intent();
        photopointIntent.setAction("photo_point_intent");
        // The stored name has no ".jpg" suffix. An empty value means the newest jpg in the travel
        // folder is taken instead.
        String photoFileName = settings.getString("photoFileName", "");
        photo_file = null;
        final String absulutPath = travelManager.getCurrentTravelPath() + "/";
        if (photoFileName.equals("")) {
            try {
                File dir = new File(absulutPath);
                File[] files = dir.listFiles(new FileFilterImpl("jpg"));
                // Sorts ascending by lastModified so the last element is the newest; e.g. files
                // modified at 100, 300 and 200 sort to 100, 200, 300, and the one at 300 is
                // picked.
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
                photoFileName = photoFileName.replace(".jpg", "");
            } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                Logger.e("LGTA_MainScreen", "", e, true);
            }
        }
        photo_file = new File(absulutPath + photoFileName + ".jpg");
        // The extra is set now, but the intent is only broadcast later when the tracking service
        // runs.
        photopointIntent.putExtra("NewPointName", photoFileName + ".jpg");
        View factory = View.inflate(LiveGPSTracker.this, R.layout.point_descr, null);
        pnt_name = factory.findViewById(R.id.point_edit_textname);
        final EditText pnt_descr = factory.findViewById(R.id.point_edit_description);
        point_dlg = new Dialog(LiveGPSTracker.this, R.style.AppTheme);
        point_dlg.setTitle(getString(R.string.app_name));
        point_dlg.setContentView(factory);
        point_dlg.setCancelable(false);
        point_dlg.setCanceledOnTouchOutside(false);
        // The dialog is not cancelable, so Back is caught here to ask for confirmation. Yes
        // deletes the photo, broadcasts "cancel_point_intent", closes the dialog and calls
        // closeAfterPoint. No only closes the alert.
        point_dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Only ACTION_DOWN is handled, so one key press opens one alert rather than a
                // second one on key release.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            LiveGPSTracker.this).setMessage(R.string.tracker_point_cancel_alert)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            // Удаляем фото
                                            if (photo_file != null) {
                                                photo_file.delete();
                                            }

                                            CustomTools.ShowToast(LiveGPSTracker.this,
                                                    getText(R.string.tracker_point_cancel).toString());

                                            Intent intent = new Intent();
                                            intent.setAction("cancel_point_intent");
                                            sendBroadcast(intent);
                                            point_dlg.dismiss();
                                            closeAfterPoint();
                                        }
                                    }).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    builder.show();
                    // Returning true consumes Back so the dialog stays open until the user
                    // answers.
                    return true;
                } else {
                    return false;
                }
            }
        });


        Button button = factory.findViewById(R.id.btn_point_confirm);
        ImageView preview = factory.findViewById(R.id.preview);

        // The first rotation comes from the camera orientation of the file; rotateTask also runs
        // when it is 0, to load the preview.
        if (photo_file != null && photo_file.exists()) {
            int orientation = Commons.getCameraPhotoOrientation(getApplicationContext(), photo_file);
            Logger.v("LGTA_MainScreen", "Orientation value of image: " + orientation, true);
            rotateTask(preview, orientation);
        }

        FloatingActionButton fab_rotate_left = factory.findViewById(R.id.fab_rotate_left);
        FloatingActionButton fab_rotate_right = factory.findViewById(R.id.fab_rotate_right);

        // Each tap rewrites the file on disk rotated by 90 degrees, not only the preview, so the
        // saved point uses the turned image.
        fab_rotate_left.setOnClickListener(v -> {
            if (photo_file != null && photo_file.exists()) {
                rotateTask(preview, -90);
            }
        });

        fab_rotate_right.setOnClickListener(v -> {
            if (photo_file != null && photo_file.exists()) {
                rotateTask(preview, 90);
            }
        });

        // Without the service, confirming goes on to get a location here rather than only
        // broadcasting, so the button reads "next".
        if (!ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            button.setText(getString(R.string.next));
        }

        // Effectively final copy of the name, needed by the inner classes below.
        final String photo_name = photoFileName;
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Empty fields create no text file, so a point without a name or description has
                // no subj_ or desc_ file.
                if (!pnt_name.getText().toString().equals("")) {
                    filemrg.CreatePointNameFile("subj_" + photo_name + ".txt",
                            pnt_name.getText().toString());
                }

                if (!pnt_descr.getText().toString().equals("")) {
                    filemrg.CreatePointDescriptionFile("desc_" + photo_name
                                    + ".txt",
                            pnt_descr.getText().toString());
                }

                // With "pref_copy_foto" the photo is moved with renameTo, not copied. The media
                // scanner broadcast makes the album file visible to gallery apps.
                if (settings.getBoolean("pref_copy_foto", false)) {
                    String photoAlbumPath = TravelManager.getPhotoAlbumPath(getApplicationContext(), travelManager.getCurrentTravel());
                    File source = new File(absulutPath +
                            File.separator + settings.getString("photoFileName",
                            "") + ".jpg");
                    Logger.v("LGTA_MainScreen", "Copy source file " + source.getAbsolutePath() + " to gallery folder", true);
                    Logger.v("LGTA_MainScreen", "Orientation value of picture: " + Commons.getCameraPhotoOrientation(getApplicationContext(), source), true);
                    File cpy_path = new File(photoAlbumPath);
                    if (!cpy_path.exists()) {
                        cpy_path.mkdir();
                    }
                    File dest = new File(photoAlbumPath + "/" + settings.getString("photoFileName", "") + ".jpg");
                    source.renameTo(dest);
                    photo_file = dest;
                    Uri uri = Uri.fromFile(photo_file);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(intent);
                }

                try {
                    // Resized copies are collected in a "ToSend" subfolder of the travel folder,
                    // with 2000 passed as the size limit to resizeImageFileWithGlide.
                    final String newpath = absulutPath + "ToSend";
                    final File file = new File(newpath);
                    if (!file.exists()) {
                        file.mkdir();
                    }

                    resizeImageFileWithGlide(photo_file, new File(file.getAbsolutePath() + "/" + photo_file.getName()), 2000, new OnResizeFile() {
                        @Override
                        public void OnResize() {
                            Logger.v("LGTA_MainScreen", "External photo taken. Resize image task OnResize. Start at " + System.currentTimeMillis(), false);
                            // When the photo was not moved to the album, the full-size file is
                            // deleted after resizing, so only the ToSend copy remains.
                            if (!settings.getBoolean("pref_copy_foto", false)) {
                                photo_file.delete();
                            }

                            // The service state is checked again when the resize ends, since it
                            // may have changed while the dialog was open.
                            if (!ServiceManagerImpl.isServiceRunning(LiveGPSTracker.this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                                int fixType = settings.getInt("pref_fix_type", 1);
                                // 0: wait for a GPS fix
                                if (fixType == 0) {
                                    // The pending point is stored with type 2 and date 0, while
                                    // the point made by the listener is created with type 3.
                                    point = new TempPoint(photo_name + ".jpg", pnt_name
                                            .getText().toString(),
                                            pnt_descr.getText().toString(), 0, 2, 0);

                                    showProgressDialog(photo_name + ".jpg", pnt_name
                                            .getText().toString(), pnt_descr.getText().toString(), 0, 2);

                                    if (ls != null && !ls.isStarted()) {
                                        ls.start();
                                    }
                                    // After the first fix the listener stops ls and unregisters
                                    // itself by passing null, so one photo yields exactly one
                                    // point.
                                    ls.addLocationListener(new LocationService.OnLocationListener() {
                                        @Override
                                        public void OnChangeLocation(Location location) {
                                            Logger.i("LGTA_MainScreen", "Gps location founded. Create photo point.", true);
                                            travelManager.createOfflinePoint(location,
                                                    photo_name + ".jpg", pnt_name
                                                            .getText().toString(),
                                                    pnt_descr.getText().toString(), 0, 3);
                                            if (ls != null) {
                                                if (ls.isStarted()) {
                                                    ls.stop();
                                                }
                                                ls.addLocationListener(null);
                                            }

                                            point = null;
                                            myDialog.dismiss();

                                            // A send type of 3 never sends. Otherwise
                                            // "prefs_point" "0" always sends, and "1" sends only
                                            // when getConnectivityStatus returns 1. Any other
                                            // value sends nothing.
                                            if (travelManager.getCurrentTravel().getSendType() != 3) {
                                                if (settings.getString("prefs_point", "0").equals("0")) {
                                                    sendButtonClick();
                                                } else if (settings.getString("prefs_point", "0").equals("1") &&
                                                        NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(
                                                                getApplicationContext()) == 1) {
                                                    sendButtonClick();
                                                }
                                            }

                                            closeAfterPoint();
                                        }
                                    });
                                }

                                // 1: fused location
                                if (fixType == 1) {
                                    // Fix type 1 first takes the current fused location. Only when
                                    // it is null does it wait, with a dialog and a fused listener.
                                    Location location = ls.getLocation();
                                    if (location != null) {
                                        Logger.i("LGTA_MainScreen", "Fused location founded. Create photo point.", true);
                                        travelManager.createOfflinePoint(location,
                                                photo_name + ".jpg", pnt_name
                                                        .getText().toString(),
                                                pnt_descr.getText().toString(), 0, 3);

                                        if (ls != null && ls.isStarted()) {
                                            ls.stop();
                                        }

                                        if (travelManager.getCurrentTravel().getSendType() != 3) {
                                            if (settings.getString("prefs_point", "0").equals("0")) {
                                                sendButtonClick();
                                            } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1) {
                                                sendButtonClick();
                                            }
                                        }

                                        closeAfterPoint();
                                    } else {
                                        Logger.i("LGTA_MainScreen", "Fused location not founded. Wait location coords.", true);

                                        // This local dialog hides the pd field, so a rotateTask
                                        // dialog is unaffected. It is dismissed only when a
                                        // non-null location arrives.
                                        ProgressDialog pd = new ProgressDialog(LiveGPSTracker.this);
                                        pd.setMessage(getString(R.string.lbs_wait_title));
                                        pd.setCancelable(false);
                                        pd.show();

                                        if (ls != null && !ls.isStarted()) {
                                            ls.start();
                                        }
                                        ls.addFusedLocationListener(new LocationService.OnFusedLocationListener() {
                                            @Override
                                            public void OnChangeLocation(Location location) {
                                                if (location != null) {
                                                    Logger.i("LGTA_MainScreen", "Fused location founded. Create photo point.", true);
                                                    travelManager.createOfflinePoint(location,
                                                            photo_name + ".jpg", pnt_name
                                                                    .getText().toString(),
                                                            pnt_descr.getText().toString(), 0, 3);

                                                    if (ls != null && ls.isStarted()) {
                                                        ls.stop();
                                                    }

                                                    if (travelManager.getCurrentTravel().getSendType() != 3) {
                                                        if (settings.getString("prefs_point", "0").equals("0")) {
                                                            sendButtonClick();
                                                        } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1) {
                                                            sendButtonClick();
                                                        }
                                                    }

                                                    closeAfterPoint();

                                                    pd.dismiss();
                                                }
                                            }
                                        });
                                    }
                                }

                                // 2: place the point manually on the map
                                if (fixType == 2) {
                                    // Fix type 2 stops location updates and hands placement to the
                                    // map, opened with request 10008 and point type 2.
                                    if (ls != null && ls.isStarted()) {
                                        ls.stop();
                                    }
                                    pointFile = photo_name + ".jpg";
                                    pointName = pnt_name.getText().toString();
                                    pointDesc = pnt_descr.getText().toString();
                                    pointIcon = 0;
                                    Intent intent = new Intent(getApplicationContext(), Activity_Map.class);
                                    intent.putExtra("point_type", 2); // Тип точки
                                    startActivityForResult(intent, 10008);
                                }
                            } else {
                                // With the service running, the point is not created here; the
                                // broadcast carries NewPointName, name and desc.
                                photopointIntent.putExtra("name",
                                        pnt_name.getText().toString());
                                photopointIntent.putExtra("desc",
                                        pnt_descr.getText().toString());
                                LiveGPSTracker.this.sendBroadcast(photopointIntent);
                            }

                            // Runs in every branch once the resize callback fires, even while fix
                            // type 0 or 1 is still waiting for a location.
                            point_dlg.dismiss();
                        }
                    });


                } catch (Exception e) {
                    // Any failure while creating the folder or starting the resize is only
                    // printed. The dialog then stays open, so the user can try again or press
                    // Back.
                    e.printStackTrace();
                }
            }

        });

        point_dlg.show();
    }

    /**
     * Decodes the whole file, rotates it via TravelManager.rotateBitmap and writes it back over
     * the same path as JPEG at quality 100. Then it updates the EXIF orientation tag.
     */
    private void rotateImage(File photo_file, int orientation) {
        Logger.v("LGTA_MainScreen", "Rotate image on " + orientation, true);
        Bitmap bitmap = BitmapFactory.decodeFile(photo_file.getAbsolutePath());
        FileOutputStream fos;
        try {
            // Opening the stream truncates the file, so the bitmap must already be decoded at this
            // point.
            fos = new FileOutputStream(photo_file);
            Bitmap bmRotated = TravelManager.rotateBitmap(bitmap, orientation);
            bmRotated.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            try {
                ExifInterface ei = new ExifInterface(photo_file.getAbsolutePath());

                int orientationVal = 0;
                String orientationString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                // When the tag exists it is replaced by the parsed value plus orientation, or by 0
                // if it can't be parsed. A missing tag stays absent.
                if (orientationString != null) {
                    try {
                        int int_orientation = Integer.parseInt(orientationString);
                        orientationVal = int_orientation + orientation;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientationVal));
                }

                ei.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void StartPropertiesActivity(boolean isCloseActivityAfterFinish) {
        // The flag and the app folder from before the settings screen are saved first, so both are
        // available when request 10003 returns.
        this.isCloseActivityAfterFinish = isCloseActivityAfterFinish;
        Intent i = new Intent(this, SettingsScreen.class);
        // Falls back to Commons.getAppPath when no folder has been configured.
        oldPath = settings.getString("prefs_app_folder", Commons.getAppPath(this));
        startActivityForResult(i, 10003);
    }

    private void StartLog() {
        Intent i = new Intent(this, LogListActivity.class);
        startActivity(i);
    }

    private void OpenAboutActivity() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    public void Quit() {
        finish();
    }

    /**
     * Функция просто загрузки информации
     */
    public static InputStream HttpGetRequest2(String urlString) {
        // Blocking GET with a 15 s connect and 10 s read timeout. It returns the response body
        // stream, or null on any IOException. It must not run on the main thread, and the caller
        // must close the stream.
        URL url;
        HttpURLConnection conn;
        InputStream is = null;
        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
        } catch (IOException e1) {
        }

        return is;
    }

    /**
     * Делаем точку по нажатию на виджет.
     */
    public void makeWidgetPhoto() {
        // One-shot: the flag is cleared first so repeated calls create no further points, and
        // is_close_after_point is set before MakePoint(2) runs.
        if (is_widget_photo) {
            is_widget_photo = false;
            is_close_after_point = true;
            MakePoint(2);
        }
    }

    private void UpdateActivityText(int id, String text) {
        // The id must belong to a TextView in the current layout, otherwise setText is called on
        // null.
        final TextView tv = this.findViewById(id);
        tv.setText(text);

    }

}
