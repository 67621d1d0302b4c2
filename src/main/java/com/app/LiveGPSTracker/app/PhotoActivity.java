/*
 * Drives an android.hardware.Camera through the activity life cycle: onResume opens camera 0,
 * onPause releases it, and the preview starts only once both the camera and the preview surface
 * exist, whichever comes first. After a shot is written the camera is released, and the taken flag
 * keeps onResume from opening it again, so the screen then only collects the name and description.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's own camera screen for a photo point: a preview of the back camera, a shutter that
 * writes the JPEG to the path in the "file" extra, and name and description fields. Save returns
 * RESULT_OK with the extras "name" and "desc". Without a usable camera it says so and returns
 * RESULT_CANCELED.
 */
public class PhotoActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "LGTA_PhotoActivity";
    private Camera camera;
    private SurfaceHolder holder;
    private String file;
    private Button shutterButton, saveButton;
    private EditText nameEdit, descEdit;
    /**
     * Set once the JPEG is on disk; from then on the camera is no longer needed.
     */
    private boolean taken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.photo_activity_layout);
        file = getIntent().getStringExtra("file");

        SurfaceView preview = findViewById(R.id.camera_preview);
        shutterButton = findViewById(R.id.shutter_btn);
        saveButton = findViewById(R.id.photo_save_btn);
        nameEdit = findViewById(R.id.photo_name_edit);
        descEdit = findViewById(R.id.photo_desc_edit);
        preview.getHolder().addCallback(this);

        shutterButton.setOnClickListener(v -> takePhoto());
        saveButton.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("name", nameEdit.getText().toString());
            data.putExtra("desc", descEdit.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taken) return;
        try {
            // Camera.open throws a RuntimeException when the camera is held elsewhere or
            // unavailable, and this is handled the same as having no camera.
            camera = Camera.getNumberOfCameras() > 0 ? Camera.open(0) : null;
        } catch (RuntimeException e) {
            Logger.e(TAG, "Camera can't be opened: " + e.getMessage(), true);
            camera = null;
        }
        // Without a camera the screen cannot take a photo, so it closes with RESULT_CANCELED.
        if (camera == null) {
            CustomTools.ShowToast(this, getString(R.string.photo_error_create));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // This may do nothing yet if the surface has not been created; surfaceCreated starts the
        // preview then.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on every pause frees the camera for other apps; onResume opens it again unless
        // a photo was taken.
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        // The camera object is kept; only its preview stops with the surface.
        if (camera != null) camera.stopPreview();
    }

    private void startPreview() {
        if (camera == null || holder == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.e(TAG, "Camera preview failed: " + e.getMessage(), true);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Writes the picture to the requested file; then the shutter gives way to the save button.
     */
    private void takePhoto() {
        if (camera == null) return;
        // Disabled so that a second tap cannot call takePicture while a capture is pending.
        shutterButton.setEnabled(false);
        // The third callback receives the JPEG bytes.
        camera.takePicture(null, null, (data, cam) -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                taken = true;
                releaseCamera();
                shutterButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                Logger.e(TAG, "Photo not written: " + e.getMessage(), true);
                CustomTools.ShowToast(this, getString(R.string.photo_error_create));
                shutterButton.setEnabled(true);
                // The camera stops its preview after takePicture, so the preview is restarted for
                // another try.
                cam.startPreview();
            }
        });
    }
}
