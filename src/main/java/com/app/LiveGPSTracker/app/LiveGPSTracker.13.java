/*
 * Implements the main tracker screen's travel actions: finishing the current travel after a
 * confirmation, starting a new travel from saved parameters, and showing circular-reveal menu
 * panels and custom warning dialogs. Each travel action registers a TravelManager listener and
 * then calls finishTravel or addTravel; the result arrives in that listener. The listener then
 * updates SharedPreferences, the travel list and menu selection, and stops or restarts the GPS
 * service. The settings, travelManager, drawer, blurView, menuAdapter and statModel fields are
 * shared across these steps and must be set before any of these methods run.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.lgt.permissions.PermissionActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LiveGPSTracker extends AppCompatActivity
        implements
        TravelManager.OnUpdateTravelDB
{

    /**
     * Holds the JSON list under "finish_travels", the JSON template under "travel_params", and the
     * way counters that are reset when a travel starts.
     */
    private SharedPreferences settings;
    /**
     * Every write through this editor uses commit, which writes synchronously, so the values are
     * stored before the next step runs.
     */
    private SharedPreferences.Editor settings_editor;

    private ScreenPagerAdapter adapterViewPager;

    private TravelManager travelManager;

    // Menu section
    DrawerLayout drawer;

    private BlurView blurView;
    private Dialog warningDialog;

    private TravelManager.Travel currentTravel;

    private TravelMenuAdapter menuAdapter;
    /**
     * Rebuilt from TravelManager after a travel is added, then reordered so the current travel
     * sits at index 0.
     */
    private ArrayList<TravelManager.Travel> travelsList;

    /**
     * Receives the menu adapter's selected item after a new travel is created.
     */
    private StatModel statModel;

    // Finish the current travel after confirmation
    public void finishTravel() {


        // With no TravelManager nothing happens at all; with no current travel only a toast is
        // shown, and no dialog appears.
        if (travelManager != null) {
            final TravelManager.Travel curT = getCurTravel();
            if (curT != null){
                // The dialog is not cancelable, so it closes only through the yes or no button.
                AlertDialog.Builder builder = new AlertDialog.Builder(LiveGPSTracker.this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.close_cuurent_travel_message));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // The progress dialog stays up until the finish listener fires, and it is
                        // dismissed there whatever result code comes back.
                        final  ProgressDialog waitDialog = new ProgressDialog(LiveGPSTracker.this);
                        waitDialog.setMessage(getString(R.string.load_message));
                        waitDialog.show();

                        final TravelManager.Travel sendTravel = curT;
                        // The travel is flagged with setActive(1) before it is handed to
                        // finishTravel below.
                        sendTravel.setActive(1);

                        // The listener is registered before travelManager.finishTravel is called,
                        // so it is already in place when the result is reported.
                        travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener()
                    {
                        @Override
                        public void OnAddItem(int ResultCode, HashMap<String, String> newValues)
                        {
                            if (waitDialog != null)
                                waitDialog.dismiss();
                                // Successfully created
                                if (ResultCode == 0) {
                                // A success code with a null map shows nothing and changes no
                                // state.
                                if (newValues != null){
                                    String dbID = "";
                                    int result = 0;
                                    try
                                    {
                                        // The per-travel result is read from the map under this
                                        // travel's site id. A missing or non-numeric value makes
                                        // parseInt throw, and result then stays 0, which counts as
                                        // finished. For example, "3" stored under the site id
                                        // gives result 3 and shows the recreated-plus-error-3
                                        // toast.
                                        dbID = newValues.get(sendTravel.getSiteId());
                                        result = Integer.parseInt(dbID);

                                    } catch (NumberFormatException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    // Results -1, 0 and 1 count as finished: the manager reloads,
                                    // the GPS service is stopped if it runs, and the screen
                                    // refreshes with invalidate(false).
                                    if (result == -1 || result == 0 || result == 1) {
                                        travelManager.invalidate();
                                        // The service is found by package and class name strings,
                                        // so these must match the service's declared component
                                        // name.
                                        if (ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                                            Commons.stop_tracker(LiveGPSTracker.this, "LGTA_MainScreen");
                                        }
                                        invalidate(false);
                                    }
                                    // Results 2 through 7 only show a message; the manager and the
                                    // service are left as they are.
                                    if (result == 2)
                                    {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_2));
                                    }
                                    if (result == 3)
                                    {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_3));
                                    }
                                    if (result == 4)
                                    {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_error_4));
                                    }
                                    if (result == 5)
                                    {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_error_5) + "\n" + getString(R.string.travel_error_5_dlg) );
                                    }
                                    if (result == 6)
                                    {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_error_6) + "\n" + getString(R.string.travel_error_5_dlg));
                                    }
                                    // Password No Access
                                    if (result == 7)
                                    {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.pass_no_access));
                                    }
                                }
                                if (ResultCode == 3 ) {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_3));

                                    // save all information for finish travel
                                    String favExistStr = settings.getString("finish_travels", "");
                                    Gson gson = new Gson();
                                    ArrayList<TravelManager.Travel> finishTravels = new ArrayList<TravelManager.Travel>();
                                    if (favExistStr.length() != 0) {
                                        finishTravels = gson.fromJson(favExistStr,
                                                new TypeToken<ArrayList<TravelManager.Travel>>() {
                                                }.getType());
                                    }

                                    // Gson can return null for stored text such as "null", and in
                                    // that case nothing is saved or queued.
                                    if (finishTravels != null) {
                                        int curIndex = 0;
                                        boolean addNew = true;
                                        // Searches the list for an entry whose id equals the
                                        // manager's current travel id. A match is overwritten with
                                        // sendTravel in place; otherwise sendTravel is appended,
                                        // so each id appears at most once.
                                        for (TravelManager.Travel t : finishTravels) {
                                            if (travelManager.getCurrentTravel().getId() == t.getId()) {
                                                addNew = false;
                                                break;
                                            }
                                            curIndex++;
                                        }
                                        if (addNew)
                                            finishTravels.add(sendTravel);
                                        else
                                            finishTravels.set(curIndex, sendTravel);

                                        settings.edit().putString("finish_travels", new Gson().toJson(finishTravels)).commit();

                                        // The queued work runs only once the device has a network
                                        // connection.
                                        Constraints c = new Constraints.Builder()
                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                .build();
                                        OneTimeWorkRequest workRequest =
                                                new OneTimeWorkRequest.Builder(FinishTravelService.class)
                                                        .setConstraints(c)
                                                        .build();

                                        // cancelAllWork cancels every unfinished WorkManager job
                                        // of the app, not just earlier finish requests, before
                                        // this one is enqueued.
                                        WorkManager.getInstance().cancelAllWork();
                                        WorkManager.getInstance().enqueue(workRequest);

                                    }

                                }

                                if (ResultCode == 1001) {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1001));
                                }
                                if (ResultCode == 1002) {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1002));
                                }
                                if (ResultCode == 1003) {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1003));
                                }
                                if (ResultCode == 1004) {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_error_1004));
                                }
                                if (ResultCode == 1005) {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_error_1005));
                                }
                                }
                    }
                });
                // Sends the travel; the outcome comes back only through the listener registered
                // above.
                travelManager.finishTravel(sendTravel);
                    }
                });
                // The no button has an empty handler; the dialog closes on its own when a button
                // is clicked.
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.show();
            } else {
                // The message depends on the count: travels exist but none is current, or there
                // are no travels at all.
                if (travelManager.getTravelsCount() != 0)
                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_current_error));
                else
                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_epsent));
            }
    }
    }

    // Anim Reveal Effect for view

    // revealX and Y Circle point start of reveal
    // target full layout view left and top when finish anim
    private void menuOpenReveal(final View revealView, final View targetView)
    {
        // The reveal starts from revealView's position on screen, not from its position within its
        // parent.
        int[] buttonLocation = new int[2];
        revealView.getLocationOnScreen(buttonLocation);
        int revealX = buttonLocation[0];
        int revealY = buttonLocation[1];

        Logger.v("LGTA_MainScreen", "Button Location x = " + revealX + " y = " + revealY, false);

        int windowWidth = 0;
        int windowHeight = 0;

        boolean moveCircularReveal = false;

        // A RelativeLayout target is moved vertically next to the reveal point; windowWidth
        // temporarily holds its height. For example, with a display height of 1920, revealY 1500
        // and a height of 600, only 420 pixels fit below, so bottom becomes 1500 and top becomes
        // 900.
        if (targetView instanceof RelativeLayout)
        {
            moveCircularReveal = true;
            windowWidth = targetView.getHeight();

            int heightWindow =  getWindowManager().getDefaultDisplay().getHeight();
            if (heightWindow - revealY >= windowWidth)
            {
                targetView.setTop(revealY);
                targetView.setBottom(revealY + windowWidth);
            } else
            {
                targetView.setBottom(revealY);
                targetView.setTop(revealY - windowWidth);
            }

            // The origin is reset to the view's own top-left corner, because createCircularReveal
            // takes coordinates relative to the target view.
            revealY = 0;
            revealX = 0;

        }

        targetView.setVisibility(View.VISIBLE);

        // Circular reveal needs API 21; older devices only make the view visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            // The end radius is the larger side of blurView, or of a RelativeLayout target itself.
            // For example, 1080 by 1920 gives a radius of 1920.
            if (!(targetView instanceof RelativeLayout)){
                windowWidth = blurView.getWidth();
                windowHeight = blurView.getHeight();
            } else {
                windowWidth = targetView.getWidth();
                windowHeight = targetView.getHeight();
            }

            // Expand
            Animator a = ViewAnimationUtils.createCircularReveal(targetView, revealX, revealY, 0,
                    Math.max(windowWidth, windowHeight));
            // A repositioned RelativeLayout panel expands in 200 ms; other targets expand in 100
            // ms.
            if (moveCircularReveal)
                a.setDuration(200);
            else
                a.setDuration(100);

            a.addListener(new Animator.AnimatorListener()
            {

                @Override
                public void onAnimationStart(Animator arg0)
                {
                    // For a CardView target, the blur background fades in over 100 ms as the
                    // reveal begins.
                    if (targetView instanceof CardView) {
                        blurView.setVisibility(View.VISIBLE);
                        Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                        animationFadeIn.setDuration(100);
                        blurView.startAnimation(animationFadeIn);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator arg0)
                {
                }

                @Override
                public void onAnimationEnd(Animator arg0)
                {
                }

                @Override
                public void onAnimationCancel(Animator arg0)
                {
                }
            });
            a.start();

        } else
        {
            targetView.setVisibility(View.VISIBLE);
            if (targetView instanceof CardView){
                blurView.setVisibility(View.VISIBLE);
            }
        }
    }

    // revealX and Y Circle point end reveal (collapse)
    // target full layout view left and top end position
    private void menuExitReveal(final View revealView, final View targetView)
    {

        // Collapses from a radius equal to the target's width down to 0 over 200 ms.
        if (Build.VERSION.SDK_INT >= 21)
        {
            int[] buttonLocation = new int[2];
            revealView.getLocationOnScreen(buttonLocation);
            int revealX = buttonLocation[0];
            int revealY = buttonLocation[1];

            // A RelativeLayout collapses toward its own top-left corner, the same origin
            // menuOpenReveal uses.
            if (targetView instanceof RelativeLayout) {
                revealX = 0;
                revealY = 0;
            }

            Animator a =
                    ViewAnimationUtils.createCircularReveal(targetView, revealX, revealY,
                            targetView.getWidth(), 0);
            a.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // The view is hidden only after the animation ends; INVISIBLE keeps its layout
                    // space, unlike GONE.
                    targetView.setVisibility(View.INVISIBLE);
                }
            });
            a.setDuration(200);
            a.start();

        } else
        {
            targetView.setVisibility(View.INVISIBLE);
        }

    }

    private void startNewTravel(){
        // Both storage and fine-location permissions are needed. If either is missing, both are
        // requested through PermissionActivity with request code 1007, and no travel is created.
        if (CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (travelManager != null) {

                TravelManager.Travel newTravel = null;

                // A non-empty "travel_params" value is used as a JSON template for the new travel;
                // otherwise a default Travel is built.
                String travelParamsStr = settings.getString("travel_params", "");
                if (travelParamsStr.equals("")) {
                    newTravel = new TravelManager.Travel();
                } else {
                    Gson gson = new Gson();
                    newTravel = gson.fromJson(travelParamsStr,
                            new TypeToken<TravelManager.Travel>() {
                            }.getType());
                }
                // fromJson can yield null, and in that case no travel is added and nothing is
                // reported.
                if (newTravel != null) {
                    // Name and creation time both come from the current clock. The travel is
                    // marked current and gets the manager's last site id.
                    newTravel.setTravelName(TravelParamsActivity.getDate(System.currentTimeMillis()));
                    newTravel.setIsCurrent(1);
                    newTravel.setCreated(System.currentTimeMillis());
                    newTravel.setSiteId(travelManager.getLastSiteId());


                    // The listener ignores ResultCode and newValues, so the same reset and restart
                    // steps run on every callback.
                    travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                        @Override
                        public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {
                            // Totals are saved for whatever the manager now reports as the current
                            // travel. The way time is cast to int and then divided by 60, so 150
                            // becomes 2.
                            TravelManager.TravelStatInfo tInfo = travelManager.getTravelInfoById(travelManager.getCurrentTravel().getId());
                            if (tInfo != null) {
                                settings_editor.putInt("allwaytime", (int) tInfo.getTimeWay() / 60);
                                settings_editor.putInt("allwaydistance", (int) tInfo.getDistanceWay());
                                settings_editor.commit();
                            }
                            // reset the local way status values
                            settings_editor.putInt("localwaytime", 0);
                            settings_editor.putInt("localwaydistance", 0);
                            settings_editor.putString("send_msg", getString(R.string.no_send_travel));
                            settings_editor.putString("send_time", "00:00");
                            settings_editor.putLong("timemillies", 0);
                            settings_editor.putInt("send_textcount", 0);
                            settings_editor.putInt("send_photocount", 0);

                            settings_editor.putString("lostlat", "");
                            settings_editor.putString("lostlon", "");

                            settings_editor.commit();

                            invalidate(true);
                            travelsList.clear();
                            travelsList.addAll(travelManager.getTravelsList());

                            // After sorting with Commons.TravelComp, only the first travel with
                            // isCurrent 1 is moved to the front. For example, [A, B(current), C]
                            // becomes [B, A, C].
                            Collections.sort(travelsList, new Commons.TravelComp());
                            for (int i = 0; i < travelsList.size(); i++) {
                                if (travelsList.get(i).getIsCurrent() == 1) {
                                    TravelManager.Travel curT = travelsList.get(i);
                                    travelsList.remove(i);
                                    travelsList.add(0, curT);
                                    break;
                                }
                            }
                            // Selection 0 now points at the current travel, and that item is
                            // passed to statModel.
                            menuAdapter.setSelection(0);
                            statModel.setMenuAdapterPosition(menuAdapter.getSelectedItem());
                            if (menuAdapter != null) {
                                menuAdapter.invalidate();
                            }

                            drawer.closeDrawer(GravityCompat.START);

                            // If the service is not running, it is started, and "starttracker" is
                            // broadcast after 1500 ms. This happens only when start_tracker
                            // returns true and adapterViewPager is set.
                            if (!ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                                if (Commons.start_tracker(getApplicationContext(), "LGTA_MainScreen", 1) && adapterViewPager != null) {
                                    Handler h = new Handler();
                                    h.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendBroadcast(new Intent("starttracker"));
                                        }
                                    }, 1500);
                                }
                            }else {
                                // A running service is stopped first, and "starttracker" is
                                // broadcast after 3000 ms. The restart depends only on that delay,
                                // not on a confirmed stop.
                                Commons.stop_tracker(getApplicationContext(), "Stop for restart new travel");
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendBroadcast(new Intent("starttracker"));

                                    }
                                }, 3000);
                            }
                        }
                    });
                    travelManager.addTravel(newTravel);

                }
            }
        } else {
            PermissionActivity.startForResult(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1007);
        }
    }

    public Dialog showWarningDialog(int id)
    {
        Dialog dialog = null;
        // Only id 2 builds a dialog; any other id returns null, which callers must handle.
        switch(id)
        {
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(LiveGPSTracker.this);

                builder.setMessage(getString(R.string.tracker_start_new_group)).setCancelable(false)
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        drawer.closeDrawer(GravityCompat.START);

                                        // Confirming closes the menu and stops the tracker before
                                        // a new travel is built.
                                        Commons.stop_tracker(getApplicationContext(), "LGTA_MainScreen");

                                        startNewTravel();

                                    }
                                });
                builder.setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
        }
        return dialog;
    }

    private void warningDialog(String msg, final int delTravel) {


        // create view to Dialog
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The two-button layout is inflated first and replaced by the delete layout when delTravel
        // is 3.
        View layout = layoutInflater.inflate(R.layout.dlg_two_buttons, null, false);
        layout = (delTravel == 3)?layoutInflater.inflate(R.layout.dlg_delete_travel, null, false): layout;

        // Theme_Panel with a transparent background leaves only the inflated layout visible.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();

        // The dialog size is based on the visible display frame of the dialog window's decor view.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dlg.setContentView(layout);
        dlg.setCancelable(true);

        // Back cancels the dialog, but touches outside it do not.
        dlg.setCanceledOnTouchOutside(false);

        // Both sizes derive from the frame width. Landscape uses 70% by 50% of it; portrait uses
        // 90% by 90%, so a 1080 width gives 972 by 972. Other orientations keep the default size.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        // Both layouts must contain cancel_btn_dlg, apply_btn_dlg and caption_text, and the delete
        // layout must also contain delete_check. A missing view makes findViewById return null and
        // the next call throws.
        Button cancelWarningBtn = dlg.findViewById(R.id.cancel_btn_dlg);
        cancelWarningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        if (delTravel == 3){
            CheckBox c = dlg.findViewById(R.id.delete_check);
            c.setText(getString(R.string.delete_local_text));
        }

        Button applyBtn = dlg.findViewById(R.id.apply_btn_dlg);

        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Apply calls sendToServer for 1 and loadFromServer for 2, and always dismisses
                // the dialog afterwards.
                if (delTravel == 1) {
                    sendToServer();
                }

                if (delTravel == 2) {
                    loadFromServer();
                }

                dlg.dismiss();
            }
        });


        TextView title = (TextView)dlg.findViewById(R.id.caption_text);
        title.setText(msg);

        dlg.show();

    }

}
