/*
 * Checks the SQLite wrapper's static helpers on a one-table database. It makes two inserts, a
 * count, and a filtered and a raw query through a handle the test opens itself. It then runs an
 * update while that handle is open and finishes with a delete. SQL_DataBaseManager is initialised
 * first, with a helper given the file name, the table definitions and version 1.
 */
package com.app.sqlwrapper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SQL_DataBaseWrapperTest {
    @Test
    public void rowsGoInAndComeBack() {
        Map<String, String> tables = new HashMap<>();
        // Maps a table name to its column definition, which starts with a space and the opening
        // parenthesis.
        tables.put("table_notes", " (_id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT)");
        SQL_DataBaseManager.initializeInstance(new SQL_DataBaseHelper(RuntimeEnvironment.getApplication(), "test.db", tables, 1));

        SQL_DataBaseWrapper.AddNewValue("first", "note", "table_notes");
        SQL_DataBaseWrapper.AddNewValue("second", "note", "table_notes");
        assertEquals(2, SQL_DataBaseWrapper.GetCount("table_notes"));

        // This handle is opened here and released by the closeDatabase call below; the queries in
        // between use it.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        Cursor cursor = SQL_DataBaseWrapper.GetValues(db, new String[]{"note"}, "note = 'second'", "table_notes");
        cursor.moveToFirst();
        assertEquals("second", cursor.getString(0));
        cursor.close();
        // a nested open (as SettingsScreenFragment does around ExecuteQuery) keeps the outer one usable
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_notes SET note = 'third' WHERE note = 'first'");
        // The outer handle can still run the raw query after ExecuteQuery; the two rows have ids 1
        // and 2, so the last index is 2.
        assertEquals(2, SQL_DataBaseWrapper.GetLastIndex(SQL_DataBaseWrapper.GetRawValues(db, "SELECT _id FROM table_notes ORDER BY _id")));
        SQL_DataBaseManager.getInstance().closeDatabase();

        // The value is passed already quoted and the operator already spaced; after the delete one
        // row remains.
        SQL_DataBaseWrapper.DeleteValues("note", "'third'", " = ", "table_notes");
        assertEquals(1, SQL_DataBaseWrapper.GetCount("table_notes"));
    }
}
