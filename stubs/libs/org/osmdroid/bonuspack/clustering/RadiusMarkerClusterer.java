package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for osmbonuspack's RadiusMarkerClusterer: an overlay holding markers that are grouped
 * when they lie within a radius (screen pixels) of each other. A group of one is drawn as its
 * marker; a larger group as the cluster icon with the number of markers on it. Groups are
 * recomputed when the zoom level changes or after invalidate().
 */
public class RadiusMarkerClusterer extends Overlay {
    protected final ArrayList<Marker> mItems = new ArrayList<>();
    protected ArrayList<StaticCluster> mClusters = new ArrayList<>();
    protected int mRadius = 100;
    protected Bitmap mClusterIcon;
    protected final Paint mTextPaint;
    private double mLastZoomLevel = -1;

    public RadiusMarkerClusterer(Context ctx) {
        super();
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15 * ctx.getResources().getDisplayMetrics().density);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRadius(int radius) {
        mRadius = radius;
    }

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    public ArrayList<Marker> getItems() {
        return mItems;
    }

    /** The groups are rebuilt on the next draw. */
    public void invalidate() {
        mLastZoomLevel = -1;
    }

    /** Groups the markers: each marker not yet grouped takes every other one within the radius. */
    public ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<>();
        ArrayList<Marker> rest = new ArrayList<>(mItems);
        Projection pj = mapView.getProjection();
        Point p = new Point();
        Point q = new Point();
        while (!rest.isEmpty()) {
            Marker first = rest.remove(0);
            StaticCluster cluster = new StaticCluster(first.getPosition());
            cluster.add(first);
            pj.toPixels(first.getPosition(), p);
            for (Iterator<Marker> it = rest.iterator(); it.hasNext(); ) {
                Marker m = it.next();
                pj.toPixels(m.getPosition(), q);
                if (Math.hypot(q.x - p.x, q.y - p.y) <= mRadius) {
                    cluster.add(m);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow)
            return;
        if (mLastZoomLevel != mapView.getZoomLevelDouble()) {
            mClusters = clusterer(mapView);
            mLastZoomLevel = mapView.getZoomLevelDouble();
        }
        Projection pj = mapView.getProjection();
        Point p = new Point();
        for (StaticCluster cluster : mClusters) {
            if (cluster.getSize() == 1) {
                cluster.getItem(0).draw(canvas, pj);
            } else {
                pj.toPixels(cluster.getPosition(), p);
                if (mClusterIcon != null)
                    canvas.drawBitmap(mClusterIcon, p.x - mClusterIcon.getWidth() / 2f, p.y - mClusterIcon.getHeight() / 2f, null);
                canvas.drawText(String.valueOf(cluster.getSize()), p.x, p.y - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
            }
        }
    }

    /** A tap on a single marker goes to that marker (its click listener). */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            StaticCluster cluster = mClusters.get(i);
            if (cluster.getSize() == 1 && cluster.getItem(0).onSingleTapConfirmed(event, mapView))
                return true;
        }
        return false;
    }
}
