/*
 * Loads the intent's data URI in a WebView and turns taps on links ending in ".map" into
 * DownloadManager downloads into a map folder. That folder comes from the "map_folder" extra, or
 * from a folder chooser when the folder is empty. Each enqueued id is mapped to its destination
 * path in download_files and appended to the comma-separated "download_ids" preference. A receiver
 * registered in onResume and removed in onPause takes finished ids off that list and calls
 * download_process_finish, which shows the result. When the target file already exists the user is
 * asked first, and the old file is deleted before the download starts again.
 */
package com.app.lgt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;
import com.lib.downloadfile.DownloadTaskComplete;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_Web extends AppCompatActivity implements DownloadTaskComplete{
    private static final String Tag="LGT_Activity_Web";

    private WebView webView;
    /**
     * content_url holds the last tapped map link, and get_file_name derives the file name from it;
     * map_path empty means the folder chooser is shown.
     */
    private String content_url, map_path;
    private static final int APP_FOLDER_REQUEST = 2001;
    private Toolbar toolbar;
    private BroadcastReceiver downloadReceiver;
    /**
     * Download id to destination path, filled when a request is enqueued and emptied in
     * download_process_finish; it lives only as long as this activity instance.
     */
    private final Map<Long, String> download_files = new HashMap<>();
    /**
     * Set by the receiver just before download_process_finish so the finished download's path can
     * be looked up; it stays -1 until then.
     */
    private long finished_id = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Commons.initLocale runs again on each configuration change, as it does in onCreate.
        Commons.initLocale(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setTitle(getString(com.lib.logger.R.string.app_name));
        setContentView(R.layout.web);
        // The toolbar id comes from the updater library's R class and must exist in R.layout.web.
        toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        // The data URI is the page to load, so the intent must carry one.
        Uri data = intent.getData();
        Bundle extras = null;
        try {
            extras = getIntent().getExtras();
        }
        catch(NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            // With no extras the NullPointerException is caught and map_path becomes empty, which
            // sends map links to the folder chooser.
            map_path = extras.getString("map_folder");
        }
        catch(NullPointerException e) {
            Logger.e(Tag, "", e, false);
            map_path = "";
        }
        webView = (WebView) findViewById(R.id.web_view);

        // The client is set before loadUrl so that links on the first page already go through
        // Callback.
        webView.setWebViewClient(new Callback());
        webView.loadUrl(data.toString());
    }

    //Links to .map files start a download; any other link is loaded in this WebView.
    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The match is case-sensitive, so a link ending in ".MAP" is loaded as a page instead.
            if(url.endsWith(".map")) {
                content_url = url;
                // With no folder known, the chooser asks for one and its listener continues the
                // download.
                if(map_path.equals("")) {
                    FileChooserDialog dialog = new FileChooserDialog(Activity_Web.this);
                    dialog.setFolderMode(true);
                    dialog.setShowFullPath(true);
                    dialog.setCanCreateFiles(true);
                    dialog.addListener(onFileSelectedListener);
                    dialog.show();
                }
                else {
                    try {
						/* Create a DownloadManager.Request with all the information necessary to start the download */
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(content_url))
                                .setDescription(get_file_name())
                                .setTitle(getString(R.string.map_download_cation))
                                .setDestinationUri(Uri.parse("file://" + map_path + "/" + get_file_name()));
                        final String file_path = map_path + "/" + get_file_name();
                        // allowScanningByMediaScanner and setNotificationVisibility exist only
                        // from API 11.
                        if(Build.VERSION.SDK_INT >= 11) {
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        }
                        final DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        // An existing file leads to a confirmation dialog; otherwise the download
                        // is enqueued at once.
                        if(new File(map_path+"/"+get_file_name()).exists()) {
                            final View dlg_view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_two_buttons, null, false);
                            final Dialog dlg = new Dialog(Activity_Web.this, android.R.style.Theme_Panel);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Web.this, android.R.style.Theme_Panel));
                            Rect rectgle= new Rect();
                            Window window= dlg.getWindow();
                            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                            // Dialog size follows the width of the visible frame: landscape is 70%
                            // by 50% of that width and portrait 90% by 90%, e.g. a 1000 px width
                            // gives 700x500 or 900x900; other orientations keep the default size.
                            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//paint the dialog transparent
                            dlg.setContentView(dlg_view);
                            dlg.setCancelable(true);
                            dlg.setCanceledOnTouchOutside(false);
                            int orientation = Activity_Web.this.getResources().getConfiguration().orientation;
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                dlg.getWindow().setLayout((int)(rectgle.width()*.7f), (int)(rectgle.width() * .5f));

                            }
                            else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                dlg.getWindow().setLayout((int)(rectgle.width()*.9f), (int)(rectgle.width() *.9f));
                            }
                            // The button from cancel_btn_dlg only closes the dialog; the one from
                            // apply_btn_dlg deletes the file and downloads it again.
                            final Button yes_button = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
                            Button ok_button = (Button) dlg.findViewById(R.id.apply_btn_dlg);
                            ok_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    File f = new File(map_path+"/"+get_file_name());
                                    // The old file is removed first so that the new download takes
                                    // its place at the same path.
                                    f.delete();
                                    // The returned id is the one the receiver later reads from
                                    // ACTION_DOWNLOAD_COMPLETE, which is why it is stored both
                                    // here and in the preference list.
                                    long download_id = manager.enqueue(request);
                                    download_files.put(download_id, file_path);
                                    // Ids are appended as a comma-separated list: "" becomes "42",
                                    // and "42" becomes "42,57".
                                    String ids=PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).getString("download_ids", "");
                                    if(ids.equals(""))
                                        PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).edit().putString("download_ids", String.valueOf(download_id)).commit();
                                    else
                                        PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).edit().putString("download_ids", ids+","+String.valueOf(download_id)).commit();
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
                                    dlg.dismiss();
                                }
                            });
                            yes_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dlg.dismiss();
                                }
                            });
                            dlg.setTitle(getString(R.string.map_loaded_title));
                            final TextView alert_text = (TextView) dlg.findViewById(R.id.caption_text);
                            alert_text.setText(getString(R.string.map_loaded_exist));
                            dlg.show();
                        }
                        else {
                            long download_id = manager.enqueue(request);
                            download_files.put(download_id, file_path);
                            String ids=PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).getString("download_ids", "");
                            if(ids.equals(""))
                                PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).edit().putString("download_ids", String.valueOf(download_id)).commit();
                            else
                                PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).edit().putString("download_ids", ids+","+String.valueOf(download_id)).commit();
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
                        }
                    }
                    catch(SecurityException e) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_folder_error));
                    }
                }
            }
            else {
                view.loadUrl(url);
            }
            return true;
        }
    }
    /**
     * Runs after a folder is picked in the chooser opened from Callback; content_url still holds
     * the map link tapped then.
     */
    private FileChooserDialog.OnFileSelectedListener onFileSelectedListener = new FileChooserDialog.OnFileSelectedListener() {

        @Override
        public void onFileSelected(Dialog source, File file) {
            source.hide();
            try {
                String new_path = file.getPath();
                // The chosen folder is kept, so later map links skip the chooser.
                // download_process_finish falls back on it when a finished download's file is
                // not known.
                map_path = new_path;
                // The screen is kept on only on this path; download_process_finish clears the
                // flag.
                Activity_Web.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
						/* Create a DownloadManager.Request with all the information necessary to start the download */
                    final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(content_url))
                            .setDescription(get_file_name())
                            .setTitle(getString(R.string.map_download_cation))
                            .setDestinationUri(Uri.parse("file://" + new_path + "/" + get_file_name()));
                    final String file_path = new_path + "/" + get_file_name();
                    if(Build.VERSION.SDK_INT >= 11) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    }
                    final DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // Here the confirmation uses a plain AlertDialog; "yes" replaces the file and
                    // "no" does nothing.
                    if(new File(new_path+"/"+get_file_name()).exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Web.this, android.R.style.Theme_Panel));
                        builder.setTitle(getString(R.string.map_loaded_title));
                        builder.setMessage(getString(R.string.map_loaded_exist));
                        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                File f = new File(new_path+"/"+get_file_name());
                                f.delete();
                                long download_id = manager.enqueue(request);
                                download_files.put(download_id, file_path);
                                String ids=PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).getString("download_ids", "");
                                if(ids.equals(""))
                                    PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).edit().putString("download_ids", String.valueOf(download_id)).commit();
                                else
                                    PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).edit().putString("download_ids", ids+","+String.valueOf(download_id)).commit();
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
                            }
                        });
                        builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    else {
                        long download_id = manager.enqueue(request);
                        download_files.put(download_id, file_path);
                        String ids=PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).getString("download_ids", "");
                        if(ids.equals(""))
                            PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).edit().putString("download_ids", String.valueOf(download_id)).commit();
                        else
                            PreferenceManager.getDefaultSharedPreferences(Activity_Web.this.getApplicationContext()).edit().putString("download_ids", ids+","+String.valueOf(download_id)).commit();
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
                    }
                }
                catch(SecurityException e) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_folder_error));
                }
            }
            catch(NullPointerException e) {
                Logger.e(Tag, "", e, false);
            }
        }

        @Override
        public void onFileSelected(Dialog source, File folder, String name) {
            source.hide();
        }

    };
    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and closes the activity only when there is
        // none left.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only between onResume and onPause, so completions broadcast while
        // the activity is paused are not handled here and their ids stay in "download_ids".
        downloadReceiver = registerDownloadReceivr(this);
        toolbar.setTitle(R.string.pref_mapsforge_download_title);
    }
    @Override
    protected void onPause() {
        super.onPause();
        if(downloadReceiver != null)
            unregisterDownloadReceiver(this, downloadReceiver);
    }
    @Override
    public void download_process_finish(int status) {
    LayoutInflater inf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    View alert_view = inf.inflate(R.layout.custom_alert, null, false);
        Rect rectgle= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        final Dialog custom_alert = new Dialog(this, android.R.style.Theme_Panel);
        custom_alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//paint the dialog transparent
        custom_alert.setContentView(alert_view);
        // The alert is 80% of the visible frame's width with wrapped height, e.g. 1080 px gives
        // 864 px.
        custom_alert.getWindow().setLayout((int)(rectgle.width()*.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
        // It cannot be dismissed by back or an outside touch, only with the OK button.
        custom_alert.setCancelable(false);
        custom_alert.setCanceledOnTouchOutside(false);
        TextView message = (TextView) alert_view.findViewById(R.id.Alert_Message);
        // remove also drops the entry; when the id is unknown, the path is rebuilt from map_path
        // and the name of the current content_url, which reflects the latest map link.
        String file_path = download_files.remove(finished_id);
        if(file_path == null)
            file_path = map_path+"/"+get_file_name();
        if(status == 1)
            message.setText(getString(R.string.map_download_success, new File(file_path).getName(), new File(file_path).getParent()));
        else if(status == 2) {
            message.setText(getString(R.string.map_download_dropped));
            File f = new File(file_path);
            if(f.exists())
                f.delete();
        }
        TextView ok_button = (TextView) alert_view.findViewById(R.id.Alert_Yes);
        ok_button.setText(getString(R.string.ok));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 2.2f;
        layoutParams.gravity = Gravity.CENTER;
        ok_button.setLayoutParams(layoutParams);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                custom_alert.dismiss();
            }
        });
        TextView no_button = (TextView) alert_view.findViewById(R.id.Alert_No);
        // Only the OK button is shown, so the alert has a single choice.
        no_button.setVisibility(View.GONE);
        custom_alert.show();
        // Clears the keep-screen-on flag added when a folder was chosen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    private String get_file_name() {
        // Returns the text after the last '/', e.g. ".../maps/germany.map" gives "germany.map";
        // with no '/' lastIndexOf gives -1 and the whole URL is returned.
        String name = "";
        try {
            int idx = content_url.lastIndexOf("/");
            name = content_url.substring(idx +1);
        }
        catch(IndexOutOfBoundsException e) {
            Logger.e(Tag, "", e, true);
        }
        return name;
    }
    /**
     * Builds a receiver for "com.app.lgt.canceldownload", which asks for confirmation before
     * removing every id in "dm_ids". A tap on the notification of a running download sends that
     * broadcast; the end of a download listed in "download_ids" takes it off the list and reports
     * it to download_process_finish (1 done, 2 dropped). The receiver is always returned, so the
     * caller's non-null check always passes.
     */
    public static BroadcastReceiver registerDownloadReceivr(final Activity activity) {
        BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.app.lgt.canceldownload")) {
                    // The ids come from the notification click, forwarded by the branch below.
                    final long download_id[] = intent.getLongArrayExtra("dm_ids");
                    if(download_id != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Panel));
                        builder.setTitle(activity.getString(R.string.map_loaded_title));
                        builder.setMessage(activity.getString(R.string.map_cancel_load));
                        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DownloadManager manager = (DownloadManager) activity.getSystemService(DOWNLOAD_SERVICE);
                                // Each listed id is removed from the download manager, which also
                                // stops downloads still running.
                                for(long id : download_id)
                                    manager.remove(id);
                            }
                        });
                        builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                }
                if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                    // setPackage limits this broadcast to the app's own package; the clicked ids
                    // are passed on under "dm_ids".
                    activity.sendBroadcast(new Intent("com.app.lgt.canceldownload").setPackage(activity.getPackageName())
                            .putExtra("dm_ids", intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)));
                }
                if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    // -1 is the fallback when the extra is missing; it matches no stored id.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    // "42,57".split(",") gives ["42","57"], and an empty preference gives [""];
                    // removing "42" then stores "57", so ids not started through this screen are
                    // ignored.
                    List<String> ids = new ArrayList<>(Arrays.asList(prefs.getString("download_ids", "").split(",")));
                    if(ids.remove(String.valueOf(id))) {
                        prefs.edit().putString("download_ids", TextUtils.join(",", ids)).commit();
                        // A removed (cancelled) download is no longer listed: it counts as dropped.
                        Cursor cursor = ((DownloadManager) activity.getSystemService(DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(id));
                        // The status is read from the download's first row; a missing row or any
                        // status other than successful counts as 2.
                        boolean done = cursor != null && cursor.moveToFirst()
                                && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                        if(cursor != null)
                            cursor.close();
                        // finished_id is set before the callback so that download_process_finish
                        // can look up the path for this id.
                        if(activity instanceof Activity_Web)
                            ((Activity_Web) activity).finished_id = id;
                        // Only activities implementing DownloadTaskComplete are notified; others
                        // only get the preference list updated.
                        if(activity instanceof DownloadTaskComplete)
                            ((DownloadTaskComplete) activity).download_process_finish(done ? 1 : 2);
                    }
                }
            }
        };
        try {
            Logger.v("", "register download receiver", false);
            // One receiver handles the cancel request, notification clicks and completed
            // downloads.
            IntentFilter filter = new IntentFilter("com.app.lgt.canceldownload");
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Exported: the download broadcasts come from the system's download manager.
            ContextCompat.registerReceiver(activity, downloadReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }
        catch(RuntimeException e) {
            Logger.v("", "register download receiver exception", false);
        }
        // The receiver is returned even if registration threw, so the caller can pass it to
        // unregisterDownloadReceiver later.
        return downloadReceiver;
    }
    public static void unregisterDownloadReceiver(Activity activity, BroadcastReceiver downloadReceiver) {
        try {
            Logger.v("", "register download receiver", false);
            // If a receiver was never registered, the resulting IllegalArgumentException is
            // caught and only logged.
            activity.unregisterReceiver(downloadReceiver);
        }
        catch(RuntimeException e) {
            Logger.v("", "register download receiver exception", false);
        }
    }
}
