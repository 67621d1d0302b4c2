/*
 * Opens the permissions list with only fine location granted, then checks the action bar title and
 * the "state" value of two rows: row 0 must read as granted and row 2 as denied. Tapping row 2
 * must request exactly that row's permission.
 */
package com.app.lgt.idle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Activity_Permissions_ListTest {
    /** Each permission shows its state; a tap on one not allowed asks for it. */
    @Test
    public void deniedPermissionIsAsked() {
        // This is the only permission granted; the checks below rely on row 0 showing a granted
        // permission and row 2 one that is not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity_Permissions_List screen = Robolectric.buildActivity(Activity_Permissions_List.class).setup().get();
        assertEquals(screen.getString(R.string.pref_permissions_title), screen.getSupportActionBar().getTitle().toString());
        ListView list = screen.findViewById(R.id.list_view);
        // Each adapter item is a Map, and its "state" value holds the text shown for that
        // permission.
        assertEquals(screen.getString(R.string.permission_granted), ((Map<?, ?>) list.getAdapter().getItem(0)).get("state"));
        assertEquals(screen.getString(R.string.permission_denied), ((Map<?, ?>) list.getAdapter().getItem(2)).get("state"));

        // The request must hold exactly one permission, READ_MEDIA_IMAGES.
        shadowOf(list).performItemClick(2);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}
