/*
 * Drives a fresh install through its first launch and checks where it lands. startAsNewUser finds
 * the launcher activity, then answers each activity the main screen starts for a result, in order:
 * two FirstRunActivity screens, then a PermissionActivity. For each one it builds that activity,
 * acts on it and hands its result back to the main activity. screenshot renders the laid-out
 * window to a PNG. The two tests share startAsNewUser and differ only in whether the storage
 * request is granted. The steps must follow the order in which the app starts its screens, because
 * each step reads the next started-for-result intent.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.app.lgt.permissions.FirstRunActivity;
import com.app.lgt.permissions.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start as a new user has it: the launcher activity of the manifest, the first-run
 * screen, the privacy policy and the storage permission, then the main screen with its trip
 * drawer and pages. It saves a screenshot of that screen: target/screenshots/main_screen.png
 * (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveGPSTrackerStartTest {

    /** Starts the launcher activity and answers the first-run chain; returns the main screen. WorkManager is the app's own. */
    static LiveGPSTracker startAsNewUser(boolean allowStorage) throws Exception {
        // Must run before the activity is built. It clears the view-model factory and the default
        // WorkManager left from an earlier test in this process, and it starts the stub server.
        MainScreens.newUser(false);
        Application app = RuntimeEnvironment.getApplication();
        // The launcher comes from the manifest rather than a named class, so the test follows
        // whatever activity the manifest declares for launch.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume. The cast requires the launcher to be
        // LiveGPSTracker itself; any other class fails here.
        LiveGPSTracker main = (LiveGPSTracker) Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowActivity shadow = shadowOf(main);

        // what the app does, then "Next"; the privacy policy: "Accept"
        for (int step = 0; step < 2; step++) {
            // Both first-run screens are the same activity class, so only the order of the passes
            // tells them apart.
            ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
            assertEquals(FirstRunActivity.class.getName(), screen.intent.getComponent().getClassName());
            FirstRunActivity first = Robolectric.buildActivity(FirstRunActivity.class, screen.intent).setup().get();
            first.findViewById(R.id.first_run_button).performClick();
            // Returning the result code and data to the main activity is what makes it move on to
            // the next screen; without it the chain stalls.
            shadow.receiveResult(screen.intent, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
        }

        // the storage permission: the system asks, the user allows (or denies)
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), ask.intent.getComponent().getClassName());
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask.intent).setup().get();
        // The test grants exactly the permissions the activity requested rather than a fixed list,
        // so the grant follows whatever the app asks for.
        String[] asked = shadowOf(permission).getLastRequestedPermission().requestedPermissions;
        if (allowStorage) {
            shadowOf(app).grantPermissions(asked);
            // In the allowed case, location and camera are granted alongside storage, giving the
            // same three permissions that returningUser sets.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        }
        int[] granted = new int[asked.length];
        // There is one result per requested permission, and all are the same: two requested
        // permissions give {GRANTED, GRANTED}, or both DENIED.
        java.util.Arrays.fill(granted, allowStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Robolectric records the request but shows no system dialog, so the callback is called by
        // hand with the recorded request code.
        permission.onRequestPermissionsResult(shadowOf(permission).getLastRequestedPermission().requestCode, asked, granted);
        shadow.receiveResult(ask.intent, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());
        // Runs the posted main-looper work so the main screen finishes reacting to the last result
        // before the tests inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Renders offscreen at a fixed 480x800: measure with EXACTLY specs, lay out, draw into an ARGB
     * bitmap, and write a PNG, creating the folder if needed. The quality argument is ignored for
     * PNG. The class's NATIVE graphics mode is what makes the pixels real.
     */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /**
     * With everything allowed, the policy is recorded and the pager has four pages, opening on
     * index 1. The trip list has an adapter, and a PNG over 1000 bytes rules out a near-empty
     * screenshot.
     */
    @Test
    public void firstRunChainOpensTheMainScreenWithItsDrawerAndPages() throws Exception {
        LiveGPSTracker main = startAsNewUser(true);

        assertTrue(Commons.isPolicy(main));
        assertNotNull(main.getTravelManager());
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(main.findViewById(R.id.begin_travel));
        RecyclerView trips = main.findViewById(R.id.travel_list);
        assertNotNull(trips.getAdapter());
        assertTrue(screenshot(main, "main_screen").length() > 1000);
    }

    /**
     * With storage denied, the trip header shows the two travel_epsent strings. The final check
     * reads the next started-for-result intent, so it passes only if the click on the days view
     * itself started PermissionActivity with request 1001.
     */
    @Test
    public void withoutTheStoragePermissionTheMainScreenAsksForItAgain() throws Exception {
        LiveGPSTracker main = startAsNewUser(false);

        assertEquals(main.getString(R.string.travel_epsent), ((TextView) main.findViewById(R.id.tbl_groupname)).getText().toString());
        TextView days = main.findViewById(R.id.tbl_days);
        assertEquals(main.getString(R.string.travel_epsent2), days.getText().toString());
        days.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(1001, ask.requestCode);
    }
}
