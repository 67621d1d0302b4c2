package org.osmdroid.bonuspack.clustering;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

/**
 * Stand-in for osmbonuspack's StaticCluster: a group of markers drawn as one, at the position of
 * its first marker.
 */
public class StaticCluster {
    protected final ArrayList<Marker> mItems = new ArrayList<>();
    protected GeoPoint mCenter;

    public StaticCluster(GeoPoint center) {
        mCenter = center;
    }

    public boolean add(Marker t) {
        return mItems.add(t);
    }

    public int getSize() {
        return mItems.size();
    }

    public Marker getItem(int index) {
        return mItems.get(index);
    }

    public GeoPoint getPosition() {
        return mCenter;
    }
}
