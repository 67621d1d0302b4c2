/*
 * Lets the user pick a screen brightness in tenths with a seek bar, persisting each change as a
 * float and showing it in a text view. Callers push an initial label and brightness through
 * setText and setBrightness, which onBindView applies. set_activity must be called before the test
 * button is used, because that button applies the chosen brightness to the activity's window and
 * restores the previous value one second later.
 */
package com.app.lgt.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.math.BigDecimal;

public class SeekbarPreference extends Preference {

    private SeekBar seekBar;
    private TextView  brightness_val;
    private Activity base_activity;
    /**
     * Label and brightness shown on bind until the setters replace them.
     */
    private String text = "0.1";
    private float progress_val = 0.1f;
    /**
     * Latest seek bar value, shared by the change listener that persists it and the test button
     * that applies it.
     */
    private float new_value = 0.1f;
    public SeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.seekbar, null);
        seekBar=(SeekBar)layout.findViewById(R.id.seekbar);
        seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,       boolean fromUser) {
                Logger.i("", "progress "  + String.valueOf(progress), false);
                // Example: progress 7 gives about 0.7f, which is not exact as a float; rounding
                // HALF_UP to one decimal yields 0.7. Progress 0 becomes 0.01, so the stored
                // brightness is never zero.
                new_value = progress * 0.1f;
                new_value  = new BigDecimal(new_value).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                if(new_value == 0){
                    new_value = 0.01f;
                }
                brightness_val.setText(String.valueOf(new_value));
                Logger.i("", "seekbar "  + String.valueOf(new_value), false);
                // Also runs for programmatic setProgress, so binding in onBindView persists the
                // bound value as well.
                persistFloat(new_value);
            }
        });

        // Looked up after the listener is registered; setProgress(0) above runs before the
        // listener exists, so it never reaches this view while it is still null.
        brightness_val = (TextView) layout.findViewById(R.id.brightness_val);
        TextView test_btn = (TextView) layout.findViewById(R.id.brightness_test);
        test_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WindowManager.LayoutParams params = base_activity.getWindow().getAttributes();
                // Saved so the delayed task can restore the window's previous brightness.
                final float base_screenBrightness = params.screenBrightness;
                params.screenBrightness = new_value;
                base_activity.getWindow().setAttributes(params);
                // The Handler posts to the looper of the thread running the click, and the
                // original brightness returns after 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        params.screenBrightness = base_screenBrightness;
                        base_activity.getWindow().setAttributes(params);
                    }
                }, 1000);
            }
        });
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        brightness_val.setText(text);
        // Progress is brightness times ten, truncated: 0.5 gives 5, while 0.29 gives 2.9 and then
        // 2.
        float value = progress_val * 10;
        seekBar.setProgress((int)value);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBrightness(float val) {
        this.progress_val = val;
    }

    public void set_activity(Activity activity){
        this.base_activity = activity;
    }

}
