/*
 * Records a point in the current travel, as a time point, a named text point or a photo point.
 * When there is no network, NotNetworkConnectionDlg offers a list whose first entry reuses the
 * last saved coordinates ("lostlat", "lostlon" and "lostsignaltime" in settings) and reaches
 * CreatePoint with coordinate place 0. CreateTimePoint either broadcasts to a running GPSService
 * or finds a location itself through LocationService: a GPS listener, the fused location or the
 * map screen. Text and photo points first broadcast a request to save coordinates, then open a
 * name dialog, the camera or PhotoActivity. The isPointPressed flag and the point fields carry
 * state from one step to the next and into listener callbacks.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.app.LiveGPSTracker.R;
import com.app.lgt.permissions.PermissionActivity;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {

    private FileManagerImpl filemrg;
    private LocationService ls;
    private ProgressDialog myDialog;
    private ProgressDialog pd;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * Creates offline points, supplies the current travel's folder path and gives the send type
     * that decides whether sendButtonClick runs after a point is made.
     */
    private TravelManager travelManager;

    /**
     * Holds the pending GPS-time point until its location listener fires, and is set back to null
     * once the point is created.
     */
    private TempPoint point = null;
    // Values of the point being edited
    private String pointFile = "";
    private String pointName = "";
    private String pointDesc = "";
    private int pointIcon;
    /**
     * Set true when CreateTimePoint starts, so the GPS listener creates only one point for the
     * first fix after a request. It is cleared after creation, and at once on the map path.
     */
    private boolean isPointPressed;

    /**
     * Plain value holder; in this class it is only built for the GPS-time path, with just a name
     * set.
     */
    private class TempPoint {
        String fileName = "";
        String name = "";
        String desc = "";
        int icon = 0;
        int type = 0;
        long date = 0;

        public TempPoint(final String fileName, final String name,
                         final String desc, final int icon, final int type, final long date) {
            super();
            this.fileName = fileName;
            this.name = name;
            this.desc = desc;
            this.icon = icon;
            this.type = type;
            this.date = date;
        }
    }

    // List item that can be shown disabled
    private class List_Element {
        /**
         * Despite its name this is the enabled flag that getView reads for each row.
         */
        private boolean list_index;
        private String list_string;

        /**
         * ArrayAdapter fills text1 from toString, so list_string is the label the user sees.
         */
        @Override
        public String toString() {
            return list_string;
        }
    }

    /**
     * point_type is passed through unchanged to CreatePoint when the first entry is chosen, so the
     * same dialog serves time, text and photo points.
     */
    private void NotNetworkConnectionDlg(final int point_type)
    {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.setContentView(R.layout.fixpointdlg);
        dialog.setTitle(getString(R.string.tracker_fixpointvariants_dlg));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.textborder));
        CharSequence date = GetFormattedDate();
        TextView tv = dialog.findViewById(R.id.variants_hint);
        ArrayList<Integer> DisableItemsId = new ArrayList<Integer>();
        String TextData;
        // GetFormattedDate returns an empty string when there is no valid saved time or
        // coordinates, and in that case the hint says so and the first entry is disabled.
        if(date!=null && !date.equals(""))
        {
            TextData = String.format("%s\n%s %s", getString(R.string.tracker_fixpointvariants_inet_needed),
                    getString(R.string.tracker_fixpointvariants_last_coord), date.toString());
        }
        else
        {
            TextData = String.format("%s\n%s", getString(R.string.tracker_fixpointvariants_inet_needed),
                    getString(R.string.tracker_fixpointvariants_not_coords));
            // Index 0 is the "use last coordinates" entry handled as case 0 in the click listener
            // below.
            DisableItemsId.add((Integer) 0);
        }

        tv.setText(TextData);

        ListView lv = (ListView) dialog.findViewById(R.id.list_fixvariants);
        String[] items = getResources().getStringArray(R.array.fixvariants_not_inet_dlg);
        ArrayList<List_Element> items_arr = new ArrayList<List_Element>();
        for (int i = 0; i < items.length; i++) {
            List_Element item = new List_Element();
            if(DisableItemsId.contains(i)) // Disable items
                item.list_index=false;
            else
                item.list_index=true;

            item.list_string = items[i];
            items_arr.add(item);
        }
        // getView only switches the row view's enabled state; areAllItemsEnabled returning false
        // tells the ListView that some rows may differ.
        ArrayAdapter<List_Element> adapter = new ArrayAdapter<List_Element>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items_arr)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view =super.getView(position, convertView, parent);

                List_Element element = getItem(position);
                view.setEnabled(element.list_index);
                return view;
            }
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The saved coordinates are read again at click time, not taken from when the
                // dialog was built.
                String lat = settings.getString("lostlat", "");
                String lon = settings.getString("lostlon", "");
                switch(position)
                {
                    case 0:
                        // Repeats the coordinate test from GetFormattedDate, but without the time,
                        // so a click on entry 0 with no valid fix only shows a toast and keeps the
                        // dialog open. The string "0.0" counts as no fix.
                        if(lat!=null && lon!=null && !lat.equals("") && !lon.equals("") && !lat.equals("0.0") && !lon.equals("0.0"))
                        {

                            // Coordinate place 0 is passed into the broadcast or point-creation
                            // path, which goes with using the last saved coordinates.
                            CreatePoint(point_type, 0);

                            dialog.dismiss();
                        }
                        else
                            CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.tracker_fixpointvariants_error_notcoords));
                        break;
                    case 1: // network settings
                        // Opens the system wireless settings and closes the dialog without
                        // creating a point; the user must start again once connected.
                        Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    break;
                    case 2:
                        dialog.dismiss();
                    break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns the saved signal-loss time as text, or an empty string. For example, lostsignaltime
     * 0, or lostlat "0.0", gives "".
     */
    private CharSequence GetFormattedDate()
    {
        long time = 0;
        try
        {
            time = settings.getLong("lostsignaltime", 0);
        }
        catch(NullPointerException e) {}

        String lat = "";
        String lon = "";
        try
        {
            lat = settings.getString("lostlat", "");
            lon = settings.getString("lostlon", "");
        }
        catch(NullPointerException e) {}

        CharSequence Formatted = "";
        if(time>0 && lat!=null && lon!=null && !lat.equals("") && !lon.equals("") && !lat.equals("0.0") && !lon.equals("0.0"))
        {
            Date date = new Date(time);
            // Day.month.year, then 24-hour hours:minutes:seconds, in the device's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");// formatter
            String dateString = sdf.format(date);
            Formatted = dateString;
        }

        return Formatted;
    }

    /**
     * Sends point_type 0 to a time point, 1 to a text point and 2 to a photo point; any other
     * value does nothing.
     */
    private void CreatePoint(int point_type, int coord_place)
    {
        if (point_type == 0) {
            CreateTimePoint(coord_place);
        } else if (point_type == 1) {
            SetNewPointText(coord_place);
        } else if (point_type == 2) {
            CreatePhotoPoint(coord_place);
        }
    }

    // Create point in current time
    private void CreateTimePoint(int coords_place) {
        // When GPSService is running, the point is requested from it by broadcast (else branch).
        // Otherwise the location is found here.
        if (!ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            // Defaults to 1, the fused-location path; 0 waits for a GPS fix and 2 opens the map.
            final int point_loc_type = settings.getInt("pref_fix_type", 1);
            isPointPressed = true; // Wait coords for point
            // GPS Time
            if (point_loc_type == 0) {
                Logger.i("LGTA_MainScreen", "Start gps time point", true);
                if (ls != null) {
                    // The progress dialog shows the point name: current time with ":" separators,
                    // then "/", then the date with "-" separators.
                    showProgressDialog("", GPSService.getCurrentTime(":", 2)
                            + "/" + GPSService.getCurrentDate("-"), "", 0, 0);

                    final String name = GPSService.getCurrentTime(":", 2)
                            + "/" + GPSService.getCurrentDate("-");
                    point = new TempPoint("", name, "", 0, 0, 0);

                    // Start location
                    if (ls != null && !ls.isStarted()) {
                        ls.start();
                    }
                    // A new listener is added on every request; the isPointPressed check keeps
                    // later callbacks from creating extra points.
                    ls.addLocationListener(new LocationService.OnLocationListener() {
                        @Override
                        public void OnChangeLocation(final Location location) {
                            if (isPointPressed) {
                                Logger.i("LGTA_MainScreen", "Gps time point location founded. Create point.", true);
                                travelManager.createOfflinePoint(location, "", name, "", 0, 1);
                                point = null;
                                // remove point dialog
                                myDialog.dismiss();
                                // Stop location
                                if (ls.isStarted()) {
                                    ls.stop();
                                }
                                // Send point
                                if (travelManager.getCurrentTravel().getSendType() != 3) {
                                    sendButtonClick();
                                }
                                isPointPressed = false;
                            }
                        }
                    });
                }
            }
            // Fused time
            if (point_loc_type == 1) {
                if (ls != null) {
                    Logger.i("LGTA_MainScreen", "Start fused time point", true);

                    // If the service already has a location, the point is created at once, with no
                    // waiting dialog.
                    Location location = ls.getLocation();
                    if (location != null) {
                        Logger.i("LGTA_MainScreen", "Fused time point location founded. Create point.", true);
                        travelManager.createOfflinePoint(location, "",
                                GPSService.getCurrentTime(":", 2)
                                        + "/" + GPSService.getCurrentDate("-"), "", 0, 1);

                        if (ls.isStarted()) {
                            ls.stop();
                        }
                        // Send point
                        if (travelManager.getCurrentTravel().getSendType() != 3) {
                            sendButtonClick();
                        }
                        isPointPressed = false;
                    } else {
                        if (isPointPressed) {
                            Logger.i("LGTA_MainScreen", "Fused time point location not founded. Wait locate coords.", true);
                            // This local dialog is separate from the pd field, so the listener
                            // below closes this instance. Cancelling it only stops location
                            // updates.
                            final ProgressDialog pd = new ProgressDialog(this);
                            pd.setMessage(getString(R.string.lbs_wait_title));
                            pd.setCancelable(true);
                            pd.setOnCancelListener((dialog) -> {
                                if (ls != null && ls.isStarted()) {
                                    ls.stop();
                                }
                            });
                            pd.show();
                            // Start location
                            if (ls != null && !ls.isStarted()) {
                                ls.start();
                            }

                            // The callback creates the point from ls.getLocation() rather than its
                            // own argument, and does nothing if that is still null.
                            ls.addFusedLocationListener(new LocationService.OnFusedLocationListener() {
                                @Override
                                public void OnChangeLocation(final Location location) {
                                    Logger.i("LGTA_MainScreen", "Fused time point location founded. Create point.", true);
                                    Location current = ls.getLocation();
                                    if (current != null) {
                                        travelManager.createOfflinePoint(current, "",
                                                GPSService.getCurrentTime(":", 2)
                                                        + "/" + GPSService.getCurrentDate("-"), "", 0, 1);
                                        // Stop location receive
                                        if (ls.isStarted()) {
                                            ls.stop();
                                        }
                                        if (pd != null) {
                                            pd.dismiss();
                                        }
                                        if (travelManager.getCurrentTravel().getSendType() != 3) {
                                            sendButtonClick();
                                        }
                                    }
                                }
                            });
                            // The flag is cleared as soon as the listener is registered, not when
                            // the fused fix arrives.
                            isPointPressed = false;
                        }
                    }
                }
            }
            // Map
            if (point_loc_type == 2) {
                Logger.i("LGTA_MainScreen", "Start map time point", true);
                // Stop location
                if (ls != null && ls.isStarted()) {
                    ls.stop();
                }

                pointFile = "";
                pointName = GPSService.getCurrentTime(":", 2) + "/" + GPSService.getCurrentDate("-");
                pointDesc = "";
                pointIcon = 0;
                isPointPressed = false;
                // Load map
                final Intent intent = new Intent(getApplicationContext(), Activity_Map.class);
                intent.putExtra("point_type", 0);
                startActivityForResult(intent, 10008);
            }
        } else {
            // Create fix point
            Intent CurIntent = new Intent();
            CurIntent.setAction("create_point_intent"); // Action of fix point
            CurIntent.putExtra("coord_place", coords_place);
            sendBroadcast(CurIntent);
        }
    }

    // Create point with text
    private void SetNewPointText(int coords_place) {
        // The coordinates are saved by broadcast before the name dialog opens, so the point keeps
        // the position from when the user asked, not from when the name is confirmed.
        Intent CurIntent = new Intent();
        CurIntent.setAction("save_pntcoord_intent");
        CurIntent.putExtra("coord_place", coords_place);
        sendBroadcast(CurIntent);
        NewPointNameDlg();
    }

    // Create photo point
    private void CreatePhotoPoint(int coords_place) {
        // Both storage and camera permissions are needed. Without them PermissionActivity asks for
        // them and no point is created, so the user must start again.
        if(CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && CustomTools.check_permission(this, Manifest.permission.CAMERA)) {
            Intent CurIntent = new Intent();

            CurIntent.setAction("save_pntcoord_intent");
            CurIntent.putExtra("coord_place", coords_place);
            sendBroadcast(CurIntent);

            // "0", the default, means an external camera app; any other value uses PhotoActivity.
            String ph_type = settings.getString("pref_photo_create", "0");
            if (ph_type.equals("0")) {
                // If camera application
                startCameraActivity();
            } else {
                // Otherwise use the built-in photo activity

                String curTravelpath = travelManager.getCurrentTravelPath() + "/";
                // The file name is built from the file manager's current date and time, so a
                // request within the same time step gives the same name.
                String photoName = "photo_" + filemrg.GetCurrentDate("") + "_" + filemrg.GetCurrentTime("", 3);
                String filePath = curTravelpath + photoName + ".jpg";

                // The name is stored with a synchronous commit before the activity starts, so the
                // result handler can find the photo even if this activity is re-created.
                settings_editor.putString("photoFileName", photoName);
                settings_editor.commit();

                Intent Photo_Intent = new Intent(this, PhotoActivity.class);
                Photo_Intent.putExtra("file", filePath);
                startActivityForResult(Photo_Intent, 0);
            }
        }
        else
            PermissionActivity.start(this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * Builds the same kind of timestamped path as the PhotoActivity branch and asks a camera app
     * to write the full image there.
     */
    protected void startCameraActivity() {
        String curTravelpath = travelManager.getCurrentTravelPath() + "/";
        String photoName = "photo_" + filemrg.GetCurrentDate("")
                + "_" + filemrg.GetCurrentTime("", 3);

        settings_editor.putString("photoFileName", photoName);
        settings_editor.commit();

        String filePath = curTravelpath + photoName + ".jpg";
        // A FileProvider content URI lets the camera app write into the travel folder; the
        // authority must match a provider declared in the manifest.
        Uri outputUri = FileProvider.getUriForFile(this, "com.example.android.fileprovider", new File(filePath));

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Uses request code 0, the same as the PhotoActivity branch, so both results come back
        // through the same path.
        startActivityForResult(intent, 0);
    }
}
