package com.app.LiveGPSTracker.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * One full-screen page of SliderActivity: the photo at the given path ("" when the file is
 * missing shows the no-image placeholder).
 */
public class PhotoFragment extends Fragment {

    public static PhotoFragment newInstance(String path, int pos, int total) {
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("pos", pos);
        args.putInt("total", total);
        PhotoFragment f = new PhotoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_fragment_layout, container, false);
        ImageView image = view.findViewById(R.id.photo_image);
        String path = getArguments().getString("path", "");
        image.setContentDescription(getArguments().getInt("pos") + "/" + getArguments().getInt("total"));
        if (path.length() != 0) {
            // A rotated photo keeps its name, so the caches are bypassed as in PointActivity.
            Glide.with(this).load(new File(path)).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).placeholder(R.drawable.ic_noimage).fitCenter().into(image);
        }
        return view;
    }
}
