/*
 * Runs the main tracker screen: it wires the buttons for the three point types, the travel edit
 * and share actions and the login entry, and reacts to TravelManager updates as its listener. A
 * text point starts in NewPointNameDlg. If the GPS service is already running, the entered name,
 * description and icon go to it by broadcast. If not, the point is made here, with the way it gets
 * its location chosen by the "pref_fix_type" setting. Most actions first need the storage
 * permission, and getTravelManager creates and caches the TravelManager only once that permission
 * is granted.
 */
package com.app.LiveGPSTracker.app;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.LiveGPSTracker.R;
import com.app.lgt.permissions.PermissionActivity;
import com.app.lgtlogin.Activity_LoginForm;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {

    /**
     * Holds a text point while the location it waits for has not arrived yet; the fields default
     * to empty strings and zeros so a half-filled point never holds nulls.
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
     * Stored preferences read on demand: login data, "reg_state", "pref_fix_type".
     */
    private SharedPreferences settings;

    private BlurView blurView;
    private int pointIcon;
    private Dialog text_point_dialog;
    private ImageView text_point_selected_icon;
    private int icon_index;
    private int selection;
    /**
     * Pager page, 1 by default; onSaveInstanceState writes it under "pager".
     */
    private int pagerPosition = 1;
    private CardView eventCard;
    private ImageView btnSetGroupName;
    private LocationService ls;
    private ImageView accountButton;
    private RelativeLayout accountLayout;
    private FrameLayout btnCreatePoint;
    private FrameLayout btnPhotoPoint;
    private FrameLayout btnTextPoint;
    private FileManagerImpl filemrg;
    /**
     * Set only while the fix_type 0 path waits for a location, and set back to null once the point
     * is created.
     */
    private TempPoint point = null;
    /**
     * These four fields keep the text point's data for the fix_type 2 path, where the point is
     * finished after the map screen returns rather than inside the click handler.
     */
    private String pointFile = "";
    private String pointName = "";
    private String pointDesc = "";
    private ProgressDialog pd;
    private ProgressDialog myDialog;
    private TravelManager.Travel currentTravel;
    DrawerLayout drawer;
    private View.OnClickListener icons_keyboard_listener;

    /**
     * Filled lazily by getTravelManager and stays null while the storage permission is missing, so
     * callers must check it for null.
     */
    private TravelManager travelManager;

    /**
     * Login is refused while the GPS service runs, so the account cannot change during tracking.
     * Otherwise it opens the login form for result 3001 and closes the account menu and the
     * drawer.
     */
    private void startLogin() {
        boolean is_running = ServiceManagerImpl.isServiceRunning(getApplicationContext(),
                "com.app.LiveGPSTracker","com.app.LiveGPSTracker.app.GPSService");

        if (is_running)
            CustomTools.ShowToast(getApplicationContext(),getString(R.string.service_running_error));
        else {
            int reg_state = settings.getInt("reg_state",-1);
            Intent intent = new Intent(this, Activity_LoginForm.class);
            // A "reg_state" of 2 tells the form that registration is still unconfirmed; a missing
            // value (-1) or any other value sends false.
            if (reg_state == 2)
                intent.putExtra("reg_not_confirm",true);
            else
                intent.putExtra("reg_not_confirm",false);
            intent.putExtra("start_from_settings",true);
            try {
                // Falls back to "na" if the package's own info cannot be read, so the extra is
                // always present.
                String app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                intent.putExtra("app_version",app_version);
            } catch (PackageManager.NameNotFoundException e) {
                intent.putExtra("app_version","na");
            }
            intent.putExtra("app_prefix","lgt");
            intent.putExtra("device_reg",false);
            intent.putExtra("reg_hosting",false);
            intent.putExtra("login_caption",getString(R.string.login_form_caption));
            startActivityForResult(intent,3001);
            menuExitReveal(accountButton, accountLayout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Sharing needs both a stored login and password and a current travel with a positive site id,
     * because the link is built from that id; each failed check shows its own message and returns.
     */
    private void shareTravel() {
        String login = settings.getString("pref_lgt_login","");
        String password = settings.getString("pref_lgt_passwd","");

        // An empty string is what getString returns for a missing key, so this catches both unset
        // and blank values.
        if (login.equals("") || password.equals("")) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_error));
            return;
        }

        if (getCurTravel() == null || getCurTravel().getSiteId() <= 0) {
            createDialog(getString(R.string.share_error_text));
            return;
        }

        /* confirm share dialog */
        AlertDialog alertDialog = new AlertDialog.Builder(LiveGPSTracker.this).setMessage(getString(R.string.share_alert)).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        /* create share link from the travel site id */
                        String full_link = "https://tracker.example/" + "default.php?" + "ch=" + "trips" + "&trip=" + getCurTravel().getSiteId();
                        Logger.i("StatFragment", full_link, false);
                        shareChooser(full_link); /* show system share chooser */
                        dialog.cancel(); /* cancel confirm share dialog */
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Opens the travel edit screen for the current travel. Without the storage permission it asks
     * for it under request 1001 instead, and does nothing while travelManager is still null.
     */
    private void onClickTravelLayout() {
        if (!CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            PermissionActivity.startForResult((AppCompatActivity) this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        else if (travelManager != null) {
            TravelManager.Travel travel = getCurTravel();
            if (travel != null) {
                Intent intent = new Intent(this, TravelParamsActivity.class);
                // The travel is serialized with Gson into a JSON string extra, because the edit
                // activity gets it through the intent and not through a shared object.
                travelManager.invalidate();
                String data = new Gson().toJson(travel);
                intent.putExtra("travel", data);
                Logger.v("LGTA_MainScreen", "Open Travel edit activity for travel " + travel.getTravelName() +
                        " id: " + travel.getId() + " site id: " + travel.getSiteId(), false);
                startActivityForResult(intent, 1015);
            } else if (travelManager.getTravelsCount() != 0)
                CustomTools.ShowToast(LiveGPSTracker.this,getString(R.string.travel_current_error));
            else
                CustomTools.ShowToast(LiveGPSTracker.this,getString(R.string.travel_epsent));
        }
    }


    /**
     * The group name button toggles the event card: it reveals the card when the blur view is not
     * visible, and hides the blur and closes the card otherwise.
     */
    private void setTravelMenuButton() {

        btnSetGroupName = (ImageView) findViewById(R.id.btn_changename);
        btnSetGroupName.setOnClickListener(view -> {

            if (!CustomTools.check_permission(LiveGPSTracker.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                PermissionActivity.startForResult(LiveGPSTracker.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            else {
                if (blurView.getVisibility() != View.VISIBLE) {
                    menuOpenReveal(btnSetGroupName, eventCard);
                } else {
                    blurView.setVisibility(View.INVISIBLE);
                    menuExitReveal(btnSetGroupName, eventCard);
                }
            }
        });

    }


    /**
     * Creates the TravelManager only once, on the first call after the storage permission is
     * granted; without the permission it returns null. It registers this activity for travel
     * updates before checking the result.
     */
    public TravelManager getTravelManager() {
        if (CustomTools.check_permission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (travelManager == null) {
                travelManager = App_Application.getInstance().getTravelManager();
                if (travelManager != null) travelManager.addOnUpdateTravelListener(this);
                // A null manager or a nonzero getResult counts as a failed database setup. The
                // dialog cannot be cancelled, and its only button closes the activity.
                if (travelManager == null || travelManager.getResult() != 0) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(LiveGPSTracker.this).setCancelable(false)
                            .setTitle(getText(R.string.external_gps_alert_title))
                            .setMessage(getString(R.string.database_init_error))
                            .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    alertDialog.show();
                } else {
                    // On success the logger is moved into the current travel's "Log" folder and
                    // given the tech log params, and the current travel is cached for later use.
                    Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                    Logger.setTravelParams(travelManager.createTechLog());
                    currentTravel = travelManager.getCurrentTravel();
                }
            }
        }
        return travelManager;
    }



    /**
     * The three point buttons pass MakePoint a type code: 0 for create, 1 for text, 2 for photo.
     */
    private void SetButtonCreatePoint() {
        btnCreatePoint = (FrameLayout) findViewById(R.id.btn_crpoint);
        btnCreatePoint.setOnClickListener(view -> {
            MakePoint(0);
        });
    }

    private void SetButtonTextPoint() {
        btnTextPoint = (FrameLayout) findViewById(R.id.btn_textpoint);
        btnTextPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakePoint(1);
            }
        });
    }

    private void SetButtonPhotoPoint() {
        btnPhotoPoint = (FrameLayout) findViewById(R.id.btn_photopoint);
        btnPhotoPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakePoint(2);
            }
        });
    }

    /*
        Name: NewPointNameDlg
        Description: Shows the dialog for entering name, description and icon of a text point
    */
    public void NewPointNameDlg() {
        // The device default theme makes a full-window dialog. It cannot be cancelled by back or
        // an outside touch, so it closes only through its confirm or cancel buttons.
        text_point_dialog = new Dialog(this, android.R.style.Theme_DeviceDefault);
        text_point_dialog.setContentView(R.layout.pointdlg);
        text_point_dialog.setTitle(getString(R.string.dlg_edit_point_title));

        text_point_dialog.setCancelable(false);
        text_point_dialog.setCanceledOnTouchOutside(false);


        // Each dialog starts with no icon (index 0) and no list selection (-1), so a choice from
        // an earlier dialog is not carried over.
        icon_index = 0;
        selection = -1;

        // "No icon" sets the index back to 0 and shows the red dot as the preview.
        Button noicon = (Button) text_point_dialog.findViewById(R.id.btn_no_icon);
        noicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icon_index = 0;
                text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.red_dot));
            }
        });

        // The ten quick icon buttons share icons_keyboard_listener, so which button was pressed is
        // worked out in that one listener.
        ImageButton icon1 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon1);
        icon1.setOnClickListener(icons_keyboard_listener);

        ImageButton icon2 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon2);
        icon2.setOnClickListener(icons_keyboard_listener);

        ImageButton icon3 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon3);
        icon3.setOnClickListener(icons_keyboard_listener);

        ImageButton icon4 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon4);
        icon4.setOnClickListener(icons_keyboard_listener);

        ImageButton icon5 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon5);
        icon5.setOnClickListener(icons_keyboard_listener);

        ImageButton icon6 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon6);
        icon6.setOnClickListener(icons_keyboard_listener);

        ImageButton icon7 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon7);
        icon7.setOnClickListener(icons_keyboard_listener);

        ImageButton icon8 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon8);
        icon8.setOnClickListener(icons_keyboard_listener);

        ImageButton icon9 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon9);
        icon9.setOnClickListener(icons_keyboard_listener);

        ImageButton icon10 = (ImageButton) text_point_dialog.findViewById(R.id.btn_icon10);
        icon10.setOnClickListener(icons_keyboard_listener);

        Button btn_more = (Button) text_point_dialog.findViewById(R.id.btn_icons_more);
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateIconsAlert();
            }
        });

        Button btn_confirm = (Button) text_point_dialog.findViewById(R.id.btn_text_point_confirm);
        // When the service is not running, pressing confirm leads on to getting a location, so the
        // button reads "next" instead of its layout text.
        boolean is_running = ServiceManagerImpl.isServiceRunning(LiveGPSTracker.this,
                "com.app.LiveGPSTracker","com.app.LiveGPSTracker.app.GPSService");
        if (!is_running)
            btn_confirm.setText(getString(R.string.next));
        btn_confirm.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editname = (EditText) text_point_dialog.findViewById(R.id.text_point_edit_name);
                // A name is required. A non-empty description is also saved to its own text file
                // named from the current date and time, and the "desc_" prefix marks it as a
                // description.
                if (!editname.getText().toString().equals("")) {
                    EditText pnt_descr = (EditText) text_point_dialog.findViewById(R.id.text_point_edit_description);
                    if (!pnt_descr.getText().toString().equals("")) {
                        String file_name = "desc_" + filemrg.GetCurrentDate("") + filemrg.GetCurrentTime("", 3) + ".txt";
                        filemrg.CreatePointDescriptionFile(file_name, pnt_descr.getText().toString());
                    }

                    if (!ServiceManagerImpl.isServiceRunning(LiveGPSTracker.this, "com.app.LiveGPSTracker","com.app.LiveGPSTracker.app.GPSService")) {
                        // The fix type defaults to 1 when it was never set. Types 0 and 1 also
                        // need the LocationService field to be non-null; any other value makes no
                        // point, but the dialog still closes.
                        int fix_type = settings.getInt("pref_fix_type", 1);
                        if(fix_type == 0 && ls!=null){
                            // Type 0 keeps a pending TempPoint and shows progress, then starts the
                            // LocationService if needed. The point is created in the listener with
                            // the first location reported, after which the service is stopped and
                            // the pending point cleared.
                            point = new TempPoint("", editname.getText().toString(), pnt_descr.getText().toString(), icon_index, 1, 0);
                            showProgressDialog("", editname.getText().toString(), pnt_descr.getText().toString(), icon_index, 1);
                            if (ls != null && !ls.isStarted()) ls.start();

                            ls.addLocationListener(new LocationService.OnLocationListener() {
                                @Override
                                public void OnChangeLocation(Location location) {
                                    Logger.i("LGTA_MainScreen", "Gps location founded. Create text point.", true);
                                    // createOfflinePoint gets an empty file name, the description
                                    // text itself, the chosen icon and the code 2, the same in all
                                    // three creation paths.
                                    travelManager.createOfflinePoint(location, "", editname.getText().toString(), pnt_descr.getText().toString(), icon_index, 2);
                                    myDialog.dismiss();

                                    if (ls.isStarted())
                                        ls.stop();
                                    point = null;

                                    // Sending starts right away unless the current travel's send
                                    // type is 3.
                                    if(travelManager.getCurrentTravel().getSendType()!=3){
                                        sendButtonClick();
                                    }
                                }
                            });
                        }
                        if(fix_type == 1 && ls!=null) {
                            // Type 1 uses the last location from getLocation if there is one. Only
                            // when it returns null does it show a progress dialog that cannot be
                            // cancelled and wait for the next fused update.
                            Location location = ls.getLocation();
                            if(location!=null) {
                                Logger.i("LGTA_MainScreen", "Fused location founded. Create text point.", true);
                                travelManager.createOfflinePoint(location, "", editname.getText().toString(), pnt_descr.getText().toString(), icon_index, 2);
                                if (ls.isStarted()) ls.stop();

                                if(travelManager.getCurrentTravel().getSendType()!=3){
                                    sendButtonClick();
                                }
                            }
                            else{
                                Logger.i("LGTA_MainScreen", "Fused location not founded. Wait location coords.", true);
                                final ProgressDialog pd = new ProgressDialog(LiveGPSTracker.this);
                                pd.setMessage(getString(R.string.lbs_wait_title));
                                pd.setCancelable(false);
                                pd.show();

                                if (ls != null && !ls.isStarted()) ls.start();

                                ls.addFusedLocationListener(new LocationService.OnFusedLocationListener() {
                                    @Override
                                    public void OnChangeLocation(Location loc) {
                                        // The callback reads getLocation again instead of using
                                        // its argument. If that is still null, no point is made,
                                        // yet the service is stopped, the progress closed and
                                        // sending still runs.
                                        Location location = ls.getLocation();
                                        if (location != null) {
                                            Logger.i("LGTA_MainScreen", "Fused location founded. Create text point.", true);
                                            travelManager.createOfflinePoint(location, "", editname.getText().toString(), pnt_descr.getText().toString(), icon_index, 2);
                                        }
                                        if(ls.isStarted()) ls.stop();
                                        if (pd != null) pd.dismiss();

                                        if(travelManager.getCurrentTravel().getSendType()!=3){
                                            sendButtonClick();
                                        }

                                    }
                                });


                            }
                        }
                        // Type 2 stops any running location updates and lets the user pick the
                        // place on the map screen (point_type 1, request 10008). Name, description
                        // and icon are saved in fields because this handler returns before that
                        // screen answers.
                        if(fix_type == 2){
                            if (ls != null && ls.isStarted()) ls.stop();

                            pointFile = "";
                            pointName = editname.getText().toString();
                            pointDesc = pnt_descr.getText().toString();
                            pointIcon = icon_index;
                            Intent intent = new Intent(getApplicationContext(), Activity_Map.class);
                            intent.putExtra("point_type", 1);
                            startActivityForResult(intent, 10008);
                        }
                    }
                    else {
                        // While the service runs, the point is not made here. The name,
                        // description and icon are broadcast so the running service can record it.
                        Intent intent = new Intent();
                        intent.setAction("point_with_text_intent");
                        intent.putExtra("NewPointName", editname.getText().toString());
                        intent.putExtra("NewPointDescr", pnt_descr.getText().toString());
                        intent.putExtra("Icon", icon_index);
                        sendBroadcast(intent);
                    }

                    // The dialog is closed on every path that had a name, but it stays open with a
                    // message when the name is empty.
                    text_point_dialog.dismiss();
                }
                else {
                    CustomTools.ShowToast(LiveGPSTracker.this, LiveGPSTracker.this.getText(R.string.tracker_textpoint_empty_name).toString());
                }
            }
        }));

        Button btn_cancel = (Button) text_point_dialog.findViewById(R.id.btn_text_point_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel tells any running service with a broadcast that the point was dropped. It
                // also stops location updates this screen may have started, so a pending listener
                // never creates the point.
                Intent intent2 = new Intent();
                intent2.setAction("cancel_point_intent");
                sendBroadcast(intent2);
                text_point_dialog.dismiss();
                CustomTools.ShowToast(LiveGPSTracker.this, LiveGPSTracker.this.getText(R.string.tracker_point_cancel).toString());
                if (ls != null && ls.isStarted())
                    ls.stop();
            }
        });

        // The preview view is looked up before show() but after the listeners are set; this is
        // safe because they only use it when clicked.
        text_point_selected_icon = (ImageView) text_point_dialog.findViewById(R.id.text_point_selected_icon);

        text_point_dialog.show();
    }

    /**
     * Shows the full icon list. The adapter gets the current selection so it can mark it; note
     * that selection stores the icon code, not the row position.
     */
    private void CreateIconsAlert() {
        Adapter_PointIcon pointIconAdapter = new Adapter_PointIcon(LiveGPSTracker.this, getResources().getStringArray(R.array.point_icons), selection);

        AlertDialog alertDialog = new AlertDialog.Builder(LiveGPSTracker.this).setSingleChoiceItems(pointIconAdapter, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Each array entry is a JSON object with a "code" and a "drawable"
                            // name. For example, {"code":7,"drawable":"pin"} sets the icon index
                            // to 7 and looks up "drawable/pin" in this package.
                            JSONObject json = new JSONObject(getResources().getStringArray(R.array.point_icons)[which]);
                            icon_index = json.getInt("code");
                            selection = icon_index;
                            String icon_name = "drawable/" + json.getString("drawable");
                            // getIdentifier returns 0 for an unknown name, and getDrawable(0) then
                            // throws NotFoundException. That is caught, but icon_index has already
                            // changed, so the preview can lag behind the chosen code.
                            int drawable_id = getResources().getIdentifier(icon_name, null, getPackageName());
                            text_point_selected_icon.setImageDrawable(getResources().getDrawable(drawable_id));
                        }
                        catch (Resources.NotFoundException nfe) {
                            nfe.printStackTrace();
                        }
                        catch (JSONException je) {
                            je.printStackTrace();
                        }
                        // The chooser closes after any pick, whether or not parsing and loading
                        // the drawable worked.
                        dialog.cancel();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Resets the date and packet fields to their "no data" strings.
     */
    private void ClearAllLogs() {
        UpdateActivityText(R.id.list_date, getString(R.string.tracker_time_value));
        UpdateActivityText(R.id.list_packets, getString(R.string.no_send_travel));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pager position is saved; the parent call has already stored the view state.
        outState.putInt("pager", pagerPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {

        }

    }
}
