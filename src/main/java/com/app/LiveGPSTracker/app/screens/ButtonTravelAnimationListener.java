/*
 * Makes the fragment's buttonTravelLayout visible when the animation it listens to ends, so the
 * layout appears only after the animation completes; start and repeat events are ignored.
 */
package com.app.LiveGPSTracker.app.screens;

import android.view.View;
import android.view.animation.Animation;

class ButtonTravelAnimationListener implements Animation.AnimationListener {
    final MainFragment fragment;

    ButtonTravelAnimationListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.buttonTravelLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
