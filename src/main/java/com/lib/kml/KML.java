package com.lib.kml;

import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds KML track text piece by piece and checks and repairs saved track files.
 */
public class KML {

    // checks the coordinate sections of the file and repairs unclosed ones in the file;
    // the result is true if not all sections are empty or broken
    public static boolean CheckFileCorrectness(final File sFile) {
        // scoord_m is the search position for the next section start and moves forward after each
        // find.
        int scoord_m = 0, ecoord_m = -1; // coordinate section
        String details = "";

        try {
            details = TrackTools.read_file_as_string(sFile.getPath());
        } catch (final IOException e1) {
            Logger.e("CheckFileCorrectness", "", e1, false);
            details = "";
        }

        // An unreadable or empty file is reported as incorrect without being touched.
        if (details.length() > 0) {
            int count_section = 0, bad_section = 0;

            for (; ; ) {
                boolean missed_section = false;
                scoord_m = details.indexOf("<coordinates>", scoord_m); //search for the start section

                if (scoord_m != -1) { // if the section was found then proceed with the check
                    count_section++;
                    // "<coordinates>" has 13 characters, so +12 points at its '>' and scoord_m + 1
                    // is the first character of the section's data.
                    scoord_m = scoord_m + 12;

                    ecoord_m = details.indexOf("</coordinates>", scoord_m);

                    // If the next opening tag comes before the closing tag, or there is no closing
                    // tag, this section was left open before another one started.
                    final int nextcoord = details.indexOf("<coordinates>", scoord_m); // the section has to end before the next one starts
                    if (nextcoord != -1) {
                        if (ecoord_m > nextcoord || ecoord_m == -1) {
                            missed_section = true;
                        }
                    }

                    if (ecoord_m != -1 && !missed_section) {
                        final String coordPart = details.substring(scoord_m + 1, ecoord_m);
                        // A section holding only spaces and line breaks counts as bad.
                        if (!"".equals(coordPart) && CheckonSpace(coordPart)) { // data was assigned normally
                        } else {
                            bad_section++;
                        }

                    } else {
                        if (!missed_section) {// the section is not closed, so check the rest up to the end of the folder
                            int endfolder = details.indexOf("</Folder>", scoord_m);

                            String cppart;
                            // With no closing folder, the rest of the file is the section's data.
                            if (endfolder == -1) {
                                cppart = details.substring(scoord_m + 1, details.length());
                            } else {
                                cppart = details.substring(scoord_m + 1, endfolder);
                            }

                            if (!"".equals(cppart) && CheckonSpace(cppart)) {

                                // without a closing folder only the closing tags are appended to the file
                                boolean file_close = false;
                                String fixed;
                                if (endfolder == -1) {
                                    // The tags are appended to the end of the file, because the
                                    // open section runs to the end.
                                    fixed = close_section() + get_close_file();
                                    file_close = true;
                                } else {
                                    // close the open section before the rest of the file
                                    fixed = details.substring(0, scoord_m + cppart.length() + 1) + close_section() +
                                            details.substring(scoord_m + cppart.length() + 1, details.length());
                                }

                                // With a closing folder present, the whole rewritten text replaces
                                // the file.
                                try (FileOutputStream outputStream = new FileOutputStream(sFile, file_close)) {
                                    outputStream.write(fixed.getBytes());
                                } catch (final IOException e) {
                                    // the check goes on without the repair
                                }
                                // A repaired section is neither counted as bad nor kept out of the
                                // next search.
                                continue;
                            } else {
                                bad_section++;
                            }
                        }

                        if (missed_section) {

                            // An open section runs up to the next placemark, where the closing
                            // tags are inserted.
                            final String cppart = details.substring(scoord_m + 1, details.indexOf("<Placemark>", scoord_m));

                            // close the open section before the next placemark
                            details = details.substring(0, scoord_m + cppart.length() + 1) + close_section() +
                                    details.substring(scoord_m + cppart.length() + 1, details.length());
                            // Unlike the other repair, the fixed text also replaces details, so
                            // later searches see the closed section.
                            try (FileOutputStream outputStream = new FileOutputStream(sFile, false)) {
                                outputStream.write(details.getBytes());
                            } catch (final IOException e) {
                                // the check goes on without the repair
                            }

                            if ("".equals(cppart) || !CheckonSpace(cppart)) {
                                bad_section++;
                            }
                        }
                    }


                } else {
                    // The loop ends when no more sections are found; a file with no sections at
                    // all also returns false, since 0 equals 0.
                    if (count_section != bad_section) { // if not all sections are bad then result will be true
                        return true;
                    } else {
                        break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the text holds any character other than space, '\n' or '\r'; tabs count as
     * content, and empty text gives false.
     */
    public static boolean CheckonSpace(final String coordPart) {
        boolean is = false;
        for (int i = 0; i < coordPart.length(); i++) {
            if (coordPart.charAt(i) != ' ' && coordPart.charAt(i) != '\n' && coordPart.charAt(i) != '\r') {
                is = true;
                break;
            }
        }

        return is;
    }

    public static String get_coords_section(final String lat, final String lon, final String alt) {
        // KML orders a coordinate as longitude, latitude, altitude, so the arguments are reordered
        // here.
        return lon + "," + lat + "," + alt + "\r\n";
    }

    /**
     * Closes what open_section opened, in reverse order; MultiGeometry must close before
     * Placemark.
     */
    public static String close_section() {
        return ("</coordinates>\r\n</LineString>\r\n" +
                "</MultiGeometry>\r\n" +
                "</Placemark>\r\n");
    }

    public static String get_close_file() {
        // Closes both folders opened by get_gps_start_section and the kml root.
        return ("</Folder>\r\n</Folder>\r\n</kml>\r\n");
    }

    public static String get_gps_start_section() {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\r\n" +
                "<Folder>\r\n" +
                "<name>LGT</name>\r\n" +
                "<Folder>\r\n" +
                "<name>Tracks</name>\r\n" +
                "<description>routelog.example</description>\r\n");
    }

    public static String open_section() {
        // Ends inside an open coordinates element, so points from get_coords_section follow
        // directly.
        return ("<Placemark>\r\n" +
                "<name>Tracklogs</name>\r\n" +
                "<Style>\r\n" +
                "<LineStyle>\r\n" +
                "<color>FF0000FF</color>\r\n" +
                "<width>2</width>\r\n" +
                "</LineStyle>\r\n" +
                "</Style>\r\n" +
                "<MultiGeometry>\r\n" +
                "<LineString>\r\n" +
                "<coordinates>\r\n");
    }


}
