/*
 * Shows the about screen with the installed version name formatted into a string resource, under a
 * toolbar whose back arrow finishes the activity. onCreate builds the views and enlarges the three
 * labels on large and extra-large screens. onResume sets the toolbar title, after onCreate has
 * attached the toolbar as the support action bar.
 */
package com.app.lgt.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.logger.Logger;

public class AboutActivity extends AppCompatActivity {
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);

		setContentView(R.layout.about);

		toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
		this.setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Logger.i("LGTA_AboutActivity", "activity onCreate", false);
		// If the package lookup throws, version stays empty and the about text is formatted with
		// an empty string in its place.
		String version = "";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		TextView text1 = (TextView) findViewById(R.id.about_text1);
		TextView text2 = (TextView) findViewById(R.id.about_text2);
		TextView text3 = (TextView) findViewById(R.id.about_text3);
		// The version fills the format argument of the about string; text2 and text3 keep their
		// layout text and only get resized below.
		text1.setText(this.getString(org.osmdroid.library.R.string.about, version));



		// Masking screenLayout leaves only the size class. Small and normal screens keep their
		// layout sizes, large gets 20 sp and extra-large gets 30 sp. Any other size class falls
		// through unchanged.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL &&
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				text1.setTextSize(20);
				text2.setTextSize(20);
				text3.setTextSize(20);
			} else {
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					text1.setTextSize(30);
					text2.setTextSize(30);
					text3.setTextSize(30);

				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate always assigns toolbar before any resume, so it is non-null here, and the title
		// is reapplied on every resume.
		toolbar.setTitle(R.string.menu_about);
	}
}
