/*
 * Screen that shows a send log from the Log folder under the current travel path and lets the user
 * pick another log, send it by email or delete it. Log files end in "_snd.log" and are sorted by
 * name in descending order, so the greatest name is shown first. When no such file exists, the
 * path for today's date is used. selectedFile remembers the log on screen, either the first one
 * found at start or one chosen in the dialog, and SendLog prefers it. Deletion targets today's
 * path only.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class LogListActivity extends AppCompatActivity {

    private static final String Tag = "LiveGPSTracker_LogListActivity";

    private Toolbar toolbar;

    private TextView text;
    private FileManagerImpl filemrg;
    private SharedPreferences settings;
    private Resources res;
    private TravelManager travelManager;
    /**
     * Absolute path of the log on screen. It stays empty until a file is found or picked, and
     * while it is empty SendLog falls back to the first sorted file or today's path.
     */
    private String selectedFile = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Commons.initLocale(this);

        setContentView(R.layout.sendloglist);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Logger.i(Tag, "onCreate", false);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        res = getResources();
        filemrg = new FileManagerImpl();

        App_Application application = App_Application.getInstance();

        travelManager = application.getTravelManager();

        // Only paths ending in _snd.log are listed. listFiles returns null if the folder cannot be
        // read, and the null checks below cover that case.
        File sndlog = new File(travelManager.getCurrentTravelPath() + "/Log");

        File[] files = null;

        if (sndlog.exists()) {

            FileFilter fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    if (file.getPath().endsWith("_snd.log")) {
                        return true;
                    }
                    return false;
                }
            };

            files = sndlog.listFiles(fileFilter);

            if( files != null && files.length != 0 ) {
                // Comparing object2 to object1 gives descending name order, e.g. b_snd.log lands
                // at index 0 ahead of a_snd.log.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return object2.getName().compareTo(object1.getName());
                    }
                });
            }
        }

        // Fallback path built from today's date for when the folder holds no matching file; the
        // file may not exist.
        String curDate = travelManager.getCurrentTravelPath() + "/Log/" + TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log";

        if( files != null && files.length != 0 )
        {
            curDate = files[0].getAbsolutePath();
            selectedFile = curDate;
        }

        text = (TextView) findViewById(R.id.textview_log_text);

        String logtext = "";

        // A read failure is only printed: logtext stays empty and the TextView keeps its layout
        // text.
        try {
            logtext = filemrg.readFileAsString(curDate);

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (logtext.length() > 0) {
            text.setGravity(Gravity.LEFT);
            text.setText(logtext);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logmenu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.selectlog:
                // The dialog opens in the Log folder, and the regex filter lets it show only files
                // whose names contain snd.
                final FileChooserDialog dialog = new FileChooserDialog(LogListActivity.this, travelManager.getCurrentTravelPath() + "/Log");

                dialog.setFolderMode(false);
                dialog.setShowFullPath(false);
                dialog.setCanCreateFiles(false);
                dialog.setShowRoot( false );
                dialog.setFilter("(.*)snd(.*)");
                dialog.setShowOnlySelectable(true);
                dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                    @Override
                    public void onFileSelected(Dialog source, File file) {
                        String logtext = "";
                        try {
                            // selectedFile is updated before the read, so a later send attaches
                            // this file even if reading it fails.
                            selectedFile = file.getAbsolutePath();
                            logtext = filemrg.readFileAsString(file.getAbsolutePath());

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // An empty or unreadable file shows the centered empty message instead.
                        if (logtext.length() > 0) {
                            text.setGravity(Gravity.LEFT);
                            text.setText(logtext);
                        } else {
                            text.setGravity(Gravity.CENTER);
                            text.setText(getString(R.string.loglistactivity_empty));
                        }
                        dialog.dismiss();
                    }



                    @Override
                    public void onFileSelected(Dialog source, File folder, String name) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                return true;
            case R.id.clearlog:
                DeleteLog();
                return true;
            case R.id.sendlog:
                SendLog();
                return true;
            default:
                // Other items, including the home button, go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Builds a plain-text send intent with the account login and the current date in its body and
     * the log attached, then lets the user pick an app through a chooser.
     */
    private void SendLog() {

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        final String email = "";
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.log_title_email));
        String account = settings.getString("pref_lgt_login", "");
        settings.getString(res.getString(R.string.pref_tracksname), "");

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.account_title_email) + " " + account + "\r\n" + getString(R.string.date_title_email) + " " + filemrg.GetCurrentDate(""));

        File sndlog = new File(travelManager.getCurrentTravelPath() + "/Log");

        File[] files = null;

        if (sndlog.exists()) {

            FileFilter fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    if (file.getPath().endsWith("_snd.log")) {
                        return true;
                    }
                    return false;
                }
            };

            files = sndlog.listFiles(fileFilter);
            if( files != null && files.length != 0 ) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return object2.getName().compareTo(object1.getName());
                    }
                });
            }
        }

        String curDate = travelManager.getCurrentTravelPath() + "/Log/" + TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log";

        // Choice order: the first sorted _snd.log, else today's path, and selectedFile overrides
        // both when it is non-empty.
        if( files != null && files.length != 0 )
        {
            curDate = files[0].getAbsolutePath();
        }
        if( !selectedFile.equals("") ) {
            curDate = selectedFile;
        }

        File file = new File(curDate);
        // A missing or unreadable file shows an error toast instead of opening the chooser.
        if (file.exists() && file.canRead()) {

            // The authority string must match a FileProvider declared in the manifest, otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "com.example.android.fileprovider", file);

            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            this.startActivity(Intent.createChooser(emailIntent, getString(R.string.send_title_email)));

        } else {
            CustomTools.ShowToast(this, getString(R.string.error_title_email));
        }
    }

    private void DeleteLog() {
        // Asks for confirmation first; because the dialog is not cancelable, back or an outside
        // touch does not close it, only its buttons do.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.logactivity_delete))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Deletes the file at today's path, whichever log is on screen. If the
                        // delete fails or the file is absent, a toast is shown.
                        String curDate = travelManager.getCurrentTravelPath() + "/Log/" + TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log";
                        File file = new File(curDate);
                        if (file.delete()) {
                            text.setGravity(Gravity.CENTER);
                            text.setText(getString(R.string.loglistactivity_empty));
                        } else {
                            CustomTools.ShowToast(LogListActivity.this, getString(R.string.del_title_email));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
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
    protected void onResume() {

        super.onResume();
        // The title is reapplied each time the screen resumes.
        toolbar.setTitle(R.string.log_title_email);
    }

}
