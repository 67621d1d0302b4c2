/*
 * Edits one preset mode through six text preferences loaded from an XML resource: name, angle,
 * acceleration, speed, time and length. Each field shows its current text as its summary, and this
 * activity, as the change listener, updates the summary whenever the value changes. The name field
 * is editable only when the starting intent marks the mode as not default. On back, an empty name
 * keeps the screen open with an error toast; otherwise result code 10006 is set before the default
 * back handling closes the activity.
 */
package com.app.lgt.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class Activity_PreModesEdit extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private final static String Tag = "LGTA_Activity_PreModesEdit";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		this.addPreferencesFromResource(R.xml.premodes_fields);

		// Each block below sets the summary and registers the listener. If the key is missing from
		// the resource, the NullPointerException is logged and the remaining fields are still set
		// up.
		EditTextPreference pobj;
		pobj = (EditTextPreference) findPreference("pref_premode_name");
		try {
			pobj.setSummary(pobj.getText());
			pobj.setOnPreferenceChangeListener(this);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}
		// The name can be edited only when the "premode_isdefault" extra is "0". Any other value
		// disables it, so default modes keep their name.
		if (getIntent() != null)
			pobj.setEnabled(getIntent().getStringExtra("premode_isdefault").equals("0"));

		pobj = (EditTextPreference) findPreference("pref_premode_angle");
		try {
			pobj.setSummary(pobj.getText());
			pobj.setOnPreferenceChangeListener(this);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}

		pobj = (EditTextPreference) findPreference("pref_premode_acceleration");
		try {
			pobj.setSummary(pobj.getText());
			pobj.setOnPreferenceChangeListener(this);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}

		pobj = (EditTextPreference) findPreference("pref_premode_speed");
		try {
			pobj.setSummary(pobj.getText());
			pobj.setOnPreferenceChangeListener(this);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}

		pobj = (EditTextPreference) findPreference("pref_premode_time");
		try {
			pobj.setSummary(pobj.getText());
			pobj.setOnPreferenceChangeListener(this);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}

		pobj = (EditTextPreference) findPreference("pref_premode_length");
		try {
			pobj.setSummary(pobj.getText());
			pobj.setOnPreferenceChangeListener(this);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Text preferences deliver the new value as a String. Returning true lets the value be
		// stored as well as shown.
		preference.setSummary((CharSequence) newValue);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.v(Tag, "onKeyDown", false);
		// Back is checked here so the name can be validated before the activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EditTextPreference pobj = (EditTextPreference) findPreference("pref_premode_name");
			// Returning without calling super keeps the activity open, so the user must enter a
			// name before leaving.
			if (pobj.getText().equals("")) {
				CustomTools.ShowToast(
						getApplicationContext(),
						getString(R.string.prefs_premodes_error));

				return false;
			}
			Intent intent = new Intent();
			// The result is set before super handles back, so the caller receives code 10006 with
			// an empty intent when the activity finishes.
			setResult(10006, intent);
		}

		return super.onKeyDown(keyCode, event);
	}

}
