/*
 * Builds the text of a PLT track file: a fixed six-line header, then one comma-separated line per
 * point. TrackTools writes the header when it creates a file and appends point lines as fixes
 * arrive. When a file is closed, TrackTools calls reculc_points_count, which replaces the sixth
 * header line (written as 0) with the real number of point lines.
 */
package com.lib.plt;

import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PLT {

	public static String get_coords_section(String lat, String lon, String altitude, String code) {
		
		// Both strings use SimpleDateFormat's default time zone, so they agree with the local-time
		// day count computed below.
		String date_text = new SimpleDateFormat("dd-MM-yy", Locale.US).format(new Date());
		String time_text = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
		
		Date date1 = new Date();
		
		Calendar c = Calendar.getInstance(); 
	    TimeZone tz = c.getTimeZone();

		long millis = System.currentTimeMillis();

		// getOffset includes any daylight-saving shift in force now; e.g. at 1970-01-01 12:00 UTC
		// with a zero offset, d1 is (43200 + 2209161600) / 86400 = 25569.5.
		long offset = tz.getOffset(millis); 
		
		// Local time as fractional days since 1899-12-30 (25569 days before 1970) for the OziExplorer date field
		double d1 = (((date1.getTime()/1000) + (offset / 1000)) + 2209161600L)/(86400.00000);

		// Field order is latitude, longitude, code, altitude, day count, date, time; each line
		// ends in CRLF, which strings_count relies on when counting points.
		return ( lat + "," + lon + "," + code + "," + altitude + "," + String.valueOf(d1) + "," + date_text + "," + time_text + "\r\n" );
	
	};
	
	public static void reculc_points_count(File new_file) {
		
		String file_as_string = "";
		
		try {
			file_as_string = TrackTools.read_file_as_string(new_file.getPath());
		} catch (IOException e) {
			
			Logger.e("reculc_points_count", "", e, false);
			
		};
		
		// The six header lines each end in CRLF, so a header plus three point lines has nine CRLFs
		// and gives a count of 3; a failed read leaves an empty string and a count of 0.
		int coords_count = PLT.strings_count(file_as_string) - 6;
		
		if(coords_count < 0) {
			
			coords_count = 0;
			
		};
		
		int pos_seek = 0;
		
		// Five passes leave pos_seek at the CRLF that ends the fifth line; a search that finds
		// nothing keeps the previous position.
		for(int i = 0; i <= 4; i++) {
			
			int temp_pos = file_as_string.indexOf("\r\n", pos_seek + 2);
			
			if(temp_pos > 0) {
				
				pos_seek = temp_pos;
				
			};
			
		};
		
		// This is the CRLF ending the sixth line, the point count, which is cut out and written
		// anew between the two parts.
		int start_coords_section = file_as_string.indexOf("\r\n", pos_seek + 2);
		
		String left_part_file_string = "";
		
		try {
			
			left_part_file_string = file_as_string.substring(0, pos_seek);
			
		} catch (StringIndexOutOfBoundsException e) {
			
			Logger.e("reculc_points_count", "", e, true);
			
		} catch (NullPointerException e) {
			
			Logger.e("reculc_points_count", "", e, true);
			
		};
		
		String right_part_file_string = "";
		
		try {
			
			right_part_file_string = file_as_string.substring(start_coords_section + 2, file_as_string.length());
			
		} catch (StringIndexOutOfBoundsException e) {
			
			Logger.e("reculc_points_count", "", e, true);
			
		} catch (NullPointerException e) {
			
			Logger.e("reculc_points_count", "", e, true);
			
		};
		
		// If either part is empty, for example after a failed read, the file is left unchanged.
		if(left_part_file_string.equals("") || right_part_file_string.equals("")) {
			
			Logger.i( "reculc_points_count", "new content fail", true);
			
		} else {
			
			String new_content = left_part_file_string + "\r\n" +
								 String.valueOf(coords_count) + "\r\n" +
								 right_part_file_string;
			
			TrackTools.replace_file(new_content, new_file.getAbsolutePath());
			
		};
		
	};
	
	/**
	 * Counts CRLF pairs, not lines, so a final line without CRLF is not counted; an empty string
	 * gives 0.
	 */
	private static int strings_count(String str) {
		
		Matcher matcher = Pattern.compile("\r\n").matcher(str);
		int i = 0;
		for(i = 0; matcher.find(); i++);
		return i;
		
	};
	
	public static String get_gps_start_section() {
		
		return ("OziExplorer Track Point File Version 2.1\r\n" + 
				"WGS 84\r\n" + 
				"Altitude is in Feet\r\n" + 
				"Reserved 3\r\n" + 
				"0,2,255,LiveGPStracks.com,1,0,0,255\r\n" + 
				"0\r\n");
		
	};
	
};
