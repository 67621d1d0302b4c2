/*
 * Runnable that, when run, closes the LiveGPSTracker navigation drawer at its start edge, which is
 * the left in left-to-right layouts.
 */
package com.app.LiveGPSTracker.app;

import android.view.Gravity;

class CloseDrawerRunnable5 implements Runnable {

    private final LiveGPSTracker activity;

    CloseDrawerRunnable5(LiveGPSTracker activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.drawer.closeDrawer(Gravity.START);
    }
}
