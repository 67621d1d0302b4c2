/*
 * Lets the user keep the default server or enter another one, and returns the choice to the
 * calling activity. An incoming "platform" extra pre-fills the field and ticks the checkbox.
 * Tapping the row toggles between an editable, empty field and the locked default. Saving with the
 * box unticked or the field empty finishes with result code 10007 and the default host in
 * "platform"; otherwise Connection.TaskConfirmServer is started with the entered host.
 */
package com.app.lgtserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.app.lgtregistration.R;
import com.lib.constants.Connection;
import com.lib.logger.Logger;

// ***************************************************************************
// *************   Выбрать сервер или добавить сервер   **********************
// ***************************************************************************
public class Activity_Server extends Activity{
	private static final String Tag = "RTT_Server";
	private EditText edit_server;
	private boolean is_oncreate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_form);
		Logger.i(Tag, "onCreate", false);
		is_oncreate = true;

		String platform = ""; // Выбор платформы регистрации (основная или другой сервер)
		// getExtras returns null when the activity is launched without extras, so the resulting
		// NullPointerException is swallowed and platform stays empty, selecting the default mode.
		try {
			Bundle extras = getIntent().getExtras();
			platform = extras.getString("platform");
		} catch (NullPointerException e) {	}

		// ---------------- Настройка действий контролов с формой
		edit_server = (EditText) this.findViewById(R.id.edit_server);
		if (platform != null && !platform.equals("")) {	// будет выбор либо вбит руками
			((CheckBox) this.findViewById(R.id.chekbox_other_server)).setChecked(true);
			edit_server.setText(platform);
		} else {	// по умолчанию - основная платформа
			// In default mode the field shows the default host, is disabled, and uses TYPE_NULL,
			// so no keyboard opens.
			edit_server.setText("TrackHub.example");
			edit_server.setEnabled(false);
			edit_server.setInputType(InputType.TYPE_NULL);
		}
		LinearLayout layout_other_server = (LinearLayout) this.findViewById(R.id.layout_other_server);
		// The whole row toggles the checkbox: ticking clears the field for typing, and unticking
		// restores the locked default host.
		layout_other_server.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox chekbox_other_server = (CheckBox) Activity_Server.this.findViewById(R.id.chekbox_other_server);
				chekbox_other_server.setChecked(!chekbox_other_server.isChecked());
				if (chekbox_other_server.isChecked()) {
					edit_server.setEnabled(true);
					edit_server.setText("");
					edit_server.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					edit_server.setEnabled(false);
					edit_server.setText("TrackHub.example");
					edit_server.setInputType(InputType.TYPE_NULL);
				}
			}
		});
		ImageButton btn_save_server = (ImageButton) this.findViewById(R.id.btn_save_server);
		btn_save_server.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox chekbox_other_server = (CheckBox) Activity_Server.this.findViewById(R.id.chekbox_other_server);
				String server = edit_server.getText().toString();
				// An empty field while the box is ticked is treated the same as unticked,
				// returning the default host.
				if (!chekbox_other_server.isChecked() || server.equals("")) {
					Intent intent = new Intent();
					intent.putExtra("platform", "TrackHub.example");
					Activity_Server.this.setResult(10007, intent);
					finish();
				} else {
					// проверка сервера, если он был указан и существует
					Connection.TaskConfirmServer taskServer = new Connection.TaskConfirmServer(Activity_Server.this);
					// This branch neither sets a result nor calls finish.
					taskServer.execute(server, "", "");	// Логин и пароль в этом случае, не используется
				}
			}
		});
	}

	@Override	public void onPause() {			super.onPause();			}
	@Override	public void onResume() {		super.onResume();
		if (is_oncreate) {	// Первое преобразование формы при создании
		is_oncreate = false;	} }
	@Override	protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
	@Override	protected void onRestoreInstanceState(Bundle state) { super.onRestoreInstanceState(state); }
}
