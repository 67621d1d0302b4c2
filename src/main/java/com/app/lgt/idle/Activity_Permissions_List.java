/*
 * Shows each runtime permission the app needs on this Android version with its granted or denied
 * state, and asks for a permission when its row is tapped. onCreate fills two parallel lists in
 * display order. refresh rebuilds the rows from them on every resume and after each request
 * result, and the click handler finds the permission by the row's position. The state is read
 * fresh each time, so changes made in system settings show when the user comes back.
 */
package com.app.lgt.idle;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The runtime permissions the app needs on this Android version, each with its state; a tap on
 * one that is not allowed asks for it.
 */
public class Activity_Permissions_List extends AppCompatActivity {
    /**
     * Request code for requests started by a tap; the result handler refreshes the list whatever
     * code arrives.
     */
    private static final int PERMISSION_REQUEST = 7001;
    /**
     * permissions and titles are filled together by add, so one index gives a permission, its
     * label and its row position.
     */
    private final List<String> permissions = new ArrayList<>();
    private final List<Integer> titles = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.list_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // set first: the action bar then keeps it instead of the activity's label
        toolbar.setTitle(R.string.pref_permissions_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        add(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_location);
        // From Android 10 (Q), location in the background is a separate permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            add(Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.permission_background_location);
        // From Android 13 (TIRAMISU), image access uses READ_MEDIA_IMAGES instead of storage
        // write; both show under the same storage label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            add(Manifest.permission.READ_MEDIA_IMAGES, R.string.permission_storage);
        else
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage);
        add(Manifest.permission.CAMERA, R.string.permission_camera);
        // The notification permission exists only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            add(Manifest.permission.POST_NOTIFICATIONS, R.string.permission_notifications);

        list = findViewById(R.id.list_view);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Tapping the row of a granted permission does nothing; a denied one asks for just
            // that permission. If the user has refused before, the system may show no dialog, and
            // the row stays denied.
            if (!CustomTools.check_permission(this, permissions.get(position)))
                ActivityCompat.requestPermissions(this, new String[]{permissions.get(position)}, PERMISSION_REQUEST);
        });
    }

    private void add(String permission, int title) {
        permissions.add(permission);
        titles.add(title);
    }

    private void refresh() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            Map<String, String> row = new HashMap<>();
            row.put("title", getString(titles.get(i)));
            // The state is read on each refresh and never stored.
            row.put("state", getString(CustomTools.check_permission(this, permissions.get(i)) ? R.string.permission_granted : R.string.permission_denied));
            rows.add(row);
        }
        // The adapter is replaced rather than updated, and its rows follow the order of the lists,
        // which the click handler relies on.
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "state"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Redraws the list so the new state shows as soon as the dialog closes.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also catches changes made in system settings while the app was in the background.
        refresh();
    }
}
