package com.lib.kml;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds KML track text in the gx:Track form: one placemark whose track holds a when and a
 * gx:coord line per point. The file stays open until get_close_file, whose "</gx:Track>\n" marks
 * a closed file for TrackTools.
 */
public class ExtKML {

    public static String get_gps_start_section() {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n" +
                "<Document>\n" +
                "<name>LGT</name>\n" +
                "<Placemark>\n" +
                "<name>Tracklogs</name>\n" +
                "<gx:Track>\n");
    }

    public static String get_coords_section(final String lat, final String lon, final String alt) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // gx:coord orders a point as longitude, latitude, altitude, separated by spaces.
        return "<when>" + format.format(new Date()) + "</when>\n" +
                "<gx:coord>" + lon + " " + lat + " " + alt + "</gx:coord>\n";
    }

    public static String get_close_file() {
        return ("</gx:Track>\n</Placemark>\n</Document>\n</kml>\n");
    }
}
