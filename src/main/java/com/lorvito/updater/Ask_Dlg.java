/*
 * Activity that shows an update prompt as a dialog, configured entirely from the intent extras
 * that Updater.create_ask_dlg_intent packs. Depending on the button count, it offers only a close
 * button, adds an APK download button, or also adds a store link. The download runs in
 * DownloadFileTask with this activity as delegate, and download_process_finish then installs or
 * deletes the file. Closing through close_window can push the next update check a week ahead in
 * default shared preferences, and it cancels notification 100006, the id CheckVersionTask posts
 * its update notification under.
 */
package com.lorvito.updater;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lib.downloadfile.DownloadFileTask;
import com.lib.downloadfile.DownloadParam;
import com.lib.downloadfile.DownloadTaskComplete;
import com.lib.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Ask_Dlg extends Activity implements DownloadTaskComplete{
    private static final String Tag = "ChangesDlg";
    private String package_name = "";
    private SharedPreferences settings;
    private long file_size = 0;
    private SharedPreferences.Editor settings_editor;
    /**
     * Copied from the save_timestamp extra. CheckVersionTask sets it to true only for the intent
     * attached to its notification, so closing a prompt opened from there delays the next check.
     */
    private boolean save_timestamp_onclose = false;
    private Dialog dlg = null;
    /**
     * Holds a single DownloadParam built in onCreate from the apk_url and app_folder extras.
     * download_process_finish reads it back at index 0 to rebuild the downloaded file's path.
     */
    private ArrayList<DownloadParam> apk_url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dlg_message = "";
        int btn_count = 1;
        String app_folder = "";
        String apk_link = "";
        int color_theme = 0;
        Bundle extras = null;
        // Each extra is read in its own try block. If the intent carries no extras, every getter
        // throws NullPointerException, which is logged, and the field keeps its default; btn_count
        // stays 1, for example, so only the close button shows.
        try {
            extras = getIntent().getExtras();
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            dlg_message = extras.getString("dlg_message");
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            btn_count = extras.getInt("btn_count");
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            package_name = extras.getString("package_name");
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            app_folder = extras.getString("app_folder");
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            apk_link = extras.getString("apk_url");
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            file_size = extras.getLong("file_size");
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            save_timestamp_onclose = extras.getBoolean("save_timestamp");
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            color_theme = extras.getInt("color_theme");
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        catch (NumberFormatException e) {
            Logger.e(Tag, "", e, false);
        }
        DownloadParam download_param = new DownloadParam();
        download_param.set_url(apk_link);
        download_param.set_folder(app_folder);
        apk_url = new ArrayList<>();
        apk_url.add(download_param);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // color_theme 1 selects the light layout, and any other value keeps the default one. The
        // same flag later turns the text black and the dividers grey.
        int dlg_id = R.layout.ask_dlg;
        if (color_theme == 1) {
            dlg_id = R.layout.ask_dlg_white;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(dlg_id, null, false);
        Rect sizeRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(sizeRect);
        dlg = new Dialog(this, android.R.style.Theme_Panel);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(convertView);
        // Configuration orientation 2 is landscape and 1 is portrait; any other value keeps the
        // theme's window size. Both heights come from the visible frame's width: a 2000-pixel-wide
        // landscape frame gives 1400 by 1000, and a 1080-wide portrait frame gives 972 by 972.
        int orientation = getResources().getConfiguration().orientation;
        Logger.i(Tag, String.valueOf(orientation), false);
        if (orientation == 2) {
            Logger.i(Tag, "landscape", false);
            dlg.getWindow().setLayout((int) (sizeRect.width() * 0.7f), (int) (sizeRect.width() * 0.5f));
        }
        else {
            if (orientation == 1) {
                dlg.getWindow().setLayout((int) (sizeRect.width() * 0.9f), (int) (sizeRect.width() * 0.9f));
                Logger.i(Tag, "portrait", false);
            }
        }
        final TextView tv = dlg.findViewById(R.id.dlg_text);
        tv.setText(dlg_message);
        final Button bt = dlg.findViewById(R.id.close_dlg);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close_window();
            }
        });
        final View v_devider1 = dlg.findViewById(R.id.view_devider1);
        final View v_devider2 = dlg.findViewById(R.id.view_devider2);
        final Button btt1 = dlg.findViewById(R.id.update_from_play);
        final Button btt2 = dlg.findViewById(R.id.update_from_apk);
        // btn_count 1 hides both update buttons and their dividers, and 2 hides only the store
        // button and the first divider. Any other value, such as 3, shows everything. INVISIBLE
        // keeps the hidden views' space in the layout.
        if (btn_count == 1) {
            btt1.setVisibility(View.INVISIBLE);
            btt2.setVisibility(View.INVISIBLE);
            v_devider1.setVisibility(View.INVISIBLE);
            v_devider2.setVisibility(View.INVISIBLE);
        }
        else {
            if (btn_count == 2) {
                btt1.setVisibility(View.INVISIBLE);
                v_devider1.setVisibility(View.INVISIBLE);
            }
        }
        btt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store details page for the package name from the extras. The prompt
                // itself stays open.
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + package_name));
                startActivity(intent);
            }
        });
        btt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting this activity as the delegate is what routes the task's result into
                // download_process_finish.
                DownloadFileTask task = new DownloadFileTask(Ask_Dlg.this, apk_url, getString(R.string.progress_caption), Ask_Dlg.this, true, 2);
                task.delegate = Ask_Dlg.this;
                task.execute();
            }
        });
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Handles only the key-up of back and returns true, so the dialog's own cancel
                // handling does not also run. Closing goes through close_window, so the timestamp
                // and the notification are handled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    close_window();
                    return true;
                }
                return false;
            }
        });
        if (color_theme == 1) {
            v_devider1.setBackgroundColor(Color.rgb(150, 150, 150));
            v_devider2.setBackgroundColor(Color.rgb(150, 150, 150));
            tv.setTextColor(Color.BLACK);
            bt.setTextColor(Color.BLACK);
            btt1.setTextColor(Color.BLACK);
            btt2.setTextColor(Color.BLACK);
        }
        // Touches outside the panel do not dismiss it.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    private void save_timestamp() {
        if (save_timestamp_onclose) {
            // next check in one week
            long next_update = System.currentTimeMillis() + 604800000L;
            Logger.i(Tag, "next update check: " + new SimpleDateFormat("dd.MM.yyyy").format(next_update), true);
            settings_editor.putLong("update_timestamp", next_update);
            settings_editor.commit();
        }
    }

    private void close_window() {
        save_timestamp();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the update notification that CheckVersionTask posts under this id.
        nm.cancel(100006);
        if (dlg != null) {
            dlg.dismiss();
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.v(Tag, "onKeyDown", false);
        // This activity-level back handler dismisses and finishes directly. It skips the timestamp
        // save and the notification cancel that close_window performs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dlg != null) {
                dlg.dismiss();
            }
            finish();
        }
        Logger.v(Tag, "return super.onKeyDown(keyCode, event)", false);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void download_process_finish(int output) {
        // Rebuilds the file path from the list's single entry, taking the text after the URL's
        // last '/' as the name. A URL ending in "/files/app.apk" with folder "/sdcard/upd" gives
        // "/sdcard/upd/app.apk". A null URL is logged and leaves the name empty.
        DownloadParam param = apk_url.get(0);
        String apk_name = "";
        String url = param.get_url();
        try {
            int last_ind = url.lastIndexOf("/");
            apk_name = url.substring(last_ind + 1);
        }
        catch (IndexOutOfBoundsException e) {
            Logger.e(Tag, "", e, true);
        }
        catch (NullPointerException e) {
            Logger.e(Tag, "", e, true);
        }
        if (output == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(param.get_folder() + "/" + apk_name));
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            else {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(Uri.fromFile(new File(param.get_folder() + "/" + apk_name)), "application/vnd.android.package-archive");
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openIntent);
            }
        }
        else {
            // Output 2 removes the downloaded APK if it exists, and any other output besides 1
            // does nothing.
            if (output == 2) {
                // delete the downloaded apk
                File f = new File(param.get_folder() + "/" + apk_name);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }
}
