package com.app.lgt.settings;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;
import com.lorvito.updater.ChangesDlg;

import java.util.ArrayList;

/**
 * The app's versions (array versions_list, newest first); a tap shows that version's changes,
 * the string ver_x_y_z of version x.y.z, in the updater's changes dialog.
 */
public class Activity_VersionsList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.list_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // set first: the action bar then keeps it instead of the activity's label
        toolbar.setTitle(R.string.pref_changes_list_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        final String[] versions = getResources().getStringArray(R.array.versions_list);
        ArrayList<String> captions = new ArrayList<>();
        for (String version : versions) captions.add(getString(R.string.version_cap) + " " + version);
        ListView list = findViewById(R.id.list_view);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, captions));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String changes = CustomTools.get_string(this, "ver_" + versions[position].replace(".", "_"));
            ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg, 0, versions[position],
                    changes.length() > 0 ? changes : getString(R.string.versions_list_empty));
        });
    }
}
