/*
 * Turns an array of JSON strings into icon rows for a list. getView parses the row's entry each
 * time the row is drawn, and the selected code, fixed at construction, decides which row is
 * highlighted.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.LiveGPSTracker.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the point icon chooser: each entry of the array is JSON {"code":n,"drawable":"name"};
 * a row shows that drawable, and the row whose code is the selected one is highlighted.
 */
public class Adapter_PointIcon extends BaseAdapter {

    private final Context context;
    private final String[] icons;
    private final int selectedCode;

    public Adapter_PointIcon(Context context, String[] icons, int selectedCode) {
        this.context = context;
        this.icons = icons;
        this.selectedCode = selectedCode;
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one, and inflates a new one only otherwise.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.point_icon_row, parent, false);
        ImageView image = view.findViewById(R.id.point_icon_image);
        // -1 stays when the JSON is bad, so a broken entry is highlighted only if selectedCode is
        // -1.
        int code = -1;
        try {
            JSONObject json = new JSONObject(icons[position]);
            code = json.getInt("code");
            image.setImageResource(context.getResources().getIdentifier("drawable/" + json.getString("drawable"), null, context.getPackageName()));
        } catch (JSONException e) {
            image.setImageDrawable(null);
        }
        // Colour 0 is transparent; setting a colour on every row clears any highlight a recycled
        // view still carries.
        view.setBackgroundColor(code == selectedCode ? context.getResources().getColor(R.color.colorList) : 0);
        return view;
    }
}
