/*
 * Hosts the tracker's main screen and routes two kinds of input: broadcasts from the tracking
 * service and clicks on the per-trip submenu. The receiver either starts tracking for an inactive
 * or restored trip or shows the finish dialog, and on a toast-flagged update it shows the message
 * and calls closeAfterPoint. The submenu listener dispatches on the clicked view id to edit,
 * share, open in browser, export, reload, delete, finish or restore the trip, using travelManager,
 * statModel and settings as shared state. Most server-backed actions follow one order: register a
 * TravelManager.OnAddTravelListener first, then start the operation, then read the result code in
 * the callback.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Implements TravelManager.OnUpdateTravelDB, so the travel manager can call back into this
 * activity when the trip data changes.
 */
public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {

    /**
     * Label of the finish submenu entry; sub_finish reads its current text to choose between
     * finishing and restoring the trip.
     */
    private TextView finishText;
    /**
     * Adapter for the trip menu list; the receiver refreshes only position 0 after starting the
     * tracker, and it may be null, so that refresh checks for null.
     */
    private TravelMenuAdapter menuAdapter;
    /**
     * Preferences that supply the pref_lgt_login value tested before opening the browser and the
     * "finish_travels" JSON list written by the restore flow.
     */
    private SharedPreferences settings;
    private final int LOGIN_REQUEST = 3001;
    /**
     * Spinner shown while an app token is being generated for the browser link and hidden once the
     * token observer fires.
     */
    private ProgressBar progressBar;

    /**
     * Supplies the token LiveData and the loaders for travel, stats and points that the submenu
     * actions call.
     */
    private StatModel statModel;


    /**
     * Handles broadcasts from the tracking service; each branch compares the intent action, so a
     * broadcast can only run the branch whose action string matches.
     */
    BroadcastReceiver fromServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case here, while the update branch below uses an
            // exact, case-sensitive match.
            if (intent.getAction().equalsIgnoreCase("starttracker")) {
                // Active states 0 and 2 both count as startable; state 2 is the value the restore
                // flow sets on a trip before asking the server to restore it. Any other state
                // shows the finish dialog instead.
                if (travelManager.getCurrentTravel().getActive() == 0 || travelManager.getCurrentTravel().getActive() == 2) {
                    // Starts tracking under the log tag "LGTA_MainScreen" with mode 1.
                    Commons.start_tracker(getApplicationContext(), "LGTA_MainScreen", 1);

                    // The handler is created on the thread running onReceive, so the delayed
                    // refresh runs on that same thread.
                    Handler mHandler = new Handler();

                    // Waits 2000 ms so the first menu row is redrawn after the tracker has had
                    // time to change the trip's state; any exception during the refresh is
                    // ignored.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (menuAdapter != null) {
                                    menuAdapter.notifyItemChanged(0);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, 2000);
                } else {
                    // The third argument is passed as true; the dialog works on the same
                    // travelManager and settings this activity uses.
                    MainFragment.showFinishDialog(LiveGPSTracker.this, travelManager, settings, true);
                }
            }
            // Progress updates from the service; only an intent whose boolean "toast" extra is
            // true has any effect, and a missing extra defaults to false.
            if (intent.getAction().equals("lgt_update_activity_intent")) {
                boolean stop_after = intent.getBooleanExtra("toast", false);
                int percent = intent.getIntExtra("id", -1);
                String message = intent.getStringExtra("text");
                // When the flag is set, the "text" extra is shown as a toast and the screen then
                // runs closeAfterPoint; with the flag unset nothing happens, even if a message was
                // sent.
                if (stop_after) {
                    CustomTools.ShowToast(getApplicationContext(), message);
                    closeAfterPoint();
                }
            }
        }
    };


    /**
     * Shared by the receiver and every submenu action; most actions check it or read the current
     * trip through it.
     */
    private TravelManager travelManager;
    /**
     * text_point_selected_icon previews the marker picked on the icon keyboard; btnSetGroupName is
     * clicked at the start of every submenu action.
     */
    private ImageView text_point_selected_icon,
            btnSetGroupName;
    /**
     * Icon code chosen on the icon keyboard; it stays at its last value until another icon button
     * is pressed.
     */
    private int icon_index;
    /**
     * Maps each of the ten icon buttons to a fixed icon code and a preview drawable; the codes are
     * not sequential, so btn_icon4, for example, sets icon_index to 41 and shows the parking
     * drawable.
     */
    private View.OnClickListener icons_keyboard_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view is cast to ImageButton only to read its id; a click from a view id not
            // listed leaves both icon_index and the preview unchanged.
            switch (((ImageButton) v).getId()) {
                case R.id.btn_icon1:
                    icon_index = 1;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.mm_20_red));
                    break;
                case R.id.btn_icon2:
                    icon_index = 20;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.flag_red));
                    break;
                case R.id.btn_icon3:
                    icon_index = 13;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.konus_red_white));
                    break;
                case R.id.btn_icon4:
                    icon_index = 41;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.parking));
                    break;
                case R.id.btn_icon5:
                    icon_index = 40;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.ancientmonument));
                    break;
                case R.id.btn_icon6:
                    icon_index = 39;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.shop));
                    break;
                case R.id.btn_icon7:
                    icon_index = 15;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.bad));
                    break;
                case R.id.btn_icon8:
                    icon_index = 19;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.dps));
                    break;
                case R.id.btn_icon9:
                    icon_index = 18;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.petrol));
                    break;
                case R.id.btn_icon10:
                    icon_index = 16;
                    text_point_selected_icon.setImageDrawable(getResources().getDrawable(R.drawable.elka));
                    break;
            }
        }
    };
    /**
     * Refreshed from travelManager.getCurrentTravel() after a successful delete.
     */
    private TravelManager.Travel currentTravel;

    private long exitTime = 0;

    private String login;
    private UUID syncWorkerId = null;


    /**
     * One listener serves every submenu entry; each id check below is a separate if, so exactly
     * the branch matching the clicked id runs.
     */
    private View.OnClickListener subMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fires the click handler of btnSetGroupName before any submenu action runs, on every
            // submenu click.
            btnSetGroupName.callOnClick();

            // Opens TravelParamsActivity with the current trip serialized to JSON under "travel"
            // and request code 1015; with no current trip it shows one of two toasts, depending on
            // whether any trips exist.
            if (v.getId() == R.id.sub_edit) {
                if (travelManager != null) {
                    TravelManager.Travel currTravel = getCurTravel();
                    if (currTravel != null) {
                        Intent setGroupIntent = new Intent(LiveGPSTracker.this, TravelParamsActivity.class);
                        // travelManager is invalidated before the current trip is serialized into
                        // the intent.
                        travelManager.invalidate();
                        setGroupIntent.putExtra("travel", new Gson().toJson(currTravel));
                        startActivityForResult(setGroupIntent, 1015);
                    } else {
                        // A non-zero trip count with no current trip gives the "no current trip"
                        // message; a count of zero gives the "no trips" message.
                        if (travelManager.getTravelsCount() != 0)
                            CustomTools.ShowToast(LiveGPSTracker.this, LiveGPSTracker.this.getString(R.string.travel_current_error));
                        else
                            CustomTools.ShowToast(LiveGPSTracker.this, LiveGPSTracker.this.getString(R.string.travel_epsent));
                    }
                }
            }

            if (v.getId() == R.id.sub_share) {
                shareTravel();
            }
            if (v.getId() == R.id.sub_browser) {
                // Requires a non-empty pref_lgt_login value and a current trip with a positive
                // site id; a trip with site id 0 or below gets the browser error dialog instead.
                if (settings.getString("pref_lgt_login", "").length() > 0) {
                    if (getCurTravel() != null && getCurTravel().getSiteId() > 0) {
                        // Receives the generated app token: a positive token opens the browser
                        // link, zero or a negative value shows the no-connection toast, null does
                        // neither, and every case hides the progress bar.
                        Observer<Integer> observerToken = new Observer<Integer>() {
                            @Override
                            public void onChanged(@Nullable final Integer token) {
                                if (token != null) {
                                    if (token > 0) {
                                        // The link carries the trip's site id and the login field;
                                        // the token is appended only to the URL that is opened,
                                        // not to the logged link.
                                        String link = "https://tripmap.example/index.php?ch=trips&trip="
                                                + getCurTravel().getSiteId() + "&username=" + login;
                                        String url = link + "&apptoken=" + token;
                                        // the app token is kept out of the log
                                        Logger.i("LGTA_MainScreen", "Open link in browser: " + link, false);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                                        // Starting the view intent can fail when no app handles
                                        // it; that failure is caught and shown as a browser error
                                        // toast.
                                        try {
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.error_browser));
                                        }
                                    } else {
                                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet_connection));
                                    }
                                }
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                            }
                        };

                        // The observer is attached with this activity as lifecycle owner before
                        // generateToken is called, so it is already watching when the token
                        // arrives.
                        statModel.getToken().observe(LiveGPSTracker.this, observerToken);
                        // Shown before token generation starts and hidden in the observer whatever
                        // the token value.
                        progressBar.setVisibility(View.VISIBLE);
                        statModel.generateToken();


                    } else {
                        createDialog(getString(R.string.browser_error_text));
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_error));
                }
            }

            // Opens ExportActivity; with no current trip it still starts, with an empty "name"
            // extra and an "id" extra of 0.
            if (v.getId() == R.id.sub_file) {
                Intent i = new Intent(LiveGPSTracker.this, ExportActivity.class);
                i.putExtra("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
                i.putExtra("id", getCurTravel() != null ? getCurTravel().getId() : 0);
                startActivity(i);
            }

            // Asks for confirmation before reloading the trip from the server, since a reload can
            // overwrite local edits.
            if (v.getId() == R.id.sub_load) {
                new AlertDialog.Builder(LiveGPSTracker.this)
                        .setMessage(getString(R.string.download__edit_warning))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // A reload is refused while this trip is the current one
                                        // and GPSService is running, so points being recorded are
                                        // not replaced mid-track.
                                        if (getCurTravel() != null && getCurTravel().getIsCurrent() == TravelManager.TRIP_CURRENT && ServiceManagerImpl.isServiceRunning(getApplicationContext(),
                                                "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.check_track_update_warning));
                                            return;
                                        }
                                        // Without a network connection the reload stops here with
                                        // a toast; no server call is made.
                                        if (!CustomTools.haveNetworkConnection(getApplicationContext(), "LGTA_MainScreen")) {
                                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.tracker_fixpointvariants_error_notinternet));
                                        } else {
                                            // A negative site id means the trip has no server copy
                                            // to load, so it shows an error; site id 0 or above
                                            // goes on to loadTravel.
                                            if (getCurTravel() != null && getCurTravel().getSiteId() < 0) {
                                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.send_travel_track_error1));
                                            } else {
                                                if (getCurTravel() != null)
                                                    statModel.loadTravel(getCurTravel());
                                            }
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create().show();
            }

            // Deletes the current trip after a confirmation dialog; it needs a network connection,
            // and a trip whose getIsCurrent() is 1 is refused with a warning.
            if (v.getId() == R.id.sub_delete) {
                if (!CustomTools.haveNetworkConnection(getApplicationContext(), "TravelList")) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.tracker_fixpointvariants_error_notinternet));
                } else {
                    if (getCurTravel()!= null && getCurTravel().getIsCurrent() == 1) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.current_trip_warning));
                        return;
                    }
                    // The checkbox lets the user choose whether the local copy is deleted too; it
                    // is read only when the positive button is pressed.
                    CheckBox localChk = new CheckBox(LiveGPSTracker.this);
                    localChk.setText(getString(R.string.delete_local_text));

                    AlertDialog.Builder d = new AlertDialog.Builder(LiveGPSTracker.this)
                            .setTitle(getString(R.string.external_gps_alert_title))
                            .setMessage(getString(R.string.delete_one_warning))
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // deleteTravels takes a list, so the single current
                                            // trip is wrapped in a one-element list.
                                            final ArrayList<TravelManager.Travel> travel_select = new ArrayList<TravelManager.Travel>();
                                            travel_select.add(getCurTravel());
                                            // The result listener is registered before
                                            // deleteTravels is called, so the outcome of that call
                                            // is delivered to this callback.
                                            travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                                                @Override
                                                public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {
                                                    if (ResultCode == 0) {
                                                        int result_code = 0;
                                                        // The reply maps entries to status strings; if any
                                                        // value equals "7", the delete is treated as refused
                                                        // instead of completed.
                                                        if (newValues != null && newValues.size() != 0) {
                                                            for (String value : newValues.values()) {
                                                                if (value.equals("7")) {
                                                                    result_code = 7;
                                                                }
                                                            }
                                                        }
                                                        // On success the manager is reloaded, the current
                                                        // trip is re-read, and stats and points are reloaded
                                                        // for the trip getCurTravel returns after the
                                                        // reload.
                                                        if (result_code != 7) {
                                                            travelManager.invalidate();
                                                            currentTravel = travelManager.getCurrentTravel();
                                                            if (statModel != null) {
                                                                statModel.loadTravelStat(getCurTravel().getId());
                                                                statModel.loadPoints(getCurTravel().getId());
                                                            }
                                                            invalidate(true);
                                                            CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.delete_complete));
                                                        } else {
                                                            // On a "7" reply the user is asked again; confirming
                                                            // repeats the delete with a fresh listener and the
                                                            // local-delete flag forced to true.
                                                            new AlertDialog.Builder(LiveGPSTracker.this)
                                                                    .setCancelable(false)
                                                                    .setTitle(getString(R.string.external_gps_alert_title))
                                                                    .setMessage(getString(R.string.pass_no_delete))
                                                                    .setPositiveButton(getString(R.string.yes),
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                                    final ArrayList<TravelManager.Travel> travel_select = new ArrayList<TravelManager.Travel>();
                                                                                    travel_select.add(getCurTravel());
                                                                                    // Same success handling as the first attempt, but a
                                                                                    // second "7" reply gives no message at all.
                                                                                    travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                                                                                        @Override
                                                                                        public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {
                                                                                            if (ResultCode == 0) {
                                                                                                int result_code = 0;
                                                                                                if (newValues != null && newValues.size() != 0) {
                                                                                                    for (String value : newValues.values()) {
                                                                                                        if (value.equals("7")) {
                                                                                                            result_code = 7;
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                if (result_code != 7) {
                                                                                                    travelManager.getTravelsList();
                                                                                                    travelManager.invalidate();
                                                                                                    currentTravel = travelManager.getCurrentTravel();
                                                                                                    if (statModel != null) {
                                                                                                        statModel.loadTravelStat(getCurTravel().getId());
                                                                                                        statModel.loadPoints(getCurTravel().getId());
                                                                                                    }
                                                                                                    invalidate(true);
                                                                                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.delete_complete));
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                    // The retry ignores the checkbox and always passes
                                                                                    // true.
                                                                                    travelManager.deleteTravels(travel_select, true);
                                                                                }
                                                                            }
                                                                    )
                                                                    .setNegativeButton(getString(R.string.no),
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) { // ничего не делаем
                                                                                }
                                                                            })
                                                                    .show();
                                                        }
                                                    }
                                                }
                                            });
                                            // The first attempt passes the checkbox state as the
                                            // local-delete flag.
                                            travelManager.deleteTravels(travel_select, localChk.isChecked());
                                        }
                                    }
                            )
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) { // ничего не делаем
                                        }
                                    });


                    // The checkbox is wrapped in a full-width layout so the margins below can
                    // offset it inside the dialog.
                    RelativeLayout relativeLayout = new RelativeLayout(LiveGPSTracker.this);
                    relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins are in pixels: 50 on the left and 30 on top, 4 on the right and
                    // bottom.
                    linearParams.setMargins(50, 30, 4, 4);
                    localChk.setLayoutParams(linearParams);

                    relativeLayout.addView(localChk);

                    d.setView(relativeLayout);
                    d.show();
                }
            }

            if (v.getId() == R.id.sub_finish) {
                // The label text decides the action: the close_travel string finishes the trip,
                // the restore_travel string restores it, and any other text does nothing.
                if (finishText.getText().toString().equals(getString(R.string.close_travel))) {
                    finishTravel();
                } else if (finishText.getText().toString().equals(getString(R.string.restore_travel))) {
                    // A blocking progress dialog is shown during the server call and dismissed
                    // first thing in the result callback, whatever the result.
                    final ProgressDialog progressDialog = new ProgressDialog(LiveGPSTracker.this);
                    progressDialog.setMessage(getString(R.string.load_message));
                    progressDialog.show();
                    TravelManager.Travel currentTravel = getCurTravel();
                    // Marks the trip as active state 2 before it is sent, which is the state the
                    // receiver above treats as startable.
                    currentTravel.setActive(2); // Восстанавливаем тур
                    // Registered before finishTravel so the server reply reaches this callback.
                    travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                        @Override
                        public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            if (ResultCode == 0) {
                                int result_code = 0;
                                if (newValues != null) {
                                    try {
                                        result_code = Integer.parseInt(newValues.get((int) currentTravel.getSiteId()));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    // Status 0 or 1 means the trip was restored, so the manager
                                    // and the screen are refreshed; statuses 2 to 7 only show
                                    // their matching messages.
                                    if (result_code == 0 || result_code == 1) { // Восстановление тура
                                        travelManager.invalidate();
                                        invalidate(false);
                                    }
                                    if (result_code == 2) {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_2));
                                    }
                                    if (result_code == 3) {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_3));
                                    }
                                    if (result_code == 4) {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_error_4));
                                    }
                                    if (result_code == 5) {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_error_5) + "\n" + getString(R.string.travel_error_5_dlg));
                                    }
                                    if (result_code == 6) {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_error_6) + "\n" + getString(R.string.travel_error_5_dlg));
                                    }
                                    if (result_code == 7) {
                                        CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.pass_no_access));
                                    }
                                }
                                // For outer result code 3 the trip is queued locally and retried
                                // in the background once a network is available.
                                if (ResultCode == 3) {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_3));
                                    Gson gson = new Gson();
                                    // "finish_travels" holds a JSON array of trips; an empty or
                                    // missing value starts a new empty list.
                                    String travelsSt = settings.getString("finish_travels", "");
                                    ArrayList<TravelManager.Travel> travels = new ArrayList<>();
                                    if (travelsSt.length() != 0) {
                                        travels = gson.fromJson(travelsSt, new TypeToken<ArrayList<TravelManager.Travel>>() {
                                        }.getType());
                                    }
                                    if (travels != null) {
                                        boolean flag = false;
                                        int pos = 0;
                                        // Looks for an entry with the same trip id; if found, pos
                                        // is its index, so the stored copy is replaced instead of
                                        // a duplicate being added.
                                        for (TravelManager.Travel curTravel : travels) {
                                            if (currentTravel.getId() == curTravel.getId()) {
                                                flag = true;
                                                break;
                                            }
                                            ++pos;
                                        }
                                        if (!flag)
                                            travels.add(currentTravel);
                                        else
                                            travels.set(pos, currentTravel);
                                        // commit writes the list synchronously, so it is already
                                        // stored before the worker is enqueued.
                                        settings.edit().putString("finish_travels", gson.toJson(travels)).commit();
                                        // The worker runs only when a network connection is
                                        // available.
                                        Constraints constraints = new Constraints.Builder()
                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                .build();
                                        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(FinishTravelService.class)
                                                .setConstraints(constraints)
                                                .build();
                                        // cancelAllWork cancels every WorkManager request of the
                                        // app, not just earlier finish requests, before the new
                                        // one is enqueued.
                                        WorkManager.getInstance().cancelAllWork();
                                        WorkManager.getInstance().enqueue(myWorkRequest);
                                    }
                                }
                                // The 1001 to 1005 codes only show messages; 1001 to 1003 are
                                // prefixed with the travel_recreated text, while 1004 and 1005 are
                                // not.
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
                    // Sends the trip, now set to state 2, to the server; the outcome arrives in
                    // the listener registered above.
                    travelManager.finishTravel(currentTravel);
                }
            }
        }
    };


}
