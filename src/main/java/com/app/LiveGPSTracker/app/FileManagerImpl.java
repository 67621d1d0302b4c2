/*
 * Keeps file work under one base folder given at construction: writing the text files of points,
 * copying files between folders, reading whole files, appending to a trip's daily send log and
 * packing the folder into a timestamped zip. Text is written and read as UTF-8. The instance
 * methods log I/O failures through Logger instead of throwing, while readBytes and
 * readFileAsString pass IOException to the caller. The log calls go in the order CreateLogStream,
 * WriteToLog any number of times, then CloseLogFile, and the caller holds the stream until it is
 * closed.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's file work in one folder (e.g. <app folder>/Tracks/): dates and times for file
 * names, the name and description files of points, copies, the send logs of trips and the zip
 * of the folder.
 */
public class FileManagerImpl {
    private static final String Tag = "LGTA_FileManager";
    /**
     * Base folder for writeFile and PackInZip; it stays empty with the no-argument constructor.
     */
    private String path = "";

    public FileManagerImpl() {
    }

    public FileManagerImpl(Context context, String path) {
        this.path = path;
    }

    /** dd<sep>MM<sep>yyyy */
    public String GetCurrentDate(String separator) {
        return CustomTools.get_current_date(separator, 1);
    }

    /** HH, HH<sep>mm or HH<sep>mm<sep>ss by the number of parts. */
    public String GetCurrentTime(String separator, int parts) {
        // Each part is zero-padded to two digits: at 9:05:07 with ":" and 3 parts this gives
        // "09:05:07", with 2 parts "09:05", and with 1 or less just "09".
        Calendar c = Calendar.getInstance();
        String time = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
        if (parts > 1) time += separator + String.format("%02d", c.get(Calendar.MINUTE));
        if (parts > 2) time += separator + String.format("%02d", c.get(Calendar.SECOND));
        return time;
    }

    public void CreatePointDescriptionFile(String fileName, String text) {
        writeFile(fileName, text);
    }

    public void CreatePointNameFile(String fileName, String text) {
        writeFile(fileName, text);
    }

    private void writeFile(String fileName, String text) {
        File dir = new File(path);
        // The base folder is created on demand, and an existing file of the same name is truncated
        // and overwritten.
        if (!dir.exists()) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.e(Tag, "File not written: " + fileName, e, true);
        }
    }

    /** Copies fromDir/fileName into toDir. */
    public void copyFile(String fromDir, String fileName, String toDir) {
        File dir = new File(toDir);
        if (!dir.exists()) dir.mkdirs();
        try (InputStream in = new FileInputStream(new File(fromDir, fileName)); OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            copy(in, out);
        } catch (IOException e) {
            Logger.e(Tag, "File not copied: " + fileName, e, true);
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Neither stream is closed here, so the
     * caller's try-with-resources owns them, which lets PackInZip write several entries into one
     * zip stream.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    /** The whole content of a file. */
    static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    /** The send log of today in a trip folder (<travelPath>/Log/yyyyMMdd_snd.log), to append to;
     * null when it can't be opened. */
    public FileOutputStream CreateLogStream(String travelPath) {
        File dir = new File(travelPath + "/Log");
        if (!dir.exists()) dir.mkdirs();
        try {
            // The second argument opens the file in append mode, so every send on the same day
            // adds to one log file.
            return new FileOutputStream(new File(dir, TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log"), true);
        } catch (IOException e) {
            Logger.e(Tag, "Log not opened in " + travelPath, e, true);
            return null;
        }
    }

    public void WriteToLog(FileOutputStream log, String text) {
        if (log == null) return;
        try {
            log.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.e(Tag, "Log not written", e, true);
        }
    }

    public void CloseLogFile(FileOutputStream log) {
        if (log == null) return;
        try {
            log.close();
        } catch (IOException e) {
            Logger.e(Tag, "Log not closed", e, true);
        }
    }

    /** Packs the files of the folder (not the zips) into <ddMMyyyyHHmmss>.zip there and removes them. */
    public void PackInZip() {
        // Only plain files that are not zips are taken, so earlier archives are not packed again;
        // listFiles gives null when the folder is missing or unreadable.
        File[] files = new File(path).listFiles(f -> f.isFile() && !f.getName().endsWith(".zip"));
        if (files == null || files.length == 0) return;
        // The name is the date without separators followed by HHmmss, for example ddMMyyyy
        // followed by 140309 for 14:03:09.
        File zip = new File(path, GetCurrentDate("") + GetCurrentTime("", 3) + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Logger.e(Tag, "Zip not made in " + path, e, true);
            zip.delete();
            return;
        }
        // Sources are deleted only after the zip stream has closed without error.
        for (File file : files) file.delete();
    }

    public String readFileAsString(String filePath) throws IOException {
        // Unlike the other instance methods, read errors reach the caller here.
        return new String(readBytes(new File(filePath)), StandardCharsets.UTF_8);
    }
}
