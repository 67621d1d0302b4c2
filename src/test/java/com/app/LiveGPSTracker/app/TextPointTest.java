/*
 * Tests the text-point dialog while recording. It types a name and picks an icon from the full
 * list, then checks the preview, the marked row when the list reopens and the broadcast sent on
 * confirm. A satellite count is broadcast first, and idle() lets it reach the screen before the
 * button is used.
 */
package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A text point while recording: name, description and an icon from the full list. */
@RunWith(RobolectricTestRunner.class)
public class TextPointTest {

    @Test
    public void aTextPointWithAnIconFromTheListGoesToTheRecordingService() throws Exception {
        returningUser();
        addTrip("Lake");
        LiveGPSTracker main = open().get();
        trackerRunning(true);
        // The satellite count arrives before the text-point button is used.
        main.sendBroadcast(new Intent("com.app.LiveGPSTracker.satcount").putExtra("satcount", 6));
        idle();

        main.findViewById(R.id.btn_textpoint).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_point_edit_name)).setText("Bridge");
        dialog.findViewById(R.id.btn_icons_more).performClick();
        AlertDialog icons = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String[] codes = main.getResources().getStringArray(R.array.point_icons);
        // Finds the list index whose entry contains "velik" in quotes. The loop has no bound, so
        // the entry must exist.
        int velik = 0;
        while (!codes[velik].contains("\"velik\"")) velik++;
        shadowOf(icons).clickOnItem(velik);
        ImageView preview = dialog.findViewById(R.id.text_point_selected_icon);
        // The preview is drawn from the resource of the chosen icon.
        assertEquals(R.drawable.velik, shadowOf(preview.getDrawable()).getCreatedFromResId());

        // the chosen icon is marked when the list opens again
        dialog.findViewById(R.id.btn_icons_more).performClick();
        ListAdapter adapter = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
        // The previously chosen row is marked with colorList as its background.
        assertEquals(main.getResources().getColor(R.color.colorList),
                ((ColorDrawable) adapter.getView(velik, null, null).getBackground()).getColor());

        dialog.findViewById(R.id.btn_text_point_confirm).performClick();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent point = null;
        // Keeps the last matching broadcast, the one sent on confirm.
        for (Intent intent : sent) if ("point_with_text_intent".equals(intent.getAction())) point = intent;
        assertEquals("Bridge", point.getStringExtra("NewPointName"));
        assertEquals(35, point.getIntExtra("Icon", 0));
    }
}
