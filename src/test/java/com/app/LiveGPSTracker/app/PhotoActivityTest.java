/*
 * Runs PhotoActivity with the target file path in the "file" extra and checks both outcomes. With
 * a camera, the shutter writes the file and save returns the typed name and description. Without
 * one, the activity cancels as soon as it opens. Whether a camera exists comes only from
 * ShadowCamera's static camera info, which tearDown clears.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.app.LiveGPSTracker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    private ActivityController<PhotoActivity> start(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("file", file.getAbsolutePath());
        // setup takes the activity through create, start and resume, so anything done on opening,
        // such as looking for a camera, has already run when this returns.
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        // Camera info is static shadow state; clearing it keeps the camera added by the first test
        // from reaching the no-camera test.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void shutterWritesThePhotoAndSaveReturnsNameAndDescription() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_1.jpg");
        PhotoActivity activity = start(file).get();

        activity.findViewById(R.id.shutter_btn).performClick();
        // Asserted right after the click, without idling the looper, so the file is on disk once
        // the click returns.
        assertTrue(file.exists());
        ((EditText) activity.findViewById(R.id.photo_name_edit)).setText("Bridge");
        ((EditText) activity.findViewById(R.id.photo_desc_edit)).setText("Old stone bridge");
        activity.findViewById(R.id.photo_save_btn).performClick();

        assertTrue(activity.isFinishing());
        // Save both finishes the activity and sets RESULT_OK with the "name" and "desc" extras
        // read back below.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("Bridge", data.getStringExtra("name"));
        assertEquals("Old stone bridge", data.getStringExtra("desc"));
    }

    @Test
    public void withoutACameraItSaysSoAndCancels() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_2.jpg");
        PhotoActivity activity = start(file).get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.photo_error_create), ShadowToast.getTextOfLatestToast());
        // The whole cancel happens inside setup: the photo_error_create toast, RESULT_CANCELED,
        // and no file written at the given path.
        assertTrue(!file.exists());
    }
}
