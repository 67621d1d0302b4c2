/*
 * Background update check. doInBackground fetches, over HTTPS, a version record for the app named
 * in the first argument. onPostExecute runs on the UI thread, first applies the language saved
 * under pref_language, then compares the record's version code with the installed one. A newer
 * version either opens the update prompt through Updater, or is stored in default shared
 * preferences and can post notification 100006, which opens the prompt later.
 */
package com.lorvito.updater;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CheckVersionTask extends AsyncTask<String, Void, String> {
	private static final String Tag = "CheckVersionTask";
	private Context context;
	private int version_code = 0;
	private int check_type;
	private String app_folder = "";
	private boolean update_notification = false;
	private int color_theme = 0;
	private boolean is_hosting;
	/**
	 * Set from the first execute argument in doInBackground and read again in onPostExecute to
	 * choose the prompt's button count.
	 */
	String app_name = "";


	public CheckVersionTask(Context cont, int app_version_code, int check, boolean is_hosted, String apk_folder, boolean update_only_notification, int theme_color) {
		context = cont;
		version_code = app_version_code;
		check_type = check;
		is_hosting = is_hosted;
		app_folder = apk_folder;
		update_notification = update_only_notification;
		color_theme = theme_color;
	}

	@Override
	protected String doInBackground(String... args) {
		// With no arguments, app_name stays empty and the request is still sent with an empty app
		// parameter, as long as a network is available.
		if (args!=null && args.length>0) {
			try {
				app_name = args[0];
			}
			catch (IndexOutOfBoundsException e) {
				app_name = "";
			}
		}
		if (CustomTools.haveNetworkConnection(context, app_name)) {
			return HttpTools.HttpsGetRequest("https://updates.example/ver.php?app=" + app_name);
		}
		else {
			// An empty result sends onPostExecute down its error branch.
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		boolean show_on_update_activity = settings.getBoolean("update_activity", false);
		boolean splash_menu_showed = settings.getBoolean("check_first", true);
		//Set new locale
		if (PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext()).contains("pref_language")) {
			try {
				// pref_language is stored as a string. "1" selects English, "2" Russian, and any
				// other positive code English; zero, negative or non-numeric values leave the
				// locale unchanged.
				int new_lang_code = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext()).getString("pref_language", "2"));
				if(new_lang_code > 0) {
					String new_lang_tag;
					if (new_lang_code == 1) {
						new_lang_tag = "en";
					} else {
						if (new_lang_code == 2) {
							new_lang_tag = "ru";
						}
						else {
							new_lang_tag = "en";
						}
					}
					Locale locale = new Locale(new_lang_tag);
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					this.context.getResources().updateConfiguration(config, this.context.getResources().getDisplayMetrics());
				}
			}
			catch (NumberFormatException e) {
			}
		}
		if (result != null && !result.equals("")) {
			Logger.i("", result, false);
			int result_c = 2;
			// result_c becomes the prompt's button count: 2 shows only the APK download button,
			// and 3 also shows the store button.
			if ((!is_hosting) && !app_name.contains("ertt")) {
				result_c = 3;
			}
			// The response is pipe-separated, e.g. "2.1|u|1048576|21"; against installed version
			// code 20, the code 21 counts as newer. Fewer than four fields, or a non-numeric size
			// on an update path, end in the outer catch and nothing is shown.
			String[] arr = result.split("\\|");
			//0 - version_name
			//1 - apk url
			//2 - file_size
			//3 - version code
			try {
				int new_version;
				try {
					new_version = Integer.valueOf(arr[3]);
				}
				catch (NumberFormatException e) {
					Logger.e(Tag, "", e, true);
					// An unparsable version code counts as 0, so against any non-negative
					// installed code it means no update.
					new_version = 0;
				}
				if (new_version > version_code) {
					// check_type 0 with update_activity set shows the prompt at once. check_type 0
					// with check_first still true shows it one time and then clears check_first.
					// Every other case stores the record under update_available and update_params.
					if (check_type == 0 && show_on_update_activity) {
						Updater.create_ask_dlg(context, result_c, context.getString(R.string.new_version) + " " + arr[0], context.getPackageName(), app_folder, arr[1], Long.valueOf(arr[2]), false, color_theme);
					} else {
						if (check_type == 0 && splash_menu_showed) {
							Updater.create_ask_dlg(context, result_c, context.getString(R.string.new_version1) + " " + arr[0], context.getPackageName(), app_folder, arr[1], Long.valueOf(arr[2]), false, color_theme);
							settings.edit().putBoolean("check_first", false).commit();
						} else {
							SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
							settings_editor.putBoolean("update_available", true);
							settings_editor.putString("update_params", result);
							settings_editor.commit();
							//create notification here
							if (update_notification) {
								// next check in one week
								long next_update = System.currentTimeMillis() + 604800000L;
								Logger.i(Tag, "next update check: " + new SimpleDateFormat("dd.MM.yyyy").format(next_update), true);
								settings_editor.putLong("update_timestamp", next_update);
								settings_editor.commit();
								NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								Intent intent = Updater.create_ask_dlg_intent(context, result_c, context.getString(R.string.new_version) + " " + arr[0], context.getPackageName(), app_folder, arr[1], Long.valueOf(arr[2]), true, color_theme);
								// From Android O, notifications need a channel, so a
								// low-importance channel is created before posting.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									String new_channal_id = "Service_FakeChecker";
									String description = context.getString(R.string.notification_ext_service_channel);
									NotificationChannel new_channel = new NotificationChannel(new_channal_id, description, NotificationManager.IMPORTANCE_LOW);
									((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new_channel);
									nm.notify(100006, CustomTools.get_chanel_notification(context, new_channal_id, intent, android.R.drawable.ic_menu_upload, 0, context.getText(R.string.notification_update_text).toString(), "", true, false));
								} else {
									CustomTools.ShowNotification(context, intent, nm, android.R.drawable.ic_menu_upload, 0, context.getText(R.string.notification_update_text).toString(), "", 100006, true, false);
								}
							}
						}
					}
				} else {
					// Only a check with update_activity set reports that no update exists, using a
					// one-button prompt.
					if (check_type == 0 && show_on_update_activity) {
						Updater.create_ask_dlg(context, 1, context.getString(R.string.no_update), context.getPackageName(), "", "", 0, false, color_theme);
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				Logger.e(Tag, "", e, true);
			}
		}
		else {
			if (check_type == 0 && show_on_update_activity) {
				Updater.create_ask_dlg(context, 1, context.getString(R.string.update_error), context.getPackageName(), "", "", 0, false, color_theme);
			}
		}
	}
}
