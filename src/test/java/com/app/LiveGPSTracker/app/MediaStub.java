package com.app.LiveGPSTracker.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

/** The media store of a gallery app: content://media/external/images/media/<n> and its file path. */
public class MediaStub extends ContentProvider {
    private static final ArrayList<String> FILES = new ArrayList<>();

    /** The gallery's URI of a photo file. */
    static Uri add(File file) {
        FILES.add(file.getAbsolutePath());
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(FILES.size()));
    }

    /** The URI the system's document picker gives for a photo file of the gallery. */
    static Uri document(File file) {
        Uri media = add(file);
        return DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + media.getLastPathSegment());
    }

    /** An empty gallery (once a test, before add). */
    static void install() {
        FILES.clear();
        Robolectric.setupContentProvider(MediaStub.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        // by its own URI, or by _ID (selection) in the images table
        int n = Integer.parseInt(selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment());
        if (n >= 1 && n <= FILES.size()) cursor.addRow(new Object[]{FILES.get(n - 1)});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
