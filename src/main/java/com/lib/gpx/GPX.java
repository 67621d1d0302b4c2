/*
 * Builds a GPX 1.0 track document as plain strings with CRLF line breaks, and keeps no state
 * between calls. The header from get_gps_start_section already opens the track and its first
 * segment, so points from get_coords_section can follow it directly. get_end_section and
 * get_close_file then close the segment and the document, in that order. get_begin_section opens a
 * further segment.
 */
package com.lib.gpx;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GPX
{
	
	public static String get_close_file()
	{
		return "</trk>\r\n" + "</gpx>";
	}
	
	public static String get_end_section()
	{
		return "</trkseg>\r\n";
	}
	
	public static String get_begin_section()
	{
		return "<trkseg>\r\n" + "\r\n" ;
	}
	
	/**
	 * Every argument is inserted as given. The timestamp is the moment of the call, not of the
	 * fix, and the fix element is always 2d.
	 */
	public static String get_coords_section(String latitude, String longtitude,
			String altitude, String speed, String direction,
			String satellitesNumber, String accuracy)
	{
		String pos_data = "";
		
		// A new formatter is made on each call and set to UTC, so the literal Z suffix is correct.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = format.format(new Date());
		pos_data += "<trkpt lat=\"" + latitude + "\" lon=\""
				+ longtitude + "\">\r\n" +
				"<time>" + date + "</time>\r\n" +
				"<ele>" + altitude + "</ele>\r\n" +
				"<speed>" + speed + "</speed>\r\n" +
				"<magvar>" + direction
				+ "</magvar>\r\n" + "<sat>" + satellitesNumber
				+ "</sat>\r\n" + "<hdop>" + accuracy + "</hdop>\r\n"
				+ "<fix>2d</fix>\r\n" + "</trkpt>\r\n" + "\r\n";
		return pos_data ;
	}
	
	public static String get_gps_start_section()
	{
		String ret = "" ;
		ret = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<gpx xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.0\"\r\n" +
				"xmlns=\"http://www.topografix.com/GPX/1/0\" creator=\"Polar WebSync 2.3 - www.polar.fi\"\r\n" +
				"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n" +
				"\r\n" + 
				"<metadata>\r\n" + 
				"<link href=\"http://www.garmin.com\">\r\n" + 
				"<text>Garmin International</text>\r\n" + 
				"</link>\r\n" + 
				"</metadata>\r\n" + 
				"\r\n" + 
				"<trk>\r\n" + 
				"<name></name>\r\n" + 
				"<extensions>\r\n" + 
				"<gpxx:TrackExtension xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\r\n" + 
				"<gpxx:DisplayColor>White</gpxx:DisplayColor>\r\n" + 				
				"</gpxx:TrackExtension>\r\n" + 
				"</extensions>\r\n" + 
				"\r\n" + 
				"<trkseg>\r\n" + 
				"\r\n" ;
		
		return ret ;
	}
}
