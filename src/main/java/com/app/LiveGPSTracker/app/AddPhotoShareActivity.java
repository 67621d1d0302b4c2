/*
 * Imports photos that another app shares with this activity as GPS points of a chosen travel.
 * onCreate resolves each shared URI to a file path and reads its EXIF data; images with a date and
 * non-zero coordinates go to goodImageList, sorted by date, and the rest to badImages. The list of
 * travels, headed by a synthetic "new travel" entry, lets the user pick a target. A row tap strips
 * images whose timestamps the travel already holds, then starts CreatePointTask, which copies and
 * resizes the files, creates the points and sets the travel's dates. Its onPostExecute opens
 * importCompliteDialog, which either uploads the travel or schedules a send alarm; while the task
 * runs, row taps and the back key are ignored.
 */
package com.app.LiveGPSTracker.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import static android.media.ExifInterface.TAG_DATETIME;
import static android.media.ExifInterface.TAG_DATETIME_DIGITIZED;
import static android.media.ExifInterface.TAG_EXPOSURE_TIME;
import static android.media.ExifInterface.TAG_FLASH;
import static android.media.ExifInterface.TAG_FOCAL_LENGTH;
import static android.media.ExifInterface.TAG_F_NUMBER;
import static android.media.ExifInterface.TAG_GPS_ALTITUDE;
import static android.media.ExifInterface.TAG_GPS_ALTITUDE_REF;
import static android.media.ExifInterface.TAG_GPS_DATESTAMP;
import static android.media.ExifInterface.TAG_GPS_LATITUDE;
import static android.media.ExifInterface.TAG_GPS_LATITUDE_REF;
import static android.media.ExifInterface.TAG_GPS_LONGITUDE;
import static android.media.ExifInterface.TAG_GPS_LONGITUDE_REF;
import static android.media.ExifInterface.TAG_GPS_PROCESSING_METHOD;
import static android.media.ExifInterface.TAG_GPS_TIMESTAMP;
import static android.media.ExifInterface.TAG_IMAGE_LENGTH;
import static android.media.ExifInterface.TAG_IMAGE_WIDTH;
import static android.media.ExifInterface.TAG_ISO_SPEED_RATINGS;
import static android.media.ExifInterface.TAG_MAKE;
import static android.media.ExifInterface.TAG_MODEL;
import static android.media.ExifInterface.TAG_ORIENTATION;
import static android.media.ExifInterface.TAG_SUBSEC_TIME;
import static android.media.ExifInterface.TAG_SUBSEC_TIME_DIG;
import static android.media.ExifInterface.TAG_SUBSEC_TIME_ORIG;
import static android.media.ExifInterface.TAG_WHITE_BALANCE;

public class AddPhotoShareActivity extends FragmentActivity {
    private RecyclerView rv;
    private PointsAdapter adapter;
    private TravelManager travelManager;
    /**
     * URIs from the share intent. Stays null when the action is neither single nor multiple send,
     * or the intent has no MIME type, so no image is read at all.
     */
    private ArrayList<Uri> imagesList;
    /**
     * Rejected images, by path, or an empty string when the URI could not be resolved. Only its
     * size is read later, to decide whether badfilesDialog appears.
     */
    private ArrayList<String> badImages = new ArrayList<String>();
    private Intent intent;
    /**
     * Images that passed every check in onCreate. Sorted by date string there, reduced by the
     * duplicate check on a row tap, and read by CreatePointTask on its background thread.
     */
    private ArrayList<Exif> goodImageList = new ArrayList<Exif>();
    /**
     * Shared progress dialog. A new one is created each time an import or upload starts, and
     * onPostExecute or the upload listener dismisses it.
     */
    private ProgressDialog pd;
    /**
     * Latest import task. While it exists and is not FINISHED, row taps and the back key do
     * nothing, so only one import runs at a time.
     */
    private CreatePointTask pointTask;
    /**
     * Rows of the travel list; after sorting, position 0 is expected to be the synthetic entry
     * with id -1. onPostExecute may swap in the manager's fresh list after a new travel is
     * created.
     */
    private ArrayList<TravelManager.Travel> travelsList = new ArrayList<TravelManager.Travel>();
    private String[] attributes = {TAG_F_NUMBER,
            TAG_DATETIME,
            TAG_DATETIME_DIGITIZED,
            TAG_EXPOSURE_TIME,
            TAG_FLASH,
            TAG_FOCAL_LENGTH,
            TAG_GPS_ALTITUDE,
            TAG_GPS_ALTITUDE_REF,
            TAG_GPS_DATESTAMP,
            TAG_GPS_LATITUDE,
            TAG_GPS_LATITUDE_REF,
            TAG_GPS_LONGITUDE,
            TAG_GPS_LONGITUDE_REF,
            TAG_GPS_PROCESSING_METHOD,
            TAG_GPS_TIMESTAMP,
            TAG_IMAGE_LENGTH,
            TAG_IMAGE_WIDTH,
            TAG_ISO_SPEED_RATINGS,
            TAG_MAKE,
            TAG_MODEL,
            TAG_ORIENTATION,
            TAG_SUBSEC_TIME,
            TAG_SUBSEC_TIME_DIG,
            TAG_SUBSEC_TIME_ORIG,
            TAG_WHITE_BALANCE,};

    /**
     * Every list is filled before any dialog is shown or the adapter is attached, because the
     * dialog choice and the row taps depend on goodImageList, badImages and travelsList being
     * complete.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_photo_share_activity);
        // The travel manager comes from the application singleton and is shared by the dialogs,
        // the adapter and the background task.
        travelManager = App_Application.getInstance().getTravelManager();
        rv = (RecyclerView) findViewById(R.id.travel_recycle);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Created here but attached to the RecyclerView only when the GPS service is not running,
        // so in the other case the list stays empty.
        adapter = new PointsAdapter();

        intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A single shared image arrives as one EXTRA_STREAM URI and is wrapped in a list so both
        // share actions take the same loop below.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri parcelableExtra = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            imagesList = new ArrayList<Uri>();
            imagesList.add(parcelableExtra);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // A multiple share gives a ready list of URIs; this list may itself be null, which the
            // check below handles.
            imagesList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }

        if (imagesList != null) {
            // Each URI ends in exactly one of the two lists: unresolvable path, unreadable EXIF,
            // missing date or coordinates, or a zero coordinate send it to badImages, otherwise it
            // joins goodImageList.
            for (Uri aImagesList : imagesList) {
                String sourceFilename = null;
                ExifInterface exif = null;
                if (aImagesList != null) {
                    // The path is resolved by one of two PointActivity helpers chosen by API
                    // level. A null URI leaves the path null and is recorded as an empty bad
                    // entry.
                    if (Build.VERSION.SDK_INT < 11) {
                        sourceFilename = PointActivity.getRealPathFromURI_BelowAPI11(this, aImagesList);
                    } else {
                        sourceFilename = PointActivity.getRealPathFromURI_API11to18(this, aImagesList);
                    }
                }

                if(sourceFilename == null){
                    badImages.add("");
                } else {
                    try {
                        // An IOException from reading the file leaves exif null, so the next check
                        // records the path as bad and moves on.
                        exif = getExif(sourceFilename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (exif == null) {
                        badImages.add(sourceFilename);
                        continue;
                    }
                    String latitude = exif.getAttribute(TAG_GPS_LATITUDE);
                    String longitude = exif.getAttribute(TAG_GPS_LONGITUDE);
                    String date = exif.getAttribute(TAG_DATETIME);
                    String altitude = exif.getAttribute(TAG_GPS_ALTITUDE);

                    // Date, latitude and longitude must all be present and non-empty; altitude is
                    // optional and handled separately below.
                    if (date == null || date.equals("") || latitude == null || latitude.equals("") || longitude == null || longitude.equals("")) {
                        badImages.add(sourceFilename);
                        continue;
                    }

                    // Convert rational gps coordinates into decimal
                    Exif exifImage = new Exif();
                    exifImage.date = date;
                    try {
                        // Any failure here, including a missing latitude ref or too few rational
                        // parts, is caught and leaves lat at 0, which then rejects the image
                        // below. For example "52/1,30/1,0/1" with ref "N" gives 52.5.
                        exifImage.lat = convertRationalLatLonToFloat(latitude,
                                exif.getAttribute(TAG_GPS_LATITUDE_REF).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AddPhotoShare", "Failed lat. Point not created", true);
                    }
                    try {
                        // Same handling as latitude: a failed conversion leaves lon at 0 and the
                        // image is later rejected.
                        exifImage.lon = convertRationalLatLonToFloat(longitude,
                                exif.getAttribute(TAG_GPS_LONGITUDE_REF).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AddPhotoShare", "Failed lon. Point not created", true);
                    }

                    exifImage.file = sourceFilename;

                    // Altitude is a single rational value and its ref is not applied, so it is
                    // never negated. A failure leaves altitude at 0 and keeps the image.
                    if (altitude != null) {
                        try {
                            exifImage.alt = convertRationalToDouble(altitude);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.e("AddPhotoShare", "Failed altitude. Set 0", true);
                        }
                    }

                    // Zero stands for "not converted", so a coordinate of exactly 0 is rejected
                    // the same way as a failed conversion.
                    if (exifImage.lat == 0 || exifImage.lon == 0) {
                        badImages.add(sourceFilename);
                        continue;
                    }

                    goodImageList.add(exifImage);
                }
            }
        }

        // Fetched before the synthetic entry is added, so the manager's own list never holds that
        // entry.
        ArrayList<TravelManager.Travel> travels_list = travelManager.getTravelsList();
        // The synthetic first row has id -1, a name from resources and a created time of now in
        // seconds. A tap on position 0 means "import into a new travel".
        TravelManager.Travel new_travel = new TravelManager.Travel();
        new_travel.setId(-1);
        new_travel.setTravelName(getString(R.string.import_new_travel));
        new_travel.setCreated(System.currentTimeMillis() / 1000);
        travelsList.add(new_travel);

        if (travels_list != null) {
            for (TravelManager.Travel travel : travels_list) {
                // Each travel's created value is replaced with the date from getTravelInfoById, so
                // the sort below and the row text use that date. The objects of the manager's list
                // are changed in place.
                TravelManager.Travel arrayTravel = travelManager.getTravelInfoById(travel.getId());
                travel.setCreated(arrayTravel.getCreatedDate());
                travelsList.add(travel);
            }
        }

        // With no usable image, noFilesDialog's OK button closes the activity. With some usable
        // and some rejected images, badfilesDialog asks whether to continue. With no rejected
        // images, no dialog appears here.
        if (goodImageList.size() == 0) {
            noFilesDialog();
        } else if (badImages.size() != 0) {
            badfilesDialog();
        }
        if (goodImageList.size() != 0) {
            // DateUpComp compares the raw EXIF strings. For the fixed-width "yyyy:MM:dd HH:mm:ss"
            // form, string order equals time order, so the list runs from earliest to latest.
            Collections.sort(goodImageList, new DateUpComp());
        }

        // While the GPS service runs, only serviceDialog is shown and the adapter is never
        // attached, so no travel can be chosen and OK closes the activity.
        if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            serviceDialog();
        } else {
            // Newest first. Later code treats position 0 as the new-travel entry, so that entry
            // must sort to the top here.
            Collections.sort(travelsList, new TravelComp());
            rv.setAdapter(adapter);
        }
    }

    /**
     * Converts a single EXIF rational "num/den", such as the GPS altitude "12345/100", to 123.45.
     * A malformed string throws an unchecked exception.
     */
    public static double convertRationalToDouble(String rational) {
        String[] pair = rational.split("/");
        return Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
    }

    /**
     * Parses three comma-separated rationals (degrees, minutes, seconds) and returns degrees +
     * minutes/60 + seconds/3600, narrowed to float and negated for ref "S" or "W". Example:
     * "55/1,45/1,3600/100" with "W" gives 55 + 0.75 + 36/3600 = 55.76, returned as -55.76f. A
     * non-numeric part or fewer than three parts throws IllegalArgumentException. A null ref
     * throws from equals and is left to the caller. A zero denominator does not throw, because
     * double division gives infinity or NaN.
     */
    public static double convertRationalLatLonToFloat(
            String rationalString, String ref) {

        try {
            String[] parts = rationalString.split(",");

            String[] pair;
            pair = parts[0].split("/");
            double degrees = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());

            pair = parts[1].split("/");
            double minutes = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());

            pair = parts[2].split("/");
            double seconds = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());

            // Minutes are sixtieths of a degree and seconds are 3600ths, so 30 minutes adds 0.5.
            double result = degrees + (minutes / 60) + (seconds / 3600);
            if ((ref.equals("S") || ref.equals("W"))) {
                // The float cast keeps only about seven significant digits, so the result is
                // already rounded before the caller stores it as a double.
                return -(float) result;
            }
            return (float) result;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Building the ExifInterface reads the file's metadata at once. An IOException goes to the
     * caller, which treats the image as bad; in the shown code this never returns null.
     */
    public static ExifInterface getExif(String filePath) throws IOException {
        ExifInterface exif = null;
        exif = new ExifInterface(filePath);
        return exif;
    }

    /**
     * Tells the user that none of the shared files can be imported. The custom dialog uses the
     * two-button layout with Cancel hidden, so OK is the only button, and it closes both the
     * dialog and the activity. The back key cancels the dialog, but the empty cancel listener
     * leaves the activity open.
     */
    public void noFilesDialog() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dlg_two_buttons, null,
                false);

        final Dialog dlg1 = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg1.getWindow();
        // The visible display frame is read through the new dialog's decor view and sizes the
        // dialog below.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg1.setContentView(popupView);
        dlg1.setCancelable(true);
        // Touches outside do not close the dialog, while the back key does, because it stays
        // cancelable.
        dlg1.setCanceledOnTouchOutside(false);

        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Both sides are fractions of the frame width. Landscape gives 70% by 50% of the
            // width; portrait gives a square, for example a width of 1080 gives 972 by 972. Any
            // other orientation keeps the default size.
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button btnCancel = (Button) dlg1.findViewById(R.id.cancel_btn_dlg);
        btnCancel.setVisibility(View.GONE);

        Button btnApply = (Button) dlg1.findViewById(R.id.apply_btn_dlg);
        btnApply.setText(getString(R.string.ok));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
                finish();
            }
        });

        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
            }
        });

        dlg1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView messageText = (TextView) dlg1.findViewById(R.id.caption_text);
        messageText.setText(getString(R.string.bad_files_import));

        dlg1.show();
    }

    /**
     * Shown when every remaining image's timestamp already exists in the chosen travel, so nothing
     * is left to import. Same layout and sizing as noFilesDialog, and OK closes the activity.
     */
    public void allDoubleDialog() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dlg_two_buttons, null,
                false);

        final Dialog dlg1 = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg1.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg1.setContentView(popupView);
        dlg1.setCancelable(true);
        dlg1.setCanceledOnTouchOutside(false);

        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button btnCancel = (Button) dlg1.findViewById(R.id.cancel_btn_dlg);
        // Cancel is hidden, so only OK or the back key can close this dialog.
        btnCancel.setVisibility(View.GONE);

        Button btnApply = (Button) dlg1.findViewById(R.id.apply_btn_dlg);
        btnApply.setText(getString(R.string.ok));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
                finish();
            }
        });

        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
            }
        });

        dlg1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView messageText = (TextView) dlg1.findViewById(R.id.caption_text);
        messageText.setText(getString(R.string.double_point_message));

        dlg1.show();
    }

    /**
     * Shown from onCreate instead of the travel list while the GPS service is running. OK closes
     * the activity; the back key only closes the dialog, which leaves an empty list on screen.
     */
    public void serviceDialog() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dlg_two_buttons, null,
                false);

        final Dialog dlg1 = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg1.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg1.setContentView(popupView);
        dlg1.setCancelable(true);
        dlg1.setCanceledOnTouchOutside(false);

        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button btnCancel = (Button) dlg1.findViewById(R.id.cancel_btn_dlg);
        btnCancel.setVisibility(View.GONE);

        Button btnApply = (Button) dlg1.findViewById(R.id.apply_btn_dlg);
        btnApply.setText(getString(R.string.ok));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
                finish();
            }
        });

        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
            }
        });

        dlg1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView messageText = (TextView) dlg1.findViewById(R.id.caption_text);
        messageText.setText(getString(R.string.run_service_import));

        dlg1.show();
    }

    /**
     * Shown when some shared images were rejected and at least one is usable. Yes only closes the
     * dialog, so the user can go on to pick a travel for the usable images; No closes the
     * activity.
     */
    public void badfilesDialog() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dlg_two_buttons, null,
                false);

        final Dialog dlg1 = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg1.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg1.setContentView(popupView);
        dlg1.setCancelable(true);
        dlg1.setCanceledOnTouchOutside(false);

        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button btnCancel = (Button) dlg1.findViewById(R.id.cancel_btn_dlg);

        Button btnApply = (Button) dlg1.findViewById(R.id.apply_btn_dlg);
        btnApply.setText(getString(R.string.yes));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
            }
        });

        // Unlike the one-button dialogs, both buttons stay visible here, and the negative one
        // closes the activity.
        btnCancel.setText(getString(R.string.no));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
                finish();
            }
        });

        dlg1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView messageText = (TextView) dlg1.findViewById(R.id.caption_text);
        messageText.setText(getString(R.string.bad_part_files_import));

        dlg1.show();
    }

    /**
     * Asks whether to import the images that remain after duplicates were removed; position is the
     * tapped row in travelsList. Yes shows the progress dialog before starting CreatePointTask, so
     * onPostExecute has one to dismiss.
     */
    public void partDoubleDialog(final int position) {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dlg_two_buttons, null,
                false);

        final Dialog dlg1 = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg1.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg1.setContentView(popupView);
        dlg1.setCancelable(true);
        dlg1.setCanceledOnTouchOutside(false);

        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button btnCancel = (Button) dlg1.findViewById(R.id.cancel_btn_dlg);

        Button btnApply = (Button) dlg1.findViewById(R.id.apply_btn_dlg);
        btnApply.setText(getString(R.string.yes));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd = new ProgressDialog(AddPhotoShareActivity.this);
                pd.setMessage(getString(R.string.load_message));
                pd.show();
                // Assigned before execute, so the tap and back-key guards see the running task
                // from this point on.
                pointTask = new CreatePointTask(position);
                pointTask.execute();
                dlg1.dismiss();
            }
        });

        btnCancel.setText(getString(R.string.no));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
                finish();
            }
        });

        dlg1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView messageText = (TextView) dlg1.findViewById(R.id.caption_text);
        messageText.setText(getString(R.string.double_point_message1));

        dlg1.show();
    }

    /**
     * Shown after an import; id is the travelsList position that was imported into. Yes sends the
     * travel on: a travel with a negative site id is first uploaded through sendTravelToServer and
     * the result handled in the listener, while any other travel gets a send alarm for
     * SendTravelReceiver. No closes the activity.
     */
    public void importCompliteDialog(final int id) {
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dlg_two_buttons, null,
                false);
        // Login and password are read from the default shared preferences when the buttons are
        // pressed, not when the dialog is built.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final Dialog dlg1 = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg1.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg1.setContentView(popupView);
        dlg1.setCancelable(true);
        dlg1.setCanceledOnTouchOutside(false);

        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg1.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button btnCancel = (Button) dlg1.findViewById(R.id.cancel_btn_dlg);

        Button btnApply = (Button) dlg1.findViewById(R.id.apply_btn_dlg);
        btnApply.setText(getString(R.string.yes));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
                // When id is 0, onPostExecute has already replaced travelsList with the manager's
                // sorted list, so this lookup returns the newly created travel rather than the
                // synthetic entry.
                if (travelsList.get(id).getSiteId() < 0) {
                    final ArrayList<TravelManager.Travel> travels = new ArrayList<TravelManager.Travel>();
                    travels.add(travelsList.get(id));
                    // The listener is registered before sendTravelToServer is called, so the
                    // upload result comes back through it.
                    travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                        @Override
                        public void OnAddItem(int ResultCode, HashMap<String, String> newValue) {
                            // For ResultCode 0, serverId is read from the result map under the
                            // travel's site id as a string, and an empty map gives 3. A missing
                            // key or a non-numeric value throws NumberFormatException, which is
                            // caught and leaves serverId at 0.
                            int serverId = 0;

                            if (ResultCode == 0) {
                                try {
                                    if (newValue.size() != 0) {
                                        serverId = Integer.valueOf(newValue.get(String.valueOf(travels.get(0).getSiteId())));
                                    } else {
                                        serverId = 3;
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                if (serverId == -1) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_add_error));
                                }

                                // A serverId of 0 or above 100 shows the created toast and then,
                                // if SendTravelService is not running, the network is up and both
                                // login and password are stored, schedules the same send alarm as
                                // the non-upload branch.
                                if (serverId == 0 || serverId > 100) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created));
                                    if (!ServiceManagerImpl.isServiceRunning(AddPhotoShareActivity.this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.SendTravelService")) {
                                        if (CustomTools.haveNetworkConnection(getApplicationContext(), "SendTrack")) {
                                            if (!preferences.getString("pref_lgt_login", "").equals("")
                                                    && !preferences.getString("pref_lgt_passwd", "").equals("")) {
                                                Intent sendIntent = new Intent(getApplicationContext(),
                                                        SendTravelReceiver.class);
                                                sendIntent.putExtra("handmode", true);
                                                CustomTools.start_alarm(getApplicationContext(), sendIntent,
                                                        "Send track", 14, 1);
                                            } else {
                                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_error));
                                            }
                                        } else {
                                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet_connection));
                                        }
                                    }
                                }

                                // Each serverId from 1 to 6 shows its own error toast; 7 opens an
                                // error dialog from TravelManager instead.
                                if (serverId == 1) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1));
                                }
                                if (serverId == 2) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_2));
                                }
                                if (serverId == 3) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_3));
                                }
                                if (serverId == 4) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_4));
                                }
                                if (serverId == 5) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_5));
                                }
                                if (serverId == 6) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_6));
                                }
                                if (serverId == 7) {
                                    TravelManager.showErrorDialog(AddPhotoShareActivity.this, getString(R.string.pass_no_access));
                                }
                            }
                            // For these non-zero result codes serverId stays 0, so only the
                            // matching toast is shown before the finish step below.
                            if (ResultCode == 3) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_3));
                            }
                            if (ResultCode == 1001) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
                            }
                            if (ResultCode == 1002) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
                            }
                            if (ResultCode == 1003) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
                            }
                            if (ResultCode == 1004) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                            }
                            if (ResultCode == 1005) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                            }

                            // For serverId 2, 5 or 6 the activity stays open and the progress
                            // dialog keeps showing. For 7 the progress dialog is dismissed but the
                            // activity stays open behind the error dialog. Every other value
                            // dismisses it and closes the activity.
                            if (serverId != 2 && serverId != 5 && serverId != 6) {
                                // The progress dialog is dismissed only while the activity is not
                                // finishing.
                                if (!isFinishing()) {
                                    if (pd != null) {
                                        pd.dismiss();
                                    }
                                }

                                if (serverId != 7) {
                                    finish();
                                }
                            }
                        }

                    });
                    // The progress dialog is shown only when the upload really starts; with no
                    // network or no stored credentials a toast appears and the activity stays
                    // open.
                    if (CustomTools.haveNetworkConnection(getApplicationContext(), "AddPointShare")) {
                        // This check passes when either the login or the password is non-empty,
                        // while the alarm branches require both.
                        if (!preferences.getString("pref_lgt_login", "").equals("")
                                || !preferences.getString("pref_lgt_passwd", "").equals("")) {
                            pd = new ProgressDialog(AddPhotoShareActivity.this);
                            pd.setMessage(getString(R.string.load_message));
                            pd.show();
                            travelManager.sendTravelToServer(travels);
                        } else {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.auth_warning_dlg));
                        }
                    } else {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet_connection));
                    }
                } else {
                    // Travels that already have a site id skip the upload. The alarm is scheduled
                    // unless SendTravelService is already running, and the toast and finish happen
                    // in every case.
                    if (!ServiceManagerImpl.isServiceRunning(AddPhotoShareActivity.this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.SendTravelService")) {
                        if (CustomTools.haveNetworkConnection(getApplicationContext(), "SendTrack")) {
                            if (!preferences.getString("pref_lgt_login", "").equals("")
                                    && !preferences.getString("pref_lgt_passwd", "").equals("")) {
                                Intent sendIntent = new Intent(getApplicationContext(),
                                        SendTravelReceiver.class);
                                sendIntent.putExtra("handmode", true);
                                // Position 0 adds no travelid extra, so the receiver gets only the
                                // handmode flag for a newly created travel.
                                if (id != 0) {
                                    sendIntent.putExtra("travelid", travelsList.get(id).getId());
                                }
                                CustomTools.start_alarm(getApplicationContext(), sendIntent,
                                        "Send track", 14, 1);
                            } else {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_error));
                            }
                        } else {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet_connection));
                        }
                    }
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_type));
                    finish();
                }
            }
        });

        btnCancel.setText(getString(R.string.no));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg1.dismiss();
                finish();
            }
        });

        dlg1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView messageText = (TextView) dlg1.findViewById(R.id.caption_text);
        messageText.setText(getString(R.string.import_complete));

        dlg1.show();
    }

    /**
     * Values taken from one usable image: its file path, its decimal coordinates, its altitude and
     * its raw EXIF date string. Zero in lat or lon means "not converted" and rejects the image in
     * onCreate.
     */
    public static class Exif {
        public String file = "";
        public double lat = 0;
        public double lon = 0;
        public double alt = 0;
        public String date = "";
    }

    /**
     * Orders images by their raw date strings, ignoring case, which gives time order for the
     * fixed-width EXIF date form.
     */
    class DateUpComp implements Comparator<Exif> {
        @Override
        public int compare(Exif e1, Exif e2) {
            return e1.date.compareToIgnoreCase(e2.date);
        }
    }

    /**
     * Sorts travels newest first by created value. It never returns 0, so two travels with equal
     * times both compare as -1, and their final order then depends on the sort.
     */
    class TravelComp implements Comparator<TravelManager.Travel> {
        @Override
        public int compare(TravelManager.Travel e1, TravelManager.Travel e2) {
            if (e1.getCreated() < e2.getCreated()) {
                return 1;
            }
            return -1;
        }
    };

    /**
     * Shows travelsList as rows; the click handler in each holder starts the duplicate check and
     * the import for the tapped travel.
     */
    public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointsViewHolder> {

        public class PointsViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView dateText;
            TextView statusText;
            RelativeLayout cv;

            PointsViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.textview_caption);
                dateText = (TextView) itemView.findViewById(R.id.textview_created);
                statusText = (TextView) itemView.findViewById(R.id.travel_path);
                cv = (RelativeLayout) itemView.findViewById(R.id.base_layout);
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION is returned while the row is being laid out or removed, and
                        // such taps are ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // A tap while an import is pending or running is ignored, so two tasks
                            // never write into goodImageList's travels at once.
                            if (pointTask != null) {
                                if (pointTask.getStatus() != AsyncTask.Status.FINISHED) {
                                    return;
                                }
                            }
                            // Each usable image's date is parsed in the device's default time zone
                            // to Unix seconds; an image whose date does not parse is left out of
                            // the check.
                            ArrayList<Long> msList = new ArrayList<Long>();
                            for (Exif exif : goodImageList) {
                                Date tripDate = null;
                                try {
                                    tripDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exif.date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (tripDate != null) {
                                    msList.add(tripDate.getTime() / 1000);
                                }
                            }

                            // If no date could be parsed, the tap does nothing.
                            if (msList.size() != 0) {
                                ArrayList<Long> checkList = new ArrayList<Long>();
                                // Position 0 is the new-travel entry, which cannot hold any points
                                // yet, so checkPoint is skipped and checkList stays empty.
                                if (position != 0) {
                                    checkList = travelManager.checkPoint(msList, travelsList.get(position).getId());
                                }
                                // checkList holds the times, in seconds, that already exist in the
                                // travel; images are matched against it using the same parse as
                                // above.
                                if (checkList.size() != 0) {
                                    // Drop images whose timestamps already exist in the chosen travel
                                    for (int i = 0; i < goodImageList.size(); i++) {
                                        Exif checkExif = goodImageList.get(i);
                                        try {
                                            // Matching entries are set to null rather than
                                            // removed, so the indexes of this loop stay valid
                                            // during the scan.
                                            long checkTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(checkExif.date).getTime() / 1000;
                                            if (checkList.contains(checkTime)) {
                                                goodImageList.set(i, null);
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Removing from the end keeps the indexes of entries not yet
                                    // visited from shifting. The removals are permanent for this
                                    // activity, so a later tap on another travel sees the reduced
                                    // list.
                                    for (int i = goodImageList.size() - 1; i >= 0; i--) {
                                        if (goodImageList.get(i) == null) {
                                            goodImageList.remove(i);
                                        }
                                    }

                                    // If every image was a duplicate, allDoubleDialog ends the
                                    // import; otherwise partDoubleDialog asks before importing the
                                    // rest.
                                    if (goodImageList.size() == 0) {
                                        allDoubleDialog();
                                        return;
                                    } else if (checkList.size() != 0) {
                                        partDoubleDialog(position);
                                        return;
                                    }

                                    pd = new ProgressDialog(AddPhotoShareActivity.this);
                                    pd.setMessage(getString(R.string.load_message));
                                    pd.show();
                                    pointTask = new CreatePointTask(position);
                                    pointTask.execute();
                                } else {
                                    pd = new ProgressDialog(AddPhotoShareActivity.this);
                                    pd.setMessage(getString(R.string.load_message));
                                    pd.show();
                                    pointTask = new CreatePointTask(position);
                                    pointTask.execute();
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public PointsAdapter.PointsViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {

            // The row is inflated with the parent for its layout params but not attached, because
            // the RecyclerView attaches it itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_photo_travel_list_layout, parent, false);

            PointsViewHolder pvh = new PointsViewHolder(v);
            return pvh;
        }

        @Override
        public void onBindViewHolder(final PointsAdapter.PointsViewHolder holder, int position) {
            // Rows are bound straight from travelsList, so after onPostExecute swaps the list,
            // notifyDataSetChanged is what refreshes them.
            TravelManager.Travel travel = travelsList.get(position);
            holder.nameText.setText(travel.getTravelName());
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.nameText.getLayoutParams();
            // Margins are set in pixels on the existing layout params at every bind, so recycled
            // rows get the same values again.
            textParams.setMargins(60, 10, 20, 0);
            // The synthetic entry has no saved date or folder, so its created and path lines are
            // hidden; a recycled row makes them visible again in the else branch.
            if (travel.getId() == -1) {
                holder.dateText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
            } else {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                // created is treated as seconds here: getTime receives it multiplied by 1000.
                holder.dateText.setText(getString(R.string.created) + " " + TravelManager.getNormalDate(travel.getCreated()) + " " + TravelManager.getTime(travel.getCreated() * 1000L));
                holder.statusText.setText(travelManager.getTravelPath(travel.getId()));
                textParams = (LinearLayout.LayoutParams) holder.dateText.getLayoutParams();
                textParams.setMargins(60, 10, 20, 0);
                textParams = (LinearLayout.LayoutParams) holder.statusText.getLayoutParams();
                textParams.setMargins(60, 10, 20, 0);
            }

            // Even positions get the list background color and odd ones none, which gives
            // alternating stripes; the null is needed because holders are reused.
            if (position % 2 == 0) {
                holder.cv.setBackground(getResources().getDrawable(R.color.colorListBck));
            } else {
                holder.cv.setBackground(null);
            }
        }

        @Override
        public int getItemCount() {
            return travelsList.size();
        }
    }

    /**
     * Imports goodImageList into one travel off the main thread. id is the tapped position in
     * travelsList, not a travel id, and 0 means "create a new travel first".
     */
    private class CreatePointTask extends AsyncTask<Void, Void, Void> {

        private int id = 0;
        private SharedPreferences preferences;
        private ArrayList<TravelManager.Travel> newTravelsList;

        public CreatePointTask(int travelId) {
            id = travelId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The preferences are loaded on the main thread before the background work reads them.
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... params) {

            // An optional JSON template for new travels; if it is empty, or Gson yields null, a
            // default Travel is used instead.
            String travelParams = preferences.getString("travel_params", "");

            if (id == 0) {
                TravelManager.Travel travel;
                if (travelParams == null || travelParams.equals("")) {
                    travel = new TravelManager.Travel();
                } else {
                    Gson gson = new Gson();
                    travel = gson.fromJson(travelParams, new TypeToken<TravelManager.Travel>() {
                    }.getType());
                }
                if (travel == null) {
                    travel = new TravelManager.Travel();
                }
                // Whatever the template holds, the name is built from the current time, the site
                // id comes from getLastSiteId, and created is set in milliseconds.
                travel.setTravelName(TravelParamsActivity.getDate(System.currentTimeMillis()));
                travel.setSiteId(travelManager.getLastSiteId());
                travel.setCreated(System.currentTimeMillis());
                travelManager.addLocalTravel(travel);
                travelManager.invalidate();
                // The manager's fresh list, newest first as in the list shown, replaces travelsList
                // on the main thread, so position 0 of the later lookups is the newly added travel.
                newTravelsList = travelManager.getTravelsList();
                // TravelComp sorts this list in place; it becomes travelsList only in
                // onPostExecute on the main thread.
                Collections.sort(newTravelsList, new TravelComp());
            }

            TravelManager.Travel travel;
            long startUnixtime = 0;
            long endUnixTime = 0;
            int count = 0;

            if (id == 0) {
                // For a new travel the target is read back from getCurrentTravel after
                // addLocalTravel and invalidate, not taken from the local object.
                travel = travelManager.getCurrentTravel();
            } else {
                // An existing travel is taken from travelsList at the tapped position, read from
                // this background thread.
                travel = travelsList.get(id);
            }

            // One-element arrays hold the start and end times and the count while the loop runs,
            // and are copied back afterwards.
            long[] mStartUnixtime = {startUnixtime};
            long[] mEndUnixtime = {endUnixTime};
            int[] mCount = {count};

            for (Exif exifImage : goodImageList) {
                File file = new File(exifImage.file);
                // An image whose source file no longer exists is skipped without a point or a
                // message.
                if (file.exists()) {
                    String appPath = travelManager.getTravelPath(travel.getId()) + "/ToSend";
                    File newFile = new File(appPath);
                    if (!newFile.exists()) {
                        // mkdir creates only the final ToSend folder, so the travel's own folder
                        // must already exist for the copy to land there.
                        newFile.mkdir();
                    }

                    File sendFile = new File(appPath + "/" + file.getName());

                    // Writes a resized copy of the source into ToSend under the same file name;
                    // the thumbnail below is read from that copy, while the point keeps the
                    // original path.
                    TravelManager.resizeImageFileMainThread(getApplicationContext(), file, sendFile, 2000);
                    TravelManager.TravelPoint point = new TravelManager.TravelPoint();
                    point.setNamePoint(exifImage.date);
                    // Coordinates are rounded half-up to six decimals. A float-converted 55.76 is
                    // 55.7599983215332 as a double and is stored as 55.759998.
                    double latt = new BigDecimal(exifImage.lat).setScale(6, RoundingMode.HALF_UP).doubleValue();
                    double lonn = new BigDecimal(exifImage.lon).setScale(6, RoundingMode.HALF_UP).doubleValue();
                    point.setLatitude(latt);
                    point.setLongitude(lonn);
                    point.setAltitude(exifImage.alt);

                    // If the date does not parse, the point keeps the TravelPoint default unixtime
                    // and does not count toward the travel's start or end.
                    Date tripDate = null;
                    long dateMs = 0;
                    try {
                        tripDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exifImage.date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (tripDate != null) {
                        dateMs = tripDate.getTime();
                        point.setUnixtime(dateMs / 1000);

                        // The first dated image gives the start time and each later dated image
                        // the end time, both in milliseconds. Images are already sorted, so these
                        // are the earliest and latest. With a single image the end stays 0.
                        if (mStartUnixtime[0] == 0) {
                            mStartUnixtime[0] = tripDate.getTime();
                        } else {
                            mEndUnixtime[0] = tripDate.getTime();
                        }
                    }
                    point.setImageFile(file.getAbsolutePath());
                    point.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplicationContext(), appPath + "/" + file.getName())));
                    point.setIconPoint(0);
                    point.setPointType(3);

                    Location location = new Location("GPS_PROVIDER");
                    location.setLatitude(point.getLatitude());
                    location.setLongitude(point.getLongitude());
                    location.setAltitude(point.getAltitude());
                    // The point's unixtime and the travel id give its child code and the endDay
                    // value that createPointFromPhoto receives.
                    TravelManager.PointPosition pointPosition = travelManager.findChildCode(point.getUnixtime(), travel.getId());
                    point.setChildCode(pointPosition.childCode);
                    travelManager.createPointFromPhoto(point, travel.getId(), pointPosition.endDay);
                    mCount[0]++;
                }
            }
            startUnixtime = mStartUnixtime[0];
            endUnixTime = mEndUnixtime[0];

            // A new travel gets the first and last image times in milliseconds, with a single
            // image giving start equal to end. For example, images at t1 and t2 give start t1 and
            // end t2.
            if (id == 0) {
                if (endUnixTime == 0) {
                    endUnixTime = startUnixtime;
                }
                travelManager.setTravelDate(startUnixtime, endUnixTime, travel.getId());
            } else {
                if (endUnixTime == 0) {
                    endUnixTime = startUnixtime;
                }

                if (endUnixTime == 0) {
                    endUnixTime = System.currentTimeMillis();
                }
                travelManager.setTravelDate(0, endUnixTime, travel.getId());
            }
            return null;
        }

        /**
         * Runs on the main thread. The list is swapped and refreshed before importCompliteDialog,
         * so id 0 there refers to the newly created travel.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (newTravelsList != null) {
                travelsList = newTravelsList;
                adapter.notifyDataSetChanged();
            }
            if (pd != null) {
                pd.dismiss();
            }
            importCompliteDialog(id);
        }
    }

    /**
     * Back is ignored while an import is pending or running, so the activity cannot close while
     * the background work is going on.
     */
    @Override
    public void onBackPressed() {
        if (pointTask != null) {
            if (pointTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
        }
        super.onBackPressed();
    }
}
