/*
 * onCreateView gathers the points of the chosen days from the app's TravelManager and hands them
 * to the ChartView. It also wires two callbacks back to the MapFragment found in the same
 * activity. ChartView keeps the points, the two series flags and a cursor index; a touch sets the
 * cursor, redraws and reports the point under it, which the fragment turns into a map marker. The
 * isSpeed and isHeight getters reflect the arguments once the view exists and are true before
 * that. Without arguments or a TravelManager, the chart gets an empty list and draws nothing.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Chart of the speed and/or the height of the chosen days of a trip, shown by MapFragment in its
 * chart panel. Arguments: "id" (trip), "days" (JSON set of day indices, index k is day
 * childCode - k), "speed", "height". Touching the chart puts the map's chart marker on the point
 * under the finger; the close button removes the marker and the chart.
 */
public class ChartFragment extends Fragment {

    private boolean isSpeed = true;
    private boolean isHeight = true;

    public boolean isSpeed() {
        return isSpeed;
    }

    public boolean isHeight() {
        return isHeight;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_fragment_layout, container, false);
        ArrayList<TravelManager.TravelPoint> points = new ArrayList<>();
        Bundle args = getArguments();
        TravelManager travelManager = App_Application.getInstance().getTravelManager();
        // TravelManager is null without the storage permission, and the chart then stays empty.
        if (args != null && travelManager != null) {
            isSpeed = args.getBoolean("speed", true);
            isHeight = args.getBoolean("height", true);
            int id = args.getInt("id");
            // Gson gives null when the days argument is missing, which is checked below.
            TreeSet<Integer> days = new Gson().fromJson(args.getString("days"), new TypeToken<TreeSet<Integer>>(){}.getType());
            int childCode = travelManager.getChildCodeById(id);
            // The highest index is the oldest day, so the days follow each other in time.
            if (days != null) {
                // Example: with childCode 10 and days {0, 2}, day 8 is read first, then day 10.
                for (int k : days.descendingSet()) {
                    for (TravelManager.TravelPoint p : travelManager.getTrackById(id, childCode - k)) {
                        // Only points of type 0 are charted.
                        if (p.getPointType() == 0)
                            points.add(p);
                    }
                }
            }
        }
        ChartView chart = view.findViewById(R.id.chart);
        chart.setData(points, isSpeed, isHeight);
        // Moves the map's chart marker to each touched point; nothing happens when no MapFragment
        // is attached.
        chart.setOnPointListener(p -> {
            MapFragment map = getMapFragment();
            if (map != null)
                map.setMapPoint(p.getLatitude(), p.getLongitude());
        });
        view.findViewById(R.id.close_chart).setOnClickListener(v -> {
            MapFragment map = getMapFragment();
            if (map != null) {
                // Removes the marker before the panel closes, so no marker is left without its
                // chart.
                map.hideMarker();
                map.closeChart();
            }
        });
        return view;
    }

    /**
     * Returns the first MapFragment among the activity's fragments, or null once this fragment is
     * detached.
     */
    private MapFragment getMapFragment() {
        if (getActivity() == null)
            return null;
        for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof MapFragment)
                return (MapFragment) f;
        }
        return null;
    }

    public interface OnPointListener {
        void onPoint(TravelManager.TravelPoint point);
    }

    /**
     * Draws the speed (km/h) and the height (m) of the points against their order, each scaled
     * to the view's height, with the maximum values written in the series' colours.
     */
    public static class ChartView extends View {
        private static final int SPEED_COLOR = Color.RED;
        private static final int HEIGHT_COLOR = Color.BLUE;
        private ArrayList<TravelManager.TravelPoint> points = new ArrayList<>();
        private boolean speed, height;
        /**
         * Index into points of the touched point, or -1 while no point is touched.
         */
        private int cursor = -1;
        private OnPointListener listener;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public ChartView(Context context, android.util.AttributeSet attrs) {
            super(context, attrs);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        }

        public void setData(ArrayList<TravelManager.TravelPoint> points, boolean speed, boolean height) {
            this.points = points;
            this.speed = speed;
            this.height = height;
            // Resets the cursor because an old index may lie past the end of the new list.
            cursor = -1;
            invalidate();
        }

        public void setOnPointListener(OnPointListener listener) {
            this.listener = listener;
        }

        private static double value(TravelManager.TravelPoint p, boolean isSpeed) {
            // Multiplying the speed by 3.6 turns metres per second into km/h, so 10 gives 36.
            return isSpeed ? p.getSpeed() * 3.6 : p.getAltitude();
        }

        private float x(int i) {
            // A single point is drawn in the middle; otherwise the points spread evenly from 0 to
            // width-1, so width 101 and 3 points give x 0, 50 and 100.
            return points.size() < 2 ? getWidth() / 2f : i * (getWidth() - 1f) / (points.size() - 1);
        }

        private void drawSeries(Canvas canvas, boolean isSpeed, int color, float textY) {
            // Each series gets its own min and max, so speed and height are scaled independently.
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (TravelManager.TravelPoint p : points) {
                min = Math.min(min, value(p, isSpeed));
                max = Math.max(max, value(p, isSpeed));
            }
            // Leaves room for two label lines above the curves and keeps 4 more pixels free at the
            // bottom.
            float top = textPaint.getTextSize() * 2.5f;
            float h = getHeight() - top - 4;
            // A flat series would divide by zero; a range of 1 puts all its points on the bottom
            // line.
            double range = max - min == 0 ? 1 : max - min;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                // The minimum maps to top+h and the maximum to top; for example, min 0, max 20 and
                // value 10 give top + h/2.
                float y = top + (float) (h - (value(points.get(i), isSpeed) - min) / range * h);
                if (i == 0)
                    path.moveTo(x(i), y);
                else
                    path.lineTo(x(i), y);
            }
            linePaint.setColor(color);
            canvas.drawPath(path, linePaint);
            textPaint.setColor(color);
            String label = getContext().getString(isSpeed ? R.string.speed_label : R.string.alt_label) + ": "
                    + String.format("%.1f", min) + " - " + String.format("%.1f", max) + " "
                    + getContext().getString(isSpeed ? R.string.speed_vlt_text : R.string.alt_vlt_text);
            // While a point is touched, its value is added to the label in brackets.
            if (cursor >= 0)
                label += "  (" + String.format("%.1f", value(points.get(cursor), isSpeed)) + ")";
            canvas.drawText(label, 4, textY, textPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Without points there is nothing to scale against.
            if (points.isEmpty())
                return;
            float line = textPaint.getTextSize();
            if (speed)
                drawSeries(canvas, true, SPEED_COLOR, line);
            // The height label moves to a second line only when the speed label takes the first.
            if (height)
                drawSeries(canvas, false, HEIGHT_COLOR, speed ? line * 2.2f : line);
            // Draws a vertical line at the touched point, over both series.
            if (cursor >= 0) {
                linePaint.setColor(Color.DKGRAY);
                canvas.drawLine(x(cursor), 0, x(cursor), getHeight(), linePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false when there are no points or no width ignores the gesture.
            if (points.isEmpty() || getWidth() == 0)
                return false;
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Maps the finger's x to the nearest point index: width 200, 5 points and x 120
                // give 2.4, which rounds to 2.
                int i = Math.round(event.getX() / getWidth() * (points.size() - 1));
                // Clamped because the finger may leave the view during a move.
                cursor = Math.max(0, Math.min(points.size() - 1, i));
                invalidate();
                if (listener != null)
                    listener.onPoint(points.get(cursor));
            }
            // Returning true on ACTION_DOWN keeps the following move events coming to this view.
            return true;
        }
    }
}
