/*
 * Handles the end of the begin-travel animation: it hides beginTravelLayout, re-enables
 * beginTravelButton and then calls the fragment's start(). As a result, start runs only after the
 * animation finishes; the start and repeat callbacks are empty.
 */
package com.app.LiveGPSTracker.app.screens;

import android.view.View;
import android.view.animation.Animation;

class BeginTravelAnimationListener implements Animation.AnimationListener {
    final MainFragment fragment;

    BeginTravelAnimationListener(MainFragment fragm) {
        this.fragment = fragm;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.beginTravelLayout.setVisibility(View.INVISIBLE);
        fragment.beginTravelButton.setEnabled(true);
        fragment.start();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
