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
package com.app.LiveGPSTracker.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.app.lgt.permissions.FirstRunActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB
{
	DrawerLayout drawer;
	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;
	private TravelMenuAdapter menuAdapter;
	private ArrayList<TravelManager.Travel> travelsList;
	private TravelManager travelManager;
	private TravelManager.Travel currentTravel;
	private ViewPager viewPager;
	private ScreenPagerAdapter adapterViewPager;
	/**
	 * Page index kept across pager rebuilds; it starts at page 1 and falls back to 1 when the new
	 * adapter has too few pages.
	 */
	private int pagerPosition = 1;
	private TextInputEditText searchText;
	private StatModel statModel;
	private ProgressDialog updProgress;
	private TabLayout tabLayout;
	private ImageView btnSetGroupName;
	private ImageView cloudButton;
	private BlurView blurView;
	/**
	 * Time of the last exit-warning snackbar, in milliseconds; twoClickExit compares against it
	 * with a 3000 ms window.
	 */
	private long exitTime;
	BroadcastReceiver fromServiceReceiver;
	/**
	 * Holder that saveTempPoint and loadTempPoint store as Gson JSON under the preference key
	 * "temppoint".
	 */
	private class TempPoint
	{
		String fileName = "";
		String name = "";
		String desc = "";
		int icon = 0;
		int type = 0;
		long date = 0;

		public TempPoint(String fileName, String name, String desc, int icon, int type, long date)
		{
			this.fileName = fileName;
			this.name = name;
			this.desc = desc;
			this.icon = icon;
			this.type = type;
			this.date = date;
		}
	}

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
			FirstRunActivity.startForResult(this, 1, 9000);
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
		// and stats for the current travel, which must be non-null here.
		if (travelManager == null)
		{
			travelManager = App_Application.getInstance().getTravelManager();
			currentTravel = travelManager.getCurrentTravel();
			if (statModel != null)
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
			if(travelsList.get(i).getIsCurrent() == 1)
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
		if (getCurTravel() == null || getCurTravel().getIsCurrent() == 1)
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
			registerReceiver(fromServiceReceiver, intf);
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
				if(travelsList.get(i).getIsCurrent() == 1)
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
}
