/*
 * Lists the speed profiles from TravelManager.getPremodes and edits them through a round trip in
 * shared preferences. edit copies the chosen profile into pref_premode_* strings and keeps its id
 * in editId, which survives recreation through onSaveInstanceState. onActivityResult reads those
 * strings back, parses the numeric ones, updates the row with that id, then clears editId.
 * addPremode inserts a row and opens it at once, and deletion goes straight to the table. Each
 * change ends in load, which replaces premodes and the adapter's names together, so list positions
 * stay aligned with premodes.
 */
package com.app.lgt.settings;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

/**
 * The speed profiles of table_premodes. A tap opens the profile in Activity_PreModesEdit through
 * the pref_premode_* preferences, which are written back to its row when the editor returns
 * 10006; "new" adds a profile of the user's own, and a long tap deletes one.
 */
public class Activity_PreModesList extends AppCompatActivity {
    private static final int EDIT_REQUEST = 10006;
    /**
     * Each entry is the suffix of both the preference key pref_premode_<field> and the column
     * premode_<field>. Only name is stored as text; the rest are stored as numbers.
     */
    private static final String[] FIELDS = {"name", "angle", "acceleration", "speed", "time", "length"};

    private TravelManager travelManager;
    /**
     * Holds the profiles in the adapter's row order, so a list position indexes this list
     * directly.
     */
    private ArrayList<TravelManager.Premode> premodes = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Id of the profile being edited, or -1 when no edit is open; a result that arrives at -1 is
     * ignored.
     */
    private int editId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.list_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // set first: the action bar then keeps it instead of the activity's label
        toolbar.setTitle(R.string.pref_premodes_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Restores the pending id, so a result delivered after the activity was recreated still
        // updates the right row.
        if (savedInstanceState != null) editId = savedInstanceState.getInt("edit_id", -1);

        travelManager = App_Application.getInstance().getTravelManager();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> edit(premodes.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            deleteDialog(premodes.get(position));
            return true;
        });
        View addButton = findViewById(R.id.add_button);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(v -> addPremode());
        load();
    }

    private void load() {
        premodes = travelManager.getPremodes();
        adapter.clear();
        for (TravelManager.Premode p : premodes) adapter.add(p.getName());
        adapter.notifyDataSetChanged();
    }

    private void edit(TravelManager.Premode p) {
        editId = p.getId();
        // commit writes synchronously, so the values are stored before the editor activity is
        // started.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("pref_premode_name", p.getName())
                .putString("pref_premode_angle", String.valueOf(p.getAngle()))
                .putString("pref_premode_acceleration", String.valueOf(p.getAcceleration()))
                .putString("pref_premode_speed", String.valueOf(p.getSpeed()))
                .putString("pref_premode_time", String.valueOf(p.getTime()))
                .putString("pref_premode_length", String.valueOf(p.getLength()))
                .commit();
        Intent intent = new Intent(this, Activity_PreModesEdit.class);
        // Sent as the text "1" or "0", not as a boolean.
        intent.putExtra("premode_isdefault", p.isDefault() ? "1" : "0");
        startActivityForResult(intent, EDIT_REQUEST);
    }

    /** A new profile starts as a copy of the values of the first one, under a name of its own. */
    private void addPremode() {
        // With no profiles at all, a Premode made by its no-argument constructor supplies the
        // values.
        TravelManager.Premode first = premodes.isEmpty() ? new TravelManager.Premode() : premodes.get(0);
        // The number is one past the current count: with three profiles, the new name is the
        // premodes_add text followed by " 4".
        long id = travelManager.addPremode(getString(R.string.premodes_add) + " " + (premodes.size() + 1), first);
        load();
        // load has replaced premodes, so the new row is found by the id that addPremode returned
        // and opened in the editor.
        for (TravelManager.Premode p : premodes) {
            if (p.getId() == id) edit(p);
        }
    }

    private void deleteDialog(final TravelManager.Premode p) {
        // Default profiles are never deleted; the toast is shown instead of the confirmation.
        if (p.isDefault()) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.premodes_default_no_delete));
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.premodes_delete_warning, p.getName()))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    SQL_DataBaseManager manager = SQL_DataBaseManager.getInstance();
                    SQLiteDatabase db = manager.openDatabase();
                    try {
                        // Deletes by _id through the shared connection, not through TravelManager.
                        // The finally keeps each openDatabase paired with a closeDatabase even if
                        // the delete throws.
                        db.delete(TravelManager.TABLE_PREMODES, "_id=?", new String[]{String.valueOf(p.getId())});
                    } finally {
                        manager.closeDatabase();
                    }
                    load();
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editor's result code 10006 counts. Back, any other code or an editId of -1
        // leaves the row as it was.
        if (requestCode != EDIT_REQUEST || resultCode != 10006 || editId < 0) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ContentValues cv = new ContentValues();
        for (String field : FIELDS) {
            // A missing key reads as an empty string, which fails to parse for a numeric field.
            String value = prefs.getString("pref_premode_" + field, "").trim();
            if (field.equals("name")) {
                cv.put("premode_name", value);
                continue;
            }
            // A number that doesn't parse leaves the stored one as it is.
            try {
                // Example: "12.5" puts 12.5 under premode_speed, while "12,5" throws and is left
                // out of the update.
                cv.put("premode_" + field, Double.parseDouble(value));
            } catch (NumberFormatException ignored) {
            }
        }
        SQL_DataBaseManager manager = SQL_DataBaseManager.getInstance();
        SQLiteDatabase db = manager.openDatabase();
        try {
            // The name is always in the values, so the update never runs with an empty set.
            db.update(TravelManager.TABLE_PREMODES, cv, "_id=?", new String[]{String.valueOf(editId)});
        } finally {
            manager.closeDatabase();
        }
        // Cleared so that a later result without a new edit can't write over this row.
        editId = -1;
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when it is -1, which restores as no edit open.
        outState.putInt("edit_id", editId);
    }
}
