package com.app.LiveGPSTracker.app.filemanager;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * A file or folder shown by FileManager, with the icon of its row. Items sort folders first, then
 * by name without regard to case.
 */
public class Item extends File {
    private final Drawable icon;

    public Item(String path, Drawable icon) {
        super(path);
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int compareTo(File other) {
        if (isDirectory() != other.isDirectory()) return isDirectory() ? -1 : 1;
        return getName().compareToIgnoreCase(other.getName());
    }
}
