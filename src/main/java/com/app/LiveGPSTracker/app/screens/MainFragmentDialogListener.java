/*
 * Dialog click listener that holds a MainFragment reference; its onClick takes no action for any
 * button index.
 */
package com.app.LiveGPSTracker.app.screens;

import android.content.DialogInterface;

class MainFragmentDialogListener implements DialogInterface.OnClickListener {
    final MainFragment fragment;

    MainFragmentDialogListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
