/*
 * Builds the intent that launches Ask_Dlg, packing each argument under the extra key that
 * Ask_Dlg.onCreate reads, and can start it directly.
 */
package com.lorvito.updater;

import android.content.Context;
import android.content.Intent;

public class Updater {
    public static Intent create_ask_dlg_intent(Context cont, int buttons, String dlg_message, String app_pkg_name, String app_folder, String apk_address, long app_size, boolean save_timestamp, int theme) {
        final Intent dlg_intent = new Intent(cont, Ask_Dlg.class);
        dlg_intent.putExtra("dlg_message", dlg_message);
        dlg_intent.putExtra("btn_count", buttons);
        dlg_intent.putExtra("package_name", app_pkg_name);
        dlg_intent.putExtra("app_folder", app_folder);
        dlg_intent.putExtra("apk_url", apk_address);
        dlg_intent.putExtra("file_size", app_size);
        dlg_intent.putExtra("save_timestamp", save_timestamp);
        dlg_intent.putExtra("color_theme", theme);
        return dlg_intent;
    }

    public static void create_ask_dlg(Context cont, int buttons, String dlg_message, String app_pkg_name, String app_folder, String apk_address, long app_size, boolean save_timestamp, int theme) {
        Intent dlg_intent = create_ask_dlg_intent(cont, buttons, dlg_message, app_pkg_name, app_folder, apk_address, app_size, save_timestamp, theme);
        // Adding FLAG_ACTIVITY_NEW_TASK lets cont be any Context and not only an Activity, which
        // Android requires when starting an activity outside an existing task.
        dlg_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cont.startActivity(dlg_intent);
    }
}
