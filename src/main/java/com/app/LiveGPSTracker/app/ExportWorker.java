/*
 * Runs as a background WorkManager job that exports the chosen days of one travel to a GPX, KML,
 * track KML or PLT file, then posts a notification and sends an "export_file" broadcast. doWork
 * reads the format type, travel id, selection string, file name and directory from the input data.
 * It turns the selection into day-indexed flags, gathers each chosen day's points from the
 * application's TravelManager in day order, and passes them to one writer. The writers build the
 * whole file text in memory, start a new segment or placemark when the day changes, and overwrite
 * any existing file of the same name. Write errors are only logged.
 */
package com.app.LiveGPSTracker.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExportWorker extends Worker {
    private String CHANNEL_ID = "Service_LGT";
    private String CHANNEL_NAME = "Main channel";
    private final int NOTIFY_ID = 1000;

    private TravelManager travelManager;
    private int typeSpinner = 0;
    private int id;
    private SharedPreferences preferences;
    /**
     * Keyed by zero-based day index. A key that is not present reads as false, so days absent from
     * the selection string are skipped.
     */
    private SparseBooleanArray selected_devices = new SparseBooleanArray();
    private String fileName = "";
    private String dirName = "";
    /**
     * Collects the points of all chosen days, in ascending day order, for the writers that take
     * one flat list.
     */
    private ArrayList<TravelManager.TravelPoint> list = new ArrayList<>();

    /**
     * Takes the TravelManager from the application singleton, so every export reads the same
     * travel data the rest of the app uses.
     */
    public ExportWorker(Context context, WorkerParameters params) {
        super(context, params);
        travelManager = App_Application.getInstance().getTravelManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public Result doWork() {
        // Set to success here and never changed afterwards, so the job reports success even when
        // nothing was written or a write failed.
        Result[] workerResult = new Result[1];
        workerResult[0] = Result.success();
        typeSpinner = getInputData().getInt("type", 0);
        id = getInputData().getInt("id", 0);
        // Selection flag i is the dialog's row i, which shows day (day count - i), newest first:
        // kept here by day, flag i for day i + 1.
        SparseBooleanArray rows = Commons.sparseBooleanArrayfromString(getInputData().getString("selected"));
        // Worked example: with 5 days, row 0 maps to key 5 - 1 - 0 = 4, which is day 5. Row 4 maps
        // to key 0, which is day 1.
        int days = travelManager.getChildCodeById(id);
        for (int row = 0; row < rows.size(); row++)
            this.selected_devices.put(days - 1 - rows.keyAt(row), rows.valueAt(row));
        this.fileName = getInputData().getString("file");
        this.dirName = getInputData().getString("dir");

        // Type 0 writes GPX, 1 writes a KML with one path per day, 2 writes a gx:Track KML and 3
        // writes PLT. Any other value writes no file, but the notification and broadcast still
        // happen.
        if (typeSpinner == 0) {
            for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                if (selected_devices.get(i)) {
                    if (travelManager != null) {
                        // Day numbers passed to getTrackById are one-based, hence i + 1. Days that
                        // return null or no points add nothing.
                        ArrayList<TravelManager.TravelPoint> smallList = travelManager.getTrackById(id, i + 1);
                        if (smallList != null && smallList.size() != 0) {
                            for (TravelManager.TravelPoint point : smallList) {
                                list.add(point);
                            }
                        }
                    }
                }
            }
            // generateGpx reads list.get(0), so it is called only when at least one chosen day had
            // points. Otherwise no file is created.
            if (list.size() != 0)
                generateGpx(new File(dirName + "/" + fileName + ".gpx"), travelManager.getTravelById(id).getTravelName(), list);
        }

        if (typeSpinner == 1) {
            // Each chosen day that has points is added as a separate path under the travel name.
            // writeFile is called even when no path was added.
            ExportActivity.KML exportKml = new ExportActivity.KML();
            for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                if (selected_devices.get(i)) {
                    if (travelManager != null) {
                        ArrayList<TravelManager.TravelPoint> smallList = travelManager.getTrackById(id, i + 1);
                        if (smallList != null && smallList.size() != 0) {
                            String name = travelManager.getTravelById(id).getTravelName();
                            exportKml.addPath(smallList, name);
                        }
                    }
                }
            }
            exportKml.writeFile(new File(dirName + "/" + fileName + ".kml"));
        }

        if (typeSpinner == 2) {
            for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                if (selected_devices.get(i)) {
                    if (travelManager != null) {
                        ArrayList<TravelManager.TravelPoint> smallList = travelManager.getTrackById(id, i + 1);
                        if (smallList != null && smallList.size() != 0) {
                            for (TravelManager.TravelPoint point : smallList) {
                                list.add(point);
                            }
                        }
                    }
                }
            }
            if (list.size() != 0)
                generateTrackKml(new File(dirName + "/" + fileName + ".kml"), travelManager.getTravelById(id).getTravelName(), list);
        }

        if (typeSpinner == 3) {
            for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                if (selected_devices.get(i)) {
                    if (travelManager != null) {
                        ArrayList<TravelManager.TravelPoint> smallList = travelManager.getTrackById(id, i + 1);
                        if (smallList != null && smallList.size() != 0) {
                            for (TravelManager.TravelPoint point : smallList) {
                                list.add(point);
                            }
                        }
                    }
                }
            }
            if (list.size() != 0)
                generatePlt(new File(dirName + "/" + fileName + ".plt"), travelManager.getTravelById(id).getTravelName(), list);
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManagerCompat.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        notification.setContentTitle(getApplicationContext().getString(R.string.notify_load_track_message))
                .setContentText(getApplicationContext().getString(R.string.notify_load_track_progress))
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // This second chain overrides the title, text and ongoing flag set just above. The posted
        // notification therefore shows the completion text and can be dismissed.
        notification.setContentText(getApplicationContext().getString(R.string.notify_load_track_complete))
                .setContentTitle(getApplicationContext().getString(R.string.notify_load_track_message))
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false);

        // A fixed id is used, so each export replaces the previous export notification instead of
        // adding a new one.
        notificationManagerCompat.notify(NOTIFY_ID, notification.build());
        // Sent after the writer has returned. The intent carries only the action, with no file
        // path or result.
        getApplicationContext().sendBroadcast(new Intent("export_file"));

        return workerResult[0];
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    // Escapes XML special characters so a track name cannot break the document
    private static String escapeXml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Precondition: list is non-empty, because list.get(0) is read. Points are grouped into trkseg
     * elements by child code, which is the day number here, and may be split further at section
     * starts.
     */
    private void generateGpx(File file, String name, ArrayList<TravelManager.TravelPoint> list) {

        if (file.exists())
            file.delete();

        String travelName = "<name>" + escapeXml(name) + "</name>\n";
        String xml = "";
        int temp = 0;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // temp holds the child code of the segment being written. It starts at the first point's
        // code, so the opening trkseg is not closed again by the first point.
        temp = list.get(0).getChildCode();
        xml += "<trkseg>\n";
        for (TravelManager.TravelPoint point : list) {
            if (temp == point.getChildCode()) {
                // When the travel's join flag is 0, a point marked as a section start closes the
                // open segment and opens a new one within the same day. When the flag is non-zero,
                // the whole day stays in one segment.
                if (travelManager.getTravelById(id).getJoinParts() == 0 && point.getBeginSection() == 1) {
                    xml += "</trkseg>\n<trkseg>\n";
                }
                // The unixtime is in seconds, so it is multiplied by 1000 to get the milliseconds
                // Date expects, then formatted in UTC. The azimuth is written as magvar and the
                // accuracy as pdop.
                xml += "<trkpt lat=\"" + point.getLatitude() + "\" lon=\"" + point.getLongitude() + "\">\n" +
                        "<ele>" + point.getAltitude() + "</ele>\n" +
                        "<time>" + dateFormat.format(new Date(point.getUnixtime() * 1000L)) + "</time>\n" +
                        "<magvar>" + point.getAzimuth() + "</magvar>\n" +
                        "<sat>" + point.getSatCount() + "</sat>\n" +
                        "<hdop>" + point.getHdop() + "</hdop>\n" +
                        "<pdop>" + point.getAccuracy() + "</pdop>\n" +
                        "</trkpt>\n";
            } else {
                // A change of day always opens a fresh segment. The section-start flag is not
                // checked for this point, because the segment it would open has just been started.
                xml += "</trkseg>\n<trkseg>\n";
                temp = point.getChildCode();
                xml += "<trkpt lat=\"" + point.getLatitude() + "\" lon=\"" + point.getLongitude() + "\">\n" +
                        "<ele>" + point.getAltitude() + "</ele>\n" +
                        "<time>" + dateFormat.format(new Date(point.getUnixtime() * 1000L)) + "</time>\n" +
                        "<magvar>" + point.getAzimuth() + "</magvar>\n" +
                        "<sat>" + point.getSatCount() + "</sat>\n" +
                        "<hdop>" + point.getHdop() + "</hdop>\n" +
                        "<pdop>" + point.getAccuracy() + "</pdop>\n" +
                        "</trkpt>\n";
            }
        }

        try (FileWriter writer = new FileWriter(file, false)) {
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                    "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"LiveGPSTracker\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                    "<metadata>\n" +
                    "    <link href=\"http://www.garmin.com\">\n" +
                    "      <text>Garmin International</text>\n" +
                    "    </link>\n" +
                    "  </metadata>\n" +
                    "<trk>\n");
            writer.append(travelName);
            writer.append(xml);
            // The last segment opened in the body is closed here, so the file always ends with
            // balanced trkseg, trk and gpx tags.
            writer.append("</trkseg>\n" +
                    "</trk>\n" +
                    "</gpx>");
            writer.flush();
        } catch (IOException e) {
            // The failure is only logged. doWork still returns success and sends the broadcast.
            Logger.e("generateGpx", "Error Writting Path", true);
        }
    }

    /**
     * Writes an OziExplorer track file: a fixed header, then one comma-separated line per point.
     * The segment column marks where each day and each section begins.
     */
    public void generatePlt(File file, String name, ArrayList<TravelManager.TravelPoint> list) {

        if (file.exists())
            file.delete();

        String head = "OziExplorer Track Point File Version 2.1\n" +
                "WGS 84\n" +
                "Altitude is in Feet\n" +
                "Reserved 3\n" +
                "0,2,255," + name.replace(",", "_") + ", 1, 0, 0, 255\n" +
                list.size() + "\n";

        String body = "";
        // temp starts at 0, so the first point takes the first branch only if its child code is 0.
        // Otherwise it is treated as a new day.
        int temp = 0;
        // No time zone is set on these formats, so they use the device's default zone, unlike the
        // UTC timestamps in the GPX and KML writers.
        DateFormat dateFormatdate = new SimpleDateFormat("ddMMyy", Locale.US);
        DateFormat dateFormatTime = new SimpleDateFormat("HHmmss.SSS", Locale.US);

        for (TravelManager.TravelPoint point : list) {
            if (temp == point.getChildCode()) {
                // Other points carry their own begin-section value in the segment column. The
                // altitude is in feet, as the header says; the empty field between the two commas
                // after it leaves that column blank.
                body += point.getLatitude() + ", " + point.getLongitude() + ", " + point.getBeginSection() + ", " + Math.round(point.getAltitude() / 0.3048) + ",, " + dateFormatdate.format(new Date(point.getUnixtime() * 1000L)) + ", " + dateFormatTime.format(new Date(point.getUnixtime() * 1000L)) + "\n";
            } else {
                temp = point.getChildCode();
                // The first point of each new day is always given segment value 1. The altitude is
                // converted from metres to feet and rounded, for example 100 m / 0.3048 = 328.08,
                // giving 328.
                body += point.getLatitude() + ", " + point.getLongitude() + ", 1, " + Math.round(point.getAltitude() / 0.3048) + ",, " + dateFormatdate.format(new Date(point.getUnixtime() * 1000L)) + ", " + dateFormatTime.format(new Date(point.getUnixtime() * 1000L)) + "\n";
            }
        }

        try (FileWriter writer = new FileWriter(file, false)) {
            writer.append(head);
            writer.append(body);
            writer.flush();
        } catch (IOException e) {
            Logger.e("generatePlt", "Error Writting Path", true);
        }
    }

    /**
     * Writes one Placemark with a gx:Track per day, and per section when the travel's join flag is
     * 0, using the same grouping rules as generateGpx. The list must be non-empty.
     */
    public void generateTrackKml(File file, String name, ArrayList<TravelManager.TravelPoint> list) {

        if (file.exists())
            file.delete();

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">" +
                "<Document>" +
                "<name>" + escapeXml(name) + "</name>\n\n";

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // temp starts at the first point's child code, so the Placemark opened just below is used
        // by the first day rather than left empty.
        int temp = list.get(0).getChildCode();
        xml += "<Placemark>\n" +
                "<gx:Track>\n";

        for (TravelManager.TravelPoint point : list) {
            if (temp == point.getChildCode()) {

                if (travelManager.getTravelById(id).getJoinParts() == 0 && point.getBeginSection() == 1) {
                    xml += "</gx:Track>\n" +
                            "</Placemark>\n" +
                            "<Placemark>\n" +
                            "<gx:Track>\n";
                }

                // Each when is followed by its gx:coord, keeping timestamps and positions paired
                // in order. KML coordinates are written longitude first, then latitude, then
                // altitude, separated by spaces.
                xml += "<when>" + dateFormat.format(new Date(point.getUnixtime() * 1000L)) + "</when>\n" +
                        "<gx:coord>" + point.getLongitude() + " " + point.getLatitude() + " " + point.getAltitude() + "</gx:coord>\n";
            } else {
                xml += "</gx:Track>\n" +
                        "</Placemark>\n" +
                        "<Placemark>\n" +
                        "<gx:Track>\n";
                temp = point.getChildCode();

                xml += "<when>" + dateFormat.format(new Date(point.getUnixtime() * 1000L)) + "</when>\n" +
                        "<gx:coord>" + point.getLongitude() + " " + point.getLatitude() + " " + point.getAltitude() + "</gx:coord>\n";
            }
        }

        try (FileWriter writer = new FileWriter(file, false)) {
            writer.append(xml);
            // Closes the last track and placemark still open from the loop, then the document and
            // the kml root.
            writer.append("</gx:Track>\n" +
                    "</Placemark>\n" +
                    "</Document>\n" +
                    "</kml>");
            writer.flush();
        } catch (IOException e) {
            // As in the other writers, the error is only logged, and the worker's result is
            // unaffected.
            Logger.e("generateExtKml", "Error Writting Path", true);
        }
    }
}
