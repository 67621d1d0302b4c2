/*
 * Backs a point screen: it sends, resends and loads points through a TravelManager, turns a
 * point's photo copies on disk, and downloads a point's server photo into the travel's photo
 * album. Each outcome goes out on a LiveData the screen observes. taskStart is the shared busy
 * flag: the send, resend, load and download calls set it true before starting, and their
 * completion paths set it false. The exceptions are loadPoint for point types 3 and above, and
 * rotate, which never touches it. A photo is looked for in three places: the ToSend folder under
 * the travel path, the photo album path, and the point's stored image path.
 */
package com.app.LiveGPSTracker.app.models;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.AddPhotoShareActivity;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivityViewModel extends AndroidViewModel{
    /**
     * Receives the int array from resendPoint's completion, published unchanged.
     */
    private MutableLiveData<int[]> resendPoint = new MutableLiveData<>();
    /**
     * Filled by the shared updatePoint listener with {result, updateType} after each "setpoint"
     * upload.
     */
    private MutableLiveData<String[]> sendPoint = new MutableLiveData<>();
    private MutableLiveData<String[]> loadPoint = new MutableLiveData<>();

    /**
     * Set false in the constructor so observers see an idle state before any request runs.
     */
    private MutableLiveData<Boolean> taskStart = new MutableLiveData<>();
    private MutableLiveData<ImageLoadResult> loadImage = new MutableLiveData<>();
    private String Tag = this.getClass().getName();
    /**
     * The one listener used for every upload started by sendPoint. It publishes the result, then
     * clears the busy flag. Because it calls setValue, the callback has to arrive on the main
     * thread.
     */
    private TravelManager.OnUpdatePoint updatePoint = new TravelManager.OnUpdatePoint(){

        @Override
        public void OnUpdate(String result, String updateType) {
            sendPoint.setValue(new String[]{result,updateType});
            taskStart.setValue(false);
        }
    };

    /**
     * Package-private and exposed through getBitmapData. It is written with postValue because
     * rotate fills it from a background thread.
     */
    MutableLiveData<BitmapRotate> bitmapLiveData = new MutableLiveData<>();
    /**
     * Raised with postValue when rotateImage runs out of memory, since that happens off the main
     * thread.
     */
    private MutableLiveData<Boolean> outMemory = new MutableLiveData<>();

    public PointActivityViewModel(@NonNull Application application) {
        super(application);
        taskStart.setValue(false);
    }

    public MutableLiveData<String[]> getSendPoint() {
        return sendPoint;
    }

    public MutableLiveData<Boolean> getTaskStart() {
        return taskStart;
    }

    public MutableLiveData<int[]> getResendPoint() {
        return resendPoint;
    }

    public MutableLiveData<String[]> getLoadPoint() {
        return loadPoint;
    }

    public MutableLiveData<ImageLoadResult> getLoadImage() {
        return loadImage;
    }

    /**
     * Resends a point and reports through a toast instead of LiveData. If any argument is null,
     * nothing happens and the busy flag stays as it was.
     */
    public void resendOnPositiveButtonDialog(TravelManager travelManager, TravelManager.Travel travel, final TravelManager.TravelPoint point){
        if(travelManager != null && travel!= null && point != null){
            taskStart.setValue(true);
            travelManager.resendPoint(travel, point, new TravelManager.OnSendPointComplete() {
                @Override
                public void onComplete(int[] result) {
                    // Only the first element of the result is checked. Codes 1000, 1011 and 1012
                    // show the loaded notice. Any other code shows the error text followed by ": "
                    // and the code, for example ": 1005".
                    if(result[0] == 1000 || result[0] == 1011 || result[0] == 1012) {
                        CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.map_loaded_notif_desc));
                    }
                    else{
                        CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.error) + ": " + result[0]);
                    }
                    taskStart.setValue(false);
                }
            });
        }
    }

    /**
     * Same resend as above, but the whole result array is published on resendPoint. The busy flag
     * is cleared before publishing, so resendPoint observers already see taskStart false.
     */
    public void resendPoint(TravelManager.Travel travel, TravelManager.TravelPoint point, TravelManager travelManager) {
        if (travelManager != null && point != null && travel != null) {
            taskStart.setValue(true);
            travelManager.resendPoint(travel, point, new TravelManager.OnSendPointComplete() {
                @Override
                public void onComplete(int[] result) {
                    taskStart.setValue(false);
                    resendPoint.setValue(result);
                }
            });
        }
    }

    /**
     * Stamps the point with the current Unix time in seconds (12,345,678 ms becomes 12,345) and
     * marks the task busy. travelManager and point are used without a null check, so both must be
     * non-null.
     */
    public void sendPoint(final TravelManager travelManager, final TravelManager.TravelPoint point, final TravelManager.Travel travel, final int pointIndex){
        point.setUnixtime(System.currentTimeMillis() / 1000L);
        taskStart.setValue(true);
        // Only point type 3 with a non-empty image name goes through file lookup. Every other
        // point is sent without a file at the final else.
        if(point.getPointType() == 3 && !point.getImageFile().equals("")){
            String imageFile = point.getImageFile();
            // Keeps the last path segment, so "dir/sub/p.jpg" becomes "p.jpg". That name is then
            // looked up in ToSend and in the album.
            if(imageFile.contains("/")){
                String[] paths = imageFile.split("/");
                imageFile = paths[paths.length-1];
            }
            // A copy already in ToSend is uploaded as is, with no second resize.
            File imgPathFile = new File(travelManager.getTravelPath(pointIndex) + "/ToSend/"+imageFile);
            if(imgPathFile.exists()){
                travelManager.updatePoint(travel, point, "setpoint", imgPathFile, updatePoint);
            }
            else {
                //get file from photo album, otherwise from the stored image path
                File albumFile = new File(TravelManager.getPhotoAlbumPath(
                        getApplication().getApplicationContext(), travel) + "/" + imageFile);
                File imageFile2;
                // Lookup order is the album copy by name first, then the full stored path.
                if (!albumFile.exists()) {
                    albumFile = new File(point.getImageFile());
                }
                imageFile2 = albumFile;
                // Only an existing source file is resized into ToSend. The upload then starts from
                // the resize callback.
                if (imageFile2.exists()) {
                    //create Bitmap from file, resize and compress it. Then create thumbnail
                    final String imgPath = travelManager.getTravelPath(pointIndex) + "/ToSend";
                    final String fileName = imageFile2.getName();
                    final File outputPhoto = new File(imgPath + "/" + fileName);
                    // Resizes the source image into ToSend with 2000 as the size limit. The
                    // point's thumbnail is built from the resized copy, while the point keeps the
                    // source file's absolute path. The local record is updated before the resized
                    // copy is uploaded.
                    TravelManager.resizeImageFile(getApplication().getApplicationContext(), imageFile2, outputPhoto, 2000, new TravelManager.OnResizeFile() {
                        @Override
                        public void OnResize() {
                            point.setImageFile(imageFile2.getAbsolutePath());
                            point.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplication().getApplicationContext(), imgPath + "/" + fileName)));
                            point.setPointType(3);
                            travelManager.updateLocalPoint(point, pointIndex);
                            travelManager.updatePoint(travel, point, "setpoint", outputPhoto, updatePoint);
                        }
                    });
                }
                else {
                    //File doesn't exists
                    CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.image_file_corrupted));
                    // No upload callback will fire on this path, so the busy flag has to be
                    // cleared here.
                    taskStart.setValue(false);
                }
            }
        }
        else {
            // The listener clears the busy flag once this upload reports back.
            travelManager.updatePoint(travel, point, "setpoint", null, updatePoint);
        }
    }

    /**
     * Fetches the point with "getpoint" and publishes {result, updateType} on loadPoint. The type
     * test reads the point passed in, not the result. For types 3 and above, taskStart stays true
     * until something else clears it, such as loadImage finishing.
     */
    public void loadPoint(TravelManager travelManager, TravelManager.Travel travel, final TravelManager.TravelPoint point){
        taskStart.setValue(true);
        travelManager.updatePoint(travel, point, "getpoint", null, new TravelManager.OnUpdatePoint() {
            @Override
            public void OnUpdate(String result, String updateType) {
                if(point.getPointType() < 3) {
                    taskStart.setValue(false);
                }
                loadPoint.setValue(new String[]{result, updateType});
            }
        });
    }

    /**
     * Outcome of rotate. isCorrect and imageFile describe the last copy that was turned, and
     * imageFile is empty when no copy was found.
     */
    public static class BitmapRotate{
        public boolean isCorrect;

        public BitmapRotate(boolean _isCorrect, String _imageFile) {
            isCorrect = _isCorrect;
            imageFile = _imageFile;
        }

        public String getImageFile() {
            return imageFile;
        }

        public boolean isCorrect() {
            return isCorrect;
        }
        public String imageFile;
    }

    public MutableLiveData<BitmapRotate> getBitmapData() {
        return bitmapLiveData;
    }
    public MutableLiveData<Boolean> getOutMemoryState() {
        return outMemory;
    }

    /**
     * Rotates the pixels of a JPEG in place and keeps its EXIF, orientation tag included.
     * It returns true when the file is missing or unreadable, so an absent copy does not count as
     * a failure. It returns false on a write error or when memory runs out.
     */
    private boolean rotateImage(File file, int angle){
        // Starts true, so a call that finds nothing to decode counts as success.
        boolean isCorrect = true;
        Bitmap bitmap_rotate_from_origin = null;
        try {
            if(!file.exists() || !file.canRead()){
                return true;
            }
            // Decodes the full-resolution image. An OutOfMemoryError here or while rotating is
            // caught at the bottom.
            bitmap_rotate_from_origin = BitmapFactory.decodeFile(file.getAbsolutePath());
            // The EXIF reader is kept open past the rewrite because Bitmap.compress writes no
            // EXIF. saveAttributes afterwards puts the tags read here back into the new file.
            ExifInterface ei = null;
            try {
                ei = new ExifInterface(file.getAbsolutePath());
                String _orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                if(_orientation != null) {
                    int orientation = 0;
                    try {
                        // The pixels themselves are turned, so the stored orientation value is
                        // kept. If parsing fails, orientation stays 0 and 0 is written back.
                        orientation = Integer.parseInt(_orientation);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If decoding returns null, nothing is written and the method still returns true.
            if(bitmap_rotate_from_origin != null) {
                Bitmap bitmap;
                try {
                    bitmap = TravelManager.rotateBitmap(bitmap_rotate_from_origin, angle);
                    // Overwrites the same file in place at JPEG quality 100. Any exception here
                    // makes the result false.
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    // Runs only after the stream is closed, so the attributes are written into the
                    // freshly compressed file.
                    if(ei != null){
                        ei.saveAttributes();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isCorrect = false;
                }
            }
        }
        catch (OutOfMemoryError e){
            outMemory.postValue(true);
            isCorrect = false;
        }
        return  isCorrect;
    }

    /**
     * Runs on an AsyncTask and turns each existing, writable copy: ToSend first, then the album,
     * then the stored path. isCorrect and path are overwritten by each copy in turn, so they
     * reflect the last copy turned. pointIndex is passed both to getTravelPath and to
     * getTravelById.
     */
    public void rotate(final int angle, final TravelManager.TravelPoint point, final int pointIndex) {

        new AsyncTask<Void, Void, Void>() {

            private boolean isCorrect = true;
            private Bitmap image;
            private String path = "";
            private TravelManager travelManager;

            @Override
            protected Void doInBackground(Void... voids) {
                // The manager comes from the application singleton. When it is null, no file is
                // touched and the result is posted with true and an empty path.
                travelManager = App_Application.getInstance().getTravelManager();
                if(travelManager != null) {
                    String imageFileName_all =  point.getImageFile();

                    if ( imageFileName_all.contains("/")) {
                        String[] paths = imageFileName_all.split("/");
                        imageFileName_all = paths[paths.length-1];
                    }
                    //change photo that stored as file in cache
                    File photoInCacheFile = new File( travelManager.getTravelPath(pointIndex) + "/ToSend/" + imageFileName_all );
                    if( photoInCacheFile.exists() && photoInCacheFile.canWrite() ) {
                        isCorrect = rotateImage(photoInCacheFile, angle);
                        path = photoInCacheFile.getAbsolutePath();
                    }
                    //then change photo in gallery
                    String gallery_path = TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), travelManager.getTravelById(pointIndex))+"/"+imageFileName_all;
                    File galleryFile = new File(gallery_path);
                    if( galleryFile.exists() && galleryFile.canWrite() ) {
                        isCorrect = rotateImage(galleryFile, angle);
                        path = galleryFile.getAbsolutePath();
                    }
                    //then change photo path stored in db if it's not equals to the gallery path
                    if(!point.getImageFile().equals(gallery_path)){
                        File photoFromDatabaseFile = new File(point.getImageFile());
                        if( photoFromDatabaseFile.exists() && photoFromDatabaseFile.canWrite() ) {
                            isCorrect = rotateImage(photoFromDatabaseFile, angle);
                            path = photoFromDatabaseFile.getAbsolutePath();
                        }
                    }
                }
                // Broadcasts a media scan for the last turned file so the gallery refreshes it.
                // This happens only when some copy was turned.
                if(path.length() != 0) {
                    Uri contentUri = Uri.parse( path );
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                    getApplication().getApplicationContext().sendBroadcast(mediaScanIntent);
                }
                // Always posted, even when nothing was turned, so the observer gets exactly one
                // reply per call.
                bitmapLiveData.postValue(new PointActivityViewModel.BitmapRotate(isCorrect, path));

                return null;
            }
        }.execute();
    }

    /**
     * Reads the "photo" URL from the JSON; a missing key throws JSONException before any work
     * starts. It downloads that URL into the album under the point's file name. It then compares
     * the download's EXIF GPS position and time with every other album file. On a match, the
     * download is deleted and the point is pointed at the existing file.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadImage(JSONObject jsonObject,
                          final TravelManager.TravelPoint point, final TravelManager.Travel travel) throws JSONException {
        if(jsonObject != null && point != null && travel != null) {
            taskStart.setValue(true);
            final String imageUrl = jsonObject.getString("photo");
            Logger.v(this.getClass().getName(), "Image url = " + imageUrl, false);

            String imageFileName_all = point.getImageFile();

            if (imageFileName_all.contains("/")) {
                String[] paths = imageFileName_all.split("/");
                imageFileName_all = paths[paths.length - 1];
            }
            File outPath = new File(TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), travel));
            // mkdir creates only the last directory level.
            if(!outPath.exists()){
                outPath.mkdir();
            }
            final String[] outFile = {TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), travel) + "/" + imageFileName_all};
            final File fileCheck = new File(outFile[0]);
            // A file with the same name is removed first, so the download always lands as a fresh
            // file.
            if (fileCheck.exists()) {
                fileCheck.delete();
            }

            // Single-element arrays let the anonymous task reassign these values. Captured locals
            // must be effectively final.
            final String[] finalImgFilePath = {imageFileName_all};
            new AsyncTask<Void, Void, Void>() {

                private boolean error = false;

                @Override
                protected Void doInBackground(Void... voids) {
                    Logger.i("Point editor", "Downloading file: " + imageUrl, true);
                    try {
                        int count;
                        URL url = null;
                        url = new URL( imageUrl );
                        URLConnection conexion = null;
                        conexion = url.openConnection();
                        conexion.connect();
                        // The length is read and discarded. The data is fetched through a second
                        // stream from url.openStream.
                        conexion.getContentLength();

                        // download the file
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                        OutputStream output = new FileOutputStream(outFile[0]);

                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        byte data[] = new byte[1024];

                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();

                        File galleryDir = new File(TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), travel));
                        File[] galleryFiles = galleryDir.listFiles();

                        // With no album files the download is kept and the result reports no
                        // error.
                        if(galleryFiles == null || galleryFiles.length == 0){
                            return null;
                        }

                        AddPhotoShareActivity.Exif origExif = null;
                        try {
                            ExifInterface ei = new ExifInterface(outFile[0]);
                            // Matching needs the download to have non-empty latitude, longitude
                            // and date-time. If any is missing, origExif stays null and the task
                            // ends below, keeping the downloaded file.
                            if(ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null || ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE).length() == 0 ||
                                    ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) == null || ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE).length() == 0 ||
                                    ei.getAttribute(ExifInterface.TAG_DATETIME) == null || ei.getAttribute(ExifInterface.TAG_DATETIME).length() == 0){
                            }
                            else{
                                String date_time = ei.getAttribute(ExifInterface.TAG_DATETIME);
                                // If a latitude or longitude reference tag is absent, toString
                                // throws. That exception escapes the inner IOException catch and
                                // reaches the outer catch, which sets error.
                                Double gpsLat = AddPhotoShareActivity.convertRationalLatLonToFloat(ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE), ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString());
                                Double gpsLon = AddPhotoShareActivity.convertRationalLatLonToFloat(ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString());
                                // Colons are removed, so "12:34:56" becomes "123456". Both sides
                                // of the comparison are normalised the same way.
                                date_time = date_time.replace(":","");

                                origExif = new AddPhotoShareActivity.Exif();
                                origExif.file = point.getImageFile();
                                origExif.lat = gpsLat;
                                origExif.lon = gpsLon;
                                origExif.date = date_time;
                                Logger.v(Tag, "Original exif from server image was added.", true);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if(origExif == null){
                            return null;
                        }

                        // Every album file except the download itself is a candidate. The loop
                        // stops at the first match.
                        for( File file :  galleryFiles ){
                            if (file.getAbsolutePath().equals(outFile[0])) continue;
                            try {
                                ExifInterface exif;
                                try {
                                    exif = AddPhotoShareActivity.getExif(file.getAbsoluteFile().toString());
                                    if(exif == null){
                                        //exif data is null
                                        Logger.v(Tag, "Exif data is null.", true);
                                        continue;
                                    }
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    //not exist EXIF metadata or it corrupted
                                    Logger.e(Tag, "Failed convert photo's exif data. Photo "+file.getAbsoluteFile().toString()+" not synchronized", false);
                                    continue;
                                }
                                if(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null || exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE).length() == 0 ||
                                        exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) == null || exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE).length() == 0 ||
                                        exif.getAttribute(ExifInterface.TAG_DATETIME) == null || exif.getAttribute(ExifInterface.TAG_DATETIME).length() == 0){
                                    continue;
                                }
                                else{
                                    String date_time = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                    Double gpsLat;
                                    Double gpsLon;
                                    try {
                                        gpsLat = AddPhotoShareActivity.convertRationalLatLonToFloat(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString());
                                        gpsLon = AddPhotoShareActivity.convertRationalLatLonToFloat(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString());
                                        date_time = date_time.replace(":","");
                                        Logger.v(Tag, "Exif lat = "+new BigDecimal(gpsLat).setScale(5, RoundingMode.HALF_UP).doubleValue()
                                                +"\nExif lon = "+new BigDecimal(gpsLon).setScale(5, RoundingMode.HALF_UP).doubleValue()
                                                +"\nExif date = "+date_time, true);
                                        try {
                                            // Coordinates are rounded to 5 decimals with HALF_UP
                                            // and the date strings must match exactly. For
                                            // example, 12.345671 and 12.345668 both round to
                                            // 12.34567 and count as the same latitude.
                                            if ( new BigDecimal(origExif.lat).setScale(5, RoundingMode.HALF_UP).doubleValue() == new BigDecimal(gpsLat).setScale(5, RoundingMode.HALF_UP).doubleValue()
                                                    && new BigDecimal(origExif.lon).setScale(5, RoundingMode.HALF_UP).doubleValue() == new BigDecimal(gpsLon).setScale(5, RoundingMode.HALF_UP).doubleValue()
                                                    && origExif.date.equals(date_time)
                                            ) {
                                                // The point keeps only the matched file's name,
                                                // while outFile takes its absolute path. The
                                                // downloaded duplicate is deleted.
                                                point.setImageFile(file.getName());
                                                new File(outFile[0]).delete();
                                                outFile[0] = file.getAbsolutePath();
                                                finalImgFilePath[0] = file.getName();

                                                Logger.v(Tag, "Exif of loaded file equals to gallery file. Path replaced in database and delete loaded file.", true);
                                                break;
                                            }
                                        }
                                        catch (NullPointerException e){
                                            // A null field during comparison, such as a missing
                                            // date, skips this candidate and moves to the next.
                                            continue;
                                        }

                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                        Logger.e(Tag, "Failed convert photo's exif data. Photo "+file.getAbsoluteFile().toString()+" not synchronized", false);
                                    }
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                Logger.e(Tag, "Failed convert photo's exif data. Photo "+file.getAbsoluteFile().toString()+" not synchronized", false);
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("Point editor", "Error loading file: " + e.getMessage(), true);
                        error = true;
                        return null;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    loadImage.setValue(new ImageLoadResult(error, finalImgFilePath[0], outFile[0]));
                    taskStart.setValue(false);
                }
            }.execute();
        }
    }

    /**
     * Result of loadImage. path is a bare file name, either the point's own name or the matched
     * album file's name, and outFile is the full path of the file that was kept.
     */
    public static class ImageLoadResult{
        public boolean error;
        public String path;
        public String outFile;

        public ImageLoadResult(boolean error, String path, String outFile) {
            this.error = error;
            this.path = path;
            this.outFile = outFile;
        }
    }
}
