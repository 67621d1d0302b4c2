/*
 * Collects a login, password and email, checks them, and posts a new account request off the main
 * thread. It then opens a code dialog where the emailed confirmation code is submitted or resent,
 * or the attempt is abandoned. onCreate reads the launch extras and wires the form; the save
 * button or the keyboard Done action calls StartRegQuery, which may first run a device check
 * before starting TaskRegistration. On success TaskRegistration saves the pending credentials and
 * calls ConfirmRegistration, whose dialog drives TaskRegistrationConfirm and
 * TaskRegistrationConfirmNewCode. All three tasks share the activity's preference editor, and
 * isStart limits their message dialogs to times when the activity is resumed.
 */
package com.app.lgtregistration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Activity_Registration extends AppCompatActivity
{
	/**
	 * Log tag passed to every Logger call in this activity.
	 */
	private final static String Tag = "RTT_Registration";
	/**
	 * Default shared preferences, read for the saved login, password, IMEI, policy flag and resend
	 * counter.
	 */
	private SharedPreferences settings;
	/**
	 * One editor over the same default preferences, shared by the dialog handlers and the tasks;
	 * each batch of puts ends in commit, so the writes are stored synchronously before the next
	 * step such as finish or opening the code dialog.
	 */
	private SharedPreferences.Editor settings_editor;
	private TextInputEditText loginEdit;
	private TextInputEditText passwordEdit;
    private TextInputEditText emailEdit;
	private TextView emailInfo;
	private Button saveButton;

	private TextInputLayout loginLayout;
	private TextInputLayout passwordLayout;
	private TextInputLayout emailLayout;
	private ImageButton btn_cancel_registration;
	/**
	 * App version from the launch extras, sent as the dev field of the registration post; stays
	 * empty when there are no extras.
	 */
	private String version_code = "";
	/**
	 * Host typed in the other-system dialog (hosting mode only); sent as hostname and saved as
	 * m_platform after a successful registration, empty otherwise.
	 */
	private String monitoring_system = "";
	private TextView logoText;
	private CheckBox policyCheck;
	private CheckBox newsCheck;
	private TextView logoCaption;
	/**
	 * Caption text from the launch extras, shown under the logo on both the form and the code
	 * dialog.
	 */
	private String logo_caption;
	private RelativeLayout logoFrame;
	/**
	 * Hosting mode from the launch extras: it hides the logo, policy and news boxes and the
	 * support link, and enables host entry.
	 */
	private boolean reg_hosting = false;

	private EditText edit_code;
	private TextView cancelRegistration;
	private TextView new_code;
	
	private TextView registration_again;
	/**
	 * Code confirmation dialog, kept so that the restart and success paths can dismiss it.
	 */
	private Dialog code_dlg;
	private TextView write_to_support;

	/* App color theme */
	private int app_theme = 0;

	/* Activity status */
	private boolean isStart = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.app_name));

		Logger.v(Tag, "Locale type = " + Connection.getCurrentLocale(this), false);
		/* Settings locale */
		Connection.initLocale(this);
		setContentView(R.layout.registration_form);

		Logger.i(Tag, "onCreate", false);

		passwordEdit = findViewById(R.id.password_edit);
        emailEdit = findViewById(R.id.email_edit);

		policyCheck = findViewById(R.id.policy_check);
		newsCheck = findViewById(R.id.news_check);

		loginLayout = findViewById(R.id.name_layout);
		passwordLayout = findViewById(R.id.password_layout);
        emailLayout = findViewById(R.id.email_layout);
		loginEdit = findViewById(R.id.name_edit);
		emailInfo = findViewById(R.id.email_info);
        
        // The policy link depends on the current locale code; both links are passed as format
        // arguments into an HTML string resource, and LinkMovementMethod makes those anchors
        // clickable inside the checkbox text.
        String privacy_url = "https://mapfleet.example/docs/" + Connection.getCurrentLocale(this) +
				"/privacy-policy.html";
		policyCheck.setText(Html.fromHtml(getString(R.string.policy_and_ofert_check_text, privacy_url,
				"https://mapfleet.example/docs/oferta.pdf")));
		policyCheck.setMovementMethod(new LinkMovementMethod());

		settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		// getExtras can return null when the intent carries no bundle; each read below has its own
		// catch, so a missing bundle leaves app_theme 0, version_code empty, reg_hosting false and
		// logo_caption empty.
		Bundle extras = null;
		
		try
		{
			extras = getIntent().getExtras();
		} catch (NullPointerException ignored) {}
		
		try
		{
			app_theme = extras.getInt("app_theme");
		} catch (NullPointerException ignored) {}
			
		try
		{
			// If the bundle exists but has no app_ver key, getString returns null here rather than
			// the empty default.
			version_code = extras.getString("app_ver");
		} catch (NullPointerException ignored)
		{
			version_code = "";
		}

		try
		{
			reg_hosting = extras.getBoolean("reg_hosting");
		} catch (NullPointerException ignored) {}
		
		logo_caption = "";
		try
		{
			logo_caption = extras.getString("logo_caption");
		} catch (NullPointerException ignored) {}
		
		try 
		{
			// Event 2 reopens the code dialog with the credentials that TaskRegistration saved
			// earlier. It must come after the theme, hosting and caption reads, because
			// ConfirmRegistration uses those fields; the dialog then covers the form that is built
			// below.
			if (extras.getInt("event") == 2) {
				String saved_login = settings.getString("pref_lgt_login", "");
				String saved_password = settings.getString("pref_lgt_passwd", "");
				
				ConfirmRegistration(saved_login, saved_password);
			}
		} catch (NullPointerException ignored) {}
		
    	btn_cancel_registration = findViewById(R.id.btn_cancel_registration);
		// Both cancel controls finish without calling setResult, unlike the cancel paths inside
		// the code dialog.
		btn_cancel_registration.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();	
			}
		});
		
		TextView cancelText = findViewById(R.id.text_cancel_registration);
		cancelText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				btn_cancel_registration.setImageDrawable(getResources().getDrawable(R.drawable.next_pressed));
				finish();	
			}
		});
		
		saveButton = findViewById(R.id.btn_registr);

		saveButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                StartRegQuery();
            }
        });

		// Any edit clears a previous required-field error on the password layout.
		passwordEdit.addTextChangedListener(new TextWatcher()
		{
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                passwordLayout.setError("");
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Any edit clears a previous required or invalid error on the email layout.
        emailEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                emailLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        
        // The listener returns true for every action, so actions other than Done are consumed and
        // do nothing.
        emailEdit.setOnEditorActionListener(new OnEditorActionListener() {     
            @Override
            public boolean onEditorAction(TextView v,
                            int actionId, KeyEvent event) 
            {
            	// Done hides the keyboard and then runs the same validation and request path as
            	// the save button.
            	if (actionId == EditorInfo.IME_ACTION_DONE) 
            	{	            		
            		// start registration on "Done"
            		hideKeyboard(Activity_Registration.this);
                    StartRegQuery();
                }
            	
            	return true;

            }
        });

		loginEdit.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
				// The login error is cleared as soon as a change starts, before the new text is
				// applied.
				loginLayout.setError("");
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			// Forces the login to lower case. The setText call re-enters this watcher once, and on
			// that second pass the text is already lower case, so it stops. For example, typing
			// "Ivan" becomes "ivan" with the cursor moved to position 4.
			public void afterTextChanged(Editable s)
			{
			    String TempInput = s.toString();
                
			    if(!TempInput.equals(TempInput.toLowerCase())){
			    	String str2 = TempInput.toLowerCase();
                    loginEdit.setText(str2);
                    //setting cursor to end of the text.
                    loginEdit.setSelection(loginEdit.getText().toString().length());

                }
			}
		});
		
		final TextView select_another_system = findViewById(R.id.select_another_system);
		
		final RelativeLayout logo_layout =  findViewById(R.id.logo_frame);
        
        TextView logo_txt = logo_layout.findViewById(R.id.logo_text);
        if (app_theme == 1) logo_txt.setTextColor(Color.BLACK);
        // The span covers characters 5 to 7 of the logo string, the word "Map", and colours them
        // red.
        logo_txt.setText("Demo Map fleet.example", TextView.BufferType.SPANNABLE);
        Spannable spannableText = (Spannable) logo_txt.getText();
        spannableText.setSpan(new ForegroundColorSpan(Color.RED), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logo_txt.setText(spannableText);
        TextView logo_caption_txt = logo_layout.findViewById(R.id.logo_caption);
        logo_caption_txt.setText(logo_caption);

		// In hosting mode the policy box is hidden but forced to checked, so the policy check in
		// StartRegQuery always passes there; the user may instead pick another host.
		if (reg_hosting)
		{
			logo_layout.setVisibility(View.GONE);
			select_another_system.setTextColor(Color.WHITE);
			emailInfo.setText(getString(R.string.email_info_text, getString(R.string.email_hosting)));
			policyCheck.setVisibility(View.GONE);
			newsCheck.setVisibility(View.GONE);
			policyCheck.setChecked(true);
			select_another_system.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each tap builds a new dialog. OK stores the typed host and shows it as the
					// label text; an empty entry restores the default label, and monitoring_system
					// becomes empty.
					final Dialog service_dlg = new Dialog(Activity_Registration.this, android.R.style.Theme_Material_Dialog_Alert);
					View alert = View.inflate(Activity_Registration.this, R.layout.another_system, null);

					final EditText edit = alert.findViewById(R.id.edit_set_site);

					Button btn_ok = alert.findViewById(R.id.btn_ok);
					btn_ok.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							monitoring_system = edit.getText().toString();

							if (app_theme == 1) select_another_system.setTextColor(Color.DKGRAY);
							else select_another_system.setTextColor(Color.LTGRAY);

							if (!monitoring_system.equals("")) select_another_system.setText(monitoring_system);
							else select_another_system.setText(getText(R.string.registration_another_server));

							service_dlg.dismiss();
						}
					});

					Button btn_cancel = alert.findViewById(R.id.btn_cancel);
					btn_cancel.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								service_dlg.dismiss();
							} catch (NullPointerException ignored) {}
						}
					});

					Button btn_check_server = alert.findViewById(R.id.btn_check_server);
					btn_check_server.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The server check sends the typed text as it stands without storing
							// it; only OK updates monitoring_system.
							new Connection.TaskConfirmServer(Activity_Registration.this).execute(edit.getText().toString(), "", "");
						}
					});

					// Pre-fills the field with the host chosen last time, or empty on first use.
					edit.setText(monitoring_system);

					if (app_theme == 1)
					{
						String TitleUrl = getResources().getString(R.string.registration_other_sys_title);
						SpannableString TitleSs = new SpannableString(TitleUrl);
						TitleSs.setSpan(new ForegroundColorSpan(Color.BLACK), 0, TitleUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						service_dlg.setTitle(TitleSs);

						service_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
					} else service_dlg.setTitle(getString(R.string.registration_other_sys_title));

					service_dlg.setContentView(alert);
					// The dialog can be neither cancelled nor closed by an outside touch, so only
					// OK or Cancel closes it.
					service_dlg.setCancelable(false);
					service_dlg.setCanceledOnTouchOutside(false);
					service_dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					service_dlg.show();
				}
			});

			if (app_theme == 1)
			{
				select_another_system.setTextColor(Color.BLACK);
				select_another_system.setBackgroundResource(R.drawable.custom_layout_border_white);
			}

		} else
		{
			// In normal mode the policy state is restored from preferences. The save button is
			// enabled and white only while the box is checked, otherwise it is disabled and grey,
			// and the listener below keeps it that way.
			select_another_system.setVisibility(View.GONE);
			logo_layout.setVisibility(View.VISIBLE);
			emailInfo.setText(getString(R.string.email_info_text, getString(R.string.email_main)));

			policyCheck.setChecked(settings.getBoolean("privacy_policy", false));

			if (!policyCheck.isChecked())
			{
				saveButton.setEnabled(false);
				saveButton.setTextColor(Color.parseColor("#AAAAAA"));
			}
			else
			{
				saveButton.setEnabled(true);
				saveButton.setTextColor(Color.WHITE);
			}

			policyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (!isChecked)
				{
					saveButton.setEnabled(false);
					saveButton.setTextColor(Color.parseColor("#AAAAAA"));
				}
				else
				{
					saveButton.setEnabled(true);
					saveButton.setTextColor(Color.WHITE);
				}
			});
		}

		// The caption view is themed here, after both branches, because it is used in both modes.
		if (app_theme == 1)
		{
			cancelText.setTextColor(Color.BLACK);
			logo_caption_txt.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Validation runs in a fixed order: login, password, email presence, email format, then
	 * policy. The first failure sets its layout's error, focuses that field and returns. For
	 * example, a blank login with a bad email shows only the login error.
	 */
	private void StartRegQuery()
	{
		// Trimming makes a field of only spaces count as empty.
		if (loginEdit.getText().toString().trim().length() == 0) {
            loginLayout.setError(getString(R.string.field_required));
            loginLayout.setErrorEnabled(true);
            loginEdit.requestFocus();
            return;
        }

		if (passwordEdit.getText().toString().trim().length() == 0) {
			passwordLayout.setError(getString(R.string.field_required));
			passwordLayout.setErrorEnabled(true);
			passwordEdit.requestFocus();
			return;
		}
		
		if (emailEdit.getText().toString().trim().length() == 0) {
			emailLayout.setError(getString(R.string.field_required));
			emailLayout.setErrorEnabled(true);
			emailEdit.requestFocus();
			return;
		}
		
		// The untrimmed text is checked here, so spaces around an address reach the pattern
		// matcher.
		if (!isValidEmail(emailEdit.getText().toString()))
		{
			emailLayout.setError(getString(R.string.email_invalid));
			emailLayout.setErrorEnabled(true);
			emailEdit.requestFocus();
			emailEdit.setSelection(emailEdit.getText().toString().length());
			return;
		}

		// An unchecked policy returns with no message; in normal mode the button is already
		// disabled in that state.
		if (!policyCheck.isChecked()) return;

		// Stores the accepted policy so the box starts checked next time in normal mode.
		settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();

        /* Если Realtime-Tracker
           Проверка IMEI перед началом регистрации */
        if (getPackageName().contains("realtimetracker"))
        {
            // The device check runs first, and registration starts only from its callback. Output
            // "1104" proceeds; any other non-empty output shows an error dialog; null or empty
            // output does nothing.
            Connection.TaskAddDevice task = new Connection.TaskAddDevice(this, this);
            task.delegate = new AsyncTaskComplete()
            {
                @Override
                public void processFinish(String output)
                {
                    if (output != null && output.length() != 0)
                    {
                        if (output.equals("1104")) // IMEI OK
                        {
                            TaskRegistration mReg = new TaskRegistration();
                            // The login is lowercased with the default locale and news becomes "1"
                            // or "0". The order of the six arguments must match the indexes read
                            // in TaskRegistration.
                            mReg.execute(loginEdit.getText().toString().toLowerCase(Locale.getDefault()),
                                    passwordEdit.getText().toString(), emailEdit.getText().toString(),
                                    version_code, monitoring_system, newsCheck.isChecked() ? "1" : "0");
                        } // Если IMEI уже занят другим аккаунтом или еще какие ошибки:
                        else // Сообщение о том, как связаться с саппортом
                        {
                            // In normal mode the dialog holds a clickable support address that
                            // opens a mail chooser; in hosting mode only the message is shown.
                            final TextView input = new TextView(Activity_Registration.this.getApplicationContext());
                            AlertDialog.Builder mBuilder = new AlertDialog.Builder(Activity_Registration.this);
                            mBuilder.setTitle(getString(R.string.error));
                            String mail_addr = "support@mapfleet.example";
                            Spannable input_string = new SpannableString(mail_addr);

                            input.setText(input_string);
                            mBuilder.setMessage(getString(R.string.reg_error_imei));
                            input.setPadding(70, 20, 20, 20);
                            input.setTextColor(Color.parseColor("#00BCD4"));

                            input.setOnClickListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Version name for the email subject; it stays empty if the
                                    // package lookup fails.
                                    String app_ver = "";
                                    try
                                    {
                                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                        app_ver = packageInfo.versionName;
                                    } catch (PackageManager.NameNotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mapfleet.example"});
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.reg_imei_email_subject, app_ver));
                                    // The stored IMEI goes into the body, with an empty value if
                                    // none was saved.
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.imei) + " " + settings.getString("pref_imei", ""));
                                    startActivity(Intent.createChooser(emailIntent, "Send email..."));

                                }
                            });

                            if (!reg_hosting)
                                mBuilder.setView(input);

                            mBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            });

                            mBuilder.show();
                        }
                    }
                }
            };

            // The stored IMEI is passed as the third argument and "check" as the last.
            task.execute("", "", settings.getString("pref_imei", ""), "1", "check");

        } else
        {
            /* Если не Realtime-Tracker */
            TaskRegistration mReg = new TaskRegistration();
            mReg.execute(loginEdit.getText().toString().toLowerCase(Locale.getDefault()),
                    passwordEdit.getText().toString(), emailEdit.getText().toString(),
                    version_code, monitoring_system, newsCheck.isChecked() ? "1" : "0");
        }
	}
	
	// запуск диалогового окна кода подтверждения
    private void ConfirmRegistration(final String login, final String password)
    {
		// Inflates a new code view on each call, so edit_code and the other view fields refer to
		// the latest dialog.
		View reg_code = View.inflate(this, R.layout.code, null);

		edit_code = reg_code.findViewById(R.id.edit_reg_code);
        
        Button btn_confirm = reg_code.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Login, password and the typed code are passed, but TaskRegistrationConfirm posts
            	// only the login and the code.
            	TaskRegistrationConfirm mConfirm = new TaskRegistrationConfirm();
            	mConfirm.execute(login, password, edit_code.getText().toString());
            }
        });
        
        logoFrame =  reg_code.findViewById(R.id.logo_frame);
        logoText =  reg_code.findViewById(R.id.logo_text);
        
        if (app_theme == 1) logoText.setTextColor(Color.BLACK);

        logoText.setText("Demo Map fleet.example", TextView.BufferType.SPANNABLE);
        Spannable spannableText = (Spannable) logoText.getText();
        spannableText.setSpan(new ForegroundColorSpan(Color.RED), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logoText.setText(spannableText);
        logoCaption = reg_code.findViewById(R.id.logo_caption);
        logoCaption.setText(logo_caption);
        
        if (reg_hosting) logoFrame.setVisibility(View.GONE);

		cancelRegistration = reg_code.findViewById(R.id.reg_code_cancel);
        // Cancel asks first. Yes sets reg_state -1, clears the saved login and password, resets
        // the resend counter, returns result 10003 with finish_state 1, and finishes.
        cancelRegistration.setOnClickListener(view -> new AlertDialog.Builder(Activity_Registration.this).setMessage(R.string.registration_cancel_alert).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                settings_editor.putInt("reg_state", -1); // отмена регистрации
                settings_editor.putString("pref_lgt_login", "");
                settings_editor.putString("pref_lgt_passwd", "");
                settings_editor.putInt("code_limit", 0);
                settings_editor.commit();

                Intent mIntent = new Intent();
                mIntent.putExtra("finish_state", 1);
                setResult(10003, mIntent);

                finish();
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }).show());
        
        new_code = reg_code.findViewById(R.id.reg_code_again);
        new_code.setTypeface(null, Typeface.NORMAL);

        new_code.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new_code.setTypeface(null, Typeface.BOLD);
                // The counter is stored before the comparison, so it persists across launches
                // until cancel or restart resets it. A stored 4 becomes 5 and the request is sent;
                // a stored 5 becomes 6 and only a toast appears, which allows five resends per
                // reset.
                int code_limit = 0;

                try
                {
                    code_limit = settings.getInt("code_limit", 0);
                } catch (NumberFormatException e)
                {
                    Logger.e(Tag, "", e, false);
                } catch (NullPointerException e1)
                {
                    Logger.e(Tag, "", e1, false);
                }

                code_limit++;
                settings_editor.putInt("code_limit", code_limit);
                settings_editor.commit();

                if (code_limit <= 5)
                {
                    String login_s = settings.getString("pref_lgt_login", "");
                    // The resend request carries the MD5 of the saved password, not the plain
                    // value.
                    String password_s = CustomTools.getMD5String(settings.getString("pref_lgt_passwd", ""));

                    TaskRegistrationConfirmNewCode mNewCode = new TaskRegistrationConfirmNewCode();
                    mNewCode.execute(login_s, password_s);

                } else
                {
                    new_code.setTypeface(null, Typeface.NORMAL);
                    CustomTools.ShowToast(Activity_Registration.this, getString(R.string.registration_code_limit));
                }
            }
        });

        registration_again = reg_code.findViewById(R.id.reg_again);
        registration_again.setTypeface(null, Typeface.NORMAL);

        registration_again.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registration_again.setTypeface(null, Typeface.BOLD);
                // Restart clears the same preferences as cancel but sets no result; it only
                // dismisses the dialog, which leaves the form available for a new attempt.
                new AlertDialog.Builder(Activity_Registration.this).setMessage(R.string.registration_alert).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        settings_editor.putInt("reg_state", -1);
                        settings_editor.putString("pref_lgt_login", "");
                        settings_editor.putString("pref_lgt_passwd", "");
                        settings_editor.putInt("code_limit", 0);
                        settings_editor.commit();

                        if (code_dlg != null) code_dlg.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        registration_again.setTypeface(null, Typeface.NORMAL);
                        dialog.cancel();
                    }
                }).show();
            }
        });

        write_to_support = reg_code.findViewById(R.id.write_support);
        // The support mail includes the login; in hosting mode the link is blanked and disabled
        // instead.
        if (!reg_hosting)
        {
            write_to_support.setTypeface(null, Typeface.NORMAL);

            write_to_support.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    write_to_support.setTypeface(null, Typeface.BOLD);
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mapfleet.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.registration_write_support_subj));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.login_lgt_login) + " - " + login + "\r\n" +
                            getText(R.string.registration_confirm_problem) + "\r\n");
                    startActivity(Intent.createChooser(emailIntent, ""));
                    write_to_support.setTypeface(null, Typeface.NORMAL);
                }
            });
        } else
        {
            write_to_support.setText("");
            write_to_support.setEnabled(false);
        }

        code_dlg = new Dialog(this, R.style.AppTheme);
		
		if (app_theme == 1) //белая тема
        {
            code_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            String TitleUrl = getResources().getString(R.string.app_name);
            SpannableString TitleSs = new SpannableString(TitleUrl);
            TitleSs.setSpan(new ForegroundColorSpan(Color.BLACK), 0, TitleUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            code_dlg.setTitle(TitleSs);
            btn_confirm.setBackgroundResource(R.drawable.button_background_white);
            btn_confirm.setTextColor(getResources().getColorStateList(R.color.btn_auth_white));

        } else code_dlg.setTitle(getString(R.string.app_name));

		code_dlg.setContentView(reg_code);
		code_dlg.setCanceledOnTouchOutside(false);
		// Back on the dialog returns finish_state 1 like cancel, but leaves the preferences
		// untouched, so reg_state and the saved credentials remain. Other keys return false for
		// default handling.
		code_dlg.setOnKeyListener((dialog, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				Intent mIntent = new Intent();
				mIntent.putExtra("finish_state", 1);
				setResult(10003, mIntent);
				finish();
				return true;
			}
			return false;
		});

		
		code_dlg.show();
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
    protected void onResume()
    {
        super.onResume();
        // Marks the activity as resumed so the tasks may show their alert dialogs.
        isStart = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared on pause so that a task finishing in the background shows no alert dialog.
        isStart = false;
    }
	
	/**
	 * Null or empty input is false; otherwise the whole sequence must match the platform email
	 * pattern.
	 */
	public static final boolean isValidEmail(CharSequence target) 
	{
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	/**
	 * When nothing has focus, a new view is used so that there is still an object whose window
	 * token can be passed to the input manager.
	 */
	public static void hideKeyboard(Activity activity)
	{
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //check if no view has focus
        View v = activity.getCurrentFocus();
        
        if (v == null) v = new View(activity);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

	/**
	 * Asks the server to resend the confirmation code. It expects the login and the hashed
	 * password, and shows the translated response in an alert.
	 */
	class TaskRegistrationConfirmNewCode extends AsyncTask<String, Void, String>
	{
		String login;
		String password;
		
		@Override
	    protected String doInBackground(String... arg) {

			try
			{
				// With fewer than two arguments the index throws and the exception is caught, so
				// password stays null and the post carries a null value.
				if (arg.length > 0)
				{
		        	login = arg[0];
		        	password = arg[1];
				}
			} catch (IndexOutOfBoundsException e) {}

			Map<String, String> postData = new HashMap<>();
			postData.put("username", login);
			postData.put("passmd", password);

			return HttpTools.get_https_post_response(Activity_Registration.this, "https://mapfleet" +
					".example/regaccresend.php", postData);
	    }
	    @Override
	    protected void onProgressUpdate( Void... values ) {
	    	super.onProgressUpdate(values);
	    }
	    @Override
	    protected void onPostExecute(String request) {
	        super.onPostExecute(request);
	        
			// The pressed-state bold set on tap is reset whatever the outcome, including a null
			// response.
			new_code.setTypeface(null, Typeface.NORMAL);
	        
	        if (request != null)
	        {
	        	View alert = View.inflate(Activity_Registration.this, R.layout.alert_message, null);
	    		TextView error = alert.findViewById(R.id.text_alert);
	    		
	   	        error.setText(Connection.TranslateConfirmNewCode(Activity_Registration.this, 
	   	    		request));
	   	        
	   	     // The message is built even when paused, but it is shown only while the activity is
	   	     // resumed.
	   	     if (isStart) {
			        AlertDialog.Builder mBuilder = new AlertDialog.Builder(Activity_Registration.this);
			        mBuilder.setView(alert);
			        mBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	dialog.dismiss();
			            }
			        });
	
			        if (app_theme == 1)//белая тема
			        {
			            error.setTextColor(Color.BLACK);
	
			            String TitleUrl = getResources().getString(R.string.registration_code_alert_title);
			            SpannableString TitleSs = new SpannableString(TitleUrl);
			            TitleSs.setSpan(new ForegroundColorSpan(Color.BLACK), 0, TitleUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
			            mBuilder.setTitle(TitleSs);
	
			        } else //темная тема
			            mBuilder.setTitle(getString(R.string.registration_code_alert_title));
			
			        mBuilder.show();
	   	     }
	        }
	    }
	}
	
	/**
	 * Posts the login and the typed code to confirm the account. On success it closes the
	 * activity; otherwise it shows the translated error.
	 */
	class TaskRegistrationConfirm extends AsyncTask<String, Void, String>
	{
		String login;
		String password;
		String code;
		
		@Override
	    protected String doInBackground(String... arg) {
			
			try
			{
				if (arg.length > 0)
				{
		        	login = arg[0];
		        	password = arg[1];
		        	// The password is kept in a field but is not part of the post.
		        	code = arg[2];
				}
			} catch (IndexOutOfBoundsException ignored) {}

			Map<String, String> postData = new HashMap<>();
			postData.put("username", login);
			postData.put("n", code);
			
			return HttpTools.get_https_post_response(Activity_Registration.this, "https://mapfleet" +
					".example/regaccend.php", postData);
	    }
	    @Override
	    protected void onProgressUpdate( Void... values ) {
	    	super.onProgressUpdate(values);
	    }
	    @Override
	    protected void onPostExecute(String request) {
	        super.onPostExecute(request);
	        if (request != null)
	        {
	        	// Success stores reg_state 0, closes the code dialog and returns result 10003 with
	        	// finish_state 0; the comparison ignores case.
	        	if (request.equalsIgnoreCase("1000")) // регистрация подтверждена
	    		{
	        		// сохранение состояния, закрытие формы
	        		settings_editor.putInt("reg_state", 0); // регистрация успешна
	        		settings_editor.commit();
	        		if (code_dlg != null) code_dlg.dismiss();

					Intent mIntent = new Intent();
		        	mIntent.putExtra("finish_state", 0);
		        	setResult(10003, mIntent);
	        		
	        		finish();
	    		} else // другие ошибки
	    		{
	    			// Any other response is passed through TranslateConfirmCode and shown only
	    			// while resumed; the code dialog stays open for another try.
	    			if (isStart) {
	    				View alert = View.inflate(Activity_Registration.this, R.layout.alert_message, null);
	    	    		TextView error = alert.findViewById(R.id.text_alert);
	    		        error.setText(Connection.TranslateConfirmCode(Activity_Registration.this,
	    		        		request));
	    		        if (app_theme == 1) error.setTextColor(Color.BLACK);
	    		        AlertDialog.Builder mBuilder = new AlertDialog.Builder(Activity_Registration.this);
	    		        mBuilder.setView(alert);
	    		        mBuilder.setTitle(getString(R.string.registration_alert_title));
	    		        
	    		        mBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
	    		        {
	    		            @Override
	    		            public void onClick(DialogInterface dialog, int which)
	    		            {
	    		            	dialog.dismiss();
	    		            }
	    		        });
	    		        
	    		        mBuilder.show();
	    			}
	        	}
	        }
	    }
	}

	/**
	 * Posts a new account. Arguments by index: login, password, email, app version, hostname, news
	 * flag. Missing trailing arguments throw on indexing, are caught, and leave those fields null.
	 */
	class TaskRegistration extends AsyncTask<String, Void, String>
    {

        String login;
        String password;
        String email;
        String app_version;
        String hostname;
        String news;

        @Override
        protected String doInBackground(String... arg)
        {
            try
            {
                if (arg.length > 0)
                {
                    login = arg[0];
                    password = arg[1];
                    email = arg[2];
                    app_version = arg[3];
                    hostname = arg[4];
                    news = arg[5];
                }
            } catch (IndexOutOfBoundsException ignored) {}

            Map<String, String> postData = new HashMap<>();
            postData.put("username", login);
            postData.put("passwd", password);
            postData.put("email", email);
            postData.put("dev", app_version);
            postData.put("hostname", hostname);
            postData.put("sendnews", news);
            // The language is the current locale code, read from the application context.
            postData.put("lang", Connection.getCurrentLocale(getApplicationContext()));

            return HttpTools.get_https_post_response(Activity_Registration.this, "https://mapfleet" +
                    ".example/regacc.php", postData);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String request)
        {
            super.onPostExecute(request);

            if (request != null)
            {
                // Success stores reg_state 2, the login, the password as typed and the host; these
                // are the values that onCreate reads for event 2 before it opens the code dialog
                // here.
                if (request.equalsIgnoreCase("1000")) // регистрации прошла успешно
                {
					/* сохранение состояния регистрации, необходимо для прохождения подтверждения */
                    settings_editor.putInt("reg_state", 2);
                    settings_editor.putString("pref_lgt_login", login);
                    settings_editor.putString("pref_lgt_passwd", password);
                    settings_editor.putString("m_platform", monitoring_system);
                    settings_editor.commit();

					/* запускаем диалог с полем ввода кода подтверждения */
                    ConfirmRegistration(login, password);

                } // ошибки регистрации
                else
                {
					/* показываем сообщение об ошибке */
                    if (isStart)
                    {
                        View alert = View.inflate(Activity_Registration.this, R.layout.alert_message, null);
                        TextView error = alert.findViewById(R.id.text_alert);
                        // The response code is translated into a message; the text is coloured for
                        // the theme, since this layout is used with both.
                        error.setText(Connection.TranslateRegistrationCode(Activity_Registration.this,
                                request));
                        if (app_theme == 1) error.setTextColor(Color.BLACK);
                        else error.setTextColor(Color.WHITE);
                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(Activity_Registration.this);
                        mBuilder.setView(alert);
                        mBuilder.setTitle(getString(R.string.registration_alert_title));
                        mBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                        // A failure to show the dialog is only logged, and the form stays as it
                        // was.
                        try
                        {
                            mBuilder.show();

                        } catch (Exception e)
                        {
                            Logger.i(Tag, "Unable show alert dialog. Error registration", true);
                        }
                    }
                }
            }
        }
    }
}
