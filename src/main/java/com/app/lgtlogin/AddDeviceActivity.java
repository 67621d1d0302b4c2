/*
 * Registers the current device, identified by its stored IMEI, with the user's account. onCreate
 * asks DeviceViewModel for the account balance, and the balances observer writes a tariff message
 * or disables saving when no data arrives. Saving needs a non-empty name and a network connection,
 * and on the default platform also the law checkbox. The registration observer parses a JSON array
 * and either finishes with RESULT_OK and the raw response on code 1000 or shows an error dialog.
 * The static launchers and onPause share the add_device_running preference flag, so a second
 * launch is skipped while the flag is set.
 */
package com.app.lgtlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity {

    /**
     * Runtime class name, used as the log tag and for the network checks.
     */
    private final String Tag = getClass().getName();
    private TextView laterButton;
    private TextView saveButton;
    private CheckBox lawCheck;
    private CheckBox testCheck;
    private TextView messageText;
    private TextView lawText;
    private TextInputLayout nameLayout;
    private TextInputEditText nameEdit;
    private SharedPreferences preferences;
    private DeviceViewModel viewModel;
    /**
     * Set from the intent; together with a non-default m_platform it hides the law agreement and
     * changes which tariff price is shown.
     */
    private boolean is_hosting = false;
    private Connection.Account account;
    private ProgressBar progressBar;
    private String login = "";
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connection.initLocale(this);
        setContentView(R.layout.add_device_activity_layout);
        viewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Gson parser = new Gson();
        // Reads cached account JSON stored under last_req_ plus the login. With no such entry Gson
        // returns null for the empty default, so account stays null and testCheck keeps its layout
        // visibility.
        account = parser.fromJson(preferences.getString("last_req_" + preferences.getString("pref_lgt_login", ""), ""), Connection.Account.class);
        messageText = (TextView) findViewById(R.id.message);
        lawText = (TextView) findViewById(R.id.law_text);
        lawCheck = (CheckBox) findViewById(R.id.law_check);
        testCheck = (CheckBox) findViewById(R.id.test_check);
        saveButton = (TextView) findViewById(R.id.add_button);
        laterButton = (TextView) findViewById(R.id.later_button);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        nameLayout = (TextInputLayout) findViewById(R.id.name_layout);
        nameEdit = (TextInputEditText) findViewById(R.id.name_edit);
        if (getIntent() != null) {
            messageText.setText(getIntent().getStringExtra("message"));
            is_hosting = getIntent().getBooleanExtra("hosting", false);
            login = getIntent().getStringExtra("login");
            password = getIntent().getStringExtra("password");
        }
        // Intent credentials take precedence; stored login and password fill in when they are
        // missing or empty.
        if(login == null || login.length() == 0){
            login = preferences.getString("pref_lgt_login", "");
        }
        if(password == null || password.length() == 0){
            password = preferences.getString("pref_lgt_passwd", "");
        }
        // Save follows the law checkbox, unless the platform check below forces it on.
        setSaveButtonState(lawCheck.isChecked());
        lawCheck.setOnCheckedChangeListener((compoundButton, b) -> setSaveButtonState(b));
        if (account != null) {
            // && binds tighter than ||: the test option shows for a tariff id above 4, for
            // hosting, or when m_platform is set to something other than the default host.
            if (account.getTarid() > 4 || is_hosting || !preferences.getString("m_platform", "").equals("") &&
                    !preferences.getString("m_platform", "").equalsIgnoreCase("portal-host.example")) {
                testCheck.setVisibility(View.VISIBLE);
            } else {
                testCheck.setVisibility(View.GONE);
            }
        }
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the required-field error as soon as the user edits the name.
                nameLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lawText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browser_intent = new Intent(Intent.ACTION_VIEW);
                browser_intent.setData(Uri.parse("https://portal-host.example/forum/viewtopic.php?f=30&t=601"));
                startActivity(browser_intent);
            }
        });

        // The same platform test without the tariff part; the law agreement applies only to the
        // default platform without hosting.
        if (is_hosting || !preferences.getString("m_platform", "").equals("") &&
                !preferences.getString("m_platform", "").equalsIgnoreCase("portal-host.example")) {
            lawText.setVisibility(View.GONE);
            lawCheck.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            setSaveButtonState(true);
        }

        saveButton.setOnClickListener(view -> {
            // A name made only of whitespace counts as empty.
            if (nameEdit.getText().toString().trim().length() == 0) {
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getString(R.string.field_required));
                return;
            }
            if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);
                // Sends the stored IMEI, the untrimmed name and the test flag as 1 or 0. Save
                // stays disabled until the result observer re-enables it.
                viewModel.regDevice(this,
                        preferences.getString("pref_imei", ""),
                        nameEdit.getText().toString(),
                        testCheck.isChecked() ? 1 : 0);
            } else {
                CustomTools.ShowToast(getApplicationContext(),
                        getString(R.string.no_internet));
            }
        });
        viewModel.getAddDeviceResult().observe(this, s -> {
            // Expects an array whose first object holds an integer result, for example
            // [{"result":1000}] for success. Other codes get their message from
            // Connection.getTparamError, and an empty or malformed reply shows the network error
            // toast.
            if (s != null && s.length() != 0) {
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    int result = jsonObject.getInt("result");
                    if (result == 1000) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_answ_1000));
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", s);
                        // Two separate edits, each committed synchronously before the result is
                        // set.
                        preferences.edit().putLong("test_tracker_created", System.currentTimeMillis()).commit();
                        preferences.edit().putBoolean("imei_valid", true).commit();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        new AlertDialog.Builder(AddDeviceActivity.this)
                                .setTitle(R.string.error)
                                .setMessage(Connection.getTparamError(getApplicationContext(), result))
                                .setPositiveButton(R.string.close, ((dialog, which) -> {
                                }))
                                .show();

                    }
                } catch (JSONException e) {
                    Logger.e(Tag, "Json error parsing: " + e.getMessage(), true);
                    e.printStackTrace();
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_network_error));
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_network_error));
            }
            // Runs after success and after failure, re-enabling save and hiding progress even
            // though the success path has already called finish.
            if (saveButton != null) {
                saveButton.setEnabled(true);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Closes with the RESULT_CANCELED set at the end of onCreate.
        laterButton.setOnClickListener(view -> finish());

        viewModel.getBalances().observe(this, s -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (s != null && !s.equals("")) {
                Gson balanceParser = new Gson();
                // This local shadows the account field, which keeps the cached value.
                Connection.Account account = balanceParser.fromJson(s, Connection.Account.class);
                // Amounts arrive in hundredths: 12345 means 123.45.
                double balance = account.getBalance() / 100.;
                double tarpay;
                // The default platform without hosting shows tarcost; hosting or another platform
                // shows tarpay.
                if (!is_hosting && (preferences.getString("m_platform", "").equals("") || preferences.getString("m_platform", "").equalsIgnoreCase("portal-host.example"))) {
                    tarpay = account.getTarcost();
                } else {
                    tarpay = account.getTarpay();
                }
                String text;
                // Tariffs above 4 use the six-argument message that includes the expiry date from
                // getStrDate; the rest use five arguments with no date. Example: tarpay 990 is
                // shown as 9.90.
                if (account.getTarid() > 4) {
                    text = getString(R.string.add_tracker_message, account.getTarname(),
                            String.valueOf(balance) + " " + account.getVlt(),
                            String.format("%.2f", tarpay / 100.) + " " + account.getVlt(),
                            String.format("%.2f", tarpay / 100.) + " " + account.getVlt(),
                            account.getTarcost() / 100. + " " + account.getVlt(),
                            getStrDate(getApplicationContext(), is_hosting)
                    );
                } else {
                    text = getString(R.string.add_tracker_message1, account.getTarname(),
                            String.valueOf(balance) + " " + account.getVlt(),
                            account.getTarcost() / 100. + " " + account.getVlt(),
                            String.format("%.2f", tarpay / 100.) + " " + account.getVlt(),
                            account.getTarcost() / 100. + " " + account.getVlt()
                    );
                }
                messageText.setText(text);
            } else {
                // With no balance data the law checkbox and save are disabled, so registration
                // cannot start.
                messageText.setText(R.string.no_balance_info);
                lawCheck.setEnabled(false);
                saveButton.setEnabled(false);
                setSaveButtonState(false);
            }
        });
        // The load result arrives in the balances observer above, which hides the progress bar.
        if (CustomTools.haveNetworkConnection(this, Tag)) {
            progressBar.setVisibility(View.VISIBLE);
            viewModel.loadAccountBalance(login, password);
        } else {
            messageText.setText(R.string.no_balance_info);
            lawCheck.setEnabled(false);
            saveButton.setEnabled(false);
            setSaveButtonState(false);
        }
        // Default result, so back or Later reports cancellation; the success path replaces it.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the launch guard; onPause also runs when another activity covers this one, such
        // as the browser opened from the law text.
        preferences.edit().remove("add_device_running").commit();
    }

    /**
     * Keeps the enabled state and the text colour in step.
     */
    private void setSaveButtonState(boolean state) {
        if (state) {
            saveButton.setEnabled(true);
            saveButton.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            saveButton.setEnabled(false);
            saveButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    public static void startActivityForResult(Activity activity, String message, boolean is_hosting, int request) {
        // Launches only when the guard flag is clear, then sets the flag right after starting the
        // activity.
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("add_device_running", false)){
            Intent intent = new Intent(activity, AddDeviceActivity.class);
            intent.putExtra("message", message);
            intent.putExtra("hosting", is_hosting);
            activity.startActivityForResult(intent, request);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("add_device_running", true).commit();
        }
    }

    /**
     * Same guard and extras as above, plus login and password, which take precedence over the
     * stored ones in onCreate.
     */
    public static void startActivityForResult(Activity activity, String message, boolean is_hosting, int request, String login, String password) {
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("add_device_running", false)){
            Intent intent = new Intent(activity, AddDeviceActivity.class);
            intent.putExtra("message", message);
            intent.putExtra("hosting", is_hosting);
            intent.putExtra("login", login);
            intent.putExtra("password", password);
            activity.startActivityForResult(intent, request);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("add_device_running", true).commit();
        }
    }

    /**
     * Returns the date 31 days ahead as dd.MM.yyyy. For hosting or a non-default platform it is
     * moved to the first of that month, so a date landing on the 11th of the next month is shown
     * as the 1st.
     */
    public static String getStrDate(Context context, boolean is_hosting) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 31);
        if (is_hosting ||
                (!preferences.getString("m_platform", "").equals("") &&
                        !preferences.getString("m_platform", "").equalsIgnoreCase("portal-host.example"))) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        long expiredate = calendar.getTimeInMillis();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        return format.format(expiredate);
    }
}
