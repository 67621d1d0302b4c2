/*
 * Keeps one process-wide logging setup in static fields and sends each message to Logcat, to a
 * daily text file, to both or to neither. The level methods (v, d, i, w, e) check FILE_LOG
 * together with the caller's per-message flag before calling logInFile, and check DEBUG_MODE
 * before calling the matching Log method. logInFile builds a file name from today's date, writes a
 * block of device and app header lines when it creates a new file, then appends one tab-separated
 * line. Callers must configure the setters first, setContext above all, because the permission
 * check and the header use that context. deleteOldLogs prunes old files of this logger on a
 * background task.
 */
package com.lib.logger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Logger {
    private final static String Tag = "Logger";
    private static String app_version = "";
    private static String file_name = "";
    private static String file_path = "";
    private static String travelParams = "";
    /**
     * Must be set through setContext before any file logging: on API 23 and above the permission
     * check reads it, and writing a new file's header always reads it.
     */
    private static Context context;
    /**
     * Both switches start false, so no call writes anything until setFileLogging or
     * setDebugLogging turns one on.
     */
    private static boolean FILE_LOG = false;
    private static boolean DEBUG_MODE = false;

    private Logger() {}

    /**
     * Returns the Log result when DEBUG_MODE is on; otherwise it returns 1 if the line reached the
     * file and 0 if file logging was skipped or failed. The d, i, w and e variants follow the same
     * pattern.
     */
    public static int v(final String tag, final String msg, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log)
            i = logInFile(Log.VERBOSE, tag, msg);
        return (DEBUG_MODE ? Log.v(tag, msg) : i);
    }

    /**
     * The trace and the message go to the file as a single entry, joined by CRLF, so the file
     * line's tag and timestamp cover the whole trace.
     */
    public static int v(final String tag, final String msg, final Throwable tr, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log) {
            String addMsg = Log.getStackTraceString(tr);
            // Log.getStackTraceString gives an empty string for a null throwable, so this branch
            // writes only the message.
            if (addMsg != null && !addMsg.equals("")) {
                i = logInFile(Log.VERBOSE, tag, msg + "\r\n" + addMsg);
            } else {
                i = logInFile(Log.VERBOSE, tag, msg);
            }
        }
        return (DEBUG_MODE ? Log.v(tag, msg, tr) : i);
    }

    public static int d(final String tag, final String msg, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log)
            i = logInFile(Log.DEBUG, tag, msg);
        return (DEBUG_MODE ? Log.d(tag, msg) : i);
    }

    public static int d(final String tag, final String msg, final Throwable tr, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log) {
            String addMsg = Log.getStackTraceString(tr);
            if (addMsg != null && !addMsg.equals("")) {
                i = logInFile(Log.DEBUG, tag, msg + "\r\n" + addMsg);
            } else {
                i = logInFile(Log.DEBUG, tag, msg);
            }
        }
        return (DEBUG_MODE ? Log.d(tag, msg, tr) : i);
    }

    public static int i(final String tag, final String msg, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log)
            i = logInFile(Log.INFO, tag, msg);
        return (DEBUG_MODE ? Log.i(tag, msg) : i);
    }

    public static int i(final String tag, final String msg, final Throwable tr, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log) {
            String addMsg = Log.getStackTraceString(tr);
            if (addMsg != null && !addMsg.equals("")) {
                i = logInFile(Log.INFO, tag, msg + "\r\n" + addMsg);
            } else {
                i = logInFile(Log.INFO, tag, msg);
            }
        }
        return (DEBUG_MODE ? Log.i(tag, msg, tr) : i);
    }

    public static int w(final String tag, final String msg, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log)
            i = logInFile(Log.WARN, tag, msg);
        return (DEBUG_MODE ? Log.w(tag, msg) : i);
    }

    public static int w(final String tag, final String msg, final Throwable tr, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log) {
            String addMsg = Log.getStackTraceString(tr);
            if (addMsg != null && !addMsg.equals("")) {
                i = logInFile(Log.WARN, tag, msg + "\r\n" + addMsg);
            } else {
                i = logInFile(Log.WARN, tag, msg);
            }
        }
        return (DEBUG_MODE ? Log.w(tag, msg, tr) : i);
    }

    /**
     * With no message of its own, the file entry is just the stack trace, or an empty message when
     * there is no trace.
     */
    public static int w(final String tag, final Throwable tr, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log) {
            String addMsg = Log.getStackTraceString(tr);
            if (addMsg != null && !addMsg.equals("")) {
                i = logInFile(Log.WARN, tag, addMsg);
            } else {
                i = logInFile(Log.WARN, tag, "");
            }
        }
        return (DEBUG_MODE ? Log.w(tag, tr) : i);
    }

    public static int e(final String tag, final String msg, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log)
            i = logInFile(Log.ERROR, tag, msg);
        return (DEBUG_MODE ? Log.e(tag, msg) : i);
    }

    public static int e(final String tag, final String msg, final Throwable tr, final boolean message_for_log) {
        int i = 0;
        if (FILE_LOG && message_for_log) {
            String addMsg = Log.getStackTraceString(tr);
            if (addMsg != null && !addMsg.equals("")) {
                i = logInFile(Log.ERROR, tag, msg + "\r\n" + addMsg);
            } else {
                i = logInFile(Log.ERROR, tag, msg);
            }
        }
        return (DEBUG_MODE ? Log.e(tag, msg, tr) : i);
    }

    /**
     * Returns 1 after the entry is appended and 0 when write permission is missing or an
     * IOException occurs. Every call reopens the file in append mode and closes it again, so each
     * line is on disk before the method returns.
     */
    public static int logInFile(final int l_level, final String tag, final String msg) {
        int res = 0;
        if(check_write_permission()) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Calendar.MONTH counts from zero, hence the +1. A four-digit year and two-digit month
            // and day give an eight-digit stem, so file names sort by date and a new file begins
            // each day.
            final String logfile_name = String.format("%02d%02d%02d", year, month + 1, day);

            // The fallback is stored back into the static field, so later calls and the suffix
            // match in deleteOldLogs both use it.
            if (file_name == null || file_name.equals("")) file_name = "default";

            String file = "";
            String path = "";

            // A custom directory is created on demand, and mkdirs also creates missing parents.
            // Without a custom path, files go to the external storage root, and old-log pruning
            // scans that same directory.
            if (file_path != null && !file_path.equals("")) {
                File log_path = new File(file_path);
                if (!log_path.exists()) {
                    log_path.mkdirs();
                }

                file = file_path + "/" + logfile_name + "_" + file_name + ".log";
                path = file_path;
            } else {
                file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + logfile_name + "_" + file_name + ".log";
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            File logfile = new File(file);
            try {
                // The header is written only when this call created the file, so it appears once
                // at the top of each daily file. It is written through a separate writer that is
                // closed before the message line is appended.
                if (!logfile.exists() && logfile.createNewFile()) {
                    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                    String current_date = df.format(new Date());
                    BufferedWriter out = new BufferedWriter(new FileWriter(logfile, true));
                    out.append(l_level + "\t" + current_date + " (info)\tModel: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
                    out.append(l_level + "\t" + current_date + " (info)\tAndroid version: " + Build.VERSION.RELEASE + "\n");
                    out.append(l_level + "\t" + current_date + " (info)\tAPI version: " + String.valueOf(Build.VERSION.SDK_INT) + "\n");
                    out.append(l_level + "\t" + current_date + " (info)\tAPP version: " + app_version + "\n");
                    // A package name containing this fixed string adds the stored pref_imei value
                    // to the header. For that package, old logs are also pruned each time a new
                    // daily file starts.
                    if (context.getPackageName().contains("com.app.realtimetracker")) {
                        String imei = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_imei", "");
                        out.append(l_level + "\t" + current_date + " (info)\tIMEI of device: " + imei + "\n");
                    }
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        // This check needs an exact package-name match. travelParams is split on
                        // newlines into one header line per entry; an empty value splits into a
                        // single empty string, so one blank info line is still written.
                        if (pInfo.packageName.equals("com.app.LiveGPSTracker")) {
                            String login = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "");
                            out.append(l_level + "\t" + current_date + " (info)\tLogin: " + login + "\n");
                            String[] splitTravelParams = travelParams.split("\n");
                            for (String params : splitTravelParams) {
                                out.append(l_level + "\t" + current_date + " (info)\t" + params + "\n");
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    out.close();

                    if (context.getPackageName().contains("com.app.realtimetracker")) {
                        deleteOldLogs(path);
                    }
                }

                // The line layout is numeric level, tab, timestamp, the tag in parentheses, tab,
                // then the message. For example, an error at level 6 with tag "Net" gives
                // "6\t<date time> (Net)\t<msg>".
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                String current_date = df.format(new Date());
                BufferedWriter out = new BufferedWriter(new FileWriter(logfile, true));
                out.append(l_level + "\t" + current_date + " (" + tag + ")\t" + msg + "\n");
                out.close();

                res = 1;
            } catch (IOException e) {
                // Passing false keeps this error out of the file, so a failing file write does not
                // call logInFile again.
                e(Tag, "", e, false);
            }
        }
        return res;
    }

    /**
     * The scan and delete run on an AsyncTask, so the caller returns at once. The task only does
     * work when FILE_LOG is still on when it runs.
     */
    public static void deleteOldLogs(final String path) {
        if(check_write_permission()) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    // The retention period is read as an int from shared preferences and defaults
                    // to 7 days.
                    long logPeriod = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_log_period", 7);

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    // This is today's date at the local hour, minute and second zero. With the
                    // default of 7, the cutoff is that moment minus 604,800,000 ms, and the long
                    // arithmetic keeps the product from overflowing.
                    long onlyDate = calendar.getTimeInMillis();

                    if (FILE_LOG) {
                        File folder = new File(path);
                        if (folder.exists()) {
                            File[] listFiles = folder.listFiles();
                            if (listFiles == null || listFiles.length == 0) {
                                return null;
                            }
                            // The progress messages are logged with message_for_log true, so they
                            // are appended to the current day's log file.
                            v(Tag, "Delete all old files from " + path, true);

                            for (File file : listFiles) {
                                // This logger's files older than the configured number of days (counted from midnight)
                                if (!file.isDirectory() &&
                                        file.canRead() &&
                                        file.lastModified() < onlyDate - (logPeriod * 24 * 3600 * 1000) &&
                                        file.getName().endsWith("_" + file_name + ".log")) {
                                    String fileName = file.getName();
                                    boolean deleted = file.delete();
                                    if (deleted) {
                                        v(Tag, "File " + fileName + " deleted successfully.", true);
                                    } else {
                                        v(Tag, "Error of deleting file " + fileName + ".", true);
                                    }
                                }
                            }
                        }
                    }

                    return null;
                }
            };
            task.execute();
        }
    }

    /**
     * Below API 23 the permission is granted at install time, so only newer versions check it at
     * runtime.
     */
    private static boolean check_write_permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            return true;
        }
    }

    public static void setDebugLogging(boolean change) {
        DEBUG_MODE = change;
    }

    public static void setFileLogging(boolean change) {
        FILE_LOG = change;
    }

    public static void setFileName(String change) {
        file_name = change;
    }

    /**
     * Returns the raw configured value, which is empty when the default external storage root is
     * in use.
     */
    public static String getFilePath() {
        return file_path;
    }

    public static void setTravelParams(String params) {
        travelParams = params;
    }

    public static void setFilePath(String change) {
        file_path = change;
    }

    public static void setAppVersion(String change) {
        app_version = change;
    }

    public static void setContext(Context context_) {
        context = context_;
    }
}
