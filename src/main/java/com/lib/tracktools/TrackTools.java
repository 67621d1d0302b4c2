/*
 * Records GPS fixes into track files in GPX, plain KML, extended KML or PLT form, using static
 * settings that callers set through the setters before start_file_write. start_file_write closes
 * the newest track file in the directory, then reopens it for appending or starts a new file with
 * a header. make_coord_string turns each fix into format-specific text that write_in_file appends
 * to the file named by get_file, and stop_file_write appends closing markup or, for PLT, rewrites
 * the point count. Every whole-file rewrite goes through read_file_as_string and replace_file.
 */
package com.lib.tracktools;

import android.location.Location;
import android.os.Environment;

import com.lib.customtools.CustomTools;
import com.lib.gpx.GPX;
import com.lib.kml.ExtKML;
import com.lib.kml.KML;
import com.lib.logger.Logger;
import com.lib.plt.PLT;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;

public final class TrackTools {

	private static final String Tag = "Track_Tools"; 
	
	/**
	 * Values for file_extention; EXT_KML and EXT_EXKML both produce a .kml file and are told apart
	 * by content in check_last_file.
	 */
	public static final int EXT_GPX = 0;
	public static final int EXT_KML = 1;
	public static final int EXT_EXKML = 2;
	public static final int EXT_PLT = 3;
	
	private static String file_path;
	private static String file_name;
	private static int file_extention;
	/**
	 * 1 adds a date prefix to the name, 2 adds a date and file_prefix, other values use the bare
	 * name; see get_file.
	 */
	private static int file_change_type;
	private static String file_prefix;
	/**
	 * Written as the code column of PLT points; make_coord_string resets 1 to 0 after the first
	 * point it is used on, so 1 marks one point only.
	 */
	private static int plt_code;
	
	private TrackTools() {
		
		
		
	};
	
	public static void setFileName(String setFileName) {
		
		file_name = setFileName;
		
	};
	
	public static void setFilePath(String setFilePath) {
		
		file_path = setFilePath;
		
	};
	
	public static void setFileExtention(int setFileExtention) {
		
		file_extention = setFileExtention;
		
	};
	
	public static void setFileChangeType(int setFileChangeType) {
		
		file_change_type = setFileChangeType;
		
	};
	
	public static void setFilePrefix(String setFilePrefix) {
		
		file_prefix = setFilePrefix;
		
	};
	
	public static void setPltCode(int setPltCode) {
		
		plt_code = setPltCode;
		
	};
	
	public static void start_file_write() {
		
		// An empty path falls back to the external storage root, the same default get_file uses.
		if(TrackTools.file_path == null || TrackTools.file_path.equals("")) {
			
			TrackTools.file_path = Environment.getExternalStorageDirectory().getAbsolutePath();
			
		};
		
		if(CustomTools.is_write_access(TrackTools.file_path)) {
			
			File file = new File(TrackTools.file_path);
			
			if(!file.exists()) {
				
				if(file.mkdirs()) {
					
					Logger.i(TrackTools.Tag, "directory was created", true);
					
				} else {
					
					Logger.i(TrackTools.Tag, "directory not created", true);
					
				};
				
			};
			
			// Only files with these suffixes count as earlier tracks; a null result means the path
			// could not be listed.
			File[] files_list = file.listFiles(new FileFilterImpl(new String[] {"kml", "gpx", "plt"}, null));
			
			if(files_list != null) {
				
				if(files_list.length <= 0) {
					
					TrackTools.create_new_file(TrackTools.get_file(), false);
					
				} else {
					
					File current_file = TrackTools.get_last_modified(files_list);
					
					// Closing the newest file first adds any missing end markup, so
					// remove_end_section below can find its closing tag.
					TrackTools.check_last_file(current_file);
					
					// No reopen branch handles PLT, because its points follow the header directly
					// and there is no closing markup to strip.
					if(file_change_type == 1) {
						
						// Same name get_file builds for change type 1; a match means the newest
						// file already carries the current name and is reopened.
						String new_file_name = CustomTools.get_current_date("", 0) + "_" +
								   			   TrackTools.file_name + "." +
								   			   TrackTools.get_extention();
						
						if(current_file.getName().equals(new_file_name)) {
							
							if(TrackTools.file_extention == EXT_GPX) {
								
								remove_end_section(current_file, "</trk>");
								
							} else if(TrackTools.file_extention == EXT_KML) {
								
								remove_end_section(current_file, "</Folder>\r\n");
								
							} else if(TrackTools.file_extention == EXT_EXKML) {
								
								remove_end_section(current_file, "</gx:Track>\n");
								
							};
							
						} else {
							
							TrackTools.create_new_file(current_file, false);
							
						};
						
					} else if(TrackTools.file_change_type == 2) {
						
						// With change type 2 the name includes file_prefix, so whether that name
						// exists decides between reopening and creating.
						File cur_file = TrackTools.get_file();
						
						if(cur_file.exists()) {
							
							if(TrackTools.file_extention == EXT_GPX) {
								
								remove_end_section(current_file, "</trk>");
								
							} else if(TrackTools.file_extention == EXT_KML) {
								
								remove_end_section(current_file, "</Folder>\r\n");
								
							} else if(TrackTools.file_extention == EXT_EXKML) {
								
								remove_end_section(current_file, "</gx:Track>\n");
								
							};
							
						} else {
							
							TrackTools.create_new_file(cur_file, false);
							
						};
						
					} else if(TrackTools.file_change_type == 3) {
						
						// Change type 3 always continues the newest file, whatever its name.
						if(TrackTools.file_extention == EXT_GPX) {
							
							remove_end_section(current_file, "</trk>");
							
						} else if(TrackTools.file_extention == EXT_KML) {
							
							remove_end_section(current_file, "</Folder>\r\n");
							
						} else if(TrackTools.file_extention == EXT_EXKML) {
							
							remove_end_section(current_file, "</gx:Track>\n");
							
						};
						
					};
					
				};
				
			} else {
				
				Logger.i(TrackTools.Tag, "files list null", true);
				
			};
			
		} else {
			
			Logger.i(TrackTools.Tag, "Write error.", true);
			
		};
		
	};
	
	public static void stop_file_write() {
		
		File file = TrackTools.get_file();
		
		if(file.length() >= 0) {
			
			// GPX and plain KML close a segment or folder and then the document; extended KML
			// needs one closing part; PLT only needs its header count corrected.
			if(file_extention == EXT_GPX) {
				
				TrackTools.write_in_file(GPX.get_end_section());
				TrackTools.write_in_file(GPX.get_close_file());
				
			} else if(file_extention == EXT_KML) {
				
				TrackTools.write_in_file(KML.close_section());
				TrackTools.write_in_file(KML.get_close_file());
				
			} else if(file_extention == EXT_EXKML) {
				
				TrackTools.write_in_file(ExtKML.get_close_file());
				
			} else if(file_extention == EXT_PLT) {
				
				PLT.reculc_points_count(file);
				
			};
			
		};
		
	};
	
	/**
	 * Returns 1 when the text was appended, 0 on any handled failure. The target is recomputed by
	 * get_file on each call, so when the dated prefix changes the next write starts a new file.
	 */
	public static int write_in_file(String track_section) {
		
		int result = 0;
		File file = TrackTools.get_file();
		
		try {
			
			if(!file.exists()) {
				
				// create_new_file writes the header through this method again; by then the file
				// exists, so the nested call just appends and does not recurse further.
				TrackTools.create_new_file(file, true);
				
			};
			
			if(file.exists()) {
				
				// Append mode; closing in finally flushes the buffer even if append throws.
				BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
				
				try {
					
					buf.append(track_section);
					
				} finally {
					
					buf.close();
					
				};
				
				result = 1;
				
			} else {
				
				Logger.i(TrackTools.Tag, "file not exists", true);
				
			};
			
		} catch(IOException e) {
			
			Logger.e(TrackTools.Tag, "", e, false);
			Logger.i(TrackTools.Tag, "IOException. Write error.", true);
			
		} catch(NullPointerException e) {
			
			Logger.e(TrackTools.Tag, "", e, false);
			Logger.i(TrackTools.Tag, "NullPointerException. Write error.", true);
			
		} catch(OutOfMemoryError e) {
			
			Logger.e(TrackTools.Tag, "", e, false);
			Logger.i(TrackTools.Tag, "OutOfMemoryError. Write error.", true);
			
		};
		
		return result;
		
	};
	
	/**
	 * Writes the whole content to path + ".tmp", truncating any earlier one, then swaps it in;
	 * returns false on an IOException or a failed rename.
	 */
	public static boolean replace_file(String new_file_string, String file_path) {
		
		boolean result = true; 
		File new_file = new File(file_path);
		
		try {
			
			File tmp_file = new File(file_path + ".tmp");
			BufferedWriter buf = new BufferedWriter(new FileWriter(tmp_file, false));
			
			try {
				
				buf.append(new_file_string);
				
			} finally {
				
				buf.close();
				
			};
			
			if(new_file.exists()) {
				
				// The old file is deleted only after the new content has been written in full.
				new_file.delete();
				new_file = new File(file_path);
				
			};
			
			if(!tmp_file.renameTo(new_file)) {
				
				result = false;
				
			};
			
		} catch(IOException e) {
			
			Logger.e(TrackTools.Tag, "", e, true);
			result = false;
			
		};
		
		return result;
		
	};
	
	/**
	 * Reads the whole file with one read call into a buffer sized from file.length() and decodes
	 * it with the platform default charset. A missing file makes FileInputStream throw, and
	 * callers treat that as empty content.
	 */
	public static String read_file_as_string(String file_path) throws IOException { 
		
		File file = new File(file_path);
		byte[] buffer = new byte[(int) file.length()];
		BufferedInputStream input = null;
		
		try {
			
			input = new BufferedInputStream( new FileInputStream(file_path) );
			input.read(buffer);
			
		} catch(OutOfMemoryError e) {
			
			Logger.e(TrackTools.Tag, "Out of memory", e, true);
			
		} finally {
			
			if( input != null ) {
				
				try {
					
					input.close(); 
					
				} catch (IOException e) { }; 
				
			}; 
			
		};
		
		String str = new String(buffer);
		
		return str; 
		
	};
	
	/**
	 * Creates new_file only if it is missing and writes the header for the current format. With
	 * create_new_section, the newest track file in the directory is closed first so it is left
	 * complete before a new one begins. The header goes through write_in_file, which writes to
	 * get_file(), so new_file must be that same path.
	 */
	private static void create_new_file(File new_file, boolean create_new_section) {
		
		boolean result = false;
		
		if(create_new_section) {
			
			File directory = new File(TrackTools.file_path);
			
			File[] files_list = directory.listFiles(new FileFilterImpl(new String[] {"kml", "gpx", "plt"}, null));
			
			if(files_list != null && files_list.length > 0) {
				
				File current_file = TrackTools.get_last_modified(files_list);
				
				try {
					
					TrackTools.check_last_file(current_file);
					
				} catch(NullPointerException e) {
					
					Logger.e(TrackTools.Tag, "", e, true);
					
				};
				
			};
			
		};
		
		if(!new_file.exists()) {
			
			try {
				
				result = new_file.createNewFile();
				
			} catch (IOException e) {
				
				Logger.e(TrackTools.Tag, "", e, true);
				
			};
			
			if(result) {
				
				Logger.i(TrackTools.Tag, "New track file was created. Path - " + new_file.getPath(), true);
				
				if(TrackTools.file_extention == EXT_GPX) {
					
					TrackTools.write_in_file(GPX.get_gps_start_section());
					
				} else if(TrackTools.file_extention == EXT_KML) {
					
					TrackTools.write_in_file(KML.get_gps_start_section());
					// Plain KML also needs an opening folder section before points;
					// remove_end_section appends the same section when a file is reopened.
					TrackTools.write_in_file(KML.open_section());
					
				} else if(TrackTools.file_extention == EXT_EXKML) {
					
					TrackTools.write_in_file(ExtKML.get_gps_start_section());
					
				} else if(TrackTools.file_extention == EXT_PLT) {
					
					TrackTools.write_in_file(PLT.get_gps_start_section());
					
				};
				
			} else {
				
				Logger.i(TrackTools.Tag, "New track file was not created. Path - " + new_file.getPath(), true);
				
			};
			
		};
		
	};
	
	/**
	 * Builds directory + "/" + prefix + name + "." + extension; e.g. change type 2 with prefix
	 * "car", name "trip" and EXT_GPX gives <date>_car_trip.gpx, where <date> comes from
	 * CustomTools.get_current_date. An empty name is replaced by "default" and kept in the static
	 * field, and a missing directory is created.
	 */
	private static File get_file() {
		
		String file_path = "";
		String prefix = "";
		
		if( file_change_type == 1 ) {
			
			prefix = CustomTools.get_current_date("", 0) + "_";
			
		} else if( file_change_type == 2 ) {
			
			prefix = CustomTools.get_current_date("", 0) + "_" + TrackTools.file_prefix + "_";
			
		};
		
		if(TrackTools.file_name == null || TrackTools.file_name.equals("")) {
			
			TrackTools.file_name = "default"; 
			
		};
		
		if(TrackTools.file_path == null || TrackTools.file_path.equals("")) {
			
			file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
						prefix +
						TrackTools.file_name + "." + TrackTools.get_extention();
			
		} else {
			
			File file = new File(TrackTools.file_path);
			
			if(!file.exists()) {
				
				if(file.mkdirs()) {
					
					Logger.i(TrackTools.Tag, "directory was created", true);
					
				} else {
					
					Logger.i(TrackTools.Tag, "directory not created", true);
					
				};
				
			};
			
			file_path = TrackTools.file_path + "/" +
						prefix + 
						TrackTools.file_name + "." + TrackTools.get_extention();
			
		};
		
		return (new File(file_path));
		
	};
	
	/**
	 * Takes either one Location or a latitude and longitude as two Doubles; any other argument
	 * shape leaves both at 0.0 and returns an empty string. Altitude, speed, course and HDOP come
	 * only from a Location; with two Doubles they stay "0.0".
	 */
	public static String make_coord_string(int sats_count, Object... args) {
		
		String result = "";
		
		double lat_mem = 0.0;
		double lon_mem = 0.0;
		
		Location lst_location = null;
		
		if(args.length == 1) {
			
			if(args[0] instanceof Location) {
				
				lst_location = (Location)args[0];
				
			};
			
		} else if(args.length == 2) {
			
			if(args[0] instanceof Double) {
				
				lat_mem = (Double) args[0];
				
			};
			
			if(args[1] instanceof Double) {
				
				lon_mem = (Double) args[1];
				
			};
			
		};
		
		String altitude_str = "0.0";
		String speed_str = "0.0";
		String course_str = "0.0";
		String hdop_str = "0.0";
		
		if(lst_location != null) {
			
			lat_mem = lst_location.getLatitude();
			lon_mem = lst_location.getLongitude();
			
			altitude_str = String.valueOf(lst_location.getAltitude());
			course_str = String.valueOf(lst_location.getBearing());
			// 3.6 converts m/s to km/h; RoundingMode.UP rounds the exact binary value away from
			// zero, so a double just above a three-decimal step goes up one step.
			BigDecimal speed_bd = new BigDecimal(lst_location.getSpeed() * 3.6).setScale(3, RoundingMode.UP);
			
			if(TrackTools.file_extention == EXT_GPX) {
				
				speed_bd = new BigDecimal(lst_location.getSpeed()).setScale(3, RoundingMode.UP);
				
			};
			
			speed_str = String.valueOf(speed_bd.doubleValue()); // km/h, or m/s for GPX
			// Accuracy divided by 8 is written as HDOP, rounded up to two decimals: an accuracy of
			// 5.0 gives 0.625 and then 0.63.
			BigDecimal hdop_bd = new BigDecimal(lst_location.getAccuracy()/8.00).setScale(2, RoundingMode.UP);
			hdop_str = String.valueOf(hdop_bd.doubleValue());
			
		};
		
		// A point with latitude or longitude exactly 0.0 is dropped and yields an empty string.
		if(!(lat_mem == 0.0 || lon_mem == 0.0)) {
			
			if(TrackTools.file_extention == EXT_GPX) {
				
				// Satellite count and HDOP are used only by the GPX format.
				result = GPX.get_coords_section( String.valueOf(lat_mem), String.valueOf(lon_mem), altitude_str, speed_str, course_str, String.valueOf(sats_count), hdop_str  );
				
			} else if(TrackTools.file_extention == EXT_KML) {

				result = KML.get_coords_section( String.valueOf(lat_mem), String.valueOf(lon_mem), altitude_str );
				
			} else if(TrackTools.file_extention == EXT_EXKML) {
				
				result = ExtKML.get_coords_section( String.valueOf(lat_mem), String.valueOf(lon_mem), altitude_str );
				
			} else if(TrackTools.file_extention == EXT_PLT) {
				
				result = PLT.get_coords_section(String.valueOf(lat_mem), String.valueOf(lon_mem), altitude_str, String.valueOf(TrackTools.plt_code));
				
				if(TrackTools.plt_code == 1) {
					
					TrackTools.plt_code = 0;
					
				};
				
			};
			
		};
		
		return result;
		
	};
	
	/**
	 * Appends end_section only when the file is non-empty and replace_string is absent, so calling
	 * it on an already closed file changes nothing; a failed read leaves content empty and skips
	 * the rewrite.
	 */
	public static void add_end_section(File file, String replace_string, String end_section) {
		
		String raw_content = "";
		
		try {
			
			raw_content = TrackTools.read_file_as_string(file.getPath());
			
		} catch (IOException e) {
			
			Logger.e("add_end_section", "", e, false);
			
		};
		
		if(raw_content.length() > 0) {
			
			if(raw_content.indexOf(replace_string, 0) < 0) {
				
				String new_file_string = raw_content + end_section;
				TrackTools.replace_file(new_file_string, file.getAbsolutePath());
				
			};
			
		};
		
	};
	
	/**
	 * Cuts the file at the first occurrence of the closing tag, dropping it and everything after
	 * it, then appends the opening section for the current format so later points land in a new
	 * segment or folder. A tag at index 0 or not found leaves the file unchanged; for formats
	 * other than GPX and plain KML, open_section stays empty.
	 */
	public static void remove_end_section(File file, String replace_string) {
		
		String raw_content = "";
		String open_section = "";
		
		try {
			
			raw_content = TrackTools.read_file_as_string(file.getPath());
			
		} catch (IOException e) {
			
			Logger.e("remove_end_section", "", e, false);
			
		};
		
		if(raw_content.length() > 0) {
			
			if(TrackTools.file_extention == EXT_GPX) {
				
				open_section = GPX.get_begin_section();
				
			} else if(TrackTools.file_extention == EXT_KML) {
				
				open_section = KML.open_section();
				
			};
			
			int pos = raw_content.indexOf(replace_string, 0);
			
			if(pos > 0) {
				
				raw_content = raw_content.substring(0, pos);
				
				String new_content = raw_content + open_section;
				
				TrackTools.replace_file(new_content, file.getAbsolutePath());
				
			};
			
		};
		
	};
	
	/**
	 * Unknown values give an empty extension, so get_file would build a name ending in a dot.
	 */
	private static String get_extention() {
		
		String extention = "";
		
		if(TrackTools.file_extention == EXT_GPX) {
			
			extention = "gpx";
			
		} else if(TrackTools.file_extention == EXT_KML || TrackTools.file_extention == EXT_EXKML) {
			
			extention = "kml";
			
		} else if(TrackTools.file_extention == EXT_PLT) {
			
			extention = "plt";
			
		};
		
		return extention;
		
	};
	
	/**
	 * Works out the file's format from its suffix and, for .kml, from whether it contains
	 * <gx:Track>, independent of file_extention, then closes it in that format; an empty or
	 * unreadable .kml or an unknown suffix leaves it as is.
	 */
	private static void check_last_file(File last_file) {
		
		int file_extention_id = -1;
		
		if(last_file.getName().toLowerCase().endsWith("gpx")) {
			
			file_extention_id = 0;
			
		} else if(last_file.getName().toLowerCase().endsWith("kml")) {
			
			String raw_content2 = "";
			
			try {
				
				raw_content2 = TrackTools.read_file_as_string(last_file.getPath());
				
			} catch (IOException e) {
				
				Logger.e("remove_end_section", "", e, false);
				
			};
			
			if(raw_content2.length() > 0) {
				
				if(raw_content2.indexOf("<gx:Track>") < 0) {
					
					file_extention_id = 1;
					
				} else {
					
					file_extention_id = 2;
					
				};
				
			};
			
		} else if(last_file.getName().toLowerCase().endsWith("plt")) {
			
			file_extention_id = 3;
			
		};
		
		if(file_extention_id == 0) {
			
			// Checks for </gpx> before appending both the end section and the closing part, so
			// only a file lacking </gpx> gets them.
			TrackTools.add_end_section(last_file, "</gpx>", GPX.get_end_section() + GPX.get_close_file());
			
		} else if(file_extention_id == 1) {
			
			TrackTools.add_end_section(last_file, "</Folder>\r\n", KML.close_section() + KML.get_close_file());
			
		} else if(file_extention_id == 2) {
			
			TrackTools.add_end_section(last_file, "</gx:Track>\n", ExtKML.get_close_file());
			
		} else if(file_extention_id == 3) {
			
			PLT.reculc_points_count(last_file);
			
		};
		
	};
	
	/**
	 * Sorts the array in place by ascending modification time and returns the last element, the
	 * newest; the array must not be empty. Arrays.sort keeps equal elements in their given order,
	 * so among equal times the one listed last wins.
	 */
	private static File get_last_modified(File file[]) {
		
		Arrays.sort(file, new Comparator() {
			
			public int compare(Object first, Object second) {
				
				if (((File) first).lastModified() > ((File) second).lastModified()) {
					
					return 1;
					
				} else if (((File) first).lastModified() < ((File) second).lastModified()) {
					
					return -1;
					
				} else {
					
					return 0;
					
				}
				
			};
			
		});
		
		return file[file.length-1];
		
	};
	
};
