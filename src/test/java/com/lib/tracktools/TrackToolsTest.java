/*
 * Writes a two-point track in GPX, extended KML and PLT through the static TrackTools recorder and
 * checks the contents of each file. writeTrack sets the folder, name, change type and format, then
 * calls start_file_write, write_in_file once per fix and stop_file_write. Each file is read only
 * after stop_file_write. GPX and KML are parsed with a namespace-aware DOM so that the KML
 * extension elements can be found by namespace URI.
 */
package com.lib.tracktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class TrackToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes two fixes in the given format the way a recorder does, closes the file and returns it. */
    private File writeTrack(int extention) throws Exception {
        File dir = tmp.newFolder();
        TrackTools.setFilePath(dir.getPath());
        TrackTools.setFileName("trip");
        TrackTools.setFileChangeType(3);
        TrackTools.setFileExtention(extention);
        TrackTools.start_file_write();
        for (int i = 0; i < 2; i++) {
            Location location = new Location("gps");
            // Fix i is at 55.75 + i/100 and 37.61 + i/100, so the second fix is 55.76, 37.62, the
            // values checked below.
            location.setLatitude(55.75 + i / 100.0);
            location.setLongitude(37.61 + i / 100.0);
            location.setAltitude(150);
            location.setSpeed(10);
            location.setAccuracy(12);
            TrackTools.write_in_file(TrackTools.make_coord_string(7, location));
        }
        TrackTools.stop_file_write();
        File[] files = dir.listFiles();
        // Each run produces one file, named from the file name and the format's extension.
        assertEquals(1, files.length);
        return files[0];
    }

    private Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to match the KML extension
        // elements.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    @Test
    public void gpxTrackIsClosedAndReadsBack() throws Exception {
        File file = writeTrack(TrackTools.EXT_GPX);
        assertEquals("trip.gpx", file.getName());
        Document doc = parse(file);
        assertEquals(2, doc.getElementsByTagName("trkpt").getLength());
        // The second trkpt carries lat 55.76.
        assertEquals("55.76", doc.getElementsByTagName("trkpt").item(1).getAttributes().getNamedItem("lat").getNodeValue());
        // speed is written in m/s for GPX, hdop is accuracy / 8
        assertEquals("10.0", doc.getElementsByTagName("speed").item(0).getTextContent());
        // An accuracy of 12 gives 12 / 8 = 1.5, and the speed of 10 is written as 10.0.
        assertEquals("1.5", doc.getElementsByTagName("hdop").item(0).getTextContent());
        // the time is UTC with a four-digit year
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long written = utc.parse(doc.getElementsByTagName("time").item(0).getTextContent()).getTime();
        // The time must parse with this pattern and lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - written) < 60000);
    }

    @Test
    public void extKmlTrackHoldsGxCoords() throws Exception {
        File file = writeTrack(TrackTools.EXT_EXKML);
        assertEquals("trip.kml", file.getName());
        Document doc = parse(file);
        // One extension Track holds two coord elements and two when elements, one of each per fix.
        assertEquals(1, doc.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "Track").getLength());
        assertEquals(2, doc.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "coord").getLength());
        assertEquals(2, doc.getElementsByTagName("when").getLength());
        // A coord is longitude, latitude and altitude, so the second fix gives 37.62 55.76 150.0.
        assertEquals("37.62 55.76 150.0",
                doc.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "coord").item(1).getTextContent());
    }

    @Test
    public void pltHeaderCountsThePoints() throws Exception {
        File file = writeTrack(TrackTools.EXT_PLT);
        assertEquals("trip.plt", file.getName());
        // PLT lines end in CRLF.
        String[] lines = TrackTools.read_file_as_string(file.getPath()).split("\r\n");
        assertEquals("OziExplorer Track Point File Version 2.1", lines[0]);
        // The sixth line holds the point count 2; eight lines are the six header lines plus two
        // points.
        assertEquals("2", lines[5]);
        assertEquals(8, lines.length);
        // A point line holds latitude, longitude, 0, altitude and then the date field.
        assertTrue(lines[6].startsWith("55.75,37.61,0,150.0,"));
        // the date field: local days since 1899-12-30
        long now = System.currentTimeMillis();
        // 25569 shifts days counted from the Unix epoch onto the PLT day count, and adding the
        // zone offset makes them local; the 0.05-day tolerance is 72 minutes.
        double days = 25569 + (now + java.util.TimeZone.getDefault().getOffset(now)) / 86400000.0;
        assertEquals(days, Double.parseDouble(lines[6].split(",")[4]), 0.05);
    }
}
