/*
 * Shares one SQLiteDatabase among callers and counts how many hold it. openDatabase raises the
 * count and reopens through the helper for the first user or after a close; closeDatabase lowers
 * it and closes at zero. initializeInstance must run before getInstance.
 */
package com.app.sqlwrapper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared connection over SQL_DataBaseHelper: each openDatabase is paired with a
 * closeDatabase, and the database closes when the last user closes it.
 */
public class SQL_DataBaseManager {
    private static SQL_DataBaseManager instance;
    private static SQLiteOpenHelper helper;
    private int openCounter;
    private SQLiteDatabase database;

    public static synchronized void initializeInstance(SQLiteOpenHelper dbHelper) {
        if (instance == null) {
            instance = new SQL_DataBaseManager();
        }
        // Passing the same helper again does nothing, so open connections survive repeated
        // initialisation.
        if (helper != dbHelper) {
            if (helper != null) {
                helper.close();
            }
            // A new helper closes the old one and starts its count from zero.
            instance.openCounter = 0;
            helper = dbHelper;
        }
    }

    public static synchronized SQL_DataBaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(SQL_DataBaseManager.class.getSimpleName() + " is not initialized, call initializeInstance first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        if (openCounter == 1 || database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        openCounter--;
        if (openCounter <= 0) {
            // Clamped so that an extra close can't push the count below zero.
            openCounter = 0;
            database.close();
        }
    }
}
