/*
 * Builds an osmdroid map inside the layout's container and centres it on a start point read from
 * the default preferences. It keeps one marker, whose position is the only state that the tap
 * handler and the OK button share. The tap overlay moves the marker, and the OK handler reads the
 * marker back, stores it and ends the activity with a result. The static setMapLayer picks the
 * tile source from preferences and is public, so other screens can give their maps the same layer.
 * The lifecycle overrides pass resume and pause on to the map view.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.io.File;
import java.util.Set;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

/**
 * Picks the place of a point made without a fix: the marker starts at the last saved position
 * and moves where the map is tapped. OK saves it as the last position (lostlat, lostlon,
 * lostsignaltime) and returns the extra point_type it was started with; back returns nothing.
 */
public class Activity_Map extends AppCompatActivity {

    private static final String Tag = "LGT_Activity_Map";
    private MapView mapView;
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.activity_map_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.map_pick_title);
        setSupportActionBar(toolbar);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        mapView = new MapView(this);
        // Chooses the tile source from map_layer_type before the map is added to the screen.
        setMapLayer(this, mapView);
        mapView.setMultiTouchControls(true);
        ((FrameLayout) findViewById(R.id.map_container)).addView(mapView);

        // Fallback centre, kept when no usable last position is stored.
        GeoPoint start = new GeoPoint(55.75222, 37.61714);
        try {
            // A missing or non-numeric stored value throws NumberFormatException, and the empty
            // catch then keeps the fallback.
            double lat = Double.valueOf(settings.getString("lostlat", ""));
            double lon = Double.valueOf(settings.getString("lostlon", ""));
            // A stored 0 in either coordinate counts as no position, so a point exactly on the
            // equator or the prime meridian also falls back.
            if (lat != 0 && lon != 0)
                start = new GeoPoint(lat, lon);
        } catch (NumberFormatException e) {
        }
        mapView.getController().setZoom(16d);
        mapView.getController().setCenter(start);

        marker = new Marker(mapView);
        marker.setPosition(start);
        // The bottom centre of the icon marks the position.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setIcon(getResources().getDrawable(R.drawable.map_point));
        // The events overlay is added before the marker, so the marker is drawn above it.
        mapView.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // A confirmed single tap moves the marker, invalidate redraws it at once, and
                // returning true marks the tap as handled.
                marker.setPosition(p);
                mapView.invalidate();
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        }));
        mapView.getOverlays().add(marker);

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the new position is stored before the result
                // reaches the caller; the time is the moment of picking, not of any fix.
                settings.edit()
                        .putString("lostlat", String.valueOf(marker.getPosition().getLatitude()))
                        .putString("lostlon", String.valueOf(marker.getPosition().getLongitude()))
                        .putLong("lostsignaltime", System.currentTimeMillis())
                        .commit();
                Intent data = new Intent();
                // Returns the caller's point_type extra unchanged, or 0 when the caller sent none.
                data.putExtra("point_type", getIntent().getIntExtra("point_type", 0));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the map view.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Shows the map layer chosen on the map page (pref map_layer_type): an online source, Bing, or
     * the offline .map files of the mapsforge folder.
     */
    public static void setMapLayer(Context context, MapView map) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset means MAP_ONLINE, and any value other than MAP_BING or MAP_OFFLINE goes to setTile
        // as given.
        int layer = settings.getInt("map_layer_type", MapFragment.MAP_ONLINE);
        if (layer == MapFragment.MAP_BING) {
            MapFragment.setBingTile(context, map);
        } else if (layer == MapFragment.MAP_OFFLINE) {
            // Offline maps come from pref_mapsforge_folder, or from the app folder when that pref
            // is unset.
            Set<File> mapFiles = MapFragment.findMapFiles(settings.getString("pref_mapsforge_folder", Commons.getAppPath(context)));
            // With no map files nothing is changed, and the map keeps the tile source it already
            // had.
            if (mapFiles.size() != 0) {
                try {
                    // The mapsforge graphics factory needs the Application object and must exist
                    // before tiles are rendered; the application context is that object.
                    AndroidGraphicFactory.createInstance((android.app.Application) context.getApplicationContext());
                    // All found files become one tile source, rendered with the osmarender theme
                    // from the assets folder mapsforge/.
                    MapsForgeTileSource tileSource = MapsForgeTileSource.createFromFiles(mapFiles.toArray(new File[0]),
                            new AssetsRenderTheme(context.getAssets(), "mapsforge/", "osmarender.xml"), "osmarender.xml");
                    map.setTileProvider(new MapsForgeTileProvider(new SimpleRegisterReceiver(context), tileSource, null));
                } catch (Exception e) {
                    // A failure is only logged, and the map keeps its previous tile source.
                    Logger.e(Tag, "offline map", e, false);
                }
            }
        } else {
            MapFragment.setTile(map, layer);
        }
    }
}
