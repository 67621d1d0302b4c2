/*
 * Tests editing a travel mode profile from start to finish. The list screen must show four
 * profiles. Tapping row 1 must start the editor for a result, and the editor is built from that
 * intent. In the editor the speed is changed through its dialog and Back returns result code
 * 10006. That result is then handed back to the list by hand, and the TravelManager's profile at
 * index 1 must hold the new speed.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.widget.ListView;

import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.TravelManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreModesTest {
    /**
     * Runs before each test, ahead of any activity that reads or writes profiles.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A profile opened from the list, changed in the editor and left with Back is saved to its row. */
    @Test
    public void editedProfileIsSaved() {
        Activity_PreModesList list = Robolectric.buildActivity(Activity_PreModesList.class).setup().get();
        assertEquals(list.getString(com.app.LiveGPSTracker.R.string.pref_premodes_title), list.getSupportActionBar().getTitle().toString());
        ListView listView = list.findViewById(com.app.LiveGPSTracker.R.id.list_view);
        // Exactly four profiles are expected in the list.
        assertEquals(4, listView.getCount());
        shadowOf(listView).performItemClick(1);

        // The list must start the editor for a result; its intent is reused to build the editor.
        Intent editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        // For row 1 the "premode_isdefault" extra is expected to be "1".
        assertEquals("1", editIntent.getStringExtra("premode_isdefault"));
        ActivityController<Activity_PreModesEdit> editor = Robolectric.buildActivity(Activity_PreModesEdit.class, editIntent).setup();
        EditTextPreference speed = (EditTextPreference) editor.get().findPreference("pref_premode_speed");
        // The stored speed before editing is 5.0.
        assertEquals("5.0", speed.getText());
        // Row 3 of the editor's list is expected to be the speed entry; the click opens its text
        // dialog.
        shadowOf(editor.get().getListView()).performItemClick(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("42");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the summary shows the value that was just entered.
        assertEquals("42", speed.getSummary());
        // Back is sent as a key event to the editor, which must then set result code 10006.
        editor.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(10006, shadowOf(editor.get()).getResultCode());

        // Robolectric does not pass the editor's result back to the list, so it is delivered here
        // with the same request intent.
        shadowOf(list).receiveResult(editIntent, 10006, new Intent());
        TravelManager.Premode bike = App_Application.getInstance().getTravelManager().getPremodes().get(1);
        assertEquals(42.0, bike.getSpeed(), 0.0);
        // The angle is not edited, so it must keep its value of 20.
        assertEquals(20, bike.getAngle());
    }
}
