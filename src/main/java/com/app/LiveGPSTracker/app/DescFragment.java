package com.app.LiveGPSTracker.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;

/**
 * Description tab of PointActivity: shows the selected point's description and saves an edited
 * one into the local database.
 */
public class DescFragment extends Fragment {
    private EditText descEdit;

    public static DescFragment newInstance() {
        return new DescFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.desc_fragment_layout, container, false);
        descEdit = view.findViewById(R.id.desc_edit);
        Button saveButton = view.findViewById(R.id.desc_save_btn);

        final PointActivity activity = (PointActivity) getActivity();
        if (activity.getPoint() != null) descEdit.setText(activity.getPoint().getDescPoint());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.getPoint() == null || activity.getTravelManager() == null) return;
                activity.getPoint().setDescPoint(descEdit.getText().toString());
                activity.getTravelManager().updateLocalPoint(activity.getPoint(), activity.getId());
                CustomTools.ShowToast(activity, getString(R.string.point_desc_saved));
            }
        });
        return view;
    }

    /**
     * Shows the description of the point that became current; before the view exists the text is
     * taken from the activity in onCreateView.
     */
    public void setDescEdit(String desc) {
        if (descEdit != null) descEdit.setText(desc);
    }
}
