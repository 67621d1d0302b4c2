/*
 * Shows one screen in one of three modes, read from the mode extra that startForResult sets; an
 * Intent without it behaves as MODE_FIRST_RUN. In MODE_ACCEPT_POLICY the activity returns before
 * setContentView when Commons.isPolicy is already true, so nothing is drawn. Otherwise the title,
 * text and button label are filled for the mode, and every mode other than 1 shows the policy
 * message with a link built for the current locale. The button stores the acceptance only in
 * MODE_ACCEPT_POLICY, then returns RESULT_OK.
 */
package com.app.lgt.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.constants.Connection;

/**
 * The first-run screen (mode 1: what the app does; the policy and permission steps follow in the
 * caller), the privacy policy to accept (mode 2: RESULT_OK at once when it is accepted already,
 * RESULT_CANCELED on Back) and the privacy policy page (mode 3). The button returns RESULT_OK.
 */
public class FirstRunActivity extends AppCompatActivity {

    public static final int MODE_FIRST_RUN = 1;
    public static final int MODE_ACCEPT_POLICY = 2;
    private static final String EXTRA_MODE = "mode";

    public static void startForResult(Activity activity, int mode, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FirstRunActivity.class).putExtra(EXTRA_MODE, mode), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_FIRST_RUN);
        if (mode == MODE_ACCEPT_POLICY && Commons.isPolicy(this)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.first_run_layout);
        TextView title = findViewById(R.id.first_run_title);
        TextView text = findViewById(R.id.first_run_text);
        Button button = findViewById(R.id.first_run_button);
        if (mode == MODE_FIRST_RUN) {
            title.setText(R.string.first_run_title);
            text.setText(R.string.first_run_text);
            button.setText(R.string.next);
        } else {
            // The link depends on Connection.getCurrentLocale, so each language gets its own page.
            // Html.fromHtml turns the formatted string into spans, and the movement method below
            // is what makes the link tappable.
            String url = "https://mapfleet.example/docs/" + Connection.getCurrentLocale(this) + "/privacy-policy.html";
            title.setText(R.string.policy_title);
            text.setText(Html.fromHtml(getString(R.string.policy_message, url)));
            text.setMovementMethod(LinkMovementMethod.getInstance());
            // Any mode other than 2 gets a close label, so the policy page only closes and accepts
            // nothing.
            button.setText(mode == MODE_ACCEPT_POLICY ? R.string.policy_accept : R.string.close);
        }
        button.setOnClickListener(v -> {
            if (mode == MODE_ACCEPT_POLICY)
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("privacy_policy", true).commit();
            setResult(RESULT_OK);
            finish();
        });
    }
}
