/*
 * Holds the state of an AppCompatActivity that receives TravelManager.OnUpdateTravelDB callbacks.
 * The state includes intent action names, request codes, point-kind constants, a buffer for one
 * pending point, and references to views, dialogs, preferences, location objects, a timer and a
 * broadcast receiver. All of it lives in fields, so any member of the class reads and writes the
 * same shared state instead of passing it along.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.app.LiveGPSTracker.app.search.SearchActivity;
import com.app.lgt.permissions.FirstRunActivity;
import com.app.lgt.permissions.PermissionActivity;
import com.app.lgt.settings.AboutActivity;
import com.app.lgt.settings.Activity_Instructions;
import com.app.lgt.settings.SettingsScreen;
import com.app.lgtlogin.Activity_LoginForm;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;
import com.lib.tracktools.FileFilterImpl;
import com.lorvito.updater.ChangesDlg;
import com.lorvito.updater.Updater;
import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementing TravelManager.OnUpdateTravelDB obliges this class to supply that interface's
 * methods, so a TravelManager can call back into the activity.
 */
public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {

	/**
	 * The action strings are public and all different, so other components can use them and a
	 * receiver can tell them apart with plain string equality.
	 */
	public static final String CLOSE_INTENT = "close_intent";
	public static final String PHOTO_POINT_INTENT = "photo_point_intent";
	public static final String POINT_WITH_TEXT_INTENT = "point_with_text_intent";
	public static final String CREATE_POINT_INTENT = "create_point_intent";
	public static final String SAVE_PNTCOORD_INTENT = "save_pntcoord_intent";

	/**
	 * The three point kinds are the distinct values 0, 1 and 2, so an int such as TempPoint.type
	 * can record which kind a point is.
	 */
	private static final int TIME_POINT = 0;
	private static final int TEXT_POINT = 1;
	private static final int PHOTO_POINT = 2;
    /**
     * Icon, file, name and description below are passed to createOfflinePoint when a map point of
     * the matching type is created.
     */
    /**
    	 * These four hold point's fields, copied in fixDialog just before the map activity starts; the
    	 * strings start as "" rather than null.
    	 */
    /**
     * Icon of the pending point, stored together with pointFile, pointName and pointDesc just
     * before Activity_Map is started for a result.
     */
    private int pointIcon;
    /**
     * Icon code chosen on the icon keyboard; it stays at its last value until another icon button
     * is pressed.
     */
    private int icon_index;
    /**
     * Set true when CreateTimePoint starts, so the GPS listener creates only one point for the
     * first fix after a request. It is cleared after creation, and at once on the map path.
     */
    private boolean isPointPressed;
    /**
     * Set to true only after every observer is attached and the creation is logged.
     */
    /**
     * Cleared in onPause, so a later onResume sends the activity-started broadcast unless this
     * flag has been set again before it.
     */
    /**
    	 * While false, initViews also runs the stored-account check in the block guarded by this flag.
    	 */
    private boolean is_oncreate = false;
    /**
     * When true, the activity finishes after a cancelled photo or after a map point result is
     * handled.
     */
    /**
    	 * When true, fixDialog finishes the activity right after a point is created from a location.
    	 */
    /**
     * When true, the activity finishes after a point is saved or after the user confirms leaving
     * the waiting dialog.
     */
    /**
     * Set to true only by makeWidgetPhoto, before it calls MakePoint(2).
     */
    private boolean is_close_after_point = false;
    /**
     * Taken from the "widget_photo" extra and reset to false on every onCreate.
     */
    /**
     * When set and the GPS service is not running, onResume starts a photo point (type 2) and then
     * sets is_close_after_point.
     */
    /**
     * When true, result code 9001 goes on to MakePoint(2).
     */
    /**
     * One-shot flag that makeWidgetPhoto checks and clears.
     */
    private boolean is_widget_photo;
	/**
	 * Every request code in the class is distinct (10003, 10002, 9000, 6000, 6001 and 10000), so a
	 * result handler can tell them apart with a plain comparison.
	 */
	public static final int PROPERTIESACTIVITY_BACK_CODE = 10003;
	public static final int SMSACTIVITY_BACK_CODE = 10002;


	private static final int REQUEST_FIRST_RUN = 9000;
	private static final int LOGIN_POLICY_REQUEST = 6000;
	private static final int REQUEST_FIRST_RUN_POLICY = 6001;
    private final int LOGIN_REQUEST = 3001;

	private static final int FIRST_PERMISSION = 10000;
    /**
     * These four fields keep the text point's data for the fix_type 2 path, where the point is
     * finished after the map screen returns rather than inside the click handler.
     */
    // Values of the point being edited
    /**
     * Pending point details handed over before Activity_Map is started with request code 10008;
     * they stay empty until a map flow begins.
     */
    /**
     * Point data saved for fix type 2, because startActivityForResult returns at once and the map
     * result arrives later.
     */
    private String pointFile = "";
	private String pointName = "";
	private String pointDesc = "";
    /**
     * Receives the value returned by Commons.initLocale(this).
     */
    /**
     * Locale index returned by Commons.initLocale; onResume compares it with the stored
     * pref_language and recreates the activity when they differ.
     */
    private int lang_pref = 0;
    /**
     * When true, result code 6001 skips the storage permission request.
     */
    private boolean permShowLater = false;
    /**
    	 * Time of the last exit-warning snackbar, in milliseconds; twoClickExit compares against it
    	 * with a 3000 ms window.
    	 */
    private long exitTime = 0;
    /**
     * Defaults to 1, but Bundle.getInt returns 0 when the saved state lacks the "pager" key.
     */
    /**
     * Pager page, 1 by default; onSaveInstanceState writes it under "pager".
     */
    /**
    	 * Page index kept across pager rebuilds; it starts at page 1 and falls back to 1 when the new
    	 * adapter has too few pages.
    	 */
    private int pagerPosition = 1;
	private int menuPosition = 0;
	/**
	 * Starts as null, so any code that reads it must check for null before using the pending
	 * point.
	 */
    /**
     * Set only while the fix_type 0 path waits for a location, and set back to null once the point
     * is created.
     */
    /**
     * Point waiting for a location fix; it is restored from storage in onResume and cleared once
     * the point has been created.
     */
    /**
     * Temporary point; when it is set, a map point result clears it and calls removeTempPoint().
     */
    /**
    	 * Pending point being fixed; the continue and fix dialogs read its fields directly, and it is
    	 * set to null once createOfflinePoint has run.
    	 */
    /**
     * Holds the pending GPS-time point until its location listener fires, and is set back to null
     * once the point is created.
     */
    /**
     * Details of a photo point that is waiting for a GPS fix; set to null once the point is
     * created or a dialog button takes over.
     */
    /**
     * Pending point while waiting for a GPS fix (fix type 0); set before the listener is
     * registered and reset to null once the fix has produced the point.
     */
    private TempPoint point = null;
    /**
     * Id of the sync work whose completion closes syncProgress and refreshes the screen.
     */
    /**
     * Id of the first-sync work request, also handed to statModel so that both sides watch the
     * same job.
     */
    private UUID syncWorkerId = null;



	private Dialog text_point_dialog;
    /**
     * text_point_selected_icon previews the marker picked on the icon keyboard; btnSetGroupName is
     * clicked at the start of every submenu action.
     */
    private ImageView text_point_selected_icon, btnSetGroupName;
	private EditText pnt_name;
	private ImageView goButton;
	private ImageView cloudButton;
	private TextInputEditText searchText;
	private ImageButton searchButton;

	private FrameLayout btnCreatePoint;
    /**
     * The point buttons and the load and send layouts below are clicked from code when the
     * permission results they asked for come back.
     */
    private FrameLayout btnTextPoint;
	private FrameLayout btnPhotoPoint;
    /**
     * The most recent track-data check, kept so that a new request can cancel one that is still
     * running.
     */
    private CheckTrackData checkTrackData;


	private CheckBox enCheck, ruCheck;
    /**
     * Copied from StartPropertiesActivity's argument just before the settings screen is launched
     * with request 10003.
     */
    private boolean isCloseActivityAfterFinish;
	private ProgressDialog updProgress;
	private LinearLayout loadButton;
	private CardView eventCard;
	private ImageView helpButton, accountButton, langButton, settingsButton;
    /**
     * Adapter for the trip menu list; the receiver refreshes only position 0 after starting the
     * tracker, and it may be null, so that refresh checks for null.
     */
    private TravelMenuAdapter menuAdapter;
	/**
	 * Being static, one filter is shared by every instance of this activity and outlives any
	 * single instance.
	 */
	private static IntentFilter fromservicefilter;
    /**
     * Storage folder path compared with prefs_app_folder on result 10003; it must be set before
     * that result arrives, because equals is called on it.
     */
    // Last opened path before Settings calls
    private String oldPath;
    /**
     * Preferences that supply the pref_lgt_login value tested before opening the browser and the
     * "finish_travels" JSON list written by the restore flow.
     */
    /**
     * Stored preferences read on demand: login data, "reg_state", "pref_fix_type".
     */
    /**
     * Holds the JSON list under "finish_travels", the JSON template under "travel_params", and the
     * way counters that are reset when a travel starts.
     */
    //Objects
    private SharedPreferences settings;
    /**
     * Last known account login; code 3001 compares it with the stored pref_lgt_login to detect an
     * account change and then updates it.
     */
    private String login;
	private ProgressDialog syncProgress;
    /**
     * One reusable progress dialog; a new one is built only when none is showing, so repeated
     * "started" signals never stack dialogs.
     */
    /**
     * Progress dialog of the latest rotateTask. Each run overwrites it, so onPostExecute dismisses
     * the most recently shown one.
     */
    private ProgressDialog pd;
	/**
	 * Edits made through a SharedPreferences.Editor do not reach the stored settings until apply()
	 * or commit() is called.
	 */
    /**
     * Editor for the same preferences as settings; writes are grouped and then committed, so
     * values put without a commit stay pending until a later commit.
     */
    /**
     * Every write through this editor uses commit, which writes synchronously, so the values are
     * stored before the next step runs.
     */
    /**
     * Used to persist the "do not show again" choice from the track-data dialog; commit() writes
     * it synchronously.
     */
    /**
    	 * GetPhotoCoordsChooser writes the fix-type preferences through this editor and commits them
    	 * before creating the point.
    	 */
    private SharedPreferences.Editor settings_editor;
	private TabLayout tabLayout;
	private static final String Tag = "LGTA_MainScreen";
    /**
     * Last started resize task; resizeImageFileWithGlide checks its status so that only one resize
     * runs at a time.
     */
    private ResizeTask resizeTask;
    /**
     * Refreshed from travelManager.getCurrentTravel() after a successful delete.
     */
    /**
     * Travel shown on screen; it is replaced whenever the TravelManager's current travel changes.
     */
    private TravelManager.Travel currentTravel;
	private TextView travelName, travelDay, accountText;
	private LocationManager lm;
    /**
     * Location service used to wait for a fix; onPause stops it, and onResume or MakePoint start
     * it again as needed.
     */
    /**
     * The location service is created on the first photo result, started for taken photos and
     * stopped when a photo is cancelled.
     */
    /**
    * Shared location source; dialogs start it before waiting for a fix and stop it after a point
    * is created or dropped.
    */
    /**
     * Location source shared by every flow here; each path that starts it is expected to stop it
     * once a point is created or the wait is abandoned.
     */
    /**
     * Location source for fix types 0 and 1; started on demand and stopped once a point has been
     * created.
     */
    private LocationService ls;
    /**
     * Writes the "subj_" and "desc_" text files that carry a photo point's name and description,
     * keyed by the photo name.
     */
    private FileManagerImpl filemrg;
    /**
     * When this list is null, code 3001 skips the refresh in its branch without storage
     * permission.
     */
    /**
    	 * Built only once, while still null, so a later call to initViews keeps the existing list and
    	 * its order.
    	 */
    /**
     * Rebuilt from TravelManager after a travel is added, then reordered so the current travel
     * sits at index 0.
     */
    private ArrayList<TravelManager.Travel> travelsList;
    /**
     * Progress dialog shown while a point waits for a fix; onPause saves the pending point only if
     * this dialog is still showing.
     */
    /**
    	 * Dismissed, when non-null, inside continueSearch's location callback once the awaited point
    	 * has been created.
    	 */
    /**
     * Waiting dialog built by showProgressDialog; each call replaces the previous instance, and
     * the photo GPS flow dismisses it once a fix arrives.
     */
    /**
     * Waiting dialog for the GPS-fix path; dismissed in the location listener right after the
     * point is created.
     */
    private ProgressDialog myDialog;
	private RecyclerView menuRecycle;
	private int selection;
	private LinearLayout navButton;
    /**
     * Photo file for the point in progress; it is deleted when a map-placed point cannot be
     * created.
     */
    /**
     * Photo currently being processed; onPhotoTaken deletes it after resizing, and the Back
     * confirmation deletes it if the user gives up.
     */
    /**
     * Photo currently shown in the dialog. When "pref_copy_foto" is on it is reassigned to the
     * album destination, so the later resize and delete steps act on the moved file.
     */
    private File photo_file;
    /**
     * Supplies the token LiveData and the loaders for travel, stats and points that the submenu
     * actions call.
     */
    /**
    	 * Shared screen state that keeps the selected travel, the stored adapter selection and loaded
    	 * statistics across calls to initViews.
    	 */
    /**
     * Receives the menu adapter's selected item after a new travel is created.
     */
    /**
     * Optional view model; every use except the load-track dialog checks it for null first, and
     * its task-start flag brackets each bulk upload.
     */
    private StatModel statModel;
    /**
     * Shared by the receiver and every submenu action; most actions check it or read the current
     * trip through it.
     */
    /**
     * Filled lazily by getTravelManager and stays null while the storage permission is missing, so
     * callers must check it for null.
     */
    /**
    	 * Creates offline points and supplies the current travel whose send type decides whether a new
    	 * point is sent.
    	 */
    /**
     * Creates offline points, supplies the current travel's folder path and gives the send type
     * that decides whether sendButtonClick runs after a point is made.
     */
    private TravelManager travelManager;
	private Toolbar toolbar;
	private BlurView blurView;


    /**
     * Handles broadcasts from the tracking service; each branch compares the intent action, so a
     * broadcast can only run the branch whose action string matches.
     */
    /**
     * Unregistered in onPause; the exception from unregistering a receiver that is not registered
     * is caught there.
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

	private ViewPager viewPager;
    /**
    	 * Pager adapter for the travel screens; several handlers do nothing while it is null.
    	 */
    private ScreenPagerAdapter adapterViewPager;

	/**
	 * A java.util.Timer runs its tasks on its own background thread, so those tasks must not touch
	 * views directly. The timer keeps running until cancel() is called.
	 */
    /**
     * Pending 15 second fallback for the network fix; it is non-null only while that fallback is
     * scheduled, so GetCoordsFromLBS never schedules a second one.
     */
    private Timer timer_lbs_update_check;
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
     * One listener serves every submenu entry; each id check below is a separate if, so exactly
     * the branch matching the clicked id runs.
     */
    /**
    	 * One listener shared by all seven sub-menu buttons, so it must be assigned before initViews
    	 * attaches it to them.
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
                        startActivityForResult(setGroupIntent, MainFragment.NEW_TRAVEL_REQUEST);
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
                    if (getCurTravel()!= null && getCurTravel().getIsCurrent() == TravelManager.TRIP_CURRENT) {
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
                                        result_code = Integer.parseInt(newValues.get(String.valueOf(currentTravel.getSiteId())));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    // Status -1 (a trip kept only here), 0 or 1 means the trip was
                                    // restored, so the manager and the screen are refreshed;
                                    // statuses 2 to 7 only show their matching messages.
                                    if (result_code == -1 || result_code == 0 || result_code == 1) { // Восстановление тура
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
                    });
                    // Sends the trip, now set to state 2, to the server; the outcome arrives in
                    // the listener registered above.
                    travelManager.finishTravel(currentTravel);
                }
            }
        }
    };

	private LinearLayout trackLayout;
	private LinearLayout subBrowserButton;
	private LinearLayout subShareButton;
	private LinearLayout subFileButton;
	private LinearLayout subLoadButton;
	private LinearLayout subEditButton;
	private LinearLayout subDelButton;
	private LinearLayout subFinishButton;
	private LinearLayout sendButton;

	private LinearLayout cloudLayout;
	private RelativeLayout accountLayout;
	private RelativeLayout helpLayout;
	private RelativeLayout langLayout;
	private RelativeLayout enLayout;
	private RelativeLayout ruLayout;
	private RelativeLayout manualLayout;
	private RelativeLayout policyLayout;
	private RelativeLayout aboutLayout;
    /**
     * Back-button confirmation shown over myDialog; it is kept as a field so that myDialog's
     * dismiss listener can close it too.
     */
    private Dialog warningDialog;
	private Button loginButton;
    /**
     * Label of the finish submenu entry; sub_finish reads its current text to choose between
     * finishing and restoring the trip.
     */
    private TextView finishText;

	private ImageView createTravelButton;
    // Menu section
    DrawerLayout drawer;
	private NavigationView navigationView;
	private ImageView shareToolBarButton;
    /**
    	 * Holds the dialog built by fixDialog; GetPhotoCoordsChooser builds its own local dialog
    	 * instead.
    	 */
    private Dialog dlg, dlg1;
    /**
     * Spinner shown while an app token is being generated for the browser link and hidden once the
     * token observer fires.
     */
    private ProgressBar progressBar;
	private Dialog contDlg;
    /**
     * Kept as fields because the anonymous listeners for the Back key, the confirm button and the
     * resize callback all read them after onExternalPhotoTaken returns.
     */
    private Dialog point_dlg;

	/*
	 * Builds the main screen's onCreate: it applies the locale, layout and preferences, then wires
	 * observers on an activity-scoped StatModel that report background work. That work covers
	 * progress, upload replies, travel list downloads, folder migration and track loads. A server
	 * reply that contains the substring "result" is treated as a coded error mapped to a string
	 * resource, and any other non-empty reply counts as success. After wiring, it reads intent extras,
	 * seeds preference defaults, shows pending update or changelog dialogs, queues FinishTravelService
	 * when travels await finishing, builds the pager and loads stats for the current travel. Each
	 * observer writes null or false back to its LiveData after handling, so every value is consumed
	 * once.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied to both the activity and the application context, and only the
        // activity call's return value is kept.
        lang_pref = Commons.initLocale(this);

        Commons.initLocale(getApplicationContext());

        setContentView(R.layout.main_port);

        // Both this reader and the editor below use the default shared preferences file, so
        // commits through settings_editor are visible through settings.
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // The track folder is the app folder plus "/Tracks/", for example "/storage/app" becomes
        // "/storage/app/Tracks/"; an empty preference yields just "/Tracks/".
        String folder = settings.getString("prefs_app_folder", "");
        folder += "/Tracks/";
        filemrg = new FileManagerImpl(this, folder);

        if (savedInstanceState != null){
            pagerPosition = savedInstanceState.getInt("pager");
        }

        // The ViewModel is scoped to this activity, so observers attached on each onCreate rebind
        // to the same LiveData after a configuration change.
        statModel = new ViewModelProvider(this).get(StatModel.class);

        statModel.getTaskStart().observe(this, started -> {
            if (started) {
                if (pd == null || !pd.isShowing()) {
                    pd = new ProgressDialog(LiveGPSTracker.this);
                    pd.setMessage(getString(R.string.load_message));
                    pd.setCancelable(false);
                    pd.show();
                }
            } else if (pd != null) {
                // Any exception from dismiss is swallowed so that hiding the dialog can never
                // crash the screen.
                try {
                    pd.dismiss();
                } catch(Exception ignored) {}

            }
        });

        // initViews runs before the remaining observers are attached; their handlers use
        // travelManager and menuAdapter, which onCreate itself never assigns.
        initViews();

        statModel.getLoadData().observe(this, result -> {
            // Null is also the reset value written at the end of this handler, so the reset itself
            // does not trigger another round of handling.
            if (result == null || result.length() == 0)
                return;

            // Success is detected only by the absence of the substring "result"; on success the
            // travel manager and screen are refreshed and stats and points are reloaded for the
            // current travel.
            if (!result.contains("result")) {
                travelManager.invalidate();

                invalidate(true);

                if (statModel != null && getCurTravel() != null) {
                    statModel.loadTravelStat(getCurTravel().getId());
                    statModel.loadPoints(getCurTravel().getId());
                }

                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_caption));
            } else {
                try {
                    // Error replies are parsed as a JSON array whose first element carries the
                    // code, for example [{"result":"1003"}] shows travel_error_1003.
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jresult = new JSONObject(jsonArray.get(0).toString());

                    String val_str = jresult.getString("result");

                    if(val_str.equals("1001")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
                    } else if(val_str.equals("1002")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
                    } else if(val_str.equals("1003")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
                    } else if(val_str.equals("1004")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                    } else if(val_str.equals("1005")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                    } else if(val_str.equals("1006")){
                        // Code 1006 is the only one shown as a dialog rather than a toast.
                        TravelManager.showErrorDialog(this, getString(R.string.pass_no_access));
                    } else if(val_str.equals("1007")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1007));
                    } else {
                        // Any code not listed falls back to the generic send-error toast.
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
                    }
                } catch (JSONException e) {
                    // A malformed error reply is only printed; the user sees no message.
                    e.printStackTrace();
                }
            }

            // Clearing the value marks this reply as handled.
            statModel.getLoadData().setValue(null);
        });

        statModel.getTravelData().observe(this, result -> {
            if (result == null || result.equals(""))
                return;

            if (!result.contains("result")) {
                Gson gson = new Gson();

                // A TypeToken is needed because Gson cannot recover the list's element type from
                // an erased ArrayList class.
                java.lang.reflect.Type type = new TypeToken<ArrayList<TravelManager.LoadTravel>>() {}.getType();

                ArrayList<TravelManager.LoadTravel> loadTravels = gson.fromJson(result, type);

                // For every downloaded travel whose id equals the current travel's site id, a
                // track load starts for a one-element list, so duplicate ids start duplicate
                // loads.
                if (loadTravels != null && loadTravels.size() != 0) {
                    for (TravelManager.LoadTravel loadTravel : loadTravels) {
                        if (loadTravel.id == getCurTravel().getSiteId()) {
                            ArrayList<TravelManager.Travel> travels = new ArrayList<>();
                            travels.add(getCurTravel());
                            statModel.loadTrack(travels, travelManager);
                        }
                    }
                }
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // This branch reads the first element directly as an object, whereas the
                    // load-data handler re-parses its string form.
                    JSONObject jresult = jsonArray.getJSONObject(0);

                    String val_str = jresult.getString("result");

                    if(val_str.equals("1001")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
                    } else if(val_str.equals("1002")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
                    } else if(val_str.equals("1003")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
                    } else if(val_str.equals("1004")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                    } else if(val_str.equals("1005")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                    } else if(val_str.equals("1006")){
                        TravelManager.showErrorDialog(this, getString(R.string.pass_no_access));
                    } else if(val_str.equals("1007")){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1007));
                    } else {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the error branch turns the progress signal off here; on success the signal
                // stays as it was.
                if (statModel != null) {
                    statModel.getTaskStart().setValue(false);
                }
            }

            statModel.getTravelData().setValue(null);
        });

        // Receives true once a folder migration finishes, and false when this handler resets it.
        statModel.getUpdateFolder().observe(this, result -> {
            if (result){
                // Removing the flag stops the folder question from being shown on the next launch;
                // commit writes it synchronously.
                settings.edit().remove("map_folder_update_dialog").commit();
                // The current travel is re-read from the manager and pushed into the ViewModel
                // before the manager is refreshed.
                currentTravel = travelManager.getCurrentTravel();
                statModel.setCurrentTravel(currentTravel);
                statModel.updateTravelManager();
                statModel.getTaskStart().setValue(false);
                statModel.getUpdateFolder().setValue(false);
                invalidate(true);
            }
        });

        // Receives the result list of a track load; null is both "nothing yet" and the reset
        // value.
        statModel.getTrackData().observe(this, result -> {
            if (result == null)
                return;
            // An empty list shows the completion toast, and any non-empty list shows the
            // send-error toast.
            if (result != null && result.size() == 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.notify_load_track_complete));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
            }

            // The cached travel list, the manager and the menu adapter are all cleared before
            // stats and points are reloaded.
            travelsList.clear();
            travelManager.invalidate();
            menuAdapter.invalidate();

            if (statModel != null && getCurTravel() != null) {
                statModel.loadTravelStat(getCurTravel().getId());
                statModel.loadPoints(getCurTravel().getId());
            }

            // Passes false, where the other observers pass true to invalidate.
            invalidate(false);

            statModel.getTrackData().setValue(null);
        });

        Logger.i("LGTA_MainScreen", "activity onCreate", true);

        is_oncreate = true;

        // получим Intent, из которого нам пришли данные
        Intent mainIntent = null;
        Bundle extras = null;
        // Reading the launching intent is guarded so that a missing intent only logs and leaves
        // extras null.
        try {
            mainIntent = getIntent();
            extras = mainIntent.getExtras();
        } catch (NullPointerException e) {
            Logger.e("LGTA_MainScreen", "", e, false);
        }

        if (extras != null)
            try {
                // Bundle.getString returns null when "event" is absent, and the resulting
                // NullPointerException from equals is caught and logged.
                String value = extras.getString("event");
                if (value.equals("no_gps_intent")) {
                    checkGps(true, 0);
                } else if (value.equals("start_properties_intent")) {
                    StartPropertiesActivity(true); // start properties activity and close this activity after finish
                }
            } catch (NullPointerException e) {
                // there is no value with name "event"
                Logger.e("LGTA_MainScreen", "", e, false);
            }
        // check bundle for widget data

        is_widget_photo = false;

        if (extras != null)
            try {
                // getBoolean gives false when the key is missing, so the catch below is only a
                // guard.
                boolean value = extras.getBoolean("widget_photo");
                is_widget_photo = value;
            } catch (NullPointerException e) {
                Logger.e("LGTA_MainScreen", "", e, false);
            }

        SetButtonCreatePoint();
        SetButtonTextPoint();
        SetButtonPhotoPoint();

        // The sync worker is configured from the same settings object read above.
        TravelParamsActivity.initSyncWorker(this, settings);

        String[] fixpoints_array = getResources().getStringArray(R.array.fixvariants);
        String fixPoints = settings.getString("pref_fixpoints", "");

        // The default is written only while the preference is empty, so a value the user already
        // chose is kept.
        if (fixPoints == null || fixPoints.equals("")) {
            try {
                // only store the default when the fix variants array has an entry at index 2
                String fixVariant = fixpoints_array[2];

                settings_editor.putString("pref_fixpoints", "2");
                settings_editor.commit();
            } catch (IndexOutOfBoundsException ignored) {
            }
        }


        // check updates

        if (settings.getBoolean("update_available", false)) {
            Logger.i("LGTA_MainScreen", "update available", true);
            // the update message is hidden until update_timestamp is reached

            Long update_timestamp = settings.getLong("update_timestamp", 0L);

            // A zero timestamp or one already in the past shows the update prompt; a future
            // timestamp hides it and logs that date instead.
            if ((update_timestamp == 0) || (update_timestamp <= System.currentTimeMillis())) {
                Logger.i("LGTA_MainScreen", "Show update message", true);
                // retrieving version info from shared prefs

                String update_params = settings.getString("update_params", "");


                if (update_params == null || update_params.equals("")) {
                    Logger.i("LGTA_MainScreen", "update params are empty", true);
                } else
                    try {
                        // The stored value is split on "|" into three parts, for example
                        // "2.1|x|500" gives label "2.1", second argument "x" and the Long 500;
                        // fewer parts raise the caught ArrayIndexOutOfBoundsException.
                        String[] params_array = update_params.split("\\|");

                        Updater.create_ask_dlg(this, 3, getString(R.string.new_version)
                                        + " " + params_array[0], getPackageName(),
                                settings.getString("prefs_app_folder", ""), params_array[1], Long.valueOf(params_array[2]), true, 0);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // update params fault
                        Logger.e("LGTA_MainScreen", "", e, true);
                    }
            } else {
                Logger.i("LGTA_MainScreen", "Hide update message since  "
                        + (new SimpleDateFormat("dd.MM.yyyy").format(update_timestamp)), true);
            }
        }

        // check for changes

        if (settings.getBoolean("show_update_changes", false)) {

            // The changelog string resource is looked up by version name with dots replaced, so
            // "3.2.1" reads "ver_3_2_1".
            String vername = CustomTools.get_version_name(this);

            ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg, 0,
                    "" + vername,
                    CustomTools.get_string(this, "ver_" + vername.replace(".", "_")));
            // turn off the changes dialog
            settings_editor.putBoolean("show_update_changes", false);
            // Clearing the flag after showing the dialog means the changelog appears once per flag
            // set.
            settings_editor.commit();
        }

        // A non-empty "finish_travels" preference triggers a one-time FinishTravelService run that
        // waits for a connected network.
        if (settings.getString("finish_travels", "").length() != 0) {
            // run FinishTravelService once a network connection is available
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest compressionWork =
                    new OneTimeWorkRequest.Builder(FinishTravelService.class)
                            .setConstraints(constraints)
                            .build();

            // cancelAllWork cancels every pending WorkManager request of the app, not only earlier
            // FinishTravelService runs, before the new request is queued.
            WorkManager
                    .getInstance()
                    .cancelAllWork();
            WorkManager
                    .getInstance()
                    .enqueue(compressionWork);
        }

        // The pager is built after pagerPosition has been restored from saved state.
        initViewPager();

        // This is the first stats and points load; later reloads come from the observers above.
        if (getCurTravel() != null) {
            statModel.loadTravelStat(getCurTravel().getId());
            statModel.loadPoints(getCurTravel().getId());
        }

        // The folder question is shown only while "map_folder_update_dialog" is set, and the
        // update-folder observer removes that flag after a migration.
        if (settings.getBoolean("map_folder_update_dialog", false)) {
            String old_app_folder = settings.getString("prefs_app_folder", "");
            String old_maps_online = settings.getString("pref_map_folder", "");
            String old_mapsforge_folder = settings.getString("pref_mapsforge_folder", "");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_title)
                    .setMessage(getString(R.string.update_folder_message, "\n\n" + old_app_folder + "\n" + old_maps_online + "\n"
                            + old_mapsforge_folder + "\n\n"))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (arg0, arg1) -> {
                        // Choosing yes shows the progress dialog and starts the migration with the
                        // current folder paths; the old app folder is passed both as the first and
                        // last argument, and completion arrives through the update-folder
                        // observer.
                        statModel.getTaskStart().setValue(true);
                        statModel.updateFolder(old_app_folder, old_maps_online, old_mapsforge_folder, old_app_folder);
                    })
                    .setNegativeButton(R.string.no, (arg0, arg1) -> settings.getBoolean("map_folder_update_dialog", false))
                    .show();

        }
    }

	/*
	 * Runs the main tracker screen: it wires the buttons for the three point types, the travel edit
	 * and share actions and the login entry, and reacts to TravelManager updates as its listener. A
	 * text point starts in NewPointNameDlg. If the GPS service is already running, the entered name,
	 * description and icon go to it by broadcast. If not, the point is made here, with the way it gets
	 * its location chosen by the "pref_fix_type" setting. Most actions first need the storage
	 * permission, and getTravelManager creates and caches the TravelManager only once that permission
	 * is granted.
	 */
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
            PermissionActivity.startForResult((AppCompatActivity) this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.WRITE_REQUEST);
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
                startActivityForResult(intent, MainFragment.NEW_TRAVEL_REQUEST);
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

	/*
	 * Main screen activity that connects to the shared travel manager, tells the GPS service when the
	 * screen is shown or hidden, and starts creating track points. A point request goes through
	 * MakePoint: it checks permissions and state, reads the GPS status, and then either creates the
	 * point at once or looks for coordinates through GPS, a saved lost-signal fix, the network
	 * provider, the LBS fallback or a map picker. A point still waiting for a fix when the activity
	 * pauses is saved with a timestamp in onPause. onResume reloads it and keeps waiting if it is
	 * under ten minutes old. onConfigurationChanged rebuilds the whole layout and its observers, so
	 * view state must not be kept only in the old views.
	 */
    @Override
    public void onResume() {

        // Travel setup runs only with write storage permission and only while travelManager is
        // still null, so later resumes reuse the same manager and listener.
        Logger.i("LGTA_MainScreen", "onResume", false);
        toolbar.setTitle("");
        if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (travelManager == null) {
                travelManager = App_Application.getInstance().getTravelManager();
                if (travelManager != null) {
                    travelManager.addOnUpdateTravelListener(this);
                }
                // A result of 0 means the travel database opened; any other result, or a missing
                // manager, shows a blocking dialog that finishes the activity.
                if (travelManager != null && travelManager.getResult() == 0) {
                    Logger.setFilePath(travelManager.getCurrentTravelPath() +"/Log");
                    Logger.setTravelParams(travelManager.createTechLog());
                    currentTravel = travelManager.getCurrentTravel();
                } else {
                    new AlertDialog.Builder(LiveGPSTracker.this)
                            .setCancelable(false)
                            .setTitle(getText(R.string.external_gps_alert_title))
                            .setMessage(getString(R.string.database_init_error))
                            .setPositiveButton(getText(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                }
                // Runs on both branches, so the screen is refreshed even after the database error
                // dialog has been shown.
                invalidate(true);
            }
        }
        // The stored default is "1"; any mismatch with lang_pref recreates the activity so the new
        // locale is applied.
        if (!settings.getString("pref_language", "1").equals(String.valueOf(this.lang_pref))) {
            recreate();
        }
        // Send intent about start activity
        if (!is_oncreate) {
            // The started broadcast and keep-screen-on are used only while the GPS service runs;
            // onPause sends the matching stopped broadcast and clears the flag.
            if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                Intent i = new Intent();
                i.setAction("activity_started_intent");
                sendBroadcast(i);
                Logger.v("LGTA_MainScreen", "send ACTIVITY_STARTED_INTENT", false);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Flag is cleared first so the widget photo point is started only once, and
        // is_close_after_point marks that this point came from the widget.
        if (!ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && this.is_widget_photo) {
            this.is_widget_photo = false;
            this.is_close_after_point = true;
            this.MakePoint(2);
        }
        // Resume creating a point saved before the activity was paused
        point = loadTempPoint();
        if (point != null) {
            if (ls == null) {
                ls = new LocationService(this);
            }
            if (!ls.isStarted()) {
                ls.start();
            }
            Logger.i("LGTA_MainScreen", "Resume creating point", true);
            // 10 * 60 * 1000 = 600000 ms. A point saved at pause and resumed 4 minutes later
            // (240000 ms) keeps waiting; after 12 minutes (720000 ms) continueSearch is called
            // instead.
            long timeout = 10 * 60 * 1000; //10 min
            long now = System.currentTimeMillis();
            if ((now - point.date) < timeout) {
                showProgressDialog(point.fileName, point.name, point.desc, point.icon, point.type);
                if (ls!=null){
                    if (!ls.isStarted()){
                        ls.start();
                    }
                }
                // The first fix creates the offline point, stops location updates and closes the
                // progress dialog.
                ls.addLocationListener(new LocationService.OnLocationListener() {
                    @Override
                    public void OnChangeLocation(Location loc) {
                        Logger.i("LGTA_MainScreen", "Gps time point location founded. Create point.", true);
                        travelManager.createOfflinePoint(loc,
                                point.fileName, point.name, point.desc, point.icon, point.type+1);
                        if (ls!=null) {
                            if (ls.isStarted()) {
                                ls.stop();
                            }
                        }
                        if (myDialog!=null) {
                            myDialog.dismiss();
                        }
                        // Points other than photo points are sent at once unless the trip send
                        // type is 3. Photo points follow prefs_point: "0" always sends, "1" sends
                        // only when the connectivity status is 1, and any other value does not
                        // send.
                        if (point.type != 2) {
                            if (travelManager.getCurrentTravel().getSendType() != 3){
                                sendButtonClick();
                            }
                        } else {
                            if (travelManager.getCurrentTravel().getSendType() != 3){
                                if (settings.getString("prefs_point", "0").equals("0")){
                                    //Send data
                                    sendButtonClick();
                                }else if (settings.getString("prefs_point", "0").equals("1")) {
                                    int connectionStatus = NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext());
                                    if (connectionStatus == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI){
                                        //Send data
                                        sendButtonClick();
                                    }
                                }
                            }
                        }
                        // Clearing both the field and the stored copy stops the next onResume from
                        // resuming the same point again.
                        point = null;
                        removeTempPoint();
                    }
                });
            } else {
                continueSearch();
            }
        }
        // Runs on every resume, after any pending point has been restored.
        firstRunDialog();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.v("LGTA_MainScreen", "onPause", false);
        // Send intent about stop activity
        if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            Intent i = new Intent();
            i.setAction("activity_stoped_intent");
            sendBroadcast(i);
            Logger.v("LiveGPSTracker", "send ACTIVITY_STOPED_INTENT", false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        is_oncreate = false;
        // Stops location updates while hidden; a pending point is resumed and the service started
        // again in onResume.
        if (ls!=null) if (ls.isStarted()) {
            ls.stop();
        }
        if (myDialog != null){
            if (myDialog.isShowing()) {
                myDialog.dismiss();
                if (point != null){
                    // Refreshing the timestamp makes the ten minute limit in onResume count from
                    // this pause, not from when the point was first requested.
                    point.date = System.currentTimeMillis();
                    saveTempPoint(point);
                }
            }
        }

        if (warningDialog != null) {
            if (warningDialog.isShowing()) {
                warningDialog.dismiss();
            }
        }
        if (contDlg != null) {
            if (contDlg.isShowing()) {
                contDlg.dismiss();
            }
        }
        if (dlg != null) {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        }
        // Dismissing the dialogs before this keeps them from staying attached to a paused window.
        try {
            unregisterReceiver(fromServiceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the track data task only if it has not finished, so a completed task is left as
        // it is.
        if (checkTrackData != null) {
            if (checkTrackData.getStatus() != AsyncTask.Status.FINISHED) {
                checkTrackData.cancel(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Both the activity and the application context get the locale, and lang_pref keeps the
        // index for the check in onResume.
        lang_pref = com.app.LiveGPSTracker.app.Commons.initLocale(this);
        com.app.LiveGPSTracker.app.Commons.initLocale(getApplicationContext());

        // The layout is inflated again here, so views, point buttons and the pager must all be
        // bound again before use.
        setContentView(R.layout.main_port);

        initViews();
        this.SetButtonCreatePoint();
        this.SetButtonTextPoint();
        this.SetButtonPhotoPoint();
        initViewPager();

        if (statModel != null){
            syncWorkerId=statModel.getSyncId();
        }
        // The sync work is observed again against the new layout; on SUCCEEDED the progress dialog
        // is closed, the screen refreshed and the id cleared.
        if (syncWorkerId != null) {
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(syncWorkerId)
                    .observe(this, workInfo -> {
                        if ((workInfo != null) && (workInfo.getState() != null) && (workInfo.getState() == WorkInfo.State.SUCCEEDED)) {
                            if ((syncProgress != null) && syncProgress.isShowing()) {
                                // Dismiss can throw if the dialog's window is no longer attached,
                                // so the exception is swallowed.
                                try {
                                    syncProgress.dismiss();
                                } catch (Exception e) {
                                }
                            }
                            invalidate(true);
                            syncWorkerId=null;
                        }
                    });
        }

        // A point dialog showing during the rebuild is closed and the external photo flow is run
        // again for the new layout.
        if (this.point_dlg != null) {
            if (this.point_dlg.isShowing()) {
                this.point_dlg.dismiss();
                this.onExternalPhotoTaken();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks for write storage permission through PermissionActivity with request code 1001.
     */
    public void requestWritePermission() {
        String[] permissionsArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionActivity.startForResult(LiveGPSTracker.this,permissionsArray,MainFragment.WRITE_REQUEST);
    }

    /**
     * Request codes are 1012, 1013 and 1014 for point types 0, 1 and 2; any other type uses 0.
     */
    private void MakePoint(int point_type) {
        int permission_request = 0;
        if (point_type == 0) {
            permission_request = 1012;
        }
        if (point_type == 1) {
            permission_request = 1013;
        }
        if (point_type == 2) {
            permission_request = 1014;
        }
        //check permissions
        boolean need_permission=true;
        String[] permissionsArray=null;
        // Photo points (type 2) also need CAMERA; all types need write storage and fine location,
        // and a request asks for the whole set.
        if (point_type == 2){
            if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)||
                !CustomTools.check_permission(getApplicationContext(), Manifest.permission.CAMERA)||
                !CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                need_permission=true;
                permissionsArray= new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
            }
            else {
                need_permission=false;
            }
        }
        else{
            if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)||
                    !CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                need_permission=true;
                permissionsArray= new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION};
            }
            else {
                need_permission=false;
            }
        }
        //Require permission
        if (need_permission){
            PermissionActivity.startForResult(LiveGPSTracker.this, permissionsArray, permission_request);
        }
        else{
            // No point is created while a trip update is syncing; only a toast is shown.
            if (settings.getBoolean("trip_current_update", false)){
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.sync_message));
                return;
            }
            if (travelManager.getCurrentTravel() == null) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_epsent2));
                return;
            }
            // A travel whose active value is 1 gets the finish dialog from MainFragment instead of
            // a new point.
            if (travelManager.getCurrentTravel().getActive() == 1){
                MainFragment.showFinishDialog(this, travelManager, settings, false);
                return;
            }

            String gps_status = "";

            MainFragment fragment = null;
            // Status comes from the main fragment when it exists; without a fragment it is taken
            // as red.
            if (adapterViewPager != null){
                fragment = adapterViewPager.getMainFragment();
            }
            if (fragment!=null){
                gps_status = fragment.getGpsState();
            }
            else{
                gps_status = "gps_state_red";
            }
            // An empty status from the fragment is decided by whether the GPS service is running:
            // green if it runs, red if not.
            if (gps_status.length()==0){
                if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    gps_status = "gps_state_green";
                }
                else{
                    gps_status = "gps_state_red";
                }
            }
            // Red needs Play Services and enabled GPS; the fresh location service is started, and
            // pref_fix_save decides between creating the point directly and showing the photo
            // coordinate chooser.
            if (gps_status.equals("gps_state_red")) {
                if (LocationService.checkPlayServices(getApplicationContext())) {
                    ls = new LocationService(this);
                    if (ls.isGPSEnabled()) {
                        Logger.v("LGTA_MainScreen", "Start Location service", false);
                        ls.start();
                        if (!(settings.getBoolean("pref_fix_save", false))) {
                            this.GetPhotoCoordsChooser(point_type);
                        } else {
                            this.CreatePoint(point_type, 1);
                        }
                    } else {
                        this.checkGps(false, 0);
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.play_service_warning));
                }
            }
            // Green creates the point at once with the second argument 1; the lost-signal path
            // below passes 0.
            if (gps_status.equals("gps_state_green")) {
                this.CreatePoint(point_type, 1);
            } else if (gps_status.equals("gps_state_yellow")) {
                if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    // A lost-signal fix younger than 30 minutes (30 * 60 * 1000 = 1800000 ms) is
                    // used when both saved coordinates are non-empty and not "0.0"; otherwise the
                    // chooser is shown.
                    long ltime = settings.getLong("lostsignaltime", 0);
                    String slat = "";
                    String slon = "";
                    if (ltime > 0) {
                        if ((System.currentTimeMillis() - ltime) < 30*60*1000) {
                            try {
                                slat = settings.getString("lostlat", "");
                                slon = settings.getString("lostlon", "");
                            } catch (NullPointerException e) {
                                Logger.e("LGTA_MainScreen", "", e, true);
                            }
                            if ((slat == null) || (slon == null) || (slat.equals("")) || (slon.equals("")) || slat.equals("0.0") || slon.equals("0.0")) {
                                this.GetCoordsChooser(point_type);
                            } else {
                                this.CreatePoint(point_type, 0);
                            }
                        } else {
                            // For an older fix, pref_fixpoints is an index into the fixvariants
                            // array, and an empty setting means index 2.
                            String[] fixVariants = getResources().getStringArray(R.array.fixvariants);
                            String fvariant = settings.getString("pref_fixpoints", "");
                            if ((fvariant == null) || (fvariant.equals(""))) {
                                fvariant = "";
                                try {
                                    fvariant = fixVariants[2];
                                } catch (IndexOutOfBoundsException e) {
                                }
                            } else {
                                try {
                                    fvariant = fixVariants[Integer.valueOf(fvariant)];
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    fvariant = fixVariants[Integer.valueOf(2).intValue()];
                                    settings.edit().putString("pref_fixpoints", "2").commit();
                                }
                            }
                            try {
                                // Entry 0 uses the network/LBS lookup (or a no-network dialog),
                                // entry 1 the map picker, and entry 2 the coordinate chooser.
                                if (fvariant.equalsIgnoreCase(fixVariants[0])) {
                                    if (CustomTools.haveNetworkConnection(LiveGPSTracker.this, "LGTA_MainScreen")) {
                                        this.GetCoordsFromLBS(point_type);
                                    } else {
                                        this.NotNetworkConnectionDlg(point_type);
                                    }
                                } else if (fvariant.equalsIgnoreCase(fixVariants[1])) {
                                    this.GetCoordFromMap(point_type);
                                } else if (fvariant.equalsIgnoreCase(fixVariants[2])) {
                                    this.GetCoordsChooser(point_type);
                                }
                            } catch (IndexOutOfBoundsException e) {
                                Logger.e("LGTA_MainScreen", "", e, true);
                            }
                        }

                    } else {
                        // With no lost-signal time stored (0), the chooser is shown directly.
                        this.GetCoordsChooser(point_type);
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.gpsservice_not_started));
                }
            }
        }
    }
    /**
     * With the network provider off, checkGps is called with mode 1 instead. Otherwise a network
     * fix is requested, and a 15 second timer falls back to the LBS task if none arrives.
     */
    private void GetCoordsFromLBS(final int point_type) {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkProviderEnabled = lm
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isNetworkProviderEnabled) {
            this.checkGps(false, 1);
        } else {

            NetworkLocationListener network_locationlistener = new NetworkLocationListener(point_type);

            // If no network fix arrives within 15 s, fall back to the LBS lookup
            if (timer_lbs_update_check == null) {
                timer_lbs_update_check = new Timer();
                timer_lbs_update_check.schedule(new TimerTask() {
                    // Runs on the timer thread. It first stops network updates and clears the
                    // timer field, so a later call can schedule a new fallback.
                    @Override
                    public void run() {
                        Logger.i("LGTA_MainScreen", "sendViaLBSYandex", false);
                        lm.removeUpdates(network_locationlistener);
                        Timer finishedTimer = timer_lbs_update_check;
                        timer_lbs_update_check = null;
                        if (finishedTimer != null) {
                            finishedTimer.cancel();
                        }
                        TelephonyManager telephonyManager = null;
                        PackageManager packageManager = getPackageManager();
                        // A telephony manager is used only when the device has telephony. With
                        // network but no telephony, nothing further happens here.
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        }
                        boolean is_network_connection = CustomTools.haveNetworkConnection(LiveGPSTracker.this, "LGTA_MainScreen");
                        if ((telephonyManager != null) && is_network_connection) {
                            GetYandexLBSCoordinatesTask lbs_coords_task = new GetYandexLBSCoordinatesTask(LiveGPSTracker.this, telephonyManager, point_type);
                            lbs_coords_task.execute();
                        } else if (!is_network_connection) {
                            // The toast needs the UI thread because this code runs on the timer
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.tracker_fixpointvariants_error_notinternet) + "\n" + getString(R.string.tracker_fixpointvariants_error_lbs_fail));
                                }
                            });
                        }
                    }
                }, 15000);
            }
            // Updates are requested with zero minimum time and distance, and only when fine or
            // coarse location is granted; the timer is already scheduled either way.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        network_locationlistener);
            }
        }
    }
    /**
     * Opens the map screen with the point type as an extra; the chosen point comes back under
     * request code 10005.
     */
    private void GetCoordFromMap(int point_type) {
        Intent map = new Intent(LiveGPSTracker.this,
                Activity_Map.class);
        map.putExtra("point_type", point_type);
        startActivityForResult(map, 10005);
    }

	/*
	 * Main screen activity that acts on results returned from other activities, chosen by request
	 * code: photo capture, permission screens, policy and login screens, travel selection, storage
	 * folder changes and map point placement. Most permission codes check the needed permissions again
	 * and then, one second later, click the button that started the request, so the user's first
	 * action goes ahead. Travel changes all go through the shared TravelManager: it is obtained or
	 * invalidated, the current travel is read again, the Logger is pointed at that travel's Log
	 * folder, StatModel reloads points and statistics, and invalidate(...) redraws the screen.
	 * SharedPreferences hold per-travel counters and the new_travel flag, which are reset whenever the
	 * current travel changes. Point fields are filled before a point flow starts and are read when its
	 * result comes back.
	 */
    /**
     * Every request code is handled in one switch; several branches read data without a null
     * check, so those callers must return an Intent.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Logger.v("LGTA_MainScreen", "OnActivityResult", false);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Photo result; the location service must run so that the point can get a position.
            case 0: //Фотка сделана

                if (resultCode == RESULT_OK) {
                    // The LocationService is created lazily and shared with the cancel branch
                    // below, which stops it.
                    if (ls == null) {
                        ls = new LocationService(LiveGPSTracker.this);
                    }
                    if (!ls.isStarted()) {
                        ls.start();
                    }
                    // The stored value "0" sends the flow to onExternalPhotoTaken(); any other
                    // value passes the returned Intent to onPhotoTaken(data).
                    if (settings.getString("pref_photo_create", "0").equals("0"))
                        onExternalPhotoTaken();
                    else onPhotoTaken(data);
                } else {
                    Logger.i("LGTA_MainScreen", "User cancelled", false);
                    CustomTools.ShowToast(this, getText(R.string.tracker_point_cancel).toString());
                    // A cancelled photo is announced with the cancel_point_intent broadcast so
                    // other components can drop the pending point.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("cancel_point_intent");
                    sendBroadcast(broadcastIntent);
                    if (ls != null) if (ls.isStarted()) ls.stop();
                    if(is_close_after_point) finish();
                }
                break;

            case MainFragment.WRITE_REQUEST: //Старт
                // Storage permission is checked again because the user may have declined it on the
                // permission screen.
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    travelManager = App_Application.getInstance().getTravelManager();
                    if (travelManager != null) travelManager.addOnUpdateTravelListener(this);
                    // A non-zero getResult() is treated as a database start failure; the dialog
                    // cannot be dismissed without OK, and OK closes the activity.
                    if ((travelManager != null) && travelManager.getResult() != 0) {
                        new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(getText(R.string.external_gps_alert_title))
                                .setMessage(getString(R.string.database_init_error))
                                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();
                    } else {
                        // On success the permission broadcast goes out, and logging is then tied
                        // to the current travel's Log folder with its technical parameters.
                        sendBroadcast(new Intent("com.app.LiveGPSTracker.permission"));
                        Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                        Logger.setTravelParams(travelManager.createTechLog());
                        currentTravel = travelManager.getCurrentTravel();
                        if (statModel != null && currentTravel != null) {
                            statModel.loadPoints(currentTravel.getId());
                            statModel.loadTravelStat(currentTravel.getId());
                        }
                    }
                    // The screen is redrawn in both branches, even when the error dialog is
                    // showing.
                    invalidate(true);
                }
                break;

            case MainFragment.START_TRAVEL_REQUEST:
                // This branch needs both storage and fine location, because it starts travel
                // recording.
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    invalidate(false);
                    // The begin button is clicked one second later through the MainFragment held
                    // by the pager adapter; nothing happens if the adapter or fragment is not
                    // there yet.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (adapterViewPager != null) {
                                MainFragment mainFragment = adapterViewPager.getMainFragment();
                                if (mainFragment != null) mainFragment.beginTravelButton.callOnClick();
                            }
                        }
                    }, 1000);
                }
                break;

            case MainFragment.CREATE_TRAVEL_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (adapterViewPager != null) MainFragment.newTravel(LiveGPSTracker.this);
                        }
                    }, 1000);
                }
                break;
            case MainFragment.START_AND_GO_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    // new_travel is committed as false before startNewTravel() runs one second
                    // later.
                    settings.edit().putBoolean("new_travel", false).commit();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            startNewTravel();
                        }
                    }, 1000);
                }
                break;
            case MainFragment.LOAD_TRAVELS_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Codes 1008 to 1014 each click the button whose action asked for the
                            // permission; 1014 also needs the camera permission because it takes a
                            // photo point.
                            loadButton.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case MainFragment.SEND_TRAVELS_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            sendButton.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case MainFragment.FILE_OPEN_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (adapterViewPager != null) {
                                StatFragment statFragment = adapterViewPager.getStatFragment();
                                if (statFragment != null) statFragment.shareButton.callOnClick();
                            }
                        }
                    }, 1000);
                }
                break;
            case MainFragment.PHOTO_OPEN_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (adapterViewPager != null) {
                                PointFragment pointFragment = adapterViewPager.getPointFragment();
                                if (pointFragment != null) pointFragment.addButton.callOnClick();
                            }
                        }
                    }, 1000);
                }
                break;
            case MainFragment.TPOINT_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            btnCreatePoint.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case MainFragment.TTPOINT_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            btnTextPoint.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case MainFragment.PPOINT_REQUEST:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && CustomTools.check_permission(getApplicationContext(), Manifest.permission.CAMERA) && (CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            btnPhotoPoint.callOnClick();
                        }
                    }, 1000);
                }
                break;
            case MainFragment.NEW_TRAVEL_REQUEST:
                if (resultCode == RESULT_OK) {
                    // isold is the negation of the mode extra, so mode false keeps the
                    // TravelManager's own current travel and mode true takes the menu's selected
                    // travel.
                    boolean isold = !data.getExtras().getBoolean("mode");

                    if (travelManager != null) {
                        // The previous travel id is read before invalidate() so that a real change
                        // of travel can be detected below.
                        int prevTravelId = travelManager.getCurrentTravel().getId();
                        Logger.v("LGTA_MainScreen", "Prev current travel id = " + prevTravelId, false);
                        travelManager.invalidate();
                        if (menuAdapter != null) {
                            if (isold) {
                                currentTravel = travelManager.getCurrentTravel();
                                statModel.setCurrentTravel(currentTravel);
                            } else {
                                currentTravel = travelManager.getTravelById(menuAdapter.getSelectedItem());
                                statModel.setCurrentTravel(currentTravel);
                            }
                        }
                        // currentTravel is only set inside the menuAdapter check, so reloading
                        // here uses whatever travel was current before when the adapter is null.
                        if (statModel != null) {
                            statModel.loadPoints(currentTravel.getId());
                            statModel.loadTravelStat(currentTravel.getId());
                        }
                        Logger.v("LGTA_MainScreen", "New current travel id = " + travelManager.getCurrentTravel().getId(), false);
                        // Counters are reset when isold is true or the id changed; for example,
                        // previous id 5 and selected id 7 resets, while mode true with the same id
                        // 5 leaves them alone.
                        if (isold || (prevTravelId != travelManager.getCurrentTravel().getId())) {
                            TravelManager.TravelStatInfo travelStatInfo = travelManager.getTravelInfoById(travelManager.getCurrentTravel().getId());
                            Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                            Logger.setTravelParams(travelManager.createTechLog());
                            if (travelStatInfo != null) {
                                // The int cast runs before the division by 60, so a stored time
                                // way of 3600 becomes 60 under allwaytime.
                                settings_editor.putInt("allwaytime", (int) travelStatInfo.getTimeWay() / 60);
                                settings_editor.putInt("allwaydistance", (int) travelStatInfo.getDistanceWay());
                                settings_editor.commit();
                            }
                            // The local counters, last send status and last coordinates belong to
                            // one travel, so they start from zero for the newly current travel.
                            settings_editor.putInt("localwaytime", 0);
                            settings_editor.putInt("localwaydistance", 0);
                            settings_editor.putString("send_msg", getString(R.string.no_send_travel));
                            settings_editor.putString("send_time", "00:00");
                            settings_editor.putLong("timemillies", 0);
                            settings_editor.putInt("send_textcount", 0);
                            settings_editor.putInt("send_photocount", 0);
                            settings_editor.putString("lostlat", "");
                            settings_editor.putString("lostlon", "");
                            // new_travel is true only when the current travel has no recorded data
                            // yet.
                            if (!travelManager.getCurrentTravel().isDataPresent())
                                settings_editor.putBoolean("new_travel", true);
                            else settings_editor.putBoolean("new_travel", false);
                            settings_editor.commit();
                        }
                        // The isgo extra overrides the flag above and forces new_travel to false
                        // after the reset.
                        if (data.getExtras().getBoolean("isgo", false))
                            settings.edit().putBoolean("new_travel", false).commit();
                        invalidate(isold);
                    }
                }
                break;
            // Code 9000 runs the policy check, which reports back under 6001.
            case REQUEST_FIRST_RUN:
                Commons.checkPolicy(this, REQUEST_FIRST_RUN_POLICY);
                break;
            case REQUEST_FIRST_RUN_POLICY:
                // Runtime permissions exist only from API 23, so older systems skip the request;
                // its result comes back as 10000.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (!permShowLater) PermissionActivity.startForResult(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            FIRST_PERMISSION);
                }
                break;
            case 9001:
                if (is_widget_photo) {
                    MakePoint(2);
                }
                break;
            case LOGIN_POLICY_REQUEST:
                // Login starts only after the policy has been accepted.
                if (Commons.isPolicy(this)) {
                    startLogin();
                }
                break;

            // Same as 1001, except that a null TravelManager is also shown as a start failure and
            // no permission broadcast is sent.
            case FIRST_PERMISSION:
                if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    travelManager = App_Application.getInstance().getTravelManager();
                    if (travelManager != null) travelManager.addOnUpdateTravelListener(this);
                    if ((travelManager == null) || (travelManager.getResult() != 0)) {
                        new AlertDialog.Builder(LiveGPSTracker.this)
                                .setCancelable(false)
                                .setTitle(getText(R.string.external_gps_alert_title))
                                .setMessage(getString(R.string.database_init_error))
                                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();
                    } else {
                        Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                        Logger.setTravelParams(travelManager.createTechLog());
                        currentTravel = travelManager.getCurrentTravel();
                        if (statModel != null && currentTravel != null) {
                            statModel.loadPoints(currentTravel.getId());
                            statModel.loadTravelStat(currentTravel.getId());
                        }
                    }
                    invalidate(true);
                }
                break;

            case 3001: //Логин
                Logger.v("LGTA_MainScreen", "Login form back request started", false);
                // The account label and button text follow whether a login is stored, and they are
                // updated even without storage permission.
                if (!settings.getString("pref_lgt_login", "").equals("")) {
                    accountText.setText(getString(R.string.account_text) + " " + settings.getString("pref_lgt_login", ""));
                    loginButton.setText(getString(R.string.login_button));
                } else {
                    accountText.setText(getString(R.string.no_account_text));
                    loginButton.setText(getString(R.string.auth_button));
                }
                // Syncing travels needs storage; without it the branch below only refreshes the
                // travel list that is already loaded.
                if (CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (travelManager != null) {
                        Logger.v("LGTA_MainScreen", "Check login change", false);
                        // The old login is kept and passed to firstLoadTravels so that loading can
                        // tell which account the travels came from.
                        String oldlogin = login;
                        login = settings.getString("pref_lgt_login", "");
                        if (!login.equals(oldlogin)) {
                            Logger.v("LGTA_MainScreen", "Login was changed. Start sync travels", false);
                            // After an account change the last send status and last coordinates
                            // are cleared before the TravelManager is invalidated.
                            settings_editor.putString("send_msg", getString(R.string.no_send_travel));
                            settings_editor.putString("send_time", "00:00");
                            settings_editor.putLong("timemillies", 0);
                            settings_editor.putString("lostlat", "");
                            settings_editor.putString("lostlon", "");
                            settings_editor.commit();
                            travelManager.invalidate();
                            currentTravel = travelManager.getCurrentTravel();

                            if (!travelManager.getCurrentTravel().isDataPresent()) {
                                settings_editor.putBoolean("new_travel", true);
                            } else settings_editor.putBoolean("new_travel", false);
                            settings_editor.commit();
                            Logger.setFilePath(travelManager.getCurrentTravelPath() + "/Log");
                            Logger.setTravelParams(travelManager.createTechLog());
                            // With an empty login nothing is loaded and only the screen is
                            // redrawn; otherwise the second argument tells firstLoadTravels
                            // whether a sync is needed.
                            if (travelManager.isNeedSync()) {
                                Logger.v("LGTA_MainScreen", "Login form back request. Need sync travel. Start task", false);
                                if (login.length() != 0) firstLoadTravels(oldlogin, true);
                                else invalidate(true);
                            } else if (login.length() != 0) firstLoadTravels(oldlogin, false);
                            else invalidate(true);
                        }
                    }
                } else {
                    if (travelsList != null) {
                        if (travelManager != null) {
                            travelManager.invalidate();
                            invalidate(true);
                        }
                    }
                }
                break;
            case PROPERTIESACTIVITY_BACK_CODE: //Перезагрузка путей
                // The TravelManager is rebuilt only when the configured folder differs from
                // oldPath; Commons.getAppPath supplies the default when no folder is set.
                if (!oldPath.equals(settings.getString("prefs_app_folder", Commons.getAppPath(getApplicationContext())))) {
                    // The task-start flag stays true while the manager is rebuilt and is cleared
                    // at the end of onPostExecute.
                    statModel.getTaskStart().setValue(true);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... args0) {
                            // The new TravelManager is built on a background thread, and its
                            // fields are read only in onPostExecute, which runs on the UI thread.
                            travelManager = App_Application.getInstance().newTravelManager();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            currentTravel = travelManager.getCurrentTravel();
                            statModel.setCurrentTravel(currentTravel);
                            statModel.updateTravelManager();
                            invalidate(true);
                            if (statModel != null) {
                                if (getCurTravel() != null) {
                                    statModel.loadTravelStat(getCurTravel().getId());
                                    statModel.loadPoints(getCurTravel().getId());
                                }
                            }
                            // A travel in the new folder is always marked as new.
                            settings.edit().putBoolean("new_travel", true).commit();
                            statModel.getTaskStart().setValue(false);
                        }
                    }.execute();


                }
                break;
            case SMSACTIVITY_BACK_CODE:
                Logger.i("LGTA_MainScreen", "SMS Activity back", false);
                // Dialog 1 is shown unless the SMS screen reports that it was cancelled.
                if (!data.getBooleanExtra("isCancel", false)) showDialog(1);
                break;
            case 10005:
                // point_type stays -1 when data is null, because the NullPointerException is
                // caught, so no point is created.
                int point_type = -1;
                try {
                    point_type = data.getIntExtra("point_type", -1);
                } catch (NumberFormatException e) {
                } catch (NullPointerException e) {
                }
                if (point_type >= 0) {
                    // A valid type is passed on to CreatePoint with a second argument of 0.
                    CreatePoint(point_type, 0);
                }
                break;
            case 10008:
                point_type = -1;
                try {
                    point_type = data.getIntExtra("point_type", -1);
                } catch (NumberFormatException e) {
                } catch (NullPointerException e) {
                }
                if (point_type >= 0) {
                    String mapLat = settings.getString("lostlat", "");
                    String mapLon = settings.getString("lostlon", "");
                    // A point is placed only when both stored coordinates are non-empty and
                    // neither equals "0.0".
                    if (mapLat != null && mapLon != null && !mapLat.equals("") && !mapLon.equals("") && !mapLat.equals("0.0") && !mapLon.equals("0.0")) {
                        // The Location has an empty provider; if parsing fails, its latitude and
                        // longitude keep their default values.
                        Location location = new Location("");
                        try {
                            // Coordinates are parsed as Float, so precision beyond a float's is
                            // lost before they are stored in the double fields.
                            location.setLatitude(Float.valueOf(mapLat));
                            location.setLongitude(Float.valueOf(mapLon));
                        } catch (NumberFormatException e) {
                        }
                        Logger.i("LGTA_MainScreen", "Map coords detected. Create point.", true);
                        // Type 0 uses only the name and passes kind 1, type 1 adds the description
                        // and icon with kind 2, and type 2 adds the photo file with kind 3.
                        if (point_type == 0) {
                            travelManager.createOfflinePoint(location, "", pointName, "", 0, 1);
                        }
                        if (point_type == 1) {
                            travelManager.createOfflinePoint(location, "", pointName, pointDesc, pointIcon, 2);
                        }
                        if (point_type == 2) {
                            travelManager.createOfflinePoint(location, pointFile, pointName, pointDesc, 0, 3);
                        }

                        // Non-photo points are sent at once unless the travel's send type is 3;
                        // photo points also follow prefs_point, where "0" always sends and "1"
                        // sends only when the connectivity status is 1.
                        if (point_type != 2) {
                            if (travelManager.getCurrentTravel().getSendType() != 3) sendButtonClick();
                        } else {
                            if (travelManager.getCurrentTravel().getSendType() != 3) {
                                if (settings.getString("prefs_point", "0").equals("0")) sendButtonClick();
                                else if (settings.getString("prefs_point", "0").equals("1")) if (NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI)
                                    sendButtonClick();
                            }
                        }
                    } else {
                        // When the coordinates are missing or the type is invalid, the user sees
                        // the error and any photo file already taken is removed.
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.photo_error_create));
                        if (photo_file != null) if (photo_file.exists()) photo_file.delete();
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.photo_error_create));
                    if (photo_file != null) if (photo_file.exists()) photo_file.delete();
                }
                // The temporary point is dropped in every outcome, after either success or
                // failure.
                if (point != null) {
                    point = null;
                    removeTempPoint();
                }
                if(is_close_after_point) finish();
                break;

        }
    }

	/*
	 * Runs the tracker's main screen: a drawer lists travels and a ViewPager shows pages for the
	 * selected travel. TravelManager supplies the travels. invalidate rebuilds the sorted list with
	 * the current travel first, refreshes the menu adapter (full or filtered by the search text), then
	 * calls initViewPager, which removes the old page fragments and installs a new adapter.
	 * TravelManager calls onStartUpdate and onCompleteUpdate around a database update, and these show
	 * and hide a blocking progress dialog. fromServiceReceiver is registered only while a non-current
	 * travel is shown. Back presses step back through the drawer, the blur overlay, page panels and
	 * pages before the activity exits.
	 */
	private void saveTempPoint(TempPoint p)
	{
		Gson gson = new Gson();
		// commit writes synchronously, so loadTempPoint sees the value at once.
		settings_editor.putString("temppoint", gson.toJson(p)).commit();
	}

	private TempPoint loadTempPoint()
	{
		String temppoint = settings.getString("temppoint", "");
		// An empty string is the default, so it means no point is stored and null is returned.
		if (!temppoint.equals(""))
		{
			Gson gson = new Gson();
			return gson.fromJson(temppoint, new TypeToken<TempPoint>(){}.getType());
		}
		return null;
	}

	private void removeTempPoint()
	{
		settings_editor.remove("temppoint").commit();
	}

	public void firstRunDialog()
	{
		boolean firstDialogRun = settings.getBoolean("first_dlg_run", true);
		if (firstDialogRun)
		{
			// The flag is cleared before FirstRunActivity is launched, so the first-run screen is
			// requested only once even if the activity is recreated.
			settings.edit().putBoolean("first_dlg_run", false).commit();
			FirstRunActivity.startForResult(this, FirstRunActivity.MODE_FIRST_RUN, REQUEST_FIRST_RUN);
		}
	}

	@Override
	public void onStartUpdate()
	{
		Logger.i("LGTA_MainScreen", "Start update travel's db", true);
		// A new dialog is made on each call, and onCompleteUpdate dismisses only the latest one it
		// holds.
		updProgress = new ProgressDialog(this);
		updProgress.setMessage(getString(R.string.update_db_text));
		updProgress.setCancelable(false);
		updProgress.show();
	}

	@Override
	public void onCompleteUpdate()
	{
		Logger.i("LGTA_MainScreen", "Stop update travel's db", true);
		if (updProgress != null && updProgress.isShowing())
		{
			updProgress.dismiss();
		}
	}

	private void sendButtonClick()
	{
		// Does nothing before the pager adapter exists or when storage write permission is
		// missing.
		if (adapterViewPager != null)
		{
			if (CustomTools.check_permission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				MainFragment.sendButtonClick(this, settings);
			}
		}
	}

	public void checkGps(boolean stop_tracking, int module_type)
	{
		if (stop_tracking)
		{
			Intent intent = new Intent("com.app.LiveGPSTracker.checkgps");
			sendBroadcast(intent);
		}
		// A module_type other than 0 or 1 shows the dialog with an empty message.
		String s = "";
		if (module_type == 0)
		{
			s = getText(R.string.nogps_lbs_dlg_gps).toString();
		}
		else if (module_type == 1)
		{
			s = getText(R.string.nogps_lbs_dlg_lbs).toString();
		}
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getText(R.string.nogps_lbs_dlg_title))
				.setMessage(s)
				.setPositiveButton(getText(R.string.nogps_lbs_dlg_go),
						new DialogInterface.OnClickListener()
						{
							public void onClick(
									DialogInterface dialog, int id)
							{
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
								dialog.dismiss();
							}
						}).setNegativeButton(getText(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(
							DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}).show();
	}

	private TravelManager.Travel getCurTravel()
	{
		Logger.v("LGTA_MainScreen", "Get current travel method", false);
		// Returns null until both the manager and the menu adapter exist. Selection 0 stands for
		// the current travel. Any other selection returns the cached currentTravel if set,
		// otherwise the travel looked up by that selected id.
		if (travelManager != null && menuAdapter != null)
		{
			if (menuAdapter.getSelectedItem() != 0)
			{
				if (currentTravel == null)
				{
					return travelManager.getTravelById(menuAdapter.getSelectedItem());
				} else
				{
					return currentTravel;
				}
			} else
			{
				return travelManager.getCurrentTravel();
			}
		}
		return null;
	}

	public void invalidate(boolean firstOnly)
	{
		Logger.v("LGTA_MainScreen", "Invalidate view pager", false);
		travelsList.clear();
		// The manager is fetched lazily on the first call. Only then does statModel load points
		// and stats for the current travel, when there is one.
		if (travelManager == null)
		{
			travelManager = App_Application.getInstance().getTravelManager();
			currentTravel = travelManager.getCurrentTravel();
			if (statModel != null && currentTravel != null)
			{
				statModel.loadPoints(currentTravel.getId());
				statModel.loadTravelStat(currentTravel.getId());
			}
		}
		if (travelManager != null)
			travelsList.addAll(travelManager.getTravelsList());
		// Sorts with TravelComp, then moves the first travel flagged current to the front: with
		// [A, B, C] sorted and C current, the list becomes [C, A, B].
		Collections.sort(travelsList, new Commons.TravelComp());
		for (int i = 0; i < travelsList.size(); i++)
			if(travelsList.get(i).getIsCurrent() == TravelManager.TRIP_CURRENT)
			{
				TravelManager.Travel t = travelsList.get(i);
				travelsList.remove(i);
				travelsList.add(0, t);
				break;
			}
		// Whitespace-only search text shows the full list; otherwise the untrimmed text is passed
		// as the filter.
		if (searchText.getText().toString().trim().equals(""))
			menuAdapter.invalidate();
		else
			menuAdapter.search(searchText.getText().toString());
		// firstOnly forces the selection back to entry 0, the current travel, and passes the new
		// selection to statModel.
		if (firstOnly)
		{
			currentTravel = travelManager.getCurrentTravel();
			menuAdapter.setSelection(0);
			statModel.setMenuAdapterPosition(menuAdapter.getSelectedItem());
		}
		if (travelManager != null)
		{
			Logger.v("LGTA_MainScreen", "Set curent travel: " + (getCurTravel() == null ? "null" : getCurTravel().getTravelName()) +
					" id = " + (getCurTravel() == null ? "null" : getCurTravel().getId()) + " new travel", false);
			setTravelName();
		}
		initViewPager();
	}

	public void initViewPager()
	{
		try
		{
			// Old page fragments are detached and removed first, because FragmentPagerAdapter
			// reuses fragments it finds in the manager by tag and would otherwise show the
			// previous pages. Any failure here is swallowed.
			FragmentManager fragMan = getSupportFragmentManager();
			List<Fragment> fragList = fragMan.getFragments();
			if (fragList != null)
			{
				FragmentTransaction ft = fragMan.beginTransaction();
				for (Fragment fragment : fragList)
				{
					if (fragment instanceof MainFragment || fragment instanceof MapFragment || fragment instanceof StatFragment || fragment instanceof PointFragment)
						ft.detach(fragment).remove(fragment);
				}
				ft.commitNowAllowingStateLoss();
			}
		}
		catch (Exception ignored) {}
		Logger.v("LGTA_MainScreen", "Init view pager", false);
		// Only the visible page is resumed; the others stay started.
		adapterViewPager = new ScreenPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		viewPager.setAdapter(adapterViewPager);
		// A limit of 4 keeps every page alive while paging.
		viewPager.setOffscreenPageLimit(4);
		tabLayout.setupWithViewPager(viewPager);
		// For example, pagerPosition 3 with a three-page adapter is reset to 1.
		if (adapterViewPager.getCount() <= pagerPosition)
			pagerPosition = 1;
		Logger.v("LGTA_MainScreen", "Pager position: " + (pagerPosition), false);
		viewPager.setCurrentItem(pagerPosition);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				pagerPosition = position;
				// Leaving page 3 clears the point fragment's selected point id to 0.
				if (pagerPosition != 3)
				{
					if (adapterViewPager.getPointFragment() != null)
						adapterViewPager.getPointFragment().setPointId(0);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
		setTravelName();

		// The receiver listens only while a stored, non-current travel is shown. Unregistering one
		// that was never registered throws, which is caught and printed.
		if (getCurTravel() == null || getCurTravel().getIsCurrent() == TravelManager.TRIP_CURRENT)
		{
			try
			{
				unregisterReceiver(fromServiceReceiver);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			IntentFilter intf = new IntentFilter();
			intf.addAction("lgt_update_activity_intent");
			intf.addAction("starttracker");
			ContextCompat.registerReceiver(this, fromServiceReceiver, intf, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		adapterViewPager.notifyDataSetChanged();
	}

	public void notifyMenuAdapter()
	{
		if (menuAdapter != null && travelManager != null)
		{
			// Reloads the manager and reorders the list the same way as invalidate, but ignores
			// the search text and leaves the pager unchanged.
			travelManager.invalidate();
			travelsList.clear();
			travelsList.addAll(travelManager.getTravelsList());
			Collections.sort(travelsList, new Commons.TravelComp());
			for (int i = 0; i < travelsList.size(); i++)
				if(travelsList.get(i).getIsCurrent() == TravelManager.TRIP_CURRENT)
				{
					TravelManager.Travel t = travelsList.get(i);
					travelsList.remove(i);
					travelsList.add(0, t);
					break;
				}
			menuAdapter.invalidate();
		}
	}

	private boolean twoClickExit()
	{
		// Returns true when this press should only show the warning: the preference is on and more
		// than 3000 ms have passed since the last warning. A press at t=0 warns; one at t=2000
		// returns false and exits; one at t=5000 warns again.
		if (settings.getBoolean("pref_2click_exit", false))
		{
			if (System.currentTimeMillis() - exitTime > 3000)
			{
				Snackbar snackbar = Snackbar.make(drawer, getString(R.string.click_to_exit_message), 3000);
				View snackbarView = snackbar.getView();
				TextView textView = snackbarView.findViewById(R.id.snackbar_text);
				textView.setTextSize(17);

				// setTextAlignment needs API 17; older versions center through gravity.
				if (Build.VERSION.SDK_INT > 16)
					textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				else textView.setGravity(Gravity.CENTER_HORIZONTAL);

				FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) snackbarView.getLayoutParams();
				// Insets the snackbar 10 px on each side and lifts it 5 px from the bottom.
				params.setMargins(params.leftMargin + 10, params.topMargin, params.rightMargin + 10, params.bottomMargin + 5);
				snackbarView.setLayoutParams(params);
				snackbarView.setBackgroundColor(getResources().getColor(R.color.colorNavBackground));
				snackbar.show();
				exitTime = System.currentTimeMillis();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed()
	{
		Logger.v("LGTA_MainScreen", "On back pressed", false);
		// Each press does one thing, checked in order: close the drawer; dismiss the blur overlay
		// through its button's click handler; let the current page close its panel; move to page
		// 1; then exit or return to the current travel.
		if (drawer.isDrawerOpen(GravityCompat.START))
			drawer.closeDrawer(GravityCompat.START);
		else if (blurView.getVisibility() == View.VISIBLE)
			btnSetGroupName.callOnClick();
		else if (adapterViewPager != null)
		{
			if (viewPager.getCurrentItem() == 3)
			{
				PointFragment pointFragment = adapterViewPager.getPointFragment();
				if (pointFragment != null)
				{
					// hideSortLayout returns false when there was nothing to hide, and only then
					// does the pager move to page 1.
					if (!pointFragment.hideSortLayout())
						viewPager.setCurrentItem(1);
				}
				else if (!twoClickExit())
				{
					stopActivity();
					super.onBackPressed();
				}
			}
			else if (viewPager.getCurrentItem() == 2)
			{
				StatFragment statFragment = adapterViewPager.getStatFragment();
				if (statFragment != null)
				{
					// Same rule as page 3: if there is no file manager to close, go to page 1.
					if (!statFragment.hideFileManager())
						viewPager.setCurrentItem(1);
				}
				else if (!twoClickExit())
				{
					stopActivity();
					super.onBackPressed();
				}
			}
			else if (viewPager.getCurrentItem() == 0)
				viewPager.setCurrentItem(1);
			else if (viewPager.getAdapter().getCount() == 4)
			{
				// Page 1 with a four-page adapter exits the activity, subject to the two-click
				// check.
				if (!twoClickExit())
				{
					stopActivity();
					super.onBackPressed();
				}
			}
			else
			{
				// Page 1 with any other page count switches the screen back to the current travel.
				// It reloads stats and points, then rebuilds with invalidate(true) and shows a
				// notice.
				currentTravel = travelManager.getCurrentTravel();
				if (statModel != null)
				{
					statModel.loadTravelStat(getCurTravel().getId());
					statModel.loadPoints(getCurTravel().getId());
				}
				invalidate(true);
				Snackbar snackbar = Snackbar.make(drawer, getString(R.string.cur_travel_open_message), 2000);
				View snackbarView = snackbar.getView();
				TextView textView = snackbarView.findViewById(R.id.snackbar_text);
				textView.setTextSize(17);

				if (Build.VERSION.SDK_INT > 16)
					textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				else textView.setGravity(Gravity.CENTER_HORIZONTAL);

				FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) snackbarView.getLayoutParams();
				params.setMargins(params.leftMargin + 10, params.topMargin, params.rightMargin + 10, params.bottomMargin + 5);
				snackbarView.setLayoutParams(params);
				snackbarView.setBackgroundColor(getResources().getColor(R.color.colorNavBackground));
				snackbar.show();
			}
		}
		else if (!twoClickExit())
		{
			stopActivity();
			super.onBackPressed();
		}
	}

	private void stopActivity()
	{
		// Only when GPSService is running: it is told the activity stopped, and the keep-screen-on
		// flag is dropped.
		if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService"))
		{
			Intent intent = new Intent();
			intent.setAction("activity_stoped_intent");
			sendBroadcast(intent);
			Logger.v("LGTA_MainScreen", "send ACTIVITY_STOPED_INTENT", false);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void cloudOpenReveal()
	{
		int[] loc_int = new int[2];
		cloudButton.getLocationOnScreen(loc_int);
		// The reveal starts at the horizontal center of the cloud button at the layout's top edge.
		// A button at x=600 that is 96 px wide gives centerX 648 and centerY 0.
		int centerX = loc_int[0] + (cloudButton.getWidth() / 2);
		int centerY = 0;
		final LinearLayout frameLayout = findViewById(R.id.cloud_layout);
		Logger.v("LGTA_MainScreen", "Cloud button Location x = " + centerX + " y = " + centerY, false);
		frameLayout.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Uses the larger of the layout's width and height as the final radius, so the circle
			// grows to that size.
			int finalRadius = (int) Math.max(frameLayout.getWidth(), frameLayout.getHeight());
			Animator anim = ViewAnimationUtils.createCircularReveal(frameLayout, centerX, centerY, 0, finalRadius);
			anim.setDuration(200);
			anim.start();
		}
		else
		{
			// Before Lollipop the panel simply appears, with no animation.
			frameLayout.setVisibility(View.VISIBLE);
		}
	}

	private void cloudExitReveal()
	{
		final LinearLayout frameLayout = findViewById(R.id.cloud_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			int[] loc_int = new int[2];
			cloudButton.getLocationOnScreen(loc_int);
			// Shrinks from the layout's width to 0, centered at the button's left x. The panel is
			// made INVISIBLE only when the animation ends, so it stays drawn while it collapses.
			int initialRadius = frameLayout.getWidth();

			Animator anim = ViewAnimationUtils.createCircularReveal(frameLayout, loc_int[0], 0, initialRadius, 0);
			anim.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					frameLayout.setVisibility(View.INVISIBLE);
				}
			});
			anim.setDuration(200);
			anim.start();
		}
		else
		{
			frameLayout.setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * Wires up the main screen: initViews looks up every view, attaches its listeners, sets up the
	 * blur overlay and the language, help, account and cloud popups, and fills the drawer's travel
	 * list. Before it is called, settings, statModel and subMenuClickListener must already be set,
	 * because they are read directly while it runs. The other fields it touches (drawer,
	 * travelManager, menuAdapter, btnSetGroupName) are only used inside listeners, which run after
	 * initViews returns. travelManager may stay null when storage permission is missing, and the later
	 * steps check for that before using it.
	 */
	
	private void initViews()
	{
		progressBar = findViewById(R.id.progress);
		viewPager = findViewById(R.id.view_pager);
		tabLayout = findViewById(R.id.tab_layout);
		searchText = findViewById(R.id.search_edit);
		searchButton = findViewById(R.id.ext_search);
		createTravelButton = findViewById(R.id.new_travel);
		goButton = findViewById(R.id.new_start_travel);
		cloudButton = findViewById(R.id.load_travel);
		accountButton = findViewById(R.id.account_button);
		accountText = findViewById(R.id.account_name);
		loginButton = findViewById(R.id.sign_button);
		settingsButton = findViewById(R.id.t1);
		helpButton = findViewById(R.id.t4);
		langButton = findViewById(R.id.t3);
		accountLayout = findViewById(R.id.account_layout);
		cloudLayout = findViewById(R.id.cloud_layout);
		loadButton = findViewById(R.id.load_button);
		sendButton = findViewById(R.id.send_button);
		helpLayout = findViewById(R.id.help_layout);
		langLayout = findViewById(R.id.lang_layout);
		enLayout = findViewById(R.id.en);
		ruLayout = findViewById(R.id.ru);
		enCheck = findViewById(R.id.en_check);
		ruCheck = findViewById(R.id.ru_check);
		aboutLayout = findViewById(R.id.about);
		manualLayout = findViewById(R.id.manual_layout);
		policyLayout = findViewById(R.id.policy);
		travelName = findViewById(R.id.tbl_groupname);
		travelDay = findViewById(R.id.tbl_days);
		blurView = findViewById(R.id.blurView);
		eventCard = findViewById(R.id.submenu_card);
		subEditButton = findViewById(R.id.sub_edit);
		subShareButton = findViewById(R.id.sub_share);
		subBrowserButton = findViewById(R.id.sub_browser);
		subFileButton = findViewById(R.id.sub_file);
		subLoadButton = findViewById(R.id.sub_load);
		subDelButton = findViewById(R.id.sub_delete);
		subFinishButton = findViewById(R.id.sub_finish);
		finishText = findViewById(R.id.sub_finish_text);
		
		subEditButton.setOnClickListener(subMenuClickListener);
		subShareButton.setOnClickListener(subMenuClickListener);
		subBrowserButton.setOnClickListener(subMenuClickListener);
		subFileButton.setOnClickListener(subMenuClickListener);
		subLoadButton.setOnClickListener(subMenuClickListener);
		subDelButton.setOnClickListener(subMenuClickListener);
		subFinishButton.setOnClickListener(subMenuClickListener);
		
		shareToolBarButton = findViewById(R.id.btn_share);
		// Sharing needs storage permission; without it the permission screen opens with request
		// code 1001 instead of sharing.
		shareToolBarButton.setOnClickListener(view->{
			if (!CustomTools.check_permission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				PermissionActivity.startForResult(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.WRITE_REQUEST);
			} else
				shareTravel();
		});
		
		// Tapping the blur overlay acts as a tap on btnSetGroupName, so that button must be
		// assigned before the overlay can be clicked.
		blurView.setOnClickListener(view->{
			btnSetGroupName.callOnClick();
		});
		
		final ViewGroup contentView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
		final Drawable windowBackground = getWindow().getDecorView().getBackground();
		// From KitKat up the blur uses RenderScript with radius 4 and redraws the window
		// background under it; below that only the default setup runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			blurView.setupWith(contentView)
					.setFrameClearDrawable(windowBackground)
					.setBlurAlgorithm(new RenderScriptBlur(this))
					.setBlurRadius(4f)
					.setHasFixedTransformationMatrix(true);
		} else
		{
			blurView.setupWith(contentView);
		}
		
		// The stored language is a string parsed as an integer and defaults to the first value of
		// language_int_values; a value that is not a number makes Integer.valueOf throw.
		int langId = Integer.valueOf(settings.getString("pref_language",getResources().getStringArray(R.array.language_int_values)[0]));
		
		// Value 1 selects English; any other value, including 2, falls to the default and shows
		// Russian.
		switch(langId) {
			case 1:
				ruCheck.setChecked(false);
				enCheck.setChecked(true);
				langButton.setImageResource(R.drawable.ic_en_flag);
				break;
			default:
				ruCheck.setChecked(true);
				enCheck.setChecked(false);
				langButton.setImageResource(R.drawable.ic_ru_flag);
				break;
		}
		
		// Place each popup menu below its button if it fits on screen, otherwise above it
		int []locMenu = new int[2];
		langButton.getLocationOnScreen(locMenu);
		int viewMenuHeight = langLayout.getHeight();
		int yMenu = locMenu[1];
		
		// Worked example: display height 1920, button y 1700, menu height 300 gives 220 free
		// pixels, which is less than 300, so the menu's bottom becomes 1700 and its top 1400.
		if (this.getWindowManager().getDefaultDisplay().getHeight()-yMenu>=viewMenuHeight)
		{
			langLayout.setTop(yMenu);
			langLayout.setBottom(yMenu+viewMenuHeight);
		}
		else
		{
			langLayout.setBottom(yMenu);
			langLayout.setTop(yMenu-viewMenuHeight);
		}
		
		// Same placement rule as the language menu, reusing locMenu for the help button's
		// position.
		helpButton.getLocationOnScreen(locMenu);
		viewMenuHeight = helpLayout.getHeight();
		yMenu = locMenu[1];
		if (this.getWindowManager().getDefaultDisplay().getHeight()-yMenu>=viewMenuHeight)
		{
			helpLayout.setTop(yMenu);
			helpLayout.setBottom(yMenu+viewMenuHeight);
		}
		else
		{
			helpLayout.setBottom(yMenu);
			helpLayout.setTop(yMenu-viewMenuHeight);
		}
		
		// Download from the cloud closes the drawer first, asks for storage permission with code
		// 1008 if it is missing, and needs a signed-in account before showing the type 2 warning
		// dialog.
		loadButton.setOnClickListener((v)->{
			drawer.closeDrawer(Gravity.START);
			if (!CustomTools.check_permission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
				PermissionActivity.startForResult(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.LOAD_TRAVELS_REQUEST);
			else
			{
			if (travelManager.isSignin())
				warningDialog(getString(R.string.download_warning),2);
			else
				CustomTools.ShowToast(getApplicationContext(),getString(R.string.login_error));
			}
		});
		
		// Upload follows the same path as download but uses code 1009 and warning type 1.
		sendButton.setOnClickListener((v)->{
			drawer.closeDrawer(Gravity.START);
			if (!CustomTools.check_permission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
				PermissionActivity.startForResult(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.SEND_TRAVELS_REQUEST);
			else
			{
			if (travelManager.isSignin())
				warningDialog(getString(R.string.upload_warning),1);
			else
				CustomTools.ShowToast(getApplicationContext(),getString(R.string.login_error));
			}
		});


		aboutLayout.setOnClickListener((v)->{
			Intent settingsIntent = new Intent(this, AboutActivity.class);
			startActivity(settingsIntent);
			// The drawer closes 100 ms after the new activity starts rather than at once; the
			// no-argument Handler posts to this thread's looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					drawer.closeDrawer(Gravity.START);
				}
			}, 100);
		} );
		
		manualLayout.setOnClickListener((v)->{
			Intent settingsIntent = new Intent(this, Activity_Instructions.class);
			// The asset page name comes from a localized string, so the manual file that opens
			// follows the app language.
			settingsIntent.putExtra("page", "file:///android_asset/"+getString(R.string.intstr_manual));
			startActivity(settingsIntent);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					drawer.closeDrawer(Gravity.START);
				}
			}, 100);
		} );
		
		policyLayout.setOnClickListener((v)->{
			FirstRunActivity.startForResult(this, 3, 1);
			drawer.closeDrawer(Gravity.START);
		} );
		
		// A recreate happens only when the stored value was exactly 2; if it was already 1, or any
		// other value, the activity is not rebuilt.
		enLayout.setOnClickListener((v)->{
			enCheck.setChecked(true);
			ruCheck.setChecked(false);
			boolean changeLang = false;
			if(Integer.valueOf(settings.getString("pref_language",getResources().getStringArray(R.array.language_int_values)[0]))==2)
				changeLang=true;
			// commit writes synchronously, so the recreated activity reads the new language when
			// it starts.
			settings.edit().putString("pref_language", "1").commit();
			menuExitReveal(langButton, langLayout);
			if (changeLang) {
				langButton.setImageResource(R.drawable.ic_en_flag);
				recreate();
			}
		} );
		
		// Mirror of the English handler: only a stored value of 1 triggers the flag change and a
		// recreate.
		ruLayout.setOnClickListener((v)->{
			enCheck.setChecked(false);
			ruCheck.setChecked(true);
			boolean changeLang = false;
			if(Integer.valueOf(settings.getString("pref_language",getResources().getStringArray(R.array.language_int_values)[0]))==1)
				changeLang=true;
			settings.edit().putString("pref_language", "2").commit();
			menuExitReveal(langButton, langLayout);
			if (changeLang) {
				langButton.setImageResource(R.drawable.ic_ru_flag);
				recreate();
			}
		} );
		
		// A non-empty stored login shows the account name with the login button text; otherwise
		// the no-account text with the auth button.
		if (!settings.getString("pref_lgt_login", "").equals(""))
		{
			accountText.setText(getString(R.string.account_text)+" "+settings.getString("pref_lgt_login", ""));
			loginButton.setText(getString(R.string.login_button));
		}
		else
		{
			accountText.setText(getString(R.string.no_account_text));
			loginButton.setText(getString(R.string.auth_button));
		}
		
		// Opening one popup closes any other open popup, so at most one of language, account, help
		// and cloud is visible at a time.
		langButton.setOnClickListener((v)->{
			if(langLayout.getVisibility()!=View.VISIBLE)
			{
				menuOpenReveal(langButton, langLayout);
				if (accountLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(accountButton, accountLayout);
				if (helpLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(helpButton, helpLayout);
				if (cloudLayout.getVisibility()==View.VISIBLE)
					cloudExitReveal();
			}
			else
				menuExitReveal(langButton, langLayout);
		});
		
		helpButton.setOnClickListener((v)->{
			if(helpLayout.getVisibility()!=View.VISIBLE)
			{
				menuOpenReveal(helpButton, helpLayout);
				if (accountLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(accountButton, accountLayout);
				if (langLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(langButton, langLayout);
				if (cloudLayout.getVisibility()==View.VISIBLE)
					cloudExitReveal();
			}
			else
				menuExitReveal(helpButton, helpLayout);
		});
		
		loginButton.setOnClickListener((v)->{
			startLogin();
		});
		
		
		if(!is_oncreate)
		{
			// reg_state is read here for the offline branch only; with a network connection the
			// callback reads the preference again when the response arrives.
			int reg_state = settings.getInt("reg_state", -1);
			if (CustomTools.haveNetworkConnection(this, "LGTA_MainScreen")) {
				// The account check runs only when both a login and a password are stored; with a
				// network but no credentials nothing happens.
				if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd","").equals("")) {
					Connection.TaskAccountInfo mTask = new Connection.TaskAccountInfo(getApplicationContext());
					// The callback ignores the response object and decides only from the reg_state
					// preference, opening login when it equals 2.
					mTask.delegate = response ->
					{
						if (settings.getInt("reg_state", -1) == 2)
							startLogin();
					};
					mTask.execute(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", ""), Commons.getCurrentLocale(getApplicationContext()));
				}
			}
			else {
				if(reg_state == 2)
					startLogin();
			}
		}
		
		accountButton.setOnClickListener((v)->{
			if(accountLayout.getVisibility()!=View.VISIBLE)
			{
				if (cloudLayout.getVisibility()==View.VISIBLE)
					cloudExitReveal();
				
				if(helpLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(helpButton, helpLayout);
				
				if(langLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(langButton, langLayout);
				
				menuOpenReveal(accountButton, accountLayout);
			}
			else
				menuExitReveal(accountButton, accountLayout);
		});
	
		cloudButton.setOnClickListener((v)->{
			// These locals hide the fields of the same name but look up the same ids as the fields
			// found earlier, so they refer to the same views.
			RelativeLayout accountLayout = findViewById(R.id.account_layout);
			LinearLayout cloudLayout	 = findViewById(R.id.cloud_layout);
			RelativeLayout helpLayout	 = findViewById(R.id.help_layout);
			
			if(cloudLayout.getVisibility()!=View.VISIBLE)
			{
				if (accountLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(accountButton, accountLayout);
					
				if (langLayout.getVisibility()==View.VISIBLE)
						menuExitReveal(langButton, langLayout);
				
				if (helpLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(helpButton, helpLayout);
				
					cloudOpenReveal();
			}
			else
				cloudExitReveal();
		});
		
		goButton.setOnClickListener((v)->{
			// The running tracker service is found by package and class name; while it runs, a new
			// travel is not started and warning dialog 2 is shown instead.
			if (ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService"))
				showWarningDialog(2).show();
			else
				startNewTravel();
		});
		
		settingsButton.setOnClickListener((v)->{
			StartPropertiesActivity(false);
				new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					drawer.closeDrawer(Gravity.START);
				}
			}, 100);
		});
	
		// Creating a travel needs storage permission (code 1006) and a pager adapter; the drawer
		// closes after 100 ms either way.
		createTravelButton.setOnClickListener((v)->{
			if (!CustomTools.check_permission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
				PermissionActivity.startForResult(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.CREATE_TRAVEL_REQUEST);
			else
			{
			if(adapterViewPager!=null)
				MainFragment.newTravel(this);
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					drawer.closeDrawer(Gravity.START);
				}
			}, 100);
		});
		
		searchText.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // On finger lift only the first visible popup in this order is hidden, and it is
		        // hidden at once with INVISIBLE, without the reveal animation.
		        if(event.getAction() == MotionEvent.ACTION_UP) {
					if(accountLayout.getVisibility()==View.VISIBLE)
						accountLayout.setVisibility(View.INVISIBLE);
					else if(langLayout.getVisibility()==View.VISIBLE)
						langLayout.setVisibility(View.INVISIBLE);
					else if(helpLayout.getVisibility()==View.VISIBLE)
						helpLayout.setVisibility(View.INVISIBLE);
					else if (cloudLayout.getVisibility()==View.VISIBLE)
						cloudLayout.setVisibility(View.INVISIBLE);

		            // Touch on the right compound drawable clears the filter text
		            if(event.getRawX() >= (searchText.getRight() - searchText.getCompoundDrawables()[2].getBounds().width())) {
		                // Text is cleared only when the field already has focus, so the first tap,
		                // which gives it focus, never clears it.
		                if(searchText.getText().length()!=0 && searchText.isFocused()) {
		                    searchText.setText("");
		                }
		            }
		        }
		        // Returning false leaves the touch unconsumed, so the EditText still moves the
		        // cursor and takes focus.
		        return false;
		    }
		});
		searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Every edit filters the travel list, including an empty string after clearing.
				menuAdapter.search(s.toString());
			}
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void  onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if(accountLayout.getVisibility()==View.VISIBLE)
						accountLayout.setVisibility(View.INVISIBLE);
					else if(langLayout.getVisibility()==View.VISIBLE)
						langLayout.setVisibility(View.INVISIBLE);
					else if(helpLayout.getVisibility()==View.VISIBLE)
						helpLayout.setVisibility(View.INVISIBLE);
					else if (cloudLayout.getVisibility()==View.VISIBLE)
						cloudLayout.setVisibility(View.INVISIBLE);
					// Clearing focus fires the focus listener, which swaps the clear icon back to
					// the filter icon.
					searchText.clearFocus();
				}
				// Returning false leaves the Done action to its default handling.
				return false;
			}
		});
		
		// The focused field shows a clear icon on the right and the unfocused field a filter icon;
		// the touch test above relies on the right-hand drawable being there.
		searchText.setOnFocusChangeListener((v,b)->{
			if (b) {
				searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_filter, 0);
			}
			else
				searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter, 0);
		});
		
		searchButton.setOnClickListener((v)->{
			Intent settingsIntent = new Intent(this, SearchActivity.class);
			startActivity(settingsIntent);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					drawer.closeDrawer(Gravity.START);
				}
			}, 100);
		});
		
		setTravelMenuButton();
		
		login = settings.getString("pref_lgt_login", "");
		
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		// The toggle keeps the toolbar's drawer icon in step with the drawer; syncState matches it
		// to the drawer's current open or closed state.
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		
		drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (blurView.getVisibility()==View.VISIBLE)
					btnSetGroupName.callOnClick();
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				// Closing the drawer collapses all four popups, whether or not each one is
				// visible.
				menuExitReveal(accountButton, accountLayout);
				cloudExitReveal();
				menuExitReveal(helpButton, helpLayout);
				menuExitReveal(langButton, langLayout);
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});
		
		navigationView = findViewById(R.id.nav_view);
		
		navButton = findViewById(R.id.nav_layout);
		navButton.setOnClickListener((v)->{
			Logger.v("LGTA_MainScreen", "Navigation layout clicked", false);
			drawer.openDrawer(Gravity.START);
		});
		
		menuRecycle = findViewById(R.id.travel_list);
		menuRecycle.setLayoutManager(new LinearLayoutManager(this));
		
		// travelManager is obtained only with storage permission; without it it stays null and the
		// list below stays empty.
		if (CustomTools.check_permission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			travelManager = App_Application.getInstance().getTravelManager();
			if (travelManager!=null)
				travelManager.addOnUpdateTravelListener(this);
			
			// A getResult of 0 counts as successful initialization; the log file then goes into a
			// Log folder under the current travel's path.
			if (travelManager!=null && travelManager.getResult()==0)
			{
				Logger.setFilePath(travelManager.getCurrentTravelPath()+"/Log");
				Logger.setTravelParams(travelManager.createTechLog());
				currentTravel = travelManager.getCurrentTravel();
			}
			else
			{
				// Any other result shows an alert that cannot be cancelled, and its OK button
				// finishes the activity.
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle(getText(R.string.external_gps_alert_title))
						.setMessage(getString(R.string.database_init_error))
						.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
			}
		}
		
		if (travelsList==null)
		{
			travelsList = new ArrayList<>();
			if (travelManager!=null)
				travelsList.addAll(travelManager.getTravelsList());
			// The list is sorted with Commons.TravelComp, and then the first travel marked current
			// is moved to the front. Example: sorted A, B, C with C current gives C, A, B.
			Collections.sort(travelsList, new Commons.TravelComp());
			
			// Move the current travel to the top of the list
			for (int i = 0; i < travelsList.size(); i++)
			{
				if (travelsList.get(i).getIsCurrent() == TravelManager.TRIP_CURRENT)
				{
					TravelManager.Travel travel = travelsList.get(i);
					travelsList.remove(i);
					travelsList.add(0, travel);
					break;
				}
			}
		}
		
		if (menuAdapter==null)
			menuAdapter = new TravelMenuAdapter(this, travelsList, menuRecycle);
		// Restores the selection from statModel. The value stored there, at the item-click
		// handler, is getSelectedItem(), the same value passed to getTravelById, not the click
		// position.
		menuAdapter.setSelectionId(statModel.getMenuAdapterPosition());
		
		if (travelManager!=null)
		{
			currentTravel = travelManager.getTravelById(menuAdapter.getSelectedItem());
			statModel.setCurrentTravel(currentTravel);
		}
		
		menuRecycle.setAdapter(menuAdapter);
		
		menuAdapter.setButtonClickListener((button)->{
			// Button 0 starts tracking: it is blocked with a message while trip_current_update is
			// set, and it needs both storage and fine-location permission, otherwise both are
			// requested with code 1001.
			if (button==0 && adapterViewPager!=null)
			{
				if (settings.getBoolean("trip_current_update", false))
				{
					CustomTools.ShowToast(this, getString(R.string.sync_message));
					return;
				}
				if (CustomTools.check_permission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) && CustomTools.check_permission(this,Manifest.permission.ACCESS_FINE_LOCATION))
				{
					// invalidate runs before reading the current travel. An active value other
					// than 0 or 2 shows the finish dialog; 0 or 2 starts the tracker with mode 1.
					travelManager.invalidate();
					if (travelManager.getCurrentTravel().getActive()!=0 && travelManager.getCurrentTravel().getActive()!=2)
						MainFragment.showFinishDialog(this, travelManager, settings, true);
					else
						Commons.start_tracker(this, "LGTA_MainScreen", 1);
				}
				else
					PermissionActivity.startForResult(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.WRITE_REQUEST);
			}
			// Button 1 stops the tracker only when the GPS service is found running and a pager
			// adapter exists.
			if (button==1 && adapterViewPager!=null && ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService"))
				Commons.stop_tracker(this, "LGTA_MainScreen");
		});
		
		menuAdapter.setOnItemClickListener(new TravelMenuAdapter.OnItemClickListener() {
			@Override
			public void OnClick(TravelManager.Travel travel, int position) {
				// When a popup is open, a tap on a travel only closes that popup and selects
				// nothing; the selection logic runs only when no popup is visible.
				if (accountLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(accountButton, accountLayout);
				else if (langLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(langButton, langLayout);
				else if (helpLayout.getVisibility()==View.VISIBLE)
					menuExitReveal(helpButton, helpLayout);
				else if (cloudLayout.getVisibility()==View.VISIBLE)
					cloudExitReveal();
				else
				{
					drawer.closeDrawer(Gravity.START);
					menuPosition = position;
					menuAdapter.setSelection(position);
					statModel.setMenuAdapterPosition(menuAdapter.getSelectedItem());
					currentTravel = travelManager.getTravelById(menuAdapter.getSelectedItem());
					statModel.setCurrentTravel(currentTravel);
					
					// The page count is saved before initViewPager rebuilds the pager; if the
					// number of pages changed, the pager jumps to page 1.
					int count = adapterViewPager.getCount();
					initViewPager();
					if (count!=adapterViewPager.getCount())
						viewPager.setCurrentItem(1);
					
					if (statModel!=null)
					{
						statModel.loadTravelStat(menuAdapter.getSelectedItem());
						statModel.loadPoints(getCurTravel().getId());
					}
					
					// A travel with a positive site id but no local data triggers the no-track
					// dialog, but only when both a login and a password are stored.
					if (settings.getString("pref_lgt_login", "").length()!=0 && settings.getString("pref_lgt_passwd", "").length()!=0
							&& getCurTravel().getSiteId()>0 && !getCurTravel().isDataPresent())
						showNoTrackDialog();
				}
				// The keyboard is hidden after every item tap, whether the tap selected a travel
				// or only closed a popup.
				Commons.hideKeyboard(LiveGPSTracker.this);
			}
		});
		
		// The toolbar title is left empty so that the travel name and day views in the toolbar
		// stand in for it.
		toolbar.setTitle("");
		
		trackLayout = findViewById(R.id.track_layout);
		// The track layout, the toolbar and both travel text views all lead to the same
		// onClickTravelLayout handler.
		trackLayout.setOnClickListener((v)->onClickTravelLayout());
		toolbar.setOnClickListener((v)->onClickTravelLayout());
		travelName.setOnClickListener((v)->onClickTravelLayout());
		travelDay.setOnClickListener((v)->onClickTravelLayout());
	}

	/*
	 * Implements the main tracker screen's travel actions: finishing the current travel after a
	 * confirmation, starting a new travel from saved parameters, and showing circular-reveal menu
	 * panels and custom warning dialogs. Each travel action registers a TravelManager listener and
	 * then calls finishTravel or addTravel; the result arrives in that listener. The listener then
	 * updates SharedPreferences, the travel list and menu selection, and stops or restarts the GPS
	 * service. The settings, travelManager, drawer, blurView, menuAdapter and statModel fields are
	 * shared across these steps and must be set before any of these methods run.
	 */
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
                                        dbID = newValues.get(String.valueOf(sendTravel.getSiteId()));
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
                                        boolean recording = ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService");
                                        if (recording){
                                            Commons.stop_tracker(LiveGPSTracker.this, "LGTA_MainScreen");
                                        }
                                        invalidate(false);
                                        // the new dashboard, once the pager has made it, is reset as a pause resets it
                                        if (recording) viewPager.post(() -> {
                                            MainFragment dashboard = adapterViewPager.getMainFragment();
                                            if (dashboard != null && dashboard.getView() != null) dashboard.SetButtonStartStopped();
                                        });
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
                                        // id of sendTravel. A match is overwritten with
                                        // sendTravel in place; otherwise sendTravel is appended,
                                        // so each id appears at most once.
                                        for (TravelManager.Travel t : finishTravels) {
                                            if (sendTravel.getId() == t.getId()) {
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
                    newTravel.setTravelName(TravelParamsActivity.getNewName(this, System.currentTimeMillis()));
                    newTravel.setIsCurrent(TravelManager.TRIP_CURRENT);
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
                                if (travelsList.get(i).getIsCurrent() == TravelManager.TRIP_CURRENT) {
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
            PermissionActivity.startForResult(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.START_AND_GO_REQUEST);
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

	/*
	 * Main tracker screen that shows the current travel, uploads unsynced travels and reacts to the
	 * server's per-travel result codes. Uploads go through TravelManager: each upload first registers
	 * an OnAddTravelListener and then calls sendTravelToServer, and the listener receives a map from
	 * site id to result code. First-time sync runs as a unique WorkManager job whose state is watched,
	 * and a progress dialog blocks the screen until that job succeeds. A background AsyncTask checks
	 * whether the selected travel already has track data on the server and offers to load it through
	 * StatModel. The "no_track_dialog_show" preference decides between that offer dialog and an inline
	 * error on the statistics page.
	 */
    /**
     * Uploads every travel in travelsList and turns the per-travel codes into one outcome; it
     * stops with a toast when the list is empty or there is no network.
     */
    private void sendToServer(){

        if(travelsList.size() == 0){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_empty));
            return;
        }

        if(!CustomTools.haveNetworkConnection(getApplicationContext(), "TravelList")){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.tracker_fixpointvariants_error_notinternet));
            return;
        }

        if(statModel != null){
            // Raises the task flag before sending; the listener lowers it again whatever the
            // ResultCode is.
            statModel.getTaskStart().setValue(true);
        }

        // The listener must be registered before sendTravelToServer, because it is the only path
        // by which the result map comes back.
        travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
            @Override
            public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {

                // Only ResultCode 0 is processed; any other code just clears the task flag, and
                // travelsList and the preferences stay as they were.
                if(ResultCode == 0){

                    int site_id;
                    int result;
                    int all_result = 0;

                    for(int i = 0; i < travelsList.size(); i++){
                         // The map is keyed by the travel's site id as a string; a travel with no
                         // entry or an empty one is skipped.
                         String sresult = newValues.get(String.valueOf(travelsList.get(i).getSiteId()));
                         if(sresult != null && !sresult.equals("")){
                             try{
                                 result = Integer.valueOf(sresult);
                                 // A code above 100 is a server-assigned id and is applied only to
                                 // travels whose local id is still negative; for example site id
                                 // -3 mapped to "250" becomes site id 250.
                                 if(result > 100 && travelsList.get(i).getSiteId() < 0){
                                     // если все хорошо, то меняем id в travel
                                     site_id = result;
                                     travelsList.get(i).setSiteId(site_id);
                                 };
                                 // Codes from 2 to 99 mark a partial failure; 1 and 100 leave
                                 // all_result untouched.
                                 if(result > 1 && result < 100){
                                     all_result = 1;
                                 }
                             } catch (NumberFormatException ex){
                                 ex.printStackTrace();
                             }
                         }
                    }

                    // A "7" anywhere among the values overrides every other outcome and shows the
                    // no-access dialog.
                    for (String sresult : newValues.values()) {
                        if(sresult.equals("7")){
                            all_result = 7;
                        }
                    }

                    if(all_result == 7){
                        TravelManager.showErrorDialog(LiveGPSTracker.this, getString(R.string.pass_no_access));
                    } else if(all_result == 0){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_caption));
                        // если все прошло хорошо, то чистим данные
                        settings.edit().putString("not_sync_travels", "").commit();
                    } else {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_some_error));
                    }

                    // The adapter keeps the full code map, which getMap exposes to callers, before
                    // the screen is refreshed.
                    menuAdapter.setMap(newValues);
                    invalidate(false);
                }

                if(statModel != null){
                    statModel.getTaskStart().setValue(false);
                }
            }
        });
        travelManager.sendTravelToServer(travelsList);
    }

    /**
     * Returns an empty map instead of null when the menu adapter has not been created yet.
     */
    public HashMap<String, String> getMap() {
        if(menuAdapter != null){
            return menuAdapter.getMap();
        }
        return new HashMap<>();
    }

    /**
     * Starts the first-time sync job and blocks the UI until it reports SUCCEEDED; with no network
     * it returns silently, without the toast that the other network actions show.
     */
    private void firstLoadTravels(final String oldLogin, final boolean isSync){

        if(!CustomTools.haveNetworkConnection(getApplicationContext(), "TravelList")){
            return;
        }

        syncProgress = new ProgressDialog(LiveGPSTracker.this);
        syncProgress.setMessage(getString(R.string.sync_message));
        syncProgress.setCancelable(false);
        syncProgress.show();

        Data.Builder data = new Data.Builder();
        // The worker reads these inputs by key, so "isSiync" and "login" must match the names
        // FirstSyncWorker uses.
        data.putBoolean("isSiync", isSync);
        data.putString("login", oldLogin);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest syncWorkerRequest = new OneTimeWorkRequest.Builder(FirstSyncWorker.class)
                .setInputData(data.build())
                .setConstraints(constraints)
                .build();

        // With ExistingWorkPolicy.KEEP, work already enqueued under "syncFirstTravels" stays in
        // place rather than being replaced.
        WorkManager.getInstance(this).enqueueUniqueWork("syncFirstTravels", ExistingWorkPolicy.KEEP, syncWorkerRequest);

        syncWorkerId = syncWorkerRequest.getId();

        if(statModel != null){
            statModel.setSyncId(syncWorkerId);
        }

        // The observer is bound to this activity's lifecycle, so it stops when the activity is
        // destroyed; only SUCCEEDED dismisses the dialog and calls invalidate(true).
        WorkManager.getInstance(LiveGPSTracker.this).getWorkInfoByIdLiveData(syncWorkerId).observe(LiveGPSTracker.this, workInfo -> {
            if(workInfo != null && workInfo.getState() != null && workInfo.getState() == WorkInfo.State.SUCCEEDED){
                if(syncProgress != null && syncProgress.isShowing()){
                    try {
                        // Guarded because dismiss can throw if the dialog's window is no longer
                        // attached.
                        syncProgress.dismiss();
                    } catch (Exception ex){}
                }
                invalidate(true);
            }
        });
    }

    /**
     * Checks the network here so the user gets a toast, then leaves the actual loading to
     * statModel.
     */
    private void loadFromServer(){

        if(!CustomTools.haveNetworkConnection(getApplicationContext(), "TravelList")){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.tracker_fixpointvariants_error_notinternet));
            return;
        }

        if(statModel != null){
            statModel.loadFromServer();
        }
    }

    /**
     * Refreshes the header labels and the finish button from the current travel; without write
     * permission or a TravelManager it shows placeholder text instead.
     */
    public void setTravelName(){

        if(CustomTools.check_permission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && travelManager != null){

            Logger.v("LGTA_MainScreen", travelManager.getTravelsList().size() + "", false);

            travelManager.invalidate();

            if(getCurTravel() != null){

               // Active values 0 and 2 count as open (white text with day count); any other value
               // is shown as closed in gray.
               if(getCurTravel().getActive() == 0 || getCurTravel().getActive() == 2){
                   travelName.setText(getCurTravel().getTravelName());
                   travelName.setTextColor(Color.WHITE);
                   travelDay.setText(getString(R.string.day_in_path) + " " + travelManager.getTodayById(getCurTravel().getId()));
                   travelDay.setTextColor(Color.WHITE);
               } else {
                   travelName.setText(getCurTravel().getTravelName());
                   travelName.setTextColor(Color.GRAY);
                   travelDay.setText(getString(R.string.travel_closed_text));
                   travelDay.setTextColor(Color.GRAY);
               }

            }

            // Once permission is granted the day label is no longer clickable; without it, a tap
            // on the label asks for permission.
            travelDay.setOnClickListener(null);
        }else{
            travelName.setText(getString(R.string.travel_epsent));
            travelDay.setText(getString(R.string.travel_epsent2));

            travelDay.setOnClickListener(view -> requestWritePermission());
        }

        // The button label switches between close and restore using the same 0/2 rule, and the
        // button is hidden when there is no current travel.
        if(getCurTravel() != null){
            if(getCurTravel().getActive() == 0 || getCurTravel().getActive() == 2){
                finishText.setText(getString(R.string.close_travel));
            } else {
                finishText.setText(getString(R.string.restore_travel));
            }
            subFinishButton.setVisibility(View.VISIBLE);
        } else {
            subFinishButton.setVisibility(View.GONE);
        }
    }

    private void OpenSMSActivity(){
    }

    /**
     * Confirmation dialog that, on yes, re-sends only the current travel and refreshes the screen
     * when the server accepts it.
     */
    private void createDialog(final String message){

        AlertDialog.Builder noGpsPermission = new AlertDialog.Builder(LiveGPSTracker.this)
                .setCancelable(false)
                .setTitle(getText(R.string.external_gps_alert_title))
                .setMessage(message)
                .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ArrayList<TravelManager.Travel> mTravel = new ArrayList<>();
                        mTravel.add(getCurTravel());

                        // The site id is captured before sending because the reply map is keyed by
                        // the id the travel had at send time.
                        final int siteid = getCurTravel().getSiteId();

                        progressBar.setVisibility(View.VISIBLE);

                        travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                            @Override
                            public void OnAddItem(int ResultCode, HashMap<String, String> newValues) {

                                    if(progressBar != null){
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    int result = 0;
                                    try{
                                        // A missing key makes Integer.valueOf(null) throw
                                        // NumberFormatException, so result stays 0 and the error
                                        // toast is shown.
                                        result = Integer.valueOf(newValues.get(String.valueOf(siteid)));
                                    } catch (NumberFormatException ex){
                                    }

                                    // Above 100 means the server returned a real id, as in
                                    // sendToServer; anything else counts as failure.
                                    if(result > 100){
                                        travelManager.invalidate();
                                        invalidate(false);
                                    } else {
                                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_3));
                                    }
                            }
                        });
                        travelManager.sendTravelToServer(mTravel);
                    }
                })
                .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
        noGpsPermission.show();

    }

    /**
     * Builds a plain-text share message with the link, the send settings and the track totals, and
     * opens a chooser; it does nothing when there is no current travel.
     */
    private void shareChooser(final String full_link){

        String version = "";

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(getCurTravel() != null){

            String sendtype;
            // Access mode and send type are used as indexes into the resource arrays, so they must
            // be within those arrays' bounds.
            String access_name = getResources().getStringArray(R.array.access)[getCurTravel().getAccessMode()];
            String send = getResources().getStringArray(R.array.arr_sendtype)[getCurTravel().getSendType()];

            if(getCurTravel().getSendType() == 0){
                // Send type 0 reports minutes, and values under 10 take the share_body_hour label;
                // type 1 reports meters, type 2 kilobytes, and any other type leaves the suffix
                // empty.
                sendtype = getCurTravel().getIntervalInMinutes() + " " + (getCurTravel().getIntervalInMinutes() < 10 ? getString(R.string.share_body_hour) : getString(R.string.share_body_min));
            } else if(getCurTravel().getSendType() == 1){
                sendtype = getCurTravel().getIntervalInMeters() + " " + getString(R.string.share_body_metres);
            } else if(getCurTravel().getSendType() == 2) {
                // The byte interval is divided by 1024 before rounding; for example 5120 gives
                // "5".
                sendtype = Math.round(getCurTravel().getIntervalInBytes() / 1024) + " " + getString(R.string.share_body_kb);
            } else {
               sendtype = "";
            }

            TravelManager.TravelStatInfo travelStatInfo = travelManager.getTravelInfoById(getCurTravel().getId());
            String full_string = "";
            int distance = Math.round(travelStatInfo.getDistanceWay());
            // getTimeWay() divided by 60 and rounded; for example 5400 gives 90, and the next
            // lines make hours 1 and d_time "01:30".
            int seconds  = Math.round(travelStatInfo.getTimeWay() / 60f);

            int hours = seconds / 60;
            String d_time = String.format("%02d:%02d", hours, (int)(seconds - (hours * 60)));

            // Rounds up at two decimals; for example 1234 gives 1.234, which becomes 1.24.
            double kilometers = new BigDecimal((double)distance / 1000.0).setScale(2, RoundingMode.UP).doubleValue();

            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                version = "";
            }

            full_string = getString(R.string.share_body_p1) + "\n" +
                               full_link + "\n\n" +
                               getString(R.string.share_body_params) + "\n" +
                               send + " " + sendtype + "\n" +
                               getString(R.string.pref_access) + ": " + access_name + "\n\n" +
                               getString(R.string.share_track_way) + " " + kilometers + " " + getString(R.string.share_track_km) + "\n" +
                               getString(R.string.share_track_time) + " " + d_time + "\n\n" +
                               getString(R.string.share_body_p2, version);

            shareIntent.putExtra(Intent.EXTRA_TEXT, full_string);
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
            // Started for a result with request code 1111.
            startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_content_description)), 1111);
        }
    }

    /**
     * Asks the server in the background whether a travel already has track data, then either
     * offers to load it or flags the statistics page.
     */
    private class CheckTrackData extends AsyncTask<Void, Void, Void> {

        private TravelManager.Travel travel;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background work.
         */
        private boolean isPresent = false;

        public CheckTrackData(TravelManager.Travel travel) {
            this.travel = travel;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String trackData = travelManager.getTravelDaysRequest(travel);

            // Parsing is skipped when HttpTools reports result code 1 or the response is empty.
            if(HttpTools.getRequestResult() != 1 && trackData != null && trackData.length() != 0){

                try {

                    final JSONArray json = new JSONArray(trackData);
                    // Only the first array element is inspected; an empty array throws
                    // JSONException, which is caught, and isPresent stays false.
                    final JSONObject jsonObject = json.getJSONObject(0);

                    if(jsonObject != null && !jsonObject.isNull("childcodes")){

                        final JSONArray childCodes = jsonObject.getJSONArray("childcodes");

                        // Data counts as present only when "childcodes" is a non-empty array.
                        if(childCodes != null && childCodes.length() != 0){
                            isPresent = true;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The preference defaults to true; once the user has opted out, the statistics
            // fragment shows an inline error instead of the dialog.
            if(isPresent && !isFinishing() && !settings.getBoolean("no_track_dialog_show", true)){
                if(adapterViewPager != null){
                    StatFragment statFragment = adapterViewPager.getStatFragment();
                    if(statFragment != null){
                        statFragment.setNoTrackError();
                    }
                }
            } else if (isPresent && !isFinishing() && settings.getBoolean("no_track_dialog_show", true)) {

                final CheckBox localChk = new CheckBox(LiveGPSTracker.this);
                localChk.setText(getString(R.string.no_show_message));

                    AlertDialog.Builder noGpsPermission = new AlertDialog.Builder(LiveGPSTracker.this)
                            .setTitle(getString(R.string.external_gps_alert_title))
                            .setMessage(getString(R.string.load_data_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The opt-out is saved only when the user also picks yes;
                                    // choosing no ignores the checkbox.
                                    if(localChk.isChecked()){
                                        settings_editor.putBoolean("no_track_dialog_show", false).commit();
                                    }

                                    ArrayList<TravelManager.Travel> tlist = new ArrayList<>();
                                    tlist.add(travel);
                                    statModel.loadTrack(tlist, travelManager);
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });

                        RelativeLayout rLayout = new RelativeLayout(LiveGPSTracker.this);
                        rLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Margins are in raw pixels and are not scaled for screen density.
                        tparams.setMargins(50, 30, 4, 4);
                        localChk.setLayoutParams(tparams);
                        rLayout.addView(localChk);                            //перемещаем его в основание

                        noGpsPermission.setView(rLayout);
                        noGpsPermission.show();
                }
        }
    }

    public ScreenPagerAdapter getAdapterViewPager() {
        return adapterViewPager;
    }

    /**
     * Switches the pager to page 3 and passes the point id to the point fragment if it already
     * exists.
     */
    public void showLastPoint(final int pointId){
        if(viewPager != null && adapterViewPager != null){
            viewPager.setCurrentItem(3);
            final PointFragment pointFragment = adapterViewPager.getPointFragment();
            if(pointFragment != null){
                pointFragment.setPoint(pointId);
            }
        }
    }

    /**
     * Cancels any unfinished check and starts a new one, because an AsyncTask instance can only
     * run once.
     */
    public void showNoTrackDialog(){

        if(checkTrackData != null && checkTrackData.getStatus() != AsyncTask.Status.FINISHED){
            checkTrackData.cancel(true);
        }

        // The menu's selected item is used as the travel id for the lookup.
        checkTrackData = new CheckTrackData(travelManager.getTravelById(menuAdapter.getSelectedItem()));
        checkTrackData.execute();

    }

    public void closeAfterPoint(){
        // Finishes the activity only when is_close_after_point is set; otherwise the call has no
        // effect.
        if(is_close_after_point){finish();}
    }

	/*
	 * Activity code that runs the dialogs for fixing a travel point: how to get coordinates (last
	 * saved fix, network request, map), which photo-point fix type to remember, and whether to keep
	 * waiting for a pending point, fix it another way or drop it. A pending TempPoint in point carries
	 * the file, name, description, icon and type, and must be set before continueSearch or fixDialog
	 * opens. Its fields go to travelManager.createOfflinePoint, either at once from ls or inside a
	 * location callback. The point may then be sent, depending on the travel's send type and
	 * preferences. After that, point is cleared and removeTempPoint is called. LocationService ls is
	 * shared by all dialogs, and each stop is guarded by isStarted.
	 */
	// Класс для описания элементов списков
	private class List_Element{
		/**
		 * Shown text; a plain ArrayAdapter row displays toString(), which returns this.
		 */
		private String list_string;
		/**
		 * Used as the row's enabled flag: false greys out an option that cannot work right now.
		 */
		private boolean list_index;
		public String toString() {
			return list_string;
		}
	}

	/**
	 * Without write-storage permission it only launches PermissionActivity with request code 1001
	 * and shows nothing. Otherwise it lists the fix types, saves the chosen one to preferences and
	 * calls CreatePoint(point_type, 1).
	 */
	private void GetPhotoCoordsChooser(final int point_type){
        if(CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
           // Создаем список для выбора типа
           ArrayList<String> array = new ArrayList<>();
           // Copied into an ArrayList because CustomListAdapter takes that type.
           String[] items = getResources().getStringArray(R.array.fixpoints_dlg);
           for (String item : items){
              array.add(item);
           }

           int dlgWidth;
           int dlgHeight;


           ///////////// СОЗДАЕМ ДИАЛОГ ВЫБОРА ФОТОТОЧЕК ///////////////
           LayoutInflater i = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

           // No parent exists yet for the dialog's root view, hence the suppressed lint warning.
           @SuppressLint("InflateParams") View customView = i.inflate(R.layout.dlg_list_with_check,null,false);
           // Настраиваем диалог
           final Dialog dlg = new Dialog(this,android.R.style.Theme_Panel);
           // Получаем размеры экрана
           Rect displayRectangle = new Rect();Window window = dlg.getWindow();
           // The visible display frame gives the screen area used below to size the dialog.
           window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
           // убираем заголовок из диалога
           dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
           // Применяем разметку
           dlg.setContentView(customView);
           dlg.setCancelable(true);
           // The dialog can be cancelled with Back but not by touching outside it.
           dlg.setCanceledOnTouchOutside(false);

           final CheckBox final_check = dlg.findViewById(R.id.check_item);
           // Устанавливаем надпись чек-бокса
           final_check.setText(getString(R.string.save_dlg_btn));
           // Unchecked by default, so the choice is not remembered unless the user ticks the box.
           final_check.setChecked(false);

           int orientation = getResources().getConfiguration().orientation;
           // Both sizes come from the width only. For example, portrait width 1000 gives 900x900,
           // and landscape width 2000 gives 1400x1000. Any other orientation keeps the default
           // size.
           switch (orientation) {
              case Configuration.ORIENTATION_LANDSCAPE:
                 dlgWidth = (int) (displayRectangle.width() * 0.7f);
                 dlgHeight = (int)(displayRectangle.width()*0.5f);
                 dlg.getWindow().setLayout(dlgWidth, dlgHeight);
                 break;
              case Configuration.ORIENTATION_PORTRAIT:
                 dlgWidth = (int) (displayRectangle.width() * 0.9f);
                 dlgHeight = (int)(displayRectangle.width()*0.9f);
                 dlg.getWindow().setLayout(dlgWidth, dlgHeight);
                 break;
           }
           // Runs only on cancel (Back), not on dismiss(), so the Cancel button and list clicks
           // leave ls running.
           dlg.setOnCancelListener(dialogInterface -> {
              if(ls!=null && ls.isStarted())
                 ls.stop();
           });

           // Создаем кастомный адаптер для отображения наших данных
           CustomListAdapter dataAdapter = new CustomListAdapter(this, R.layout.list_row, array);
           // Назначаем адаптер
           ListView list = dlg.findViewById(R.id.list_dlg);
           list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
           list.setAdapter(dataAdapter);
           // Обрабатываем клики в списке
           list.setOnItemClickListener((adapter, view, pos, arg3) -> {
              // Positions 0–2 store the same number as int and string. Any other position writes
              // no type, but the save flag is still stored and CreatePoint still runs.
              if(pos==0){
                 settings_editor.putInt("pref_fix_type", 0);
                 settings_editor.putString("pref_fix_type_dlg", "0");
              }
              if(pos==1){
                 settings_editor.putInt("pref_fix_type", 1);
                 settings_editor.putString("pref_fix_type_dlg", "1");
              }
              if(pos==2){
                 settings_editor.putInt("pref_fix_type", 2);
                 settings_editor.putString("pref_fix_type_dlg", "2");
              }
              settings_editor.putBoolean("pref_fix_save", final_check.isChecked());
              // When not remembered, the string key becomes "3" while the int keeps the chosen
              // type. For example, position 1 unchecked gives pref_fix_type 1 and
              // pref_fix_type_dlg "3".
              if(!final_check.isChecked())
                 settings_editor.putString("pref_fix_type_dlg", "3");
              // commit() writes synchronously, so the values are stored before CreatePoint runs on
              // the next line.
              settings_editor.commit();
              CreatePoint(point_type, 1);

              // Закрываем диалог
              dlg.dismiss();
           });
           // Настраиваем кнопку закрытия диалога
           Button btn = dlg.findViewById(R.id.apply_btn_dlg);
           btn.setText(getString(R.string.cancel));
           // Closes without saving preferences or creating a point.
           btn.setOnClickListener(v -> dlg.dismiss());

           dlg.show();
        }else {
		  // Запрашиваем разрешение на запись
           PermissionActivity.startForResult(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.WRITE_REQUEST);
        }
	}
	// Класс для работы со списками
	private class CustomListAdapter extends ArrayAdapter<String> {

		/**
		 * Same list given to super; its size divides the list height among rows.
		 */
		private ArrayList<String> items;
		/**
		 * Set only through setSelectedIndex; -1 means nothing selected.
		 */
		private int selectedIndex = -1;
		public CustomListAdapter(Context context, int textViewResourceId, ArrayList<String> list) {
			super(context, textViewResourceId, list);
			this.items = list;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with the parent but not attaching gives the row layout params, which
				// the code below reads and changes.
				v = vi.inflate(R.layout.list_row, parent, false);
			}
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// Rows share the list height equally, but only when the share is over 60 px. For
			// example, 600 px and 4 items gives 150 each, while 10 items gives 60 and leaves the
			// height as it was. A recycled row keeps its earlier height.
			int height = parent.getHeight()/items.size();
			if(60<height)
				params.height = height;
			v.setLayoutParams(params);
			TextView captionTextView = v.findViewById(R.id.textview_caption);
			captionTextView.setText(items.get(position));

			return v;
		}

		public void setSelectedIndex(int index) {
			selectedIndex = index;
		}
	}

	/**
	 * Offers four ways to get the point's coordinates. The last-fix option is greyed out when no
	 * last date exists, and the network option when the device lacks telephony.
	 */
	private void GetCoordsChooser(final int point_type){
		final Dialog dlg = new Dialog(this,android.R.style.Theme_Dialog);
		// Настраиваем диалог
		dlg.setContentView(R.layout.fixpointdlg);
		dlg.setTitle(getString(R.string.tracker_fixpointvariants_dlg));
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);

		dlg.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.textborder));
		// A null or empty date means no saved fix, so option 0 is greyed out and the hint says
		// there are no coordinates.
		CharSequence last_date = GetFormattedDate();
		String message;
		// Текстбокс с сообщением
		final TextView hint = dlg.findViewById(R.id.variants_hint);
		// Indices of options to show as disabled.
		List<Integer> nav_variants_not = new ArrayList<>();
		if(last_date != null && !last_date.equals("")){
			message = String.format("%s %s\n%s",
					getString(R.string.sms_dlg_nogps1), last_date.toString(),
					getString(R.string.tracker_fixpointvariants_hint));
		}
		else{
			message = String.format("%s\n%s",
					getString(R.string.tracker_fixpointvariants_not_coords),
					getString(R.string.tracker_fixpointvariants_hint));
			nav_variants_not.add(0);
		}
		hint.setText(message);

		// Проверяем наличие телефона, если его нет вырубаем запрос с телефона
		boolean isPhone = this.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if(!isPhone)
			nav_variants_not.add(1);
		ListView list = dlg.findViewById(R.id.list_fixvariants);
		String[] items = getResources().getStringArray(R.array.fixvariants_dlg);

		ArrayList<List_Element> lst = new ArrayList<>();
		for(int i=0; i<items.length; i++){
			List_Element list_element = new List_Element();
			if (nav_variants_not.contains(i))
				list_element.list_index = false;
			else
				list_element.list_index = true;
			list_element.list_string = items[i];
			lst.add(list_element);
		}
		// Тут мы создадим адаптер

		ArrayAdapter<List_Element> adapter = new ArrayAdapter<List_Element>(
				this, android.R.layout.simple_list_item_1, android.R.id.text1, lst
		){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// This only changes how the row looks. isEnabled is not overridden, so greyed rows
				// still reach the click listener, which re-checks each condition.
				view.setEnabled(getItem(position).list_index);
				return view;
			}
			@Override
			public boolean areAllItemsEnabled() {
				// Tells the ListView that items may differ in enabled state.
				return false;
			}
		};

		// Назначаем адаптер
		list.setAdapter(adapter);
		// Обработчик нажатия кноки в списке
		list.setOnItemClickListener((arg0, arg1, pos, id) -> {
			// Saved last coordinates are stored as strings, with "" when absent.
			String lat_str = settings.getString("lostlat","");
			String lon_str = settings.getString("lostlon","");
			switch (pos) {
				case 0:
					// Both values must be non-empty and not "0.0". For example, lat "55.7" with
					// lon "0.0" shows a toast and keeps the dialog open.
					if(lat_str != null && lon_str != null && !lat_str.equals("")
							&& !lon_str.equals("") && !lat_str.equals("0.0")
							&& !lon_str.equals("0.0")) {
						CreatePoint(point_type, 0);
						dlg.dismiss();
					}
					else
						CustomTools.ShowToast(LiveGPSTracker.this,getString(R.string.tracker_fixpointvariants_error_notcoords));
					break;
				case 1:
					// isPhone is checked again because a greyed row can still be clicked.
					if(isPhone){
						GetCoordsFromLBS(point_type);
						dlg.dismiss();
					}
					else
						CustomTools.ShowToast(LiveGPSTracker.this,getString(R.string.tracker_fixpointvariants_error_notphone));
					break;
				case 2:
					GetCoordFromMap(point_type);
					dlg.dismiss();
					break;
				// The last option only closes the dialog.
				case 3:
					dlg.dismiss();
					break;
			}
		});
		dlg.show();
	}

	// Диалог продолжения или фиксации точки
	private void continueSearch() {
		contDlg = new Dialog(this,android.R.style.Theme_Dialog);
		// Настраиваем диалог
		contDlg.setContentView(R.layout.fixpointdlg);
		contDlg.setTitle(getString(R.string.cont_dlg_title));
		contDlg.setCancelable(true);
		contDlg.setCanceledOnTouchOutside(false);

		contDlg.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.textborder));
		// Текст сообщения
		final TextView hint = contDlg.findViewById(R.id.variants_hint);
		// Left empty, so every continue option stays enabled.
		List<Integer> nav_variants_not = new ArrayList<>();
		hint.setText(getString(R.string.continue_title));
		ListView list = contDlg.findViewById(R.id.list_fixvariants);
		String[] items = getResources().getStringArray(R.array.continue_modes);

		ArrayList<List_Element> lst = new ArrayList<>();
		for(int i=0; i<items.length; i++){
			List_Element list_element = new List_Element();
			if (nav_variants_not.contains(i))
				list_element.list_index = false;
			else
				list_element.list_index = true;
			list_element.list_string = items[i];
			lst.add(list_element);
		}
		// Тут мы создадим адаптер

		ArrayAdapter<List_Element> adapter = new ArrayAdapter<List_Element>(
				this, android.R.layout.simple_list_item_1, android.R.id.text1, lst
		){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setEnabled(getItem(position).list_index);
				return view;
			}
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
		};

		// Назначаем адаптер
		list.setAdapter(adapter);
		// Обработчик нажатия кноки в списке
		list.setOnItemClickListener((arg0, arg1, pos, id) -> {
			switch (pos) {
				case 0:
					showProgressDialog(point.fileName, point.name,
							point.desc, point.icon, point.type);
					if(ls!=null && !ls.isStarted())
						ls.start();
					// The point is created when the next location arrives, not when the row is
					// clicked.
					ls.addLocationListener(new LocationService.OnLocationListener() {
						@Override
						public void OnChangeLocation(Location loc) {
							// The point's type is passed to createOfflinePoint increased by one.
							travelManager.createOfflinePoint(loc,
									point.fileName, point.name,
									point.desc, point.icon, point.type +1);
							if(ls!=null && ls.isStarted())
								ls.stop();
							if(myDialog!= null)
								myDialog.dismiss();
							// Non-photo points (type other than 2) are sent unless the travel's
							// send type is 3. Photo points also check prefs_point: "0" sends, and
							// "1" sends only when connectivity status is 1. For example, type 2
							// with prefs "1" and status 0 is stored but not sent.
							if(point.type!=2){// если это не фисксация фототочки
								if(travelManager.getCurrentTravel().getSendType()!=3)
									sendButtonClick();
							}	else{
								if(travelManager.getCurrentTravel().getSendType()!=3){
									if(settings.getString("prefs_point","0").equals("0")){// SEND_ALWAYS
										sendButtonClick();
									}else if(settings.getString("prefs_point","0").equals("1")){// SEND_WIFI
										if(NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext())
												== NetworkChangeReceiver.NetworkUtil.TYPE_WIFI){
											sendButtonClick();
										}
									}
								}
							}
							// Cleared only after creation and sending, since both read point's
							// fields.
							point = null;
							removeTempPoint();
						}
					});
					// Closed at once; the point is created later in the callback.
					contDlg.dismiss();
					break;

				case 1:
					// Keeps the pending point so fixDialog can still read it.
					fixDialog();
					contDlg.dismiss();
					break;
				case 2:
					// Drops the pending point without creating anything.
					if(ls!=null && ls.isStarted())
						ls.stop();
					removeTempPoint();
					contDlg.dismiss();
					break;
			}
		});
		contDlg.show();
	}

	/**
	 * Lists the fix types without the first entry, so position 0 here is the second entry of
	 * fixpoints_dlg. Position 0 fixes the point from the current location, and position 1 picks it
	 * on the map.
	 */
	private void fixDialog(){
		ArrayList<String> array = new ArrayList<>();
		String[] items = getResources().getStringArray(R.array.fixpoints_dlg);
		int position = 0;
		// Skips only the first array entry; later entries shift down one position.
		for (String item : items){// Первый пункт списка пропускаем
			if(position != 0) {
				array.add(item);
			}
			position++;
		}


		int dlgWidth;
		int dlgHeight;


		////////// ВЫБОР ТИПА СОЗДАНИЯ ТОЧКИ //////////////////////////
		LayoutInflater i = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@SuppressLint("InflateParams") View customView = i.inflate(R.layout.dlg_list_with_apply,null,false);
		// Настраиваем диалог
		dlg = new Dialog(this,android.R.style.Theme_Panel);
		// Получаем размеры экрана
		Rect displayRectangle = new Rect();
		Window window = dlg.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// убираем заголовок из диалога
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Применяем разметку
		dlg.setContentView(customView);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);
		// Изменяем размер диалога в зависимости от ориентации
		int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				dlgWidth = (int) (displayRectangle.width() * 0.7f);
				dlgHeight = (int)(displayRectangle.width()*0.5f);
				dlg.getWindow().setLayout(dlgWidth, dlgHeight);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				dlgWidth = (int) (displayRectangle.width() * 0.9f);
				dlgHeight = (int)(displayRectangle.width()*0.9f);
				dlg.getWindow().setLayout(dlgWidth, dlgHeight);
				break;
		}

		// Создаем кастомный адаптер для отображения наших данных
		CustomListAdapter dataAdapter = new CustomListAdapter(this, R.layout.list_row, array);
		// Назначаем адаптер
		ListView list = dlg.findViewById(R.id.list_dlg);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(dataAdapter);
		// Обрабатываем клики в списке
		list.setOnItemClickListener((adapter, view, pos, arg3) -> {
			// Uses ls's current location at once if it has one. Otherwise it starts ls and waits
			// for a fused update. If ls is null, nothing is created and the dialog just closes.
			if(pos==0){//Онлайн фикс
				if(ls!=null){
					Location loc1 = ls.getLocation();
					if(loc1 != null){
						travelManager.createOfflinePoint(loc1,
								point.fileName, point.name,
								point.desc, point.icon, point.type + 1);
						if(ls!=null && ls.isStarted())
							ls.stop();
						if(point.type!=2){// если это не фисксация фототочки
							if(travelManager.getCurrentTravel().getSendType()!=3)
								sendButtonClick();
						}	else{
							if(travelManager.getCurrentTravel().getSendType()!=3){
								if(settings.getString("prefs_point","0").equals("0")){// SEND_ALWAYS
									sendButtonClick();
								}else if(settings.getString("prefs_point","0").equals("1")){// SEND_WIFI
									if(NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext())
											== NetworkChangeReceiver.NetworkUtil.TYPE_WIFI){
										sendButtonClick();
									}
								}
							}
						}
						point = null;
						removeTempPoint();
						// The activity ends only after the point has been created and sent.
						if(is_close_after_point)
							finish();
					} else{
						// Координат нет - ждем их от сервиса
						if(ls!=null && !ls.isStarted())
							ls.start();
						ls.addFusedLocationListener(new LocationService.OnFusedLocationListener() {
							@Override
							public void OnChangeLocation(Location location) {
								// Reads ls.getLocation() rather than the passed location; if it is
								// still null, nothing happens and the next update is awaited.
								Location loc = ls.getLocation();
								if(loc != null){
									travelManager.createOfflinePoint(loc,
											point.fileName, point.name,
											point.desc, point.icon, point.type + 1);
									if(ls!=null && ls.isStarted())
										ls.stop();
									if(point.type!=2){// если это не фисксация фототочки
										if(travelManager.getCurrentTravel().getSendType()!=3)
											sendButtonClick();
									}	else{
										if(travelManager.getCurrentTravel().getSendType()!=3){
											if(settings.getString("prefs_point","0").equals("0")){// SEND_ALWAYS
												sendButtonClick();
											}else if(settings.getString("prefs_point","0").equals("1")){// SEND_WIFI
												if(NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext())
														== NetworkChangeReceiver.NetworkUtil.TYPE_WIFI){
													sendButtonClick();
												}
											}
										}
									}
									point = null;
									removeTempPoint();
									if(is_close_after_point)
										finish();
								}

							}
						});
					}
				}
			}

			if(pos==1){// Ручной фикс (карты)
				if(ls!=null && ls.isStarted())
					ls.stop();
				// Copies point's fields into the activity fields before the map activity starts.
				pointFile = point.fileName;
				pointName = point.name;
				pointDesc = point.desc;
				pointIcon = point.icon;
				Intent intent = new Intent(getApplicationContext(), Activity_Map.class);
				intent.putExtra("point_type",point.type);
				// The result returns under request code 10008 with the point type passed as an
				// extra.
				startActivityForResult(intent,10008);
			}
			// Runs for every position, so the dialog closes even while a location is still
			// awaited.
			dlg.dismiss();
		});
		// Настраиваем кнопку закрытия диалога
		Button btn = dlg.findViewById(R.id.apply_btn_dlg);
		btn.setText(getString(R.string.cancel));
		// Unlike the photo chooser's Cancel, this one also discards the pending temp point.
		btn.setOnClickListener(v -> {
			removeTempPoint();
			dlg.dismiss();
		});
		// Отображаем диалог
		dlg.show();
	}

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
                                } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {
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
                                            } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {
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

                            point = new TempPoint(finalPhotoFileName + ".jpg", namePoint, descPoint, 0, 2, 0);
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
                                        } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {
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
                                    } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {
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
                                                } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {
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
                                            } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {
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
                                                        } else if (settings.getString("prefs_point", "0").equals("1") && NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkChangeReceiver.NetworkUtil.TYPE_WIFI) {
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
            Bitmap bmRotated = TravelManager.rotateBitmap(bitmap, orientation);
            if (bmRotated == null) {
                return;
            }
            fos = new FileOutputStream(photo_file);
            try {
                bmRotated.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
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
        startActivityForResult(i, PROPERTIESACTIVITY_BACK_CODE);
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

	public class ScreenPagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> invisibleList = new ArrayList<Fragment>();

		private FragmentManager fm;

		public ScreenPagerAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
			this.fm = fm;
		}

		@Override
		public int getCount() {
			if(getCurTravel()!=null && getCurTravel().getIsCurrent() != TravelManager.TRIP_CURRENT)
				return 3;
			else
				return 4;
		}

		public MainFragment getMainFragment(){
			MainFragment f = null;
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			if(fragments!=null && fragments.size()!=0 && getCurTravel()!=null && getCurTravel().getIsCurrent() == TravelManager.TRIP_CURRENT){
				for(Fragment fragment:fragments){
					if(fragment instanceof MainFragment){
						if(getCurTravel().getIsCurrent() == TravelManager.TRIP_CURRENT) {
							f = (MainFragment) fragment;
						}
					}
				}
			}
			else{
				if(invisibleList!=null && invisibleList.size()!=0){
					f = (MainFragment)invisibleList.get(0);
				}
			}
			return f;
		}

		public MapFragment getMapFragment(){
			MapFragment f = null;
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for(Fragment fragment:fragments){
				if(fragment instanceof MapFragment){
					f = (MapFragment)fragment;
				}
			}
			return f;
		}

		public PointFragment getPointFragment(){
			PointFragment f = null;
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for(Fragment fragment:fragments){
				if(fragment instanceof PointFragment){
					f = (PointFragment)fragment;
				}
			}
			return f;
		}

		public StatFragment getStatFragment(){
			StatFragment f = null;
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for(Fragment fragment:fragments){
				if(fragment instanceof StatFragment){
					f = (StatFragment)fragment;
				}
			}
			return f;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Logger.i("LGTA_MainScreen", "getItem", false);

			Bundle b = new Bundle();
			if(position==0){
				b.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
				b.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
				fragment = new MapFragment();
				fragment.setArguments(b);
			}
			else if(position==1){
				if(getCount()!=4) {
					// The main screen is kept aside while the travel is not the current one
					invisibleList.add(new MainFragment());
					Bundle bb = new Bundle();
					bb.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
					bb.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
					fragment = new StatFragment();
					fragment.setArguments(bb);
				}
				else{
					fragment = new MainFragment();
				}
			}
			else if(position==2){
				if(getCount()==4) {
					Bundle bb = new Bundle();
					bb.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
					bb.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
					fragment = new StatFragment();
					fragment.setArguments(bb);
				}
				else{
					Bundle bb = new Bundle();
					bb.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
					bb.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
					fragment = new PointFragment();
					fragment.setArguments(bb);
				}
			}
			else{
				Bundle bb = new Bundle();
				bb.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
				bb.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
				fragment = new PointFragment();
				fragment.setArguments(bb);
			}

			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			Logger.i("LGTA_MainScreen", "getItemPosition", false);
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}

	public class NetworkLocationListener implements LocationListener
	{
		private int point_type = 0;

		public NetworkLocationListener(int point_type){
			this.point_type = point_type;
		}

		@Override
		public void onLocationChanged(Location location) {
			Logger.i("LGTA_MainScreen", "Network Location Listener works", false);
			if(timer_lbs_update_check!=null) {
				timer_lbs_update_check.cancel();
				timer_lbs_update_check = null;
			}
			BigDecimal bd1 = new BigDecimal(Double.valueOf(location.getLatitude()));
			bd1 = bd1.setScale(4, RoundingMode.UP);
			double roundedlat = bd1.doubleValue();

			BigDecimal bd2 = new BigDecimal(Double.valueOf(location.getLongitude()));
			bd2 = bd2.setScale(4, RoundingMode.UP);
			double roundedlon = bd2.doubleValue();

			settings_editor.putString("lostlat", String.valueOf(roundedlat));
			settings_editor.putString("lostlon", String.valueOf(roundedlon));
			settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
			settings_editor.commit();

			CreatePoint(point_type, 0);

			if(lm!=null) {
				lm.removeUpdates(this);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	public class GetYandexLBSCoordinatesTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private TelephonyManager mTelManager;
		private int point_type;

		public GetYandexLBSCoordinatesTask(Context context, TelephonyManager mTelManager, int point_type) {
			this.context = context;
			this.mTelManager = mTelManager;
			this.point_type = point_type;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String xml_coord_tag = "";
			String xml_cell_tag = "";
			String xml_lat_tag = "";
			String xml_lon_tag = "";
			Boolean is_correct_data = false;

			 if (mTelManager != null &&
						ActivityCompat.checkSelfPermission(LiveGPSTracker.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
								== PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(LiveGPSTracker.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED) {
				int cid = 0;
				int lac = 0;
				CellLocation cellLocation = mTelManager.getCellLocation();
				if (cellLocation instanceof GsmCellLocation) {
					GsmCellLocation cellLoc = (GsmCellLocation) cellLocation;
					cid = cellLoc.getCid() & 0xffff; // CellId
					lac = cellLoc.getLac();
				}
				String strspn = mTelManager.getNetworkOperator();
				String mcc = "";
				String mnc = "";
				if (strspn != null && !strspn.equals("")) {
					try {
						mcc = strspn.substring(0, 3); // возвращает: 250
						mnc = strspn.substring(3); // возвращает: 02
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}

				InputStream input = null;

				if(mcc.equals("250") || mcc.equals("255")) {
					input = HttpGetRequest2("http://mobile.maps.yandex.net/cellid_location/?&cellid=" + String.valueOf(cid) +
							"&operatorid=" + mnc + "&countrycode=" + mcc + "&lac=" + String.valueOf(lac));
					xml_coord_tag = "location";
					xml_cell_tag = "coordinates";
					xml_lat_tag = "latitude";
					xml_lon_tag = "longitude";
				}
				else{
					input = HttpGetRequest2("http://www.opencellid.org/cell/get?mcc=" + mcc +
							"&mnc=" + mnc + "&cellid=" + String.valueOf(cid) + "&lac=" + String.valueOf(lac));
					xml_coord_tag = "rsp";
					xml_cell_tag = "cell";
					xml_lat_tag = "lat";
					xml_lon_tag = "lon";
				}

				if (input != null) {
					try {
						XmlPullParser parser = Xml.newPullParser();
						parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
						parser.setInput(input, null);
						parser.nextTag();
						parser.require(XmlPullParser.START_TAG, "", xml_coord_tag);

						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							if (parser.getName().equals(xml_cell_tag)) {
								String lat = parser.getAttributeValue(null, xml_lat_tag);
								String lon = parser.getAttributeValue(null, xml_lon_tag);

								SharedPreferences.Editor settings_editor = PreferenceManager
										.getDefaultSharedPreferences(context).edit();

								BigDecimal bd1 = new BigDecimal(Double.valueOf(lat));
								bd1 = bd1.setScale(4, RoundingMode.UP);
								double roundedlat = bd1.doubleValue();

								BigDecimal bd2 = new BigDecimal(Double.valueOf(lon));
								bd2 = bd2.setScale(4, RoundingMode.UP);
								double roundedlon = bd2.doubleValue();

								settings_editor.putString("lostlat",
										String.valueOf(roundedlat));
								settings_editor.putString("lostlon",
										String.valueOf(roundedlon));
								settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
								settings_editor.commit();
								is_correct_data = true;
							}
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			return is_correct_data;
		}

		@Override
		protected void onPostExecute(Boolean in) {
			super.onPostExecute(in);

			if(in) {
				LiveGPSTracker.this.CreatePoint(point_type,0);
			}
			else{
				CustomTools.ShowToast(LiveGPSTracker.this, LiveGPSTracker.this.getString(R.string.tracker_fixpointvariants_error_lbs_fail));
				LiveGPSTracker.this.GetCoordsChooser(point_type);
			}
		}
	}

	private class ResizeTask extends AsyncTask<Void, Void, Void>{
		private File file;
		File outputFile;
		int size;

		private OnResizeFile listener;
		private boolean failed = false;

		public ResizeTask(OnResizeFile listener, File file, File outputFile, int size){
			Logger.v("LGTA_MainScreen", "External photo taken. Resize image task create. Start at "+String.valueOf(System.currentTimeMillis()), false);
			this.listener = listener;
			this.file = file;
			this.outputFile = outputFile;
			this.size = size;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Logger.v("LGTA_MainScreen", "External photo taken. Resize image task doInBackground. Start at "+String.valueOf(System.currentTimeMillis()), false);
			try {
				// Files up to 500 KB are copied as they are, larger ones are downscaled
				if (file.length() > 512000){
					Bitmap b = Glide.with(LiveGPSTracker.this.getApplicationContext()).asBitmap().load(file).apply(RequestOptions
							.diskCacheStrategyOf(DiskCacheStrategy.NONE)
							.override(size)
							.downsample(DownsampleStrategy.CENTER_INSIDE)
							.skipMemoryCache(true)
					).submit().get();
					FileOutputStream fOutputStream = new FileOutputStream(outputFile);

					b.compress(Bitmap.CompressFormat.JPEG, 85, fOutputStream);

					fOutputStream.flush();
					fOutputStream.close();
				}
				else{
					copy(file, outputFile);
				}
				copyExif(file.getAbsolutePath(), outputFile.getAbsolutePath());
			} catch (Exception e) {
				failed = true;
				Logger.i("LGT", "Error of resize photo file", true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			Logger.v("LGTA_MainScreen", "External photo taken. Resize image task postExecute. Start at "+String.valueOf(System.currentTimeMillis()), false);
			if (failed) {
				CustomTools.ShowToast(LiveGPSTracker.this, getString(R.string.photo_error_create));
				return;
			}
			listener.OnResize();
		}
	}
}
