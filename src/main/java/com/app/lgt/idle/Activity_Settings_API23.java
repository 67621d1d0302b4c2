package com.app.lgt.idle;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;

/**
 * Android 6 and later (Doze): tells why tracking may stop with the screen off and asks the system
 * to let the app ignore the battery optimisation.
 */
public class Activity_Settings_API23 extends AppCompatActivity {
    private TextView text;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.api23_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // set first: the action bar then keeps it instead of the activity's label
        toolbar.setTitle(R.string.pref_api23_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        text = findViewById(R.id.api23_text);
        button = findViewById(R.id.api23_button);
        button.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.pref_not_api23));
                return;
            }
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the app is off the optimisation there is nothing left to do here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
            text.setText(R.string.api23_done);
            button.setEnabled(false);
        }
    }
}
