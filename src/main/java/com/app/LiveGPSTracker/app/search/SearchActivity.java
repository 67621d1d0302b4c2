/*
 * Lets the user mark a rectangle on an osmdroid map and shows the current trip's points inside it
 * as clickable markers. onCreate builds the map, links the drawing surface to it and centres the
 * map on the trip's first point. The draw button shows the surface with the previous zone and
 * enables search. search() turns the drawing into the shared zone polygon and replaces the last
 * results with new markers; each marker opens PointActivity with its point as JSON. The zone and
 * the found list outlive each search, so the old markers can be taken off the map.
 */
package com.app.LiveGPSTracker.app.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Activity_Map;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.MapFragment;
import com.app.LiveGPSTracker.app.PointActivity;
import com.app.LiveGPSTracker.app.TravelManager;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

/**
 * Search in a zone: the user draws a rectangle over the map of the current trip
 * (CustomPaintingSurface) and gets the trip's points that lie in it as markers; a marker opens
 * the point's page.
 */
public class SearchActivity extends AppCompatActivity {

    private MapView mapView;
    private CustomPaintingSurface surface;
    private Button searchButton;
    private TextView resultText;
    /**
     * Added to the map on the first search and kept there; later searches reuse this same polygon.
     */
    private final Polygon zone = new Polygon();
    /**
     * Markers of the last search, kept so the next search removes exactly these from the overlays.
     */
    private final ArrayList<Marker> found = new ArrayList<>();
    private TravelManager travelManager;
    private TravelManager.Travel travel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.search_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.search_title);
        setSupportActionBar(toolbar);

        mapView = new MapView(this);
        Activity_Map.setMapLayer(this, mapView);
        mapView.setMultiTouchControls(true);
        ((FrameLayout) findViewById(R.id.map_container)).addView(mapView);
        mapView.getController().setZoom(14d);
        // Fixed starting centre, kept only when there is no current trip or the trip has no
        // points.
        mapView.getController().setCenter(new GeoPoint(55.75222, 37.61714));

        surface = findViewById(R.id.paint_surface);
        surface.init(mapView);
        resultText = findViewById(R.id.result_text);
        // Runs as the rectangle changes and shows its width and height as worked out by the
        // surface.
        surface.setOnResizeListener((top, left, bottom, right, finish) -> {
            surface.updateDistance();
            resultText.setText(getString(R.string.search_zone_size, surface.getDistW(), surface.getDistH()));
        });

        travelManager = App_Application.getInstance().getTravelManager();
        // travel stays null when there is no manager or no current trip; search then only shows a
        // toast.
        if (travelManager != null)
            travel = travelManager.getCurrentTravel();
        if (travel != null) {
            ArrayList<TravelManager.TravelPoint> points = travelManager.getPointsById(travel.getId());
            if (points.size() != 0) {
                GeoPoint center = new GeoPoint(points.get(0).getLatitude(), points.get(0).getLongitude());
                mapView.getController().setCenter(center);
            }
        }

        searchButton = findViewById(R.id.search_button);
        findViewById(R.id.draw_button).setOnClickListener(v -> {
            // The zone found last is offered again for editing.
            surface.setGeoZone(zone);
            surface.setVisibility(View.VISIBLE);
            searchButton.setEnabled(true);
        });
        // Search stays disabled until the draw button shows the surface, so every search follows a
        // drawing step.
        searchButton.setEnabled(false);
        searchButton.setOnClickListener(v -> search());
    }

    /** Takes the drawn rectangle as the zone and shows the trip's points inside it. */
    private void search() {
        // Runs before the zone's points are read below, so the bounds come from the rectangle just
        // drawn.
        surface.setNewZone();
        surface.setVisibility(View.GONE);
        searchButton.setEnabled(false);
        // Removes only the previous results and leaves the zone and the other overlays in place.
        mapView.getOverlays().removeAll(found);
        found.clear();
        // The contains check stops the polygon from being added again on repeated searches.
        if (!mapView.getOverlays().contains(zone))
            mapView.getOverlays().add(zone);
        if (travel == null) {
            CustomTools.ShowToast(this, getString(R.string.travel_epsent1));
            return;
        }
        // The start values are the opposite extremes, so the first corner sets all four bounds.
        // With an empty zone they stay crossed (south 90 above north -90) and no point matches.
        double north = -90, south = 90, east = -180, west = 180;
        for (GeoPoint p : zone.getPoints()) {
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            east = Math.max(east, p.getLongitude());
            west = Math.min(west, p.getLongitude());
        }
        for (final TravelManager.TravelPoint point : travelManager.getPointsById(travel.getId())) {
            // Points on an edge count as inside. Example: bounds of 10..12 latitude and 20..25
            // longitude keep (11, 25) but skip (11, 26), since 26 is past east.
            if (point.getLatitude() < south || point.getLatitude() > north || point.getLongitude() < west || point.getLongitude() > east)
                continue;
            Marker marker = new Marker(mapView);
            marker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            // Type 2 uses the icon chosen for the point, type 3 the photo icon, and any other type
            // the plain point icon.
            int icon = point.getPointType() == 2 ? MapFragment.getIcon(point.getIconPoint())
                    : point.getPointType() == 3 ? R.drawable.map_point_photo : R.drawable.map_point;
            marker.setIcon(getResources().getDrawable(icon));
            marker.setId("point_" + point.getId());
            marker.setTitle(point.getNamePoint());
            marker.setOnMarkerClickListener((m, map) -> {
                Intent intent = new Intent(this, PointActivity.class);
                // A copy without its thumbnail is serialized, so the trip's own point keeps the
                // thumbnail and the image data does not go into the intent.
                TravelManager.TravelPoint pointObj = point.clone();
                pointObj.setThumbnail(null);
                intent.putExtra("point", new Gson().toJson(pointObj));
                intent.putExtra("id", travel.getId());
                startActivity(intent);
                // Returning true consumes the click, so the map skips its default marker handling.
                return true;
            });
            found.add(marker);
        }
        mapView.getOverlays().addAll(found);
        // Redraws so that the removed and added markers show at once.
        mapView.invalidate();
        resultText.setText(getString(R.string.search_found, found.size()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        surface.destroy();
    }
}
