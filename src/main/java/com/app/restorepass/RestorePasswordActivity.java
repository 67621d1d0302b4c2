/*
 * Runs a two-step password reset and reports the outcome to the caller. The send button asks
 * RestoreViewModel for a code using the typed name and server text. A success reply is saved in
 * the default shared preferences with the typed name, and the confirmation panel replaces the send
 * button. The confirm button reads that saved reply and sends its code, the typed answer and the
 * new password. Both replies come back through one LiveData observer that switches on the action,
 * and the saved preference lets a reopened screen resume at the confirmation step until success or
 * the clear button wipes it.
 */
package com.app.restorepass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class RestorePasswordActivity extends AppCompatActivity {

    /**
     * Used as the log tag and passed to the network check helper.
     */
    private String Tag = "RestorePasswordActivity";

    private ProgressBar progressBar;
    private TextInputLayout emailLayout, serverLayout, confirmEditLayout, newPassLayout;
    private TextInputEditText emailEdit, serverEdit, confirmCodeEdit, newPassEdit;
    private Button sendButton, confirmButton;
    private LinearLayout confirmLayout;
    private RestoreViewModel viewModel;
    private SharedPreferences preferences;
    private TextView clearConfirmButton, loginCaption;

    /**
     * Gson maps each reply's inner JSON object onto these fields, and any field absent from the
     * reply stays 0 or null. The code from the first reply is sent back later as the first code of
     * the password change, and username is shown in the success message and returned to the
     * caller.
     */
    private class CodeResult {
        public int result;
        public String username;
        public String code;
    }

    /**
     * Preference key for the serialized first reply; an empty string means no reset is pending,
     * which decides which panel onCreate shows.
     */
    private static final String PASS_REQUEST = "password_code_request";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Connection.initLocale(this);

        setContentView(R.layout.restore_password_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        emailEdit = findViewById(R.id.name_edit);
        serverEdit = findViewById(R.id.server_edit);

        sendButton = findViewById(R.id.send_button);

        emailLayout = findViewById(R.id.name_layout);
        serverLayout = findViewById(R.id.server_layout);

        confirmLayout = findViewById(R.id.confirm_layout);
        confirmCodeEdit = findViewById(R.id.answer_edit);

        clearConfirmButton = findViewById(R.id.clear_confirm_button);
        confirmButton = findViewById(R.id.confirm_button);
        newPassEdit = findViewById(R.id.newpass_edit);
        confirmEditLayout = findViewById(R.id.answer_layout);
        newPassLayout = findViewById(R.id.newpass_layout);
        progressBar = findViewById(R.id.progress);
        loginCaption = findViewById(R.id.login_caption_view);

        viewModel = new ViewModelProvider(this).get(RestoreViewModel.class);

        // Starts as canceled so that backing out or any failed step leaves the caller with
        // RESULT_CANCELED; only the success dialog's button replaces it.
        setResult(RESULT_CANCELED);

        // The "caption" extra picks the mode: when true the alternate caption is shown, the icon
        // hidden and the server field left visible; otherwise the server field is hidden, yet its
        // text is still sent with both requests.
        if (getIntent().getExtras().getBoolean("caption")) {
            loginCaption.setText(R.string.input_name_for_restore_password1);
            ImageView icon = findViewById(R.id.icon);
            icon.setVisibility(View.GONE);
        } else {
            serverLayout.setVisibility(View.GONE);
        }

        // One observer serves both requests, told apart by result.action, and an ErrorRequest only
        // produces a toast.
        viewModel.getRequest().observe(this, result -> {
            if (result != null) {
                Logger.v(Tag, "Get request result from model", false);
                if (result instanceof RestoreViewModel.CompleteRequest) {
                    String returnedData = null;
                    switch (result.action) {
                        case RestoreViewModel.ACTION_GET_CODE:
                            try {
                                // The reply is a JSON array whose first element is a string
                                // holding a JSON object, so ["{\"result\":1000}"] leaves
                                // returnedData as {"result":1000}; if the array parse fails,
                                // returnedData stays null and nothing else happens.
                                JSONArray jsonArray = new JSONArray(result.data);
                                returnedData = jsonArray.getString(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (returnedData != null && returnedData.length() != 0) {
                                CodeResult parsedResult = null;
                                try {
                                    parsedResult = new Gson().fromJson(returnedData, CodeResult.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                final CodeResult codeResult = parsedResult;
                                if (codeResult != null) {
                                    // 1000 is the only status taken as success; any other value is
                                    // turned into a message by Connection.getTparamError.
                                    if (codeResult.result == 1000) {
                                        // The parsed reply is stored re-serialized so the confirm
                                        // step can read its code even after the activity is
                                        // recreated, and the typed name is kept to refill the
                                        // field on reopen; commit writes synchronously before the
                                        // panels switch.
                                        preferences.edit().putString(PASS_REQUEST, new Gson().toJson(codeResult)).commit();
                                        preferences.edit().putString("user_pass", emailEdit.getText().toString()).commit();
                                        sendButton.setVisibility(View.GONE);
                                        confirmLayout.setVisibility(View.VISIBLE);
                                        confirmCodeEdit.requestFocus();
                                    } else {
                                        new AlertDialog.Builder(this)
                                                .setTitle(R.string.error)
                                                .setMessage(Connection.getTparamError(getApplicationContext(), codeResult.result))
                                                .setPositiveButton(R.string.close, null)
                                                .show();
                                    }
                                }
                            }
                            break;
                        case RestoreViewModel.ACTION_SET_PASSWORD:
                            try {
                                // Same unwrapping as the code reply: first array element, then
                                // Gson on that text.
                                JSONArray jsonArray = new JSONArray(result.data);
                                returnedData = jsonArray.getString(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (returnedData != null && returnedData.length() != 0) {
                                final CodeResult codeResult = new Gson().fromJson(returnedData, CodeResult.class);
                                if (codeResult != null) {
                                    if (codeResult.result == 1000) {
                                        // Success clears both saved keys, so the next opening of
                                        // this screen starts at the send step.
                                        preferences.edit().putString(PASS_REQUEST, "").commit();
                                        preferences.edit().putString("user_pass", "").commit();
                                        sendButton.setVisibility(View.VISIBLE);
                                        confirmLayout.setVisibility(View.GONE);

                                        new AlertDialog.Builder(RestorePasswordActivity.this)
                                                .setTitle(R.string.warning_title)
                                                .setMessage(getString(R.string.new_pass_changed, codeResult.username))
                                                .setPositiveButton(R.string.close, (dialog, which) -> {
                                                    // The caller receives the username from the server
                                                    // reply and the new password exactly as typed,
                                                    // without trimming.
                                                    Intent intent = new Intent();
                                                    intent.putExtra("user", codeResult.username);
                                                    intent.putExtra("pass", newPassEdit.getText().toString());
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                })
                                                .show();

                                    } else {
                                        new AlertDialog.Builder(this)
                                                .setTitle(R.string.error)
                                                .setMessage(Connection.getTparamError(getApplicationContext(), codeResult.result))
                                                .setPositiveButton(R.string.close, null)
                                                .show();
                                    }
                                }
                            }


                            break;
                    }
                }

                // Posted when the view model got a null or empty response; its data is empty, so
                // only a generic toast is shown.
                if (result instanceof RestoreViewModel.ErrorRequest) {
                    CustomTools.ShowToast(this, getString(R.string.no_send_data_error));
                }
            }

            // Runs for every delivered value, so the spinner shown by send or confirm is hidden
            // once any answer arrives.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int count, int i2) {
                // for this - not used
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int count, int i2) {
                // Clears the error on each keystroke, so the "field required" message disappears
                // as soon as the user types.
                emailLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // for this - not used
            }
        });


        sendButton.setOnClickListener(view -> {
            // Only the trimmed name has to be non-empty; the untrimmed text is what gets sent.
            if (emailEdit.getText().toString().trim().length() == 0) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.field_required));
                return;
            }
            if (!CustomTools.haveNetworkConnection(this, Tag)) {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
                return;
            }
            // Shown before the background request starts; the observer hides it when the answer is
            // delivered.
            progressBar.setVisibility(View.VISIBLE);
            viewModel.getRequestCode(emailEdit.getText().toString(), serverEdit.getText().toString());
        });

        // Restores the step from saved state: a non-empty value means a code was already issued,
        // so the name is refilled and the confirmation panel shown.
        String tparamValue = preferences.getString(PASS_REQUEST, "");
        if (tparamValue.equals("")) {
            sendButton.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
        } else {
            emailEdit.setText(preferences.getString("user_pass", ""));
            sendButton.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
        }

        confirmButton.setOnClickListener(view -> {
            // Checks run in order, code non-empty, password non-empty, trimmed password at least 3
            // characters (so "ab " trims to 2 and is rejected), and the first failing check sets
            // its error and stops the click.
            if (confirmCodeEdit.getText().toString().trim().length() == 0) {
                confirmEditLayout.setError(getString(R.string.answer_code_empty));
                confirmEditLayout.setErrorEnabled(true);
                return;
            }
            if (newPassEdit.getText().toString().trim().length() == 0) {
                newPassLayout.setError(getString(R.string.newpass_empty));
                newPassLayout.setErrorEnabled(true);
                return;
            }
            if (newPassEdit.getText().toString().trim().length() < 3) {
                newPassLayout.setError(getString(R.string.newpass_short));
                newPassLayout.setErrorEnabled(true);
                return;
            }
            if (!CustomTools.haveNetworkConnection(this, Tag)) {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
                return;
            }
            // The code is read from preferences rather than memory so it survives restarts; if the
            // pending state was cleared, the click does nothing.
            String jsonGetCode = preferences.getString(PASS_REQUEST, "");
            if (jsonGetCode == null || jsonGetCode.length() == 0)
                return;
            final CodeResult codeResult = new Gson().fromJson(jsonGetCode, CodeResult.class);
            if (codeResult != null) {
                progressBar.setVisibility(View.VISIBLE);
                // Sends the stored code, the typed answer, the new password and the server text;
                // the name is not sent again.
                viewModel.changePassword(codeResult.code, confirmCodeEdit.getText().toString(), newPassEdit.getText().toString(), serverEdit.getText().toString());
            }
        });

        confirmCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int count, int i2) {
                // for this - not used
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int count, int i2) {
                // Removes the empty-code error as soon as the user types.
                confirmEditLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // for this - not used
            }
        });

        newPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int count, int i2) {
                // for this - not used
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int count, int i2) {
                // Removes the empty or short password error as soon as the user types.
                newPassLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // for this - not used
            }
        });


        // After confirmation, wipes the saved reply and name, empties both inputs and returns to
        // the send step, abandoning the pending code.
        clearConfirmButton.setOnClickListener(view ->
                new AlertDialog.Builder(RestorePasswordActivity.this)
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.clear_pass_message)
                    .setPositiveButton(R.string.confirm_button, (dialog, which) -> {
                        preferences.edit().putString(PASS_REQUEST, "").commit();
                        preferences.edit().putString("user_pass", "").commit();
                        confirmCodeEdit.setText("");
                        newPassEdit.setText("");
                        sendButton.setVisibility(View.VISIBLE);
                        confirmLayout.setVisibility(View.GONE);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                );
    } // Create

}
