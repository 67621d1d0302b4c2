/*
 * Wires up the main screen: initViews looks up every view, attaches its listeners, sets up the
 * blur overlay and the language, help, account and cloud popups, and fills the drawer's travel
 * list. Before it is called, settings, statModel and subMenuClickListener must already be set,
 * because they are read directly while it runs. The other fields it touches (drawer,
 * travelManager, menuAdapter, btnSetGroupName) are only used inside listeners, which run after
 * initViews returns. travelManager may stay null when storage permission is missing, and the later
 * steps check for that before using it.
 */
package com.app.LiveGPSTracker.app;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.app.LiveGPSTracker.app.search.SearchActivity;
import com.app.lgt.permissions.FirstRunActivity;
import com.app.lgt.permissions.PermissionActivity;
import com.app.lgt.settings.AboutActivity;
import com.app.lgt.settings.Activity_Instructions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;
import java.util.ArrayList;
import java.util.Collections;

public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB
{
	DrawerLayout drawer;
	private NavigationView navigationView;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private Toolbar toolbar;
	private LinearLayout navButton;
	private ImageView cloudButton;
	private LinearLayout subFinishButton;
	private LinearLayout subEditButton;
	private LinearLayout subShareButton;
	private LinearLayout subBrowserButton;
	private LinearLayout subFileButton;
	private LinearLayout subLoadButton;
	private LinearLayout subDelButton;
	private RelativeLayout accountLayout;
	private RelativeLayout langLayout;
	private RelativeLayout helpLayout;
	private ImageButton searchButton;
	private TextInputEditText searchText;
	private ImageView accountButton;
	private ImageView langButton;
	private ImageView createTravelButton;
	private ImageView goButton;
	private ImageView helpButton;
	private ImageView settingsButton;
	private ImageView shareToolBarButton;
	private CheckBox enCheck;
	private CheckBox ruCheck;
	private RelativeLayout enLayout;
	private RelativeLayout ruLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout manualLayout;
	private RelativeLayout policyLayout;
	private TextView travelName;
	private TextView travelDay;
	private TextView accountText;
	private TextView finishText;
	/**
	 * Pager adapter for the travel screens; several handlers do nothing while it is null.
	 */
	private ScreenPagerAdapter adapterViewPager;
	private SharedPreferences settings;
	/**
	 * Shared screen state that keeps the selected travel, the stored adapter selection and loaded
	 * statistics across calls to initViews.
	 */
	private StatModel statModel;
	private TravelManager travelManager;
	/**
	 * Built only once, while still null, so a later call to initViews keeps the existing list and
	 * its order.
	 */
	private ArrayList<TravelManager.Travel> travelsList;
	private TravelManager.Travel currentTravel;
	private TravelMenuAdapter menuAdapter;
	private RecyclerView menuRecycle;
	private LinearLayout cloudLayout;
	private LinearLayout loadButton;
	private LinearLayout sendButton;
	private LinearLayout trackLayout;
	private Button loginButton;
	private String login;
	/**
	 * While false, initViews also runs the stored-account check in the block guarded by this flag.
	 */
	private boolean is_oncreate = false;
	private BlurView blurView;
	private ImageView btnSetGroupName;
	private CardView eventCard;
	private int menuPosition = 0;
	private Dialog warningDialog;
	private ProgressBar progressBar;
	/**
	 * One listener shared by all seven sub-menu buttons, so it must be assigned before initViews
	 * attaches it to them.
	 */
	private View.OnClickListener subMenuClickListener;
	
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
				PermissionActivity.startForResult(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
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
				PermissionActivity.startForResult(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1008);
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
				PermissionActivity.startForResult(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1009);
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
				PermissionActivity.startForResult(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1006);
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
				if (travelsList.get(i).getIsCurrent()==1)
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
					PermissionActivity.startForResult(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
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
}
