/*
 * Shows the statistics of one trip, named by the "id" and "name" arguments. The view is inflated
 * once, and the observers of the activity-scoped StatModel fill its text fields from four streams:
 * trip info, speed and altitude indicators, point counts, and send counts. onResume asks the model
 * to reload the trip, so the fields refresh each time the page comes back. Sharing builds plain
 * text from whatever the fields show at that moment. Sharing and the trip-folder panel both first
 * need the external storage write permission, and without it they start PermissionActivity
 * instead.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.filemanager.FileManager;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.app.lgt.permissions.PermissionActivity;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

/**
 * Statistics page of a trip (args "name" and "id"): the figures StatModel loads for the trip,
 * sharing them as text, and the trip's folder in a file manager panel.
 */
public class StatFragment extends Fragment {

    /**
     * Tag under which the FileManager child fragment is added, so hideFileManager can find it
     * again.
     */
    private static final String FILE_MANAGER_TAG = "filemanager";
    /**
     * Assigned in onCreateView, so it is null before the view exists.
     */
    public View shareButton;
    /**
     * -1 means no trip id was passed; onResume and showFileManager then do nothing for the trip.
     */
    private int id = -1;
    private String name = "";
    private StatModel statModel;
    private View mView;
    private View fileManagerView;
    private TextView noTrackText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.stat_fragment_layout, container, false);
        // Missing arguments keep the defaults -1 and "", so the page shows an empty name and loads
        // nothing.
        if (getArguments() != null) {
            id = getArguments().getInt("id", -1);
            name = getArguments().getString("name", "");
        }
        ((TextView) mView.findViewById(R.id.stat_name)).setText(name);
        fileManagerView = mView.findViewById(R.id.stat_file_manager);
        noTrackText = mView.findViewById(R.id.stat_no_track);
        // The tap loads the trip's track only when the activity's TravelManager knows the trip id.
        // The single trip is wrapped in a list because loadTrack takes a list.
        noTrackText.setOnClickListener(v -> {
            TravelManager travelManager = ((LiveGPSTracker) requireActivity()).getTravelManager();
            if (travelManager != null && travelManager.getTravelById(id) != null) {
                ArrayList<TravelManager.Travel> list = new ArrayList<>();
                list.add(travelManager.getTravelById(id));
                // statModel is assigned further down in this method, but this lambda runs only on
                // a later tap, so it is set by then.
                statModel.loadTrack(list, travelManager);
                // The notice hides as soon as the load is asked for, not when it ends.
                noTrackText.setVisibility(View.GONE);
            }
        });
        mView.findViewById(R.id.stat_files_button).setOnClickListener(v -> showFileManager());
        shareButton = mView.findViewById(R.id.stat_share_button);
        // Without the write permission a tap only asks for it, under
        // MainFragment.FILE_OPEN_REQUEST; the text is shared only when the permission is already
        // held.
        shareButton.setOnClickListener(v -> {
            if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                PermissionActivity.startForResult(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.FILE_OPEN_REQUEST);
            else
                shareStatistics();
        });

        // Scoped to the activity, so the same model and its data are shared with the activity's
        // other users. The observers are bound to the view lifecycle, so they stop when the view
        // is destroyed.
        statModel = new ViewModelProvider(requireActivity()).get(StatModel.class);
        statModel.getStatInfoData().observe(getViewLifecycleOwner(), info -> {
            // A null value leaves the fields as they are.
            if (info == null) return;
            // Dates are in seconds, which getNormalDate expects; 0 means unknown and shows "-".
            setText(R.id.stat_created, info.getCreatedDate() > 0 ? TravelManager.getNormalDate(info.getCreatedDate()) : "-");
            // The finish date is shown only for a finished trip (active 1) that has one.
            setText(R.id.stat_finished, info.getActive() == 1 && info.getFinishedDate() > 0 ? TravelManager.getNormalDate(info.getFinishedDate()) : "-");
            // Metres to kilometres with two decimals: 12345 m gives "12.35". The decimal separator
            // follows the device locale.
            setText(R.id.stat_distance, String.format("%.2f", info.getDistanceWay() / 1000f));
            // Seconds are rounded to whole minutes, then split into hours and minutes: 5430 s
            // gives 90.5, rounded to 91, shown as "01:31".
            int minutes = Math.round(info.getTimeWay() / 60f);
            setText(R.id.stat_time, String.format("%02d:%02d", minutes / 60, minutes % 60));
        });
        statModel.getIndicatorData().observe(getViewLifecycleOwner(), indicator -> {
            if (indicator == null) return;
            // Speeds already come in km/h.
            setText(R.id.stat_speed_max, String.format("%.1f", indicator.getMaxSpeed()));
            setText(R.id.stat_speed_avg, String.format("%.1f", indicator.getAvgSpeed()));
            // Altitudes are rounded to whole metres.
            setText(R.id.stat_alt_max, String.valueOf(Math.round(indicator.getMaxAltitude())));
            setText(R.id.stat_alt_min, String.valueOf(Math.round(indicator.getMinAltitude())));
        });
        statModel.getPointsCounterData().observe(getViewLifecycleOwner(), counter -> {
            if (counter == null) return;
            // Shown in the order track / time / text / photo.
            setText(R.id.stat_points, counter.getTrackPoints() + " / " + counter.getTimePoints() + " / "
                    + counter.getTextPoints() + " / " + counter.getPhotoPoints());
        });
        statModel.getSendInfoData().observe(getViewLifecycleOwner(), info -> {
            if (info == null) return;
            // The middle figure of each line counts time and text points together.
            setText(R.id.stat_sent, info.getSendPoint() + " / " + info.getSendTextPoint() + " / " + info.getSendPhotoPoint());
            setText(R.id.stat_not_sent, info.getNoSendPoint() + " / " + info.getNoSendTextPoint() + " / " + info.getNoSendPhotoPoint());
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the page shows the figures of its own trip, also after recording went on elsewhere
        if (id != -1) statModel.loadTravelStat(id);
    }

    /**
     * Looks the view up in mView on each call, so it works only after onCreateView.
     */
    private void setText(int viewId, String text) {
        ((TextView) mView.findViewById(viewId)).setText(text);
    }

    /** Shows that the server holds the track of this trip; a tap on the notice loads it. */
    public void setNoTrackError() {
        // Does nothing when called before the view was created.
        if (noTrackText != null) noTrackText.setVisibility(View.VISIBLE);
    }

    /** Back: leaves the file manager's selection, else closes its panel; false when it was closed. */
    public boolean hideFileManager() {
        // false tells the caller the panel was not open, so the Back press is still its own to
        // handle.
        if (fileManagerView == null || fileManagerView.getVisibility() != View.VISIBLE) return false;
        Fragment fileManager = getChildFragmentManager().findFragmentByTag(FILE_MANAGER_TAG);
        // When the FileManager clears a selection, that is all this Back does; the panel stays
        // open.
        if (fileManager instanceof FileManager && ((FileManager) fileManager).clearSelected()) return true;
        // commitNow removes the fragment before the panel is hidden.
        if (fileManager != null) getChildFragmentManager().beginTransaction().remove(fileManager).commitNow();
        fileManagerView.setVisibility(View.GONE);
        return true;
    }

    private void showFileManager() {
        // This path asks for the permission under MainFragment.WRITE_REQUEST, not the code used
        // for sharing.
        if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionActivity.startForResult(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.WRITE_REQUEST);
            return;
        }
        TravelManager travelManager = ((LiveGPSTracker) requireActivity()).getTravelManager();
        // No panel is shown without a TravelManager or a trip id.
        if (travelManager == null || id == -1) return;
        fileManagerView.setVisibility(View.VISIBLE);
        // replace with the tag keeps one FileManager in the panel across repeated taps.
        // getTravelPath creates the trip folder when it is missing.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.stat_file_manager, FileManager.newInstance(travelManager.getTravelPath(id)), FILE_MANAGER_TAG)
                .commitNow();
    }

    private void shareStatistics() {
        // Labels and values come from the fields as they are now; the point and send lines are not
        // part of the text.
        String text = name + "\n"
                + line(R.string.stat_created, R.id.stat_created) + line(R.string.stat_finished, R.id.stat_finished)
                + line(R.string.stat_distance, R.id.stat_distance) + line(R.string.stat_time, R.id.stat_time)
                + line(R.string.stat_speed_max, R.id.stat_speed_max) + line(R.string.stat_speed_avg, R.id.stat_speed_avg)
                + line(R.string.stat_alt_max, R.id.stat_alt_max) + line(R.string.stat_alt_min, R.id.stat_alt_min);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the app that receives the text.
        startActivity(Intent.createChooser(intent, getString(R.string.share_content_description)));
    }

    private String line(int label, int viewId) {
        // One "label value" line, ending in a newline.
        return getString(label) + " " + ((TextView) mView.findViewById(viewId)).getText() + "\n";
    }
}
