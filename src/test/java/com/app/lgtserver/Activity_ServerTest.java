/*
 * Checks the server-choice screen. It opens with the default server name in a disabled field, and
 * ticking the other-server row enables the field for a name that the stub server checks. Because
 * AsyncTask work runs inline, the answers appear as toasts once the main looper is idled.
 * Unticking the row and saving closes the screen and returns the default name.
 */
package com.app.lgtserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.app.lgtregistration.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Activity_ServerTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void otherServerNameIsCheckedAndTheDefaultReturned() {
        // After setup the field holds the default name and cannot be edited.
        Activity_Server screen = Robolectric.buildActivity(Activity_Server.class).setup().get();
        EditText server = screen.findViewById(R.id.edit_server);
        assertEquals("TrackHub.example", server.getText().toString());
        assertFalse(server.isEnabled());

        // A click on the row ticks the checkbox and enables the field.
        screen.findViewById(R.id.layout_other_server).performClick();
        assertTrue(((CheckBox) screen.findViewById(R.id.chekbox_other_server)).isChecked());
        assertTrue(server.isEnabled());
        server.setText("geotrace.example");
        // The first name is accepted with server_confirm_answ_1000; the next one gets
        // server_confirm_answ_1001, and the screen stays open.
        screen.findViewById(R.id.btn_save_server).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.server_confirm_answ_1000), ShadowToast.getTextOfLatestToast());
        server.setText("nowhere.example");
        screen.findViewById(R.id.btn_save_server).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.server_confirm_answ_1001), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // A second click on the row clears the other-server choice; saving then finishes at once,
        // with no idle(), returning result code 10007 and the default name in the platform extra.
        screen.findViewById(R.id.layout_other_server).performClick();
        screen.findViewById(R.id.btn_save_server).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(10007, shadowOf(screen).getResultCode());
        assertEquals("TrackHub.example", shadowOf(screen).getResultIntent().getStringExtra("platform"));
    }
}
