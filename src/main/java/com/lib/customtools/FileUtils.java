/*
 * Converts between Storage Access Framework tree URIs and absolute filesystem paths, and opens the
 * system pickers for folders and single files. Each volume root is derived from the app's external
 * files directories. A tree URI the picker returns can be passed to writeStorageFolder, which
 * takes a persistable read and write grant and stores the URI string under a preference key;
 * getAppStorage, getMapStorage and getMapsForgeStorage read three such keys back. getUriFromPath
 * builds a tree URI that can be handed to the pickers as their starting folder, and readConfigFile
 * loads a picked document into a string.
 */
package com.lib.customtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FileUtils {

    /**
     * Compared case-insensitively with the volume id, which is the text before the colon in a tree
     * document id.
     */
    public static final String PRIMARY_VOLUME_NAME = "primary";

    private static String Tag = "FileUtils";

    /**
     * Uses the decoded path segments, so "primary%3ADownload%2FMaps" arrives as
     * "primary:Download/Maps". With an external files dir of
     * /storage/emulated/0/Android/data/pkg/files the root is /storage/emulated/0, which gives
     * /storage/emulated/0/Download/Maps. Returns null only for a null URI and "" for every
     * unmatched case. That includes a bare volume root such as "primary:", because its split drops
     * the trailing empty part and leaves one element.
     */
    public static String getFullPathFromTreeUri(Context context, final Uri treeUri) {
        if (treeUri == null) return null;

        List<String> path_list = treeUri.getPathSegments();

        if (path_list == null || path_list.size() == 0) return "";

        // Takes the first path segment holding a colon, "volume:relative". If no segment contains
        // one, the empty segment left in its place yields "".
        String[] split_path = path_list.parallelStream().filter(s -> {
            return s.contains(":");
        }).findFirst().orElse("").split(":");

        // A document id with more than one colon also fails this check, since it splits into three
        // or more parts.
        if (split_path == null || split_path.length != 2) return "";

        File[] files = context.getExternalFilesDirs(null);

        if (files == null || files.length == 0) return "";

        // The root is everything before "/Android", without a trailing slash, so a separator is
        // added when joining below.
        String primary_path = files[0].getAbsolutePath().substring(0, files[0].getAbsolutePath().indexOf("/Android"));
        String secondary_path = null;

        // Only a list of exactly two directories sets a secondary root; with three or more, every
        // non-primary volume id yields "".
        if (files.length == 2)
            secondary_path = files[1].getAbsolutePath().substring(0, files[1].getAbsolutePath().indexOf("/Android"));

        // Any id other than primary maps to the second root; the id itself is not compared with
        // that root's name.
        if (split_path[0].equalsIgnoreCase(PRIMARY_VOLUME_NAME)) return primary_path + File.separator + split_path[1];
        else if (secondary_path != null) return secondary_path + File.separator + split_path[1];
        else return "";

    }

    /**
     * Builds an externalstorage tree URI for an absolute path, or returns null when the path lies
     * under neither root. Here the roots are cut before "Android", so they keep the trailing
     * slash. For example, /storage/emulated/0/Download/Maps leaves "Download/Maps", which is
     * encoded as "Download%2FMaps" after "primary%3A".
     */
    public static Uri getUriFromPath(Context context, String file_path) {
        File[] files = context.getExternalFilesDirs(null);

        if (files == null || files.length == 0) return null;

        String primary_path = files[0].getAbsolutePath().substring(0, files[0].getAbsolutePath().indexOf("Android"));
        String secondary_path = null;

        if (files.length == 2)
            secondary_path = files[1].getAbsolutePath().substring(0, files[1].getAbsolutePath().indexOf("Android"));

        if (file_path.contains(primary_path)) {
            Uri ret_uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A" + file_path.replace(primary_path, "").replace("/", "%2F"));
            Logger.v(Tag, "Create uri: " + ret_uri.toString(), false);
            return ret_uri;
        } else if (secondary_path != null && file_path.contains(secondary_path)) {
            String rel_uri = file_path.replace(secondary_path, "").replace("/", "%2F");

            String vol_name = null;

            // Drops the trailing slash and takes the last path component as the volume id, so
            // "/storage/1234-ABCD/" gives "1234-ABCD".
            String[] vol_split = secondary_path.substring(0, secondary_path.length() - 1).split("/");
            if (vol_split != null) {
                vol_name = vol_split[vol_split.length - 1];
            }

            if (vol_name != null) {
                Uri ret_uri = Uri.parse("content://com.android.externalstorage.documents/tree/" + vol_name + "%3A" + rel_uri);
                Logger.v(Tag, "Create uri: " + ret_uri.toString(), false);
                return ret_uri;
            }

        }

        return null;

    }

    /**
     * True from API level 30 upward.
     */
    public static boolean isNewApiRequired() {
        return Build.VERSION.SDK_INT > 29;
    }

    /**
     * Each of these getters returns the stored tree URI string, or "" when the key is unset or was
     * cleared by writeStorageFolder.
     */
    public static String getAppStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder_tree", "");
    }

    public static String getMapStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("map_folder_tree", "");
    }

    public static String getMapsForgeStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("mapsforge_folder_tree", "");
    }

    /**
     * Returns true only after storing a readable tree. An unreadable tree returns false and leaves
     * the preference unchanged, while a null uri clears it to "" and also returns false.
     */
    public static boolean writeStorageFolder(Context context, Uri uri, String pref_name) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (uri != null) {
            Logger.v(Tag, "Found file " + uri.toString(), false);
            DocumentFile dir_file = DocumentFile.fromTreeUri(context, uri);
            if (dir_file != null && dir_file.canRead()) {
                // The persistable grant lets the stored URI be opened again after the app
                // restarts, which the getters above rely on.
                context.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // commit writes synchronously, so the value is on disk before true is returned.
                sharedPreferences.edit().putString(pref_name, uri.toString()).commit();
                Logger.v(Tag, "Write prefernce " + pref_name + " to " + uri.toString(), false);
                return true;
            }
        } else {
            sharedPreferences.edit().putString(pref_name, "").commit();
        }

        return false;

    }

    public static void openStorageFolder(Activity context, int request_code) {
        openStorageFolder(context, null, request_code);
    }

    /**
     * The picked tree arrives in the caller's onActivityResult under request_code. init_folder,
     * for example from getUriFromPath, is only a starting hint for the picker.
     */
    public static void openStorageFolder(Activity context, Uri init_folder, int request_code) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (init_folder != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, init_folder);
        context.startActivityForResult(intent, request_code);
    }

    public static void openStorageFolder(Fragment context, int request_code) {
        openStorageFolder(context, null, request_code);
    }


    /**
     * Same as the Activity variant, but the result is delivered to this fragment.
     */
    public static void openStorageFolder(Fragment context, Uri init_folder, int request_code) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (init_folder != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, init_folder);
        context.startActivityForResult(intent, request_code);
    }


    public static void openStorageFile(Activity context, int request_code) {
        openStorageFile(context, null, request_code);
    }

    /**
     * Single-document counterpart of openStorageFolder; the returned URI suits readConfigFile.
     */
    public static void openStorageFile(Activity context, Uri init_folder, int request_code) {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Show all documents available via installed storage providers.
        intent.setType("*/*");

        if (init_folder != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, init_folder);

        context.startActivityForResult(intent, request_code);

    }

    public static void openStorageFile(Fragment context, int request_code) {
        openStorageFile(context, null, request_code);
    }

    /**
     * Same picker request as the Activity variant, with the result delivered to this fragment.
     */
    public static void openStorageFile(Fragment context, Uri init_folder, int request_code) {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        if (init_folder != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, init_folder);

        context.startActivityForResult(intent, request_code);

    }

    /**
     * Reads the whole document named by file_uri into a string, or returns "" when it cannot be
     * opened or a read fails.
     */
    public static String readConfigFile(Context context, String file_uri) {

        DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(file_uri));

        if (file == null) return "";

        FileInputStream fis = null;
        try {
            fis = (FileInputStream) context.getContentResolver().openInputStream(file.getUri());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fis != null) {

            try {
                // Reads to the end of the stream, as available() may count only a part of a piped
                // document.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = fis.read(buffer)) != -1; ) data.write(buffer, 0, read);
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                String ret = data.toString();
                return ret;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after the return above as well, so the stream is closed both on success and
                // after a read error.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return "";

    }


}
