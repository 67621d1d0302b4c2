/*
 * Static helpers for reading and writing the shared SQLite database obtained from
 * SQL_DataBaseManager. Each method that opens the database itself pairs openDatabase with
 * closeDatabase before returning. GetValues and GetRawValues instead take a database the caller
 * already holds and return a live cursor that the caller must close. Values and where clauses
 * arrive as plain strings and become SQL by concatenation.
 */
package com.app.sqlwrapper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SQL_DataBaseWrapper {
    public static boolean isBaseOpen() {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // isOpen is read before closeDatabase, so the result reflects the state while this call
        // held the database.
        boolean result = db.isOpen();
        SQL_DataBaseManager.getInstance().closeDatabase();
        return result;
    }

    public static void AddNewValue(String param, String name, String table) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();

        ContentValues cv = new ContentValues();
        cv.put(name, param);
        db.insert(table, null, cv);

        SQL_DataBaseManager.getInstance().closeDatabase();
    }

    public static Cursor GetValues(SQLiteDatabase db, String[] name, String param, String table) {
        return db.query(table, name, param, null, null, null, null);
    }

    public static Cursor GetRawValues(SQLiteDatabase db, String query) {
        return db.rawQuery(query, null);
    }

    public static void DeleteValues(String name, String param, String delimiter, String table) {
        String where;
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
            // If both name and param are null, the where clause is null and every row of the table
            // is deleted. Otherwise they are joined as name + delimiter + param, so "id", "=", "5"
            // gives "id=5".
            if (name == null && param == null) {
                where = null;
                db.delete(table, where, null);
            } else {
                where = name + delimiter + param;
                db.delete(table, where, null);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            //Error in between database transaction
            throw e;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. It and
            // closeDatabase sit in finally, so the database is released even when delete throws.
            db.endTransaction();
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    public static void ExecuteQuery(String query) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            // SQL errors are printed rather than rethrown, and closeDatabase still runs after
            // them.
            db.execSQL(query);
        } catch (NullPointerException ignore) {
        } catch (SQLException sql) {
            sql.printStackTrace();
        }
        SQL_DataBaseManager.getInstance().closeDatabase();
    }

    public static void ShowValues(Cursor results) {
        StringBuilder builder = new StringBuilder();
        builder.append("list:\n\n");
        while (results.moveToNext()) {
            builder.append((results.getLong(0)) + ": " + results.getLong(1) + ": " + (results.getString(2)) + "\n");
        }

    }

    /**
     * Walks every row and returns the integer in column 0 of the last row that parses, or 1 when
     * the cursor is empty or no row parses; rows "7", "x", "12" give 12. The cursor is closed
     * before returning.
     */
    public static int GetLastIndex(Cursor results) {
        int i = 1;
        while (results.moveToNext()) {
            String str_index = results.getString(0);
            try {
                i = Integer.parseInt(str_index.replace("", ""));
            } catch (NumberFormatException ignore) {
            }
        }
        results.close();
        return i;
    }

    public static long GetCount(String table_name) {
        long c = 0;
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();

        try {
            String query = "SELECT COUNT(*) FROM " + table_name + " WHERE 1";
            Cursor results = db.rawQuery(query, null);


            // COUNT(*) yields one row holding the total. A cursor with no rows makes the method
            // return -1, and a NullPointerException while querying makes it return 0.
            if (results.getCount() > 0) { // if count > 0
                results.moveToFirst();
                int count = results.getInt(0);
                c = count;
            } else {
                c = -1;
            }
            results.close();
        } catch (NullPointerException e) {
            c = 0;
        }
        SQL_DataBaseManager.getInstance().closeDatabase();
        return c;
    }
}
