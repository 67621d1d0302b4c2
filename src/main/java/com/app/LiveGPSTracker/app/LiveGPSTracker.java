/*
 * Holds the state of an AppCompatActivity that receives TravelManager.OnUpdateTravelDB callbacks.
 * The state includes intent action names, request codes, point-kind constants, a buffer for one
 * pending point, and references to views, dialogs, preferences, location objects, a timer and a
 * broadcast receiver. All of it lives in fields, so any member of the class reads and writes the
 * same shared state instead of passing it along.
 */
package com.app.LiveGPSTracker.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

/**
 * Implementing TravelManager.OnUpdateTravelDB obliges this class to supply that interface's
 * methods, so a TravelManager can call back into the activity.
 */
public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {

	// Point data kept until the point can be saved
	private class TempPoint {
		/**
		 * The defaults are empty strings and zeros, but the constructor overwrites every field, so
		 * a null argument is stored as null.
		 */
		String fileName = "";
		String name = "";
		String desc = "";
		int icon = 0;
		int type = 0;
		long date = 0L;

		/**
		 * Copies all six arguments unchanged, with no validation of any of them.
		 */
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
	private int pointIcon;
	private int icon_index;
	private boolean isPointPressed;
	private boolean is_oncreate = false;
	private boolean is_close_after_point = false;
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
	/**
	 * The field is final and has no initializer, so Java requires every constructor to assign it
	 * exactly once, and it can never change afterwards.
	 */
	private final int LOGIN_REQUEST;

	private static final int FIRST_PERMISSION = 10000;

	private String pointFile = "";
	private String pointName = "";
	private String pointDesc = "";
	private int lang_pref = 0;
	private boolean permShowLater = false;
	private long exitTime;
	private int pagerPosition = 1;
	private int menuPosition = 0;
	/**
	 * Starts as null, so any code that reads it must check for null before using the pending
	 * point.
	 */
	private TempPoint point = null;
	private UUID syncWorkerId;



	private Dialog text_point_dialog;
	private ImageView text_point_selected_icon, btnSetGroupName;
	private EditText pnt_name;
	private ImageView goButton;
	private ImageView cloudButton;
	private TextInputEditText searchText;
	private ImageButton searchButton;

	private FrameLayout btnCreatePoint;
	private FrameLayout btnTextPoint;
	private FrameLayout btnPhotoPoint;
	private CheckTrackData checkTrackData;


	private CheckBox enCheck, ruCheck;
	private boolean isCloseActivityAfterFinish;
	private ProgressDialog updProgress;
	private LinearLayout loadButton;
	private CardView eventCard;
	private ImageView helpButton, accountButton, langButton, settingsButton;
	private TravelMenuAdapter menuAdapter;
	/**
	 * Being static, one filter is shared by every instance of this activity and outlives any
	 * single instance.
	 */
	private static IntentFilter fromservicefilter;
	private String oldPath;
	private SharedPreferences settings;

	private String login;
	private ProgressDialog syncProgress;
	private ProgressDialog pd;
	/**
	 * Edits made through a SharedPreferences.Editor do not reach the stored settings until apply()
	 * or commit() is called.
	 */
	private SharedPreferences.Editor settings_editor;
	private TabLayout tabLayout;
	private static final String Tag = "LGTA_MainScreen";
	private ResizeTask resizeTask;
	private TravelManager.Travel currentTravel;
	private TextView travelName, travelDay, accountText;
	private LocationManager lm;
	private LocationService ls;

	private FileManagerImpl filemrg;
	private ArrayList<TravelManager.Travel> travelsList;
	private ProgressDialog myDialog;
	private RecyclerView menuRecycle;
	private int selection;
	private LinearLayout navButton;
	private File photo_file;

	private StatModel statModel;
	private TravelManager travelManager;
	private Toolbar toolbar;
	private BlurView blurView;



	/**
	 * A receiver registered on the activity must be unregistered before the activity is destroyed,
	 * or Android reports a leaked receiver.
	 */
	BroadcastReceiver fromServiceReceiver;

	private ViewPager viewPager;
	private ScreenPagerAdapter adapterViewPager;

	/**
	 * A java.util.Timer runs its tasks on its own background thread, so those tasks must not touch
	 * views directly. The timer keeps running until cancel() is called.
	 */
	private Timer timer_lbs_update_check;

	private View.OnClickListener icons_keyboard_listener;
	private View.OnClickListener subMenuClickListener;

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

	private Dialog warningDialog;
	private Button loginButton;
	private TextView finishText;

	private ImageView createTravelButton;
	DrawerLayout drawer;
	private NavigationView navigationView;
	private ImageView shareToolBarButton;
	private Dialog dlg, dlg1;
	private ProgressBar progressBar;
	private Dialog contDlg;
	private Dialog point_dlg;


}
