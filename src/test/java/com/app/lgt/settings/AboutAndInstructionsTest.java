/*
 * Checks two information pages: the about screen's first text line, and the instructions screen
 * loading the asset page given in its "page" extra.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AboutAndInstructionsTest {
    /** The about page names the installed version. */
    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The whole text is compared, so the wording, app name and version must all match.
        assertEquals("LiveGPSTracker, version 1.0", ((TextView) about.findViewById(R.id.about_text1)).getText().toString());
    }

    /** An instruction page opens from the app's assets. */
    @Test
    public void instructionPageIsShown() throws Exception {
        // The asset file name comes from a string resource, so the test follows whichever page
        // that resource names.
        String page = RuntimeEnvironment.getApplication().getString(R.string.intstr_a7_file);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Instructions.class)
                .putExtra("page", "file:///android_asset/" + page);
        Activity_Instructions activity = Robolectric.buildActivity(Activity_Instructions.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview_instr);
        // The URL the WebView last loaded must be exactly the one passed in the extra.
        assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
        // Opening the asset proves the file exists, and available() > 0 shows it is not empty;
        // try-with-resources closes the stream.
        try (InputStream in = activity.getAssets().open(page)) {
            assertEquals(true, in.available() > 0);
        }
    }
}
