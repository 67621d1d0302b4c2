/*
 * Runs a runtime-permission request in an activity of its own, so Activity and Fragment callers
 * both get the outcome in onActivityResult. Every static helper builds the same Intent carrying
 * the permission array. onCreate skips the system dialog when the array is null or each permission
 * already passes CustomTools.check_permission, and otherwise asks once. onRequestPermissionsResult
 * turns the grant results into the activity result and finishes.
 */
package com.app.lgt.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lib.customtools.CustomTools;

/**
 * Asks the system for the given runtime permissions and returns RESULT_OK when all of them are
 * granted (RESULT_CANCELED otherwise). The caller checks the permissions again in its
 * onActivityResult and goes on with the action that asked for them.
 */
public class PermissionActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * Only one request is ever sent, so onRequestPermissionsResult doesn't check this code.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    public static void startForResult(Activity activity, String[] permissions, int requestCode) {
        activity.startActivityForResult(intent(activity, permissions), requestCode);
    }

    public static void startForResult(Fragment fragment, String[] permissions, int requestCode) {
        fragment.startActivityForResult(intent(fragment.requireContext(), permissions), requestCode);
    }

    /**
     * Starts without a result: the caller gets the system prompt but no answer.
     */
    public static void start(Activity activity, String[] permissions) {
        activity.startActivity(intent(activity, permissions));
    }

    private static Intent intent(Context context, String[] permissions) {
        return new Intent(context, PermissionActivity.class).putExtra(EXTRA_PERMISSIONS, permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // A null array counts as nothing to ask, so it also ends with RESULT_OK.
        if (permissions == null || allGranted(permissions)) {
            setResult(RESULT_OK);
            finish();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, which the system gives when the request is interrupted, counts as
        // refused. Otherwise one denial anywhere refuses: {GRANTED, DENIED} gives RESULT_CANCELED.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (!CustomTools.check_permission(this, permission)) return false;
        }
        return true;
    }
}
