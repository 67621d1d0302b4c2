/*
 * Builds the SQLite schema from a map of table names to column definitions. It runs one CREATE
 * TABLE IF NOT EXISTS statement per entry when the database is first created, and again on every
 * version upgrade.
 */
package com.app.sqlwrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lib.logger.Logger;

import java.util.Map;

public class SQL_DataBaseHelper extends SQLiteOpenHelper {
    private static final String Tag = "SQL_DataBaseHelper";
    /**
     * Each key is a table name and its value is appended right after it, so key "notes" with value
     * "(id INTEGER PRIMARY KEY)" yields "CREATE TABLE IF NOT EXISTS notes(id INTEGER PRIMARY
     * KEY)".
     */
    Map<String, String> tables;

    public SQL_DataBaseHelper(Context context, String name, Map<String, String> db_tables, int version) {
        super(context, name, null, version);
        tables = db_tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            Logger.i("", "CREATE TABLE IF NOT EXISTS " + entry.getKey() + entry.getValue(), false);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + entry.getKey() + entry.getValue());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(Tag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data", false);
        // Reruns the create step, so tables that already exist are left as they are and only
        // tables in the map that are missing get added.
        onCreate(db);
    }
}
