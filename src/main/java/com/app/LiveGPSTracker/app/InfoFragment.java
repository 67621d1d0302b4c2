/*
 * Shows the stored values of one point as a single formatted text, filled from PointActivity when
 * the view is created and again whenever setParams is called with another point. Numbers are
 * formatted with Locale.US, so the decimal separator is always a dot.
 */
package com.app.LiveGPSTracker.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;

import java.util.Locale;

/**
 * Info tab of PointActivity: date and time, position, altitude, speed, azimuth, battery,
 * accuracy, HDOP and send state of the selected point.
 */
public class InfoFragment extends Fragment {
    private TextView infoText;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_fragment_layout, container, false);
        infoText = view.findViewById(R.id.info_text);
        // The host must be PointActivity, or this cast fails.
        setParams(((PointActivity) getActivity()).getPoint());
        return view;
    }

    public void setParams(TravelManager.TravelPoint point) {
        // Before onCreateView the text view is null, so an early call does nothing.
        if (infoText == null || point == null) return;
        String date = point.getmDate(), time = point.getmTime();
        // Stored yyyyMMdd and HHmmss strings get separators, for example time 093015 becomes
        // 09:30:15; shorter strings are shown as stored.
        if (date.length() >= 8 && time.length() >= 6) {
            date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
            time = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
        }
        // Speed is stored in m/s and shown in km/h.
        infoText.setText(getString(R.string.point_info_text, date + " " + time,
                String.format(Locale.US, "%.6f, %.6f", point.getLatitude(), point.getLongitude()),
                String.format(Locale.US, "%.1f", point.getAltitude()),
                String.format(Locale.US, "%.1f", point.getSpeed() * 3.6),
                point.getAzimuth(), point.getCharge(),
                String.format(Locale.US, "%.1f", point.getAccuracy()),
                String.format(Locale.US, "%.1f", point.getHdop()),
                getString(point.getSendId() == 0 ? R.string.nosend_point : R.string.send_point)));
    }
}
