/*
 * Runs the account sign-in screen, which either signs a user in or, when opened on an already
 * stored account, offers only to leave that account. onCreate reads the launch extras and builds
 * one of the two layouts. The sign-in button or the keyboard Done action calls loginConfirm, which
 * starts Connection.TaskLoginConfirm with this activity as delegate, and checkLoginProcessFinish
 * then acts on the returned code: it saves the credentials and finishes with result 10004, checks
 * the device identifier first, or opens the code dialog. The "auth2_show" preference lets onResume
 * reopen that dialog, and registration, password-restore and add-device screens report back
 * through onActivityResult.
 */
package com.app.lgtlogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.R;
import com.app.restorepass.RestorePasswordActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own CheckLoginTaskComplete delegate, so every login-task result, including the one
 * started from the code dialog, comes back to checkLoginProcessFinish.
 */
public class Activity_LoginForm extends AppCompatActivity implements CheckLoginTaskComplete {

    /**
     * Callback that selectImeiDialog runs after it has stored an identifier, so the caller can
     * copy "pref_imei" into its own view.
     */
    public interface OnSelectImeiDialogListener {
        void onClick();
    }

    /**
     * Used as the log tag and passed to CustomTools.haveNetworkConnection.
     */
    private static final String Tag = "LoginForm";
    private TextView login_caption_view;
    /**
     * Read and written through the default shared preferences; stored login, password,
     * "m_platform", "reg_state", "pref_imei", "imei_valid" and "old_login" all live here.
     */
    private SharedPreferences settings;
    /**
     * One editor is kept for the whole activity; each batch of puts is followed by commit(), so
     * writes land before the activity finishes.
     */
    private SharedPreferences.Editor settings_editor;
    private String app_version;
    private String app_prefix;
    private ProgressDialog progressDialog;
    private String reg_logo_caption;
    /**
     * Theme value from the launch extras; 1 switches the logo and caption text to black and is
     * passed on to the registration screen.
     */
    private int app_theme = 0;
    private RelativeLayout logoFrame;
    private TextView logoCaption;
    /**
     * When true the logo frame and policy checkbox are hidden, the checkbox is forced on, and
     * getStrDate moves its date to the first of the month.
     */
    private boolean reg_hosting;
    /**
     * When true, leaving by Back or with empty fields returns "exit" = true in the 10004 result
     * instead of clearing stored credentials.
     */
    private boolean login_required;
    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    /**
     * Set at the end of onCreate setup and cleared on the first onResume.
     */
    private boolean is_oncreate = false;
    /**
     * When true, a finished or confirmed registration continues to AddDeviceRegistrationStep
     * instead of finishing; in signed-in mode it also keeps the add-device placeholder hidden.
     */
    private boolean device_reg;
    private TextInputEditText loginEdit, passwordEdit;
    private TextView logoText;
    private Button saveButton;
    private TextView restoreButton;
    private Button regButton;
    private CheckBox policyCheck;
    private TextInputEditText imeiEdit;
    private ImageView imeiEditButton;
    private TextInputLayout imeiLayout;
    private RelativeLayout imeiMainLayout;

    /**
     * Request codes for the restore-password and add-device screens and the phone-state permission
     * request; onActivityResult and onRequestPermissionsResult match on them.
     */
    private static final int RESTORE_PASSWORD_REQUEST = 5000;
    private static final int ADD_TRACKER_REQUEST = 5001;
    private static final int IMEI_REQUEST = 5002;

    /**
     * The code-entry dialog; kept so setGoogleAuthCode can skip opening a second copy and
     * onSaveInstanceState can tell whether it is on screen.
     */
    private AlertDialog auth2Dialog;
    /**
     * Text typed into the code dialog, updated on every change and saved across recreation only
     * while the dialog is showing.
     */
    private String authPass = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        Logger.v(Tag, "Locale type = " + Connection.getCurrentLocale(this), false);
        // Locale is applied before the layout is inflated.
        Connection.initLocale(this);
        setContentView(R.layout.login_form);
        Logger.i(Tag, "onCreate", false);

        policyCheck = findViewById(R.id.policy_check);
        regButton = findViewById(R.id.signup_button);
        restoreButton = findViewById(R.id.lost_paswword_button);
        logoFrame = findViewById(R.id.logo_frame);
        passwordLayout = findViewById(R.id.password_layout);
        loginLayout = findViewById(R.id.name_layout);
        imeiMainLayout = findViewById(R.id.imei_main_layout);
        imeiLayout = findViewById(R.id.imei_layout);
        imeiEdit = findViewById(R.id.imei_edit);
        imeiEditButton = findViewById(R.id.edit_imei_button);

        // Restores the partly typed code; the "auth" key is written by onSaveInstanceState only
        // while the code dialog is visible.
        is_oncreate = true;
        if(savedInstanceState != null) {
            authPass = savedInstanceState.getString("auth");
        }

        ///////////////////////// PREFERENCES /////////////////////
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The checkbox starts from the value loginConfirm stored on the last sign-in attempt, so
        // agreeing once keeps sign-in enabled.
        policyCheck.setChecked(settings.getBoolean("privacy_policy", false));
        ///////////////////////////////////////////////////////////

        reg_hosting = false;
        device_reg = false;
        app_version = "";
        app_prefix = "";

        Bundle extras = null;
        boolean is_start_from_settings = false;
        boolean show_reg_confirmation = false;
        String login_caption = "";
        // Each extra is read in its own try so a missing Bundle leaves every field at the default
        // set above instead of aborting onCreate.
        try {
            extras = getIntent().getExtras();
        } catch (NullPointerException e) {}

        ////////////////// EXTRAS //////////////////
        try { app_theme = extras.getInt("app_theme"); }
        catch (NullPointerException e) {}
        try { is_start_from_settings = extras.getBoolean("start_from_settings"); }
        catch (NullPointerException e) {}
        try { show_reg_confirmation = extras.getBoolean("reg_not_confirm"); }
        catch (NullPointerException e) {}
        try { app_version = extras.getString("app_version"); }
        catch (NullPointerException e) {}
        try { app_prefix = extras.getString("app_prefix"); }
        catch (NullPointerException e) {}
        try { device_reg = extras.getBoolean("device_reg"); }
        catch (NullPointerException e) {}
        try { reg_hosting = extras.getBoolean("reg_hosting"); }
        catch (NullPointerException e) {}
        try { login_caption = extras.getString("login_caption"); }
        catch (NullPointerException e) {}
        try { login_required = extras.getBoolean("login_required"); }
        catch (NullPointerException e) {}
        // The logo caption falls back to an empty string only when there are no extras at all.
        try { reg_logo_caption = extras.getString("reg_logo_caption"); }
        catch (NullPointerException e) { reg_logo_caption = ""; }
        ///////////////////////////////////////////

        if (show_reg_confirmation) new TaskRegistrationCheckConfirmation().execute(settings.getString("pref_lgt_login", ""),
                settings.getString("pref_lgt_passwd", ""));

        logoText = findViewById(R.id.logo_text);
        if (app_theme == 1)
            logoText.setTextColor(Color.BLACK);
        logoText.setText("Demo Geo trace.example", TextView.BufferType.SPANNABLE);
        // The span covers characters 5 to 7 (end index 8 is exclusive), so in "Demo Geo ..." only
        // "Geo" is red; changing the logo text means moving these indexes.
        Spannable spannable = (Spannable) logoText.getText();
        spannable.setSpan(new ForegroundColorSpan(Color.RED), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logoText.setText(spannable);
        logoCaption = findViewById(R.id.logo_caption);
        logoCaption.setText(reg_logo_caption);
        if (reg_hosting) {
            logoFrame.setVisibility(View.GONE);
        }

        saveButton = findViewById(R.id.signin_button);

        // Outside hosted mode sign-in stays disabled and greyed until the policy box is ticked.
        if (!reg_hosting) {
            if (!policyCheck.isChecked()) {
                saveButton.setEnabled(false);
                saveButton.setTextColor(Color.parseColor("#AAAAAA"));
            }
            else {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.WHITE);
            }
            policyCheck.setOnCheckedChangeListener((compoundButton, b) -> {
                // While the button reads "quit account" it must stay usable without the policy
                // box, so checkbox changes are ignored in that mode.
                if (!saveButton.getText().toString().equals(getString(R.string.quit_account))) {
                    if (!b) {
                        saveButton.setEnabled(false);
                        saveButton.setTextColor(Color.parseColor("#AAAAAA"));
                    }
                    else {
                        saveButton.setEnabled(true);
                        saveButton.setTextColor(Color.WHITE);
                    }
                }
            });
        }
        else {
            // Hosted mode hides the checkbox and ticks it, because later sign-in paths still test
            // isChecked().
            policyCheck.setVisibility(View.GONE);
            policyCheck.setChecked(true);
        }

        // The policy link is built for the current locale and inserted into an HTML string
        // resource; LinkMovementMethod makes that link tappable inside the checkbox label.
        String policyUrl = "https://geotrace.example/docs/" + Connection.getCurrentLocale(this) + "/privacy-policy.html";
        String policyText = getString(R.string.policy_check_text, policyUrl);
        policyCheck.setText(Html.fromHtml(policyText));
        policyCheck.setMovementMethod(new LinkMovementMethod());

        loginEdit = findViewById(R.id.name_edit);
        passwordEdit = findViewById(R.id.password_edit);
        FrameLayout emptyLayout = findViewById(R.id.empty_layout_add_device);
        emptyLayout.setVisibility(View.GONE);
        login_caption_view = findViewById(R.id.login_caption_view);
        login_caption_view.setText(login_caption);

        String reg_lgt_login = settings.getString("pref_lgt_login", "");
        String reg_lgt_passwd = settings.getString("pref_lgt_passwd", "");
        // With no stored credentials the signed-in layout would show empty disabled fields, so the
        // request to open in that mode is dropped and the normal sign-in form is used.
        if (reg_lgt_login.equals("") && reg_lgt_passwd.equals("")) {
            is_start_from_settings = false;
        }
        // Only on builds whose package name contains the checked substring is the identifier row
        // used; it is hidden in signed-in mode and prefilled from "pref_imei".
        if (getPackageName().contains("realtimetracker")) {
            if (!is_start_from_settings)
                imeiMainLayout.setVisibility(View.VISIBLE);
            else
                imeiMainLayout.setVisibility(View.GONE);
            imeiEdit.setText(settings.getString("pref_imei", ""));
        }
        else {
            imeiMainLayout.setVisibility(View.GONE);
        }


        // Signed-in mode: stored credentials are shown in disabled fields, registration and
        // restore links are hidden, and the main button becomes the quit action.
        if (is_start_from_settings) {
            loginEdit.setText(reg_lgt_login);
            passwordEdit.setText(reg_lgt_passwd);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the password keyboard signs in only when the policy box is ticked,
                    // then hides the keyboard; returning false leaves the default editor handling
                    // in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // hide virtual keyboard
                        if(policyCheck.isChecked())
                            loginConfirm();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                    }
                    return false;
                }
            });

            regButton.setVisibility(View.GONE);

            passwordLayout.setPasswordVisibilityToggleEnabled(false);
            loginEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            restoreButton.setVisibility(View.GONE);
            saveButton.setText(R.string.quit_account);
            saveButton.setEnabled(true);
            saveButton.setTextColor(Color.WHITE);

            if (device_reg)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
        } else {
            regButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Registration is started for result; it reports back with resultCode 10003,
                    // which onActivityResult matches regardless of this request code.
                    final Intent i = new Intent(Activity_LoginForm.this, Activity_Registration.class);
                    i.putExtra("app_ver", app_prefix + "_" + app_version);
                    i.putExtra("reg_hosting", reg_hosting);
                    i.putExtra("logo_caption", reg_logo_caption);
                    i.putExtra("app_theme", app_theme);
                    startActivityForResult(i, 10003);
                }
            });
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // hide virtual keyboard
                        if(policyCheck.isChecked())
                            loginConfirm();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

        // The popup offers automatic detection (item 0) or manual entry (item 1) for the
        // identifier field.
        imeiEditButton.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(this, imeiEditButton);
            popupMenu.getMenu().add(0, 0, 0, getString(R.string.auto_imei));
            popupMenu.getMenu().add(0, 1, 0, getString(R.string.hand_imei));
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == 0) {
                    String imei = "";
                    // Up to API 23 the device id is read when phone-state permission is held,
                    // otherwise ANDROID_ID is used; from API 24 to 28 the chooser dialog decides;
                    // above 28 ANDROID_ID is always used.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        if (CustomTools.check_permission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE))
                            imei = Connection.getImei(this);
                        else
                            imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        // The chooser stores its choice in "pref_imei", so the listener copies it
                        // from preferences into the locked field; returning here skips the
                        // empty-value handling below.
                        selectImeiDialog(this, () -> {
                            imeiEdit.setText(settings.getString("pref_imei", ""));
                            imeiEdit.setEnabled(false);
                        });
                        return true;
                    }
                    else {
                        imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) ;
                    }
                    // A found identifier locks the field; an empty one shows a toast and opens the
                    // field for typing with the cursor at the end.
                    if (imei != null && !imei.equals("")) {
                        imeiEdit.setText(imei);
                        imeiEdit.setEnabled(false);
                    }
                    else {
                        CustomTools.ShowToast(this, getString(R.string.pref_imei_not_exist));
                        imeiEdit.setEnabled(true);
                        imeiEdit.requestFocus();
                        imeiEdit.setSelection(imeiEdit.getText().toString().length());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(imeiEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                else {
                    imeiEdit.setEnabled(true);
                    imeiEdit.requestFocus();
                    imeiEdit.setSelection(imeiEdit.getText().toString().length());
                    // For manual entry the keyboard request is posted 100 ms later on the main
                    // thread rather than made at once as in the automatic branch.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(imeiEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 100);
                }

                return true;
            });
            popupMenu.show();
        });

        // Typing into a field clears the "field required" error the save button set on it.
        loginEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                loginLayout.setError("");
                loginLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                passwordLayout.setError("");
                passwordLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        imeiEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                imeiLayout.setError("");
                imeiLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean is_error = false;
                // Quit mode clears both fields and unticks the policy box, so loginConfirm takes
                // its empty-credentials path and the policy test below then skips a second call.
                if (saveButton.getText().toString().equals(getString(R.string.quit_account))) {
                    loginEdit.setText("");
                    passwordEdit.setText("");
                    policyCheck.setChecked(false);
                    loginConfirm();
                } else {
                    // Both fields are checked before returning, so both errors appear in one tap.
                    if (loginEdit.getText().toString().trim().length() == 0) {
                        loginLayout.setError(getString(R.string.field_required));
                        loginLayout.setErrorEnabled(true);
                        is_error = true;
                    }
                    if (passwordEdit.getText().toString().trim().length() == 0) {
                        passwordLayout.setError(getString(R.string.field_required));
                        passwordLayout.setErrorEnabled(true);
                        is_error = true;
                    }
                }
                if (is_error) return;
                if (policyCheck.isChecked()) {
                    // On the identifier-using build a blank identifier blocks sign-in; otherwise
                    // it is committed to "pref_imei" first, because the account-info request sends
                    // that stored value.
                    if (getPackageName().contains("realtimetracker")) {
                        if (imeiEdit.getText().toString().length() == 0) {
                            imeiLayout.setError(getString(R.string.field_required));
                            imeiLayout.setErrorEnabled(true);
                            return;
                        }
                        else settings_editor.putString("pref_imei", imeiEdit.getText().toString()).commit();
                    }
                    loginConfirm();
                }
            }
        });
        if (app_theme == 1)
            login_caption_view.setTextColor(Color.BLACK);
        // The restore screen receives the hosted flag under "caption"; a successful restore fills
        // the fields in onActivityResult.
        restoreButton.setOnClickListener(v -> {
            Intent restoreIntent = new Intent(this, RestorePasswordActivity.class);
            restoreIntent.putExtra("caption", reg_hosting);
            startActivityForResult(restoreIntent, RESTORE_PASSWORD_REQUEST);
        });
    }

    /**
     * Shows the code-entry dialog unless it is already showing; called on code 1005 and from
     * onResume while "auth2_show" is set.
     */
    private void setGoogleAuthCode() {
        boolean isShowDlg = auth2Dialog != null && auth2Dialog.isShowing();
        if (!isShowDlg) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            @SuppressLint("InflateParams") View ad_view = getLayoutInflater().inflate(R.layout.google_auth_dialog_layout, null);
            ad.setView(ad_view);
            // Not cancelable, so the only ways out are the cancel and apply buttons, which both
            // clear "auth2_show".
            ad.setCancelable(false);
            final EditText pass = ad_view.findViewById(R.id.password);
            final TextView apply = ad_view.findViewById(R.id.apply_button);
            final TextView cancelButton = ad_view.findViewById(R.id.cancel_button);
            auth2Dialog = ad.create();
            auth2Dialog.show();
            auth2Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transperent)));

            // Restores any code typed before recreation; this first watcher keeps authPass in step
            // so onSaveInstanceState can save it.
            pass.setText(authPass);
            pass.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence password, int i, int i1, int i2) {
                    authPass = pass.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Cancel forgets the code and the flag, so onResume will not reopen the dialog.
            cancelButton.setOnClickListener(view -> {
                auth2Dialog.dismiss();
                settings_editor.remove("auth2_show").commit();
                authPass = "";
            });
            apply.setOnClickListener(view -> {
                // Apply reruns the login task with the typed code as third argument; the result
                // comes back to checkLoginProcessFinish, which reopens this dialog if code 1005 is
                // returned again.
                if (pass.getText().toString().trim().length() != 0) {
                    if (CustomTools.haveNetworkConnection(Activity_LoginForm.this, Tag)) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        progressDialog = new ProgressDialog(Activity_LoginForm.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.progress_auth));
                        progressDialog.show();
                        Connection.TaskLoginConfirm loginConfirmTask = new Connection.TaskLoginConfirm(Activity_LoginForm.this, true, pass.getText().toString());
                        loginConfirmTask.delegate = Activity_LoginForm.this;
                        loginConfirmTask.execute(loginEdit.getText().toString().trim()
                                , passwordEdit.getText().toString().trim());
                        // The dialog and flag are cleared right after the task starts, not after
                        // it returns.
                        auth2Dialog.dismiss();
                        settings_editor.remove("auth2_show").commit();
                        authPass = "";
                    }
                    else {
                        CustomTools.ShowToast(this, getString(R.string.no_inent_connection));
                    }
                }
            });
            pass.requestFocus();
            // This second watcher enables the apply button only while the code text is non-empty,
            // graying it when cleared.
            pass.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (charSequence.length() != 0) {
                        apply.setEnabled(true);
                        apply.setTextColor(getResources().getColor(R.color.colorBtn));
                    }
                    else {
                        apply.setEnabled(false);
                        apply.setTextColor(Color.GRAY);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    /**
     * With login_required, Back reports "exit" = true under result 10004; the code-dialog flag is
     * cleared either way so it is not reopened later.
     */
    public void onBackPressed() {
        if (login_required) {
            Intent data = new Intent();
            data.putExtra("exit", true);
            setResult(10004, data);
        }
        settings_editor.remove("auth2_show").commit();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(Tag, "onActivityResult", false);

        // RESULT LISTENERS
        if (resultCode == 10003) { // REGISTRATION
            // Matched on resultCode 10003 from registration: finish_state 0 continues to
            // add-device setup when device_reg is set, else finishes; any other state shows a
            // toast and finishes.
            if (data.getIntExtra("finish_state", -1) == 0) {
                if (device_reg) AddDeviceRegistrationStep();
                else finish();
            } else {
                CustomTools.ShowToast(this, getResources().getString(R.string.registration_not_finished));
                finish();
            }
        }

        if (requestCode == RESTORE_PASSWORD_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Restored credentials are copied in only when the login field is empty or
                    // already holds the same user, so a different typed account is not
                    // overwritten.
                    if (this.loginEdit.getText().toString().trim().length() == 0 ||
                            this.loginEdit.getText().toString().equals(data.getExtras().getString("user"))) {
                        this.loginEdit.setText(data.getExtras().getString("user"));
                        this.passwordEdit.setText(data.getExtras().getString("pass"));
                    }
                }
            }
        }
        // Whatever the add-device screen returns, this screen reports "exit" = false and closes.
        if (requestCode == ADD_TRACKER_REQUEST) {
            Intent intent = new Intent();
            intent.putExtra("exit", false);
            setResult(10004, intent);
            finish();
            finish();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(is_oncreate){
            is_oncreate = false;
        }
        // "auth2_show" survives recreation in preferences; if the credentials are no longer in the
        // fields the flag is dropped, otherwise the code dialog is reopened.
        if (settings.getBoolean("auth2_show", false)) {
            if (loginEdit.getText().toString().trim().length() == 0 ||
                    passwordEdit.getText().toString().trim().length() == 0) {
                settings_editor.remove("auth2_show").commit();
            }
            else setGoogleAuthCode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The code is saved only while the dialog shows, matching the restore in onCreate.
        if (auth2Dialog != null && auth2Dialog.isShowing()) {
            outState.putString("auth", authPass);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Central sign-in/sign-out step used by the save button, the keyboard Done action and quit
     * mode; it needs a network connection and does nothing else without one.
     */
    private void loginConfirm() {
        if (!CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            return;
        }

        // Trimmed text is written back into the fields, so later reads, including those in
        // checkLoginProcessFinish, see the trimmed values.
        loginEdit.setText(loginEdit.getText().toString().trim());
        passwordEdit.setText(passwordEdit.getText().toString().trim());
        // The policy choice is persisted on every attempt and restored to the checkbox in
        // onCreate.
        settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();

        // Empty credentials mean leaving the account: with login_required only "exit" = true is
        // returned and stored data is kept; otherwise stored login, password, platform are
        // cleared, "reg_state" is set to -1 and "exit" = false is returned.
        if (loginEdit.getText().toString().trim().equals("") || passwordEdit.getText().toString().trim().equals("")) {
            if (login_required) {
                Intent data = new Intent();
                data.putExtra("exit", true);
                setResult(10004, data);
            }
            else {
                settings_editor.putString("pref_lgt_login", "");
                settings_editor.putString("pref_lgt_passwd", "");
                settings_editor.putString("m_platform", "");
                settings_editor.putInt("reg_state", -1);
                if (this.getPackageName().contains("realtimetracker"))
                    settings_editor.putBoolean("imei_valid", false);
                settings_editor.commit();
                Intent data = new Intent();
                data.putExtra("exit", false);
                setResult(10004, data);
            }
            finish();
        } else {
            // The previously stored login is kept in "old_login" before the attempt; failure paths
            // in checkLoginProcessFinish reset it to empty.
            settings_editor.putString("old_login", settings.getString("pref_lgt_login", ""));
            settings_editor.commit();

            // Any earlier progress dialog is closed before a new one is shown, so only one is ever
            // tracked in progressDialog.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(Activity_LoginForm.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.progress_auth));
            progressDialog.show();

            Connection.TaskLoginConfirm loginConfirmTask = new Connection.TaskLoginConfirm(Activity_LoginForm.this, true);
            loginConfirmTask.delegate = Activity_LoginForm.this;
            loginConfirmTask.execute(loginEdit.getText().toString().trim()
                    , passwordEdit.getText().toString().trim());
        }
    }

    /**
     * Opens the add-device screen with the current field values; its result arrives as
     * ADD_TRACKER_REQUEST in onActivityResult.
     */
    private void AddDeviceRegistrationStep() {
        AddDeviceActivity.startActivityForResult(this,
                "",
                reg_hosting, ADD_TRACKER_REQUEST,
                loginEdit.getText().toString(),
                passwordEdit.getText().toString());
    }

    /**
     * Returns a date 31 days ahead as dd.MM.yyyy; in hosted mode, or when a non-empty stored
     * platform differs from the default host, the day is then set to the 1st, so a call on the
     * 20th of a 30-day month gives the 21st of the next month and then the 1st of it.
     */
    public String getStrDate() {
        Calendar ca = Calendar.getInstance();
        ca.add(Calendar.DAY_OF_YEAR, 31);
        if (reg_hosting || (!settings.getString("m_platform", "").equals("") &&
                !settings.getString("m_platform", "").equalsIgnoreCase("geotrace.example")) ) {
            ca.set(Calendar.DAY_OF_MONTH, 1);
        }
        SimpleDateFormat sdf_exp = new SimpleDateFormat("dd.MM.yyyy");
        return sdf_exp.format(ca.getTimeInMillis());
    }

    /**
     * Receives the login task's result string; its first four characters are the result code and,
     * for code 1000, the text from index 5 on is saved as "m_platform".
     */
    @Override
    public void checkLoginProcessFinish(final String result) {
        // The progress dialog is dismissed only while the activity is not finishing.
        if (!isFinishing()) {
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // A null or empty result shows the generic error text that TranslateConfirmLoginCode gives
        // for an empty code.
        if (result == null || result.equals("")){
            CustomTools.ShowToast(this,Connection.TranslateConfirmLoginCode(this, ""));
        } else {
            String result_code = "";
            try {
                // A result shorter than four characters is logged and leaves the code empty, which
                // falls through to the generic error branch below.
                result_code = result.substring(0, 4);
            } catch (StringIndexOutOfBoundsException e) {
                Logger.e(Tag, "", e, true);
            }
            if (result_code.equals("1000")) {
                // For a result such as "1000 xyz" this yields "xyz"; the character at index 4 is
                // skipped.
                final String ProviderFirst = result.substring(5);
                // The identifier-using build does not accept the login yet; it first asks for
                // account info with login, password, locale and stored identifier, and the
                // callback decides.
                if (this.getPackageName().contains("realtimetracker")) {
                    Connection.TaskAccountInfo taskAccountInfo = new Connection.TaskAccountInfo(getApplicationContext());
                    taskAccountInfo.delegate = new CheckLoginTaskComplete() {
                        @Override
                        public void checkLoginProcessFinish(String output) {
                            // An empty answer, or an activity already finishing, only shows the
                            // generic error toast.
                            if (output == null || output.equals("") || isFinishing()) {
                                CustomTools.ShowToast(Activity_LoginForm.this,Connection.TranslateConfirmLoginCode(Activity_LoginForm.this,""));
                                return;
                            }
                            try {
                                JSONObject jObject = new JSONObject(output);
                                String pass;
                                String result = jObject.getString("result");
                                String code;
                                // Any "result" other than 1000 is ignored without a message.
                                if (result.equals("1000")) {
                                    try {
                                        if (!jObject.isNull("apppass")) {
                                            String holder = jObject.getString("apppass");
                                            // left-pad the app password with zeros to 9 characters
                                            int len = 9 - holder.length();
                                            pass = "";
                                            for (int i = 0; i < len; i++)
                                                pass = pass + "0";
                                            pass = pass + holder;
                                            settings_editor.putString("apppass", pass).commit();
                                        } else {
                                            pass = "";
                                            settings_editor.putString("apppass", "0").commit();
                                        }

                                        // Without a stored identifier the login stops at a warning
                                        // dialog and nothing is saved.
                                        if (settings.getString("pref_imei", "").length() == 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
                                            builder.setTitle(Activity_LoginForm.this.getString(R.string.warning_title));
                                            builder.setMessage(Activity_LoginForm.this.getString(R.string.imei_empty_error_dlg));
                                            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                        else {
                                            if (!jObject.isNull("checkimei")) {
                                                // The numeric "checkimei" value is turned into text,
                                                // e.g. 1102 becomes "1102", for the string
                                                // comparisons below.
                                                code = jObject.getInt("checkimei") + "";

                                                Logger.v(Tag, "IMEI check result: " + code, false);

                                                // Code 1102: credentials and platform are saved,
                                                // "imei_valid" is set true, and the screen closes
                                                // with "exit" = false.
                                                if (code.equals("1102")) {
                                                    settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                    settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                    settings_editor.putString("m_platform", ProviderFirst);
                                                    settings_editor.commit();
                                                    settings_editor.putBoolean("imei_valid", true).commit();
                                                    Intent intent = new Intent();
                                                    intent.putExtra("exit", false);
                                                    setResult(10004, intent);
                                                    finish();
                                                }
                                                else if (code.equals("1104")) { // add tracker
                                                    // Code 1104 leads to add-device setup after saving
                                                    // credentials, unless the padded app password ends
                                                    // in '1', in which case only a warning is shown and
                                                    // closing it clears "old_login".
                                                    if (pass.length() != 0) {
                                                        char[] pass_ch = pass.toCharArray();
                                                        if (pass_ch != null && pass_ch.length != 0) {
                                                            if (pass_ch[pass_ch.length - 1] == '1') { // pin
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
                                                                builder.setTitle(Activity_LoginForm.this.getString(R.string.warning_title));
                                                                builder.setMessage(Activity_LoginForm.this.getString(R.string.warning_pin));
                                                                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        settings_editor.putString("old_login", "");
                                                                        settings_editor.commit();
                                                                    }
                                                                });
                                                                AlertDialog dialog = builder.create();
                                                                dialog.show();
                                                            } else {
                                                                settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                                settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                                settings_editor.putString("m_platform", ProviderFirst);
                                                                settings_editor.commit();
                                                                AddDeviceRegistrationStep();
                                                            }
                                                        } else {
                                                            settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                            settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                            settings_editor.putString("m_platform", ProviderFirst);
                                                            settings_editor.commit();
                                                            AddDeviceRegistrationStep();
                                                        }
                                                    } else {
                                                        settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                        settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                        settings_editor.putString("m_platform", ProviderFirst);
                                                        settings_editor.commit();
                                                        AddDeviceRegistrationStep();
                                                    }
                                                } else if (code.equals("1103") || code.equals("1105")) {
                                                    // Code 1103 clears "old_login" and shows its
                                                    // translated message; code 1105 saves the
                                                    // credentials but marks "imei_valid" false before
                                                    // closing.
                                                    if (code.equals("1103")) {
                                                        settings_editor.putString("old_login", "");
                                                        settings_editor.commit();
                                                        CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, code));
                                                    } else {
                                                        settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                        settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                        settings_editor.putString("m_platform", ProviderFirst);
                                                        settings_editor.commit();
                                                        settings_editor.putBoolean("imei_valid", false).commit();
                                                        Intent intent = new Intent();
                                                        intent.putExtra("exit", false);
                                                        setResult(10004, intent);
                                                        finish();
                                                    }
                                                }
                                            }
                                        }
                                    } catch (NumberFormatException e) {
                                        Logger.e(Tag, "unavailable json format", true);
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, ""));
                            }
                        }
                    };
                    taskAccountInfo.execute(loginEdit.getText().toString(),
                            passwordEdit.getText().toString(),
                            Connection.getCurrentLocale(this),
                            settings.getString("pref_imei", ""));
                }
                else {
                    // Other builds accept code 1000 directly: credentials and platform are stored
                    // and the screen closes with "exit" = false.
                    settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                    settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                    settings_editor.putString("m_platform", ProviderFirst);
                    settings_editor.commit();
                    Intent intent = new Intent();
                    intent.putExtra("exit", false);
                    setResult(10004, intent);
                    finish();
                }
            } else if (result_code.equals("1005")) {
                settings_editor.putBoolean("auth2_show", true).commit();
                setGoogleAuthCode();
            } else {
                // Any other code clears "old_login" and shows that code's translated message.
                settings_editor.putString("old_login", "");
                settings_editor.commit();
                CustomTools.ShowToast(this,Connection.TranslateConfirmLoginCode(this,result_code));
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles the permission request made by selectImeiDialog; on API 23 to 28 with permission
        // granted the device id fills and locks the field, which is stored to "pref_imei" only
        // when sign-in is pressed.
        if (requestCode == IMEI_REQUEST) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (CustomTools.check_permission(this, android.Manifest.permission.READ_PHONE_STATE)) {
                    String imei = "";

                    imei = Connection.getImei(this);

                    if (imei != null && !imei.equals("")) {
                        imeiEdit.setText(imei);
                        imeiEdit.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Static so another Activity can reuse it; the chosen identifier goes into "pref_imei" and the
     * listener then runs, except when permission still has to be requested.
     */
    public static void selectImeiDialog(final Activity activity, final OnSelectImeiDialogListener listener) {
        final SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);

        String items[] = new String[]{activity.getString(R.string.imei_method),
                activity.getString(R.string.id_method)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.imei_dialog_title);
        builder.setItems(items, (dialogInterface, i) -> {
            // Any choice first marks the stored identifier as not validated.
            settings.edit().putBoolean("imei_valid", false).commit();
            if (i == 0) {
                // Without phone-state permission only the request is made, with IMEI_REQUEST, and
                // the listener is not called; the result reaches the activity's
                // onRequestPermissionsResult.
                if (!CustomTools.check_permission(activity, android.Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_PHONE_STATE}, IMEI_REQUEST);
                }
                else {
                    // Reading the device id is limited to API 23 to 28; on other levels nothing is
                    // stored, but the listener still runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        String imei = "";
                        if (CustomTools.check_permission(activity, android.Manifest.permission.READ_PHONE_STATE))
                            imei = Connection.getImei(activity);
                        if (imei != null && !imei.equals("")) {
                            settings.edit().putString("pref_imei", imei).commit();
                        }
                    }
                    if (listener != null) listener.onClick();
                }
            }
            if (i == 1) {
                // The second item stores ANDROID_ID, again only on API 23 to 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    String imei = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (imei != null && !imei.equals("")) {
                        settings.edit().putString("pref_imei", imei).commit();
                    }
                }
                if (listener != null) listener.onClick();
            }
        });
        builder.show();
    }

    /**
     * Checks in the background whether the stored account's registration has been confirmed,
     * started from onCreate when "reg_not_confirm" is passed.
     */
    public class TaskRegistrationCheckConfirmation extends AsyncTask<String, Void, String> {
        String login;
        String password;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                if (arg0.length > 0) {
                    login = arg0[0];
                    password = arg0[1];
                }
            } catch (IndexOutOfBoundsException e) {
            }

            String urlString = "https://geotrace.example/regaccchecenabled.php";
            // Only the MD5 of the password is sent, together with the username, in a POST over
            // HTTPS.
            String passwordMd5 = CustomTools.getMD5String(password);
            Map<String, String> args = new HashMap<String, String>();
            args.put("username", login);
            args.put("passmd", passwordMd5);
            return HttpTools.get_https_post_response(Activity_LoginForm.this, urlString, args);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null response (no answer) is silently ignored.
            if (s == null) return;
            // Response "1000" reopens registration with event 2 and request code 1, along with the
            // same version, hosting, caption and theme extras the sign-up button sends.
            if (s.equalsIgnoreCase("1000")) {
                Intent i = new Intent(Activity_LoginForm.this, Activity_Registration.class);
                i.putExtra("event", 2);
                i.putExtra("app_ver", app_prefix + "_" + app_version);
                i.putExtra("reg_hosting", reg_hosting);
                i.putExtra("logo_caption", reg_logo_caption);
                i.putExtra("app_theme", app_theme);
                startActivityForResult(i, 1);
            } else if (s.equalsIgnoreCase("1001")) { // registration confirmed
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Activity_LoginForm.this);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("reg_state", 0);
                editor.commit();
                // A confirmed registration stores "reg_state" 0, then continues to add-device
                // setup or closes, like a finished registration in onActivityResult.
                if (device_reg) AddDeviceRegistrationStep();
                else finish();
            } else {
                // Any other response shows its translated text; closing the dialog clears stored
                // credentials, sets "reg_state" to -1 and restarts this screen with
                // "reg_not_confirm" false, so the check does not run again.
                View dialog_layout = View.inflate(Activity_LoginForm.this, R.layout.alert_message, null);
                TextView alert_message = dialog_layout.findViewById(R.id.text_alert);
                alert_message.setText(Connection.TranslateCheckCodeConfirmation(Activity_LoginForm.this, s));
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
                builder.setView(dialog_layout);
                builder.setTitle(getString(R.string.registration_alert_title));
                builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        settings_editor.putInt("reg_state", -1);
                        settings_editor.putString("pref_lgt_login", "");
                        settings_editor.putString("pref_lgt_passwd", "");
                        settings_editor.commit();
                        dialog.dismiss();
                        startActivity(getIntent().putExtra("reg_not_confirm", false));
                        finish();
                        // Passing 0 for both animations makes the restart show no transition.
                        overridePendingTransition(0, 0);
                    }
                });
                builder.show();
            }
        }
    }
}
