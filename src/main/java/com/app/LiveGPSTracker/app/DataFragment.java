package com.app.LiveGPSTracker.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Headless fragment that PointActivity keeps across its re-creation (tag "data"); it holds the
 * point that was selected when the activity went away.
 */
public class DataFragment extends Fragment {
    private TravelManager.TravelPoint data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public TravelManager.TravelPoint getData() {
        return data;
    }

    public void setData(TravelManager.TravelPoint data) {
        this.data = data;
    }
}
