/*
 * Shows an HTML instructions page in a WebView under a toolbar whose back arrow closes the screen.
 * A bundled asset page is loaded unless the starting intent carries a "page" string extra, whose
 * value is loaded instead. The back key steps through the WebView history before it leaves the
 * activity.
 */
package com.app.lgt.settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;

public class Activity_Instructions extends AppCompatActivity {
	private static final String Tag = "LGT_About";
	private SharedPreferences settings;
	private Toolbar toolbar;
	private WebView instr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);

		setContentView(R.layout.instruction);

        toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
        this.setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		instr = (WebView) findViewById(R.id.webview_instr);
		// A transparent WebView background lets the layout background show behind the page.
		instr.setBackgroundColor(Color.TRANSPARENT);

		// Installs a VM policy built with no checks enabled, replacing any earlier VM policy for
		// the whole process, not just this screen.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// The asset URL scheme reads the file packaged with the app.
		String page = "file:///android_asset/instr_a6.html";
		// The default page is replaced only when the intent carries a page entry.
		if (getIntent()!=null && getIntent().getStringExtra("page")!=null) {
			page = getIntent().getStringExtra("page");
		}
		instr.loadUrl(page);
	}

	@Override
	public void onBackPressed() {
		// Back moves to the previous page while the WebView has history and closes the activity
		// only on the first page. The null check covers a back press before onCreate has assigned
		// the view.
		if ((instr != null && instr.canGoBack()))
			instr.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
        // The title is set after onCreate has attached the toolbar, and it is reapplied on every
        // resume.
        toolbar.setTitle(R.string.prefs_instruction_title);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
