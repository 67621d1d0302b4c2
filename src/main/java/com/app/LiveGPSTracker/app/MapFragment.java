/*
 * Shows one travel's recorded days on an osmdroid map: each selected day becomes a coloured
 * polyline with an end marker carrying its statistics, and its voice, text and photo points become
 * clustered markers. Every redraw goes through drawPaths, which replaces any running DrawPathTask;
 * the task clears the overlays on the UI thread, loads each selected day in the background and
 * hands each day to drawPath in onPostExecute. Redraws start in onViewCreated, after the day
 * dialog is applied and from the broadcasts the receiver registers for. Shared fields such as
 * childCode, todayCount, selected_devices and the centering flags link these paths. The same
 * fragment also picks the tile source (online, Bing or offline mapsforge files), opens the chart
 * pane and auto-hides the on-map controls.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.images.RoundedCornersTransformation;
import com.app.lgt.settings.Activity_Settings_Map;
import com.app.lgt.settings.SettingsScreen;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.config.Configuration;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * The view and all listeners are built in onCreateView and the first draw starts in onViewCreated.
 * The receiver registered in onCreateView is removed in onDestroy, where any draw still running is
 * cancelled as well.
 */
public class MapFragment
    extends Fragment {

    private final String Tag = "MapFragment";
    private MapView mapView;
    private View mView;
    /**
     * Travel id taken from the "id" argument; it stays 1 when the fragment has no arguments. With
     * -1 the day, chart and point-hiding controls only show a toast, and onViewCreated draws
     * nothing.
     */
    private int id = 1;
    /**
     * Set only when the storage permission check passes in onCreateView. Otherwise it stays null,
     * todayCount and childCode keep their defaults, and the paths that test it load no days.
     */
    private TravelManager travelManager;
    /**
     * Which days are shown, keyed by position. Key 0 is the newest day (day childCode) and key p
     * is day childCode − p, the same order as the day dialog rows and getSelectedDays. Only keys
     * below childCode are ever read.
     */
    private SparseBooleanArray selected_devices = new SparseBooleanArray();
    /**
     * Copy of selected_devices taken when the day dialog opens. The dialog's cancel handler puts
     * it back, because edits in that dialog go straight into selected_devices.
     */
    private SparseBooleanArray tempselected = new SparseBooleanArray();
    /**
     * Reset by each DrawPathTask before loading and set once any selected day has points. It
     * decides whether the no-data text is shown when no GPS service is running.
     */
    private boolean isData = false;
    /**
     * Set in onPostExecute to the colour of the path at list index 1, and only when that path has
     * points.
     */
    private int curTrackColor = Color.RED;

    // Mapview constants
    public final static int MAP_ONLINE = 0;
    public final static int DE_ONLINE = 1;
    public final static int HOT_ONLINE = 2;
    public final static int FR_ONLINE = 3;
    public final static int OTM_ONLINE = 4;
    public final static int CYCL_ONLINE = 5;
    public final static int HYDDA_ONLINE = 6;
    public final static int STAMEN_ONLINE = 7;
    public final static int CARTO_ONLINE = 8;
    /**
     * Layers 0 to 8 are online sources applied through setTile. MAP_BING and MAP_OFFLINE get their
     * own branches in initMap. selectMapLayer stores one of these values under "map_layer_type",
     * and initMap reads it back.
     */
    public final static int MAP_BING = 9;
    /**
     * Offline layer: tiles are rendered from .map files found in the "pref_mapsforge_folder"
     * folder.
     */
    public final static int MAP_OFFLINE = 10;

    /**
     * Twelve track colours, appended in onCreateView. DrawPathTask gives the path at list index k
     * the colour at index k and wraps back to 0 after the twelfth, so path 12 reuses the first
     * colour.
     */
    ArrayList<Integer> colors = new ArrayList<Integer>();

    private MapController mapController;
    /**
     * When true, a finished draw zooms to fit all drawn paths, but only while no GPS service is
     * running. It is saved under "zoom" and set to true each time the day dialog opens.
     */
    private boolean isAutoZoom = true;
    /**
     * End marker of the path drawn last. Paths are drawn oldest day first, so this lands on the
     * newest selected day. The center button, the follow step in onPostExecute and the start/stop
     * icon swap all use it.
     */
    private Marker myLocation;
    private ZoomControls zoomControls;
    private LinearLayout navigation;
    private FrameLayout fml;
    private LinearLayout dayButton;
    private LinearLayout chartButton;

    private FloatingActionButton layerButton;
    private FloatingActionButton centerButton;
    private FloatingActionButton hidePointButton;

    /**
     * Pending auto-hide of the on-map controls, or null when none is scheduled. A lift only
     * schedules a new hide while this is null, and HideControlsTask sets it back to null when it
     * fires.
     */
    private Timer zoom_timer;
    private long timeInt = 0;
    private SharedPreferences settings;
    private TextView noDataText;
    private MyRadiusMarkerClusterer clusterer;
    private ArrayList<TravelManager.TravelPoint> cache = new ArrayList<>();
    /**
     * True while the map-layer dialog should be open. It is saved as "mapview" so that
     * onCreateView reopens the dialog after the fragment is recreated.
     */
    private boolean selectMap = false;
    /**
     * Layer value stored before the last radio-button change. The no-files dialog's cancel handler
     * writes it back, so the map returns to the source it had before.
     */
    private int oldMapLayer = 0;
    /**
     * Request codes checked in onActivityResult. A return from the map settings screen re-runs
     * initMap, and a return from the point screen moves the map to the returned point.
     */
    private int SETTINGS_MAP = 1001;
    private final int POINT_REQUEST = 1002;
    /**
     * One-shot flag. It is set to false after returning from the point screen so the next redraw
     * keeps the map on that point instead of centering or fitting. Whichever redraw path finds it
     * false sets it back to true.
     */
    private boolean isCenterOnPointExit = true;
    /**
     * Blocks a second point screen when a marker is tapped again. It is cleared when POINT_REQUEST
     * returns.
     */
    private boolean isActivityOpen = false;
    /**
     * Tells whether point markers sit in the clusterer (true) or are parked in tempList (false).
     * Saved as "show_points".
     */
    private boolean isShowPoints = true;
    /**
     * Holds point markers while they are hidden. Markers that Glide finishes loading after hiding
     * go here instead of into the clusterer, so showing the points again brings them back as well.
     */
    private ArrayList<Marker> tempList;
    /**
     * Day number from getTodayById. While this travel is recording, the path whose label equals it
     * gets the triangle marker instead of a numbered circle.
     */
    private int todayCount = 1;
    /**
     * Number of days of this travel. selected_devices keys 0 to childCode−1 are valid, and
     * DrawPathTask loads at most this many tracks. It is refreshed from getChildCode while the GPS
     * service runs, otherwise from getChildCodeById.
     */
    private int childCode = 1;
    /**
     * True only when the manager's current travel has this fragment's id. The update and
     * start/stop broadcasts are ignored while it is false.
     */
    private boolean isNeedReload = false;
    /**
     * Time of the last redraw started by an update broadcast. While GPSService runs, it limits
     * such redraws to one every 9 seconds.
     */
    private long lastDrawTime = 0;

    /**
     * Set only if this travel was started when the view was created. drawPath reads it to split
     * tracks at section starts and to find the photo album folder.
     */
    private TravelManager.Travel currentTravel;

    /**
     * Whether the map follows myLocation. A drag of more than 30 px clears it. ReturnToTrackerTask
     * sets it again 20 s after the last lift, and the center button sets it at once.
     */
    private boolean centerOnDevice = true;

    /**
     * Latest draw task. drawPaths cancels it before starting a new one, so only the newest task
     * reaches onPostExecute.
     */
    private DrawPathTask drawPathTask;
    /**
     * Marker placed by setMapPoint. DrawPathTask drops it along with the other overlays before
     * each draw and nulls it, so the next setMapPoint builds a new one.
     */
    private Marker chartMarker;

    //Style params of map icon
    public static String sColor = "#FFFFFF";
    /**
     * Corner, margin, border and colour passed to RoundedCornersTransformation for every photo
     * marker. They are public static, so a change affects every photo load that follows.
     */
    public static int sCorner = 15;
    public static int sMargin = 2;
    public static int sBorder = 10;

    /**
     * Builds the view and its listeners, restores saved state and registers the broadcast
     * receiver; no path is drawn here. settings must be loaded before initMap reads it, and the
     * saved zoom and center are posted so they apply after the default zoom set further down.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_map_layout, container, false);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        noDataText = mView.findViewById(R.id.nodata_text);
        layerButton = mView.findViewById(R.id.layer_button);
        hidePointButton = mView.findViewById(R.id.point_fab);
        dayButton = mView.findViewById(R.id.day_layout);
        chartButton = mView.findViewById(R.id.chart_layout);
        centerButton = mView.findViewById(R.id.center_fab);
        colors.add(Color.parseColor("#ff0303"));
        colors.add(Color.parseColor("#00a517"));
        colors.add(Color.parseColor("#0400c1"));
        colors.add(Color.parseColor("#c100ba"));
        colors.add(Color.parseColor("#00a1a8"));
        colors.add(Color.parseColor("#b1b300"));
        colors.add(Color.parseColor("#a98a32"));
        colors.add(Color.parseColor("#000000"));
        colors.add(Color.parseColor("#5ea3d5"));
        colors.add(Color.parseColor("#f709a6"));
        colors.add(Color.parseColor("#c1281f"));
        colors.add(Color.parseColor("#36f900"));

        navigation = mView.findViewById(R.id.navigation);

        dayButton.setOnClickListener(buttonsClickListener);
        chartButton.setOnClickListener(buttonsClickListener);

        // Without the storage permission travelManager stays null, so todayCount, childCode and
        // currentTravel keep their defaults and nothing is loaded.
        if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            travelManager = App_Application.getInstance().getTravelManager();

        // The "id" argument picks the travel to display; without arguments id keeps its default of
        // 1.
        Bundle bundle = getArguments();
        if (bundle != null)
            id = bundle.getInt("id");

        if (travelManager != null) {
            todayCount = travelManager.getTodayById(id);
            childCode = travelManager.getChildCodeById(id);
        }

        // Redraws driven by broadcasts only happen when this fragment shows the manager's current
        // travel.
        if (travelManager != null && travelManager.getCurrentTravel() != null && travelManager.getCurrentTravel().getId() == id)
            isNeedReload = true;

        // If that travel is also started, a "write_cache_travel" broadcast is sent before anything
        // is drawn. currentTravel is kept for section splitting and photo lookup in drawPath.
        if (travelManager != null && travelManager.getCurrentTravel() != null && travelManager.getCurrentTravel().getId() == id && travelManager.isTravelStarted()) {
            getActivity().sendBroadcast(new Intent("write_cache_travel"));
            currentTravel = travelManager.getTravelById(id);
        }

        // The default selection is key 0, the newest day. A saved state replaces the whole array
        // below.
        selected_devices.append(0, true);
        if (savedInstanceState != null) {
            // The saved selection arrives as a JSON set of keys. Only keys below the travel's day
            // count are kept: with 3 days, {0, 5} restores just key 0. A missing or empty set
            // leaves nothing selected, and the update broadcast later selects key 0 again.
            Set<Integer> selected = new Gson().fromJson(savedInstanceState.getString("selected"), new TypeToken<Set<Integer>>(){}.getType());
            selected_devices = new SparseBooleanArray();
            if (selected != null && selected.size() != 0) {
                if (travelManager != null) {
                    for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                        if (selected.contains(i))
                            selected_devices.append(i, true);
                    }
                }
            }
            // These flags are read back under the same keys that onSaveInstanceState writes.
            isAutoZoom = savedInstanceState.getBoolean("zoom");
            selectMap = savedInstanceState.getBoolean("mapview");
            isShowPoints = savedInstanceState.getBoolean("show_points");
            dateChanged = savedInstanceState.getBoolean("date");

        }

        // The button icon has to match the restored isShowPoints, since the click handler toggles
        // from that value.
        if (isShowPoints)
            hidePointButton.setImageResource(R.drawable.ic_point_show);
        else
            hidePointButton.setImageResource(R.drawable.ic_point_hide);

        settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The MapView is created in code and added to this container only after its overlays and
        // listeners are set up.
        FrameLayout layout = mView.findViewById(R.id.map_view);
        mapView = new MapView(getContext());
        // initMap needs settings, so the preference read above has to come first.
        initMap();
        zoomControls = mView.findViewById(R.id.zoomcontrols);
        // The controls start hidden. A touch shows them, and HideControlsTask hides them 5 s after
        // the first lift that follows a touch.
        zoomControls.setVisibility(View.GONE);
        navigation.setVisibility(View.INVISIBLE);
        layerButton.setVisibility(View.INVISIBLE);
        hidePointButton.setVisibility(View.GONE);
        centerButton.setVisibility(View.GONE);

        // Zooms to 16, moves to myLocation and turns following back on. With no marker yet it
        // falls back to setMapCenter. The work is posted to the map view's message queue.
        centerButton.setOnClickListener(v -> {
            if (myLocation != null) {
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapController.zoomTo(16);
                        mapController.animateTo(myLocation.getPosition());
                        mapController.setCenter(myLocation.getPosition());
                        centerOnDevice = true;

                    }
                });
            } else
                setMapCenter();
        });

        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.zoomIn();
            }
        });

        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.zoomOut();
            }
        });

        fml = mView.findViewById(R.id.chart_view);
        // The chart pane takes a third of the longer screen side: its height in portrait, its
        // width in landscape. For example, 1080×2340 gives a pane 780 px high.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams params = fml.getLayoutParams();
        if (height > width)
            params.height = height / 3;
        else
            params.width = width / 3;
        fml.setLayoutParams(params);

        // DrawPathTask keeps only ScaleBarOverlay instances when it clears the map, so this bar
        // survives every redraw.
        final ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setLineWidth(1);
        scaleBarOverlay.setTextSize(11f);
        mapView.getOverlays().add(scaleBarOverlay);
        mapController = (MapController)mapView.getController();

        // Shows the controls on touch and, on release, schedules their hiding and the return to
        // following. Returning mapView.onTouchEvent keeps panning and pinch zoom working.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                  switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A new touch cancels the pending hide, so the controls stay up while the
                        // map is being used.
                        if (zoom_timer != null) {
                            zoom_timer.cancel();
                            zoom_timer = null;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                zoomControls.setVisibility(View.VISIBLE);
                                navigation.setVisibility(View.VISIBLE);
                                layerButton.setVisibility(View.VISIBLE);
                                hidePointButton.setVisibility(View.VISIBLE);
                                centerButton.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    }
                      case MotionEvent.ACTION_UP:
                          // Only one hide timer exists at a time. It fires 5000 ms after the first
                          // lift since the last touch-down.
                          if (zoom_timer == null) {
                              zoom_timer = new Timer();
                              zoom_timer.schedule(new HideControlsTask(), 5000);
                          }

                          // dx and dy take the map's scroll offset. More than 30 px on either axis
                          // counts as moving away from the tracked position: a scroll of (12, −45)
                          // stops following, while (20, 25) does not.
                          dx = mapView.getMapScrollX();
                          dy = mapView.getMapScrollY();

                          if (Math.abs(dx) > 30 || Math.abs(dy) > 30)
                              centerOnDevice = false;

                          // Each lift while not following restarts the 20 s countdown, so
                          // following resumes 20 s after the last release.
                          if (!centerOnDevice) {
                              if (returnTrackerTimer != null) {
                                  returnTrackerTimer.cancel();
                                  returnTrackerTimer = null;
                              }
                              if (returnTrackerTimer == null) {
                                  returnTrackerTimer = new Timer();
                                  returnTrackerTimer.schedule(new ReturnToTrackerTask(), 20000);
                              }
                          }

                          break;
                }

                return mapView.onTouchEvent(event);
            }
        });

        // Posted runnables run after this method, so the saved zoom and center replace the
        // zoomTo(16) below.
        if (savedInstanceState != null) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    mapView.getController().setZoom(savedInstanceState.getDouble("zoomlevel"));
                    // Latitude was saved under "x" and longitude under "y".
                    mapView.setExpectedCenter(new GeoPoint(savedInstanceState.getDouble("x"), savedInstanceState.getDouble("y")));
                }
            });
        }
        mapController.zoomTo(16d);

        layout.addView(mapView);
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMapLayer();
            }
        });

        // Reopens the layer dialog if it was open when the state was saved.
        if (selectMap)
            selectMapLayer();

        // Point markers closer than 80 px are merged into clusters. The cluster icon is set later,
        // when Glide has rendered ic_marker at 200×200.
        clusterer = new MyRadiusMarkerClusterer(getContext());
        clusterer.setRadius(80);
        Drawable dr = getResources().getDrawable(R.drawable.ic_marker);
        RequestBuilder<Drawable> builder = Glide.with(getContext()).load(dr).fitCenter();
        builder.into(new CustomTarget<Drawable>(200, 200) {
            @Override
            public void onResourceReady(@NonNull final Drawable resource, Transition<? super Drawable> transition) {
                Bitmap bmp = ((BitmapDrawable) resource).getBitmap();
                clusterer.setIcon(bmp);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });

        // Hiding copies every clusterer item into a new tempList and empties the clusterer;
        // showing adds tempList back. Both refresh the clusterer and the map. For id -1 a toast is
        // shown instead.
        hidePointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == -1) {
                    CustomTools.ShowToast(getContext(), getString(R.string.travel_epsent1));
                } else {
                    if (isShowPoints) {
                        hidePointButton.setImageResource(R.drawable.ic_point_hide);
                        isShowPoints = false;
                        tempList = new ArrayList<>();
                        tempList.addAll(clusterer.getItems());
                        clusterer.getItems().clear();
                    } else {
                        hidePointButton.setImageResource(R.drawable.ic_point_show);
                        isShowPoints = true;
                        if (tempList != null)
                            clusterer.getItems().addAll(tempList);
                    }
                    clusterer.invalidate();
                    mapView.invalidate();
                }
            }
        });
        // Write-point, start, stop, update and date-change broadcasts drive redraws; TIME_TICK
        // only logs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.app.LiveGPSTracker.WritePoint");
        intentFilter.addAction("com.app.LiveGPSTracker.start");
        intentFilter.addAction("com.app.LiveGPSTracker.stop");
        intentFilter.addAction("lgt_update_activity_intent");
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);

        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while system
        // broadcasts such as DATE_CHANGED still arrive. onDestroy unregisters it from the same
        // activity.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        return mView;
    }

    /**
     * Shows a modal message dialog with one OK button, 80% as wide as the window's visible frame
     * (864 px on a 1080 px frame). Back and outside touches don't close it, and the second button
     * is hidden.
     */
    public static void show_alert(Context context, Window window, String text) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_alert, null, false);

        Rect displayRectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		final Dialog custom_alert = new Dialog(context, android.R.style.Theme_Panel);
		custom_alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		custom_alert.setContentView(layout);
		custom_alert.getWindow().setLayout((int)(displayRectangle.width() * 0.8f), LinearLayout.LayoutParams.WRAP_CONTENT);
		custom_alert.setCancelable(false);
		custom_alert.setCanceledOnTouchOutside(false);

		TextView tvMessage = layout.findViewById(R.id.Alert_Message);
		tvMessage.setText(text);

		TextView bt_Yes = layout.findViewById(R.id.Alert_Yes);
		bt_Yes.setText(context.getString(R.string.ok));
		LinearLayout.LayoutParams lparam_bts = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparam_bts.weight = 2.2f;
		lparam_bts.gravity = Gravity.CENTER;
		bt_Yes.setLayoutParams(lparam_bts);
		bt_Yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				custom_alert.dismiss();
			}
		});
		TextView bt_No = layout.findViewById(R.id.Alert_No);
		bt_No.setVisibility(View.GONE);
		custom_alert.show();
	}

    /**
     * Applies the tile source stored under "map_layer_type". It runs at creation, when the map
     * settings screen returns, on a layer change and when the no-files dialog is cancelled. Each
     * run therefore installs a fresh MapTileProviderBasic before the chosen source is applied.
     */
    private void initMap() {

        int index = settings.getInt("map_layer_type", 0);
        // denied holds the raw check_permission result, so the alert below appears only when that
        // check passes but the folder is still not writable.
        boolean denied = CustomTools.check_permission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean noneWritePermissions = !(denied);
        // Check for tiles cache and set it
        String mapPath = settings.getString("pref_map_folder", Commons.getMapPath(requireContext()));
        // The osmdroid base path, the tile cache at <mapPath>/tiles and the user agent are set
        // only when the folder is writable. Otherwise the global Configuration keeps its previous
        // values.
        if (CustomTools.is_write_access(mapPath)) {
            Configuration.getInstance().setOsmdroidBasePath(new File(mapPath));
            Configuration.getInstance().setOsmdroidTileCache(new File(mapPath + "/tiles"));
            Configuration.getInstance().setUserAgentValue("lgtmd");
        } else {
            if (!noneWritePermissions) {
                Window window = getActivity().getWindow();
                MapFragment.show_alert(getActivity(), window, getString(R.string.map_folder_error));
            }
        }

        //  Set minimum zoom level
        mapView.setMinZoomLevel(3.0);

        //set map layer from preferences
        mapView.setTileProvider(new MapTileProviderBasic(getContext()));

        // Indices 0 to 8 go through setTile with a 19.9 zoom cap. A negative index reaches
        // setTile's default branch and leaves the tile source as it is.
        if ((index < MAP_BING)) {
            MapView map = mapView;
            setTile(map, index);
            map.setMaxZoomLevel(19.9d);
        }
        // Bing tiles are not scaled to screen density, unlike the sources set through setTile.
        if (index == 9) {
            setBingTile(getActivity(), mapView);
            mapView.setTilesScaledToDpi(false);
            mapView.setMaxZoomLevel(19.9d);
        }
        // The offline layer renders every .map file found in the mapsforge folder through a
        // MapsForgeTileProvider.
        if (index == 10) {
            String mapsforgePath = settings.getString("pref_mapsforge_folder", Commons.getAppPath(requireContext()));

            AndroidGraphicFactory.createInstance(requireActivity().getApplication());

            Set<File> mapFiles = findMapFiles(mapsforgePath);

            // With no files the dialog is shown, but the method does not return here; it goes on
            // with an empty array.
            if (mapFiles.size() == 0) {
                downloadMapDialog();
            }
            File[] maps = mapFiles.toArray(new File[mapFiles.size()]);

            AssetsRenderTheme renderTheme;
            try {
                // The render theme is read from the assets under "mapsforge/". If it cannot be
                // loaded, the error is logged and null is passed to createFromFiles.
                renderTheme = new AssetsRenderTheme(getActivity().getAssets(), "mapsforge/", "osmarender.xml");
            }
            catch (Exception ioe) {
                Logger.e(Tag, ioe.getMessage(), false);
                renderTheme = null;
            }
            AndroidGraphicFactory.createInstance(getActivity().getApplication());
            try {
                // The new provider's tile cache is cleared before it replaces the basic provider
                // set above.
                MapsForgeTileSource tileSource = MapsForgeTileSource.createFromFiles(maps, renderTheme, "osmarender.xml");

                // Custom mapTileProvider
                MapsForgeTileProvider tileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(getContext()), tileSource, null);

                // Set this custom tile provider for current map
                tileProvider.clearTileCache();
                mapView.setTileProvider(tileProvider);
            }
            catch (RuntimeException err) {

                // If building the source fails, each file is opened on its own. Only the first
                // file that fails to open is reported, and the loop stops there.
                for (int i = 0; i < maps.length; i++) {
                    try {
                        MapFile file = new MapFile(maps[i]);
                    } catch (RuntimeException e) {
                        // Check for file damaged
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Panel));
                        builder.setTitle(getString(R.string.error));
                        // The text after the first colon of the exception message is parsed as a
                        // byte count and turned into whole MiB: "...: 5242880" gives 5. With no
                        // such part, a value that is not a number, or less than 1 MiB, sz stays 0
                        // and the shorter message is used.
                        String[] er_parts = e.getMessage().split(":");
                        long sz = 0;
                        try {
                            sz = Long.valueOf(er_parts[1].trim()) / (1024 * 1024);
                        }
                        catch (RuntimeException er_sz) {
                        }

                        if (sz != 0)
                            builder.setMessage(maps[i].getName() + "\n" + getString(R.string.map_load_error) + " " + String.valueOf(sz) + " Mb" + "\n" + getString(R.string.map_question_error));
                        else
                            builder.setMessage(maps[i].getName() + "\n" + getString(R.string.map_load1_error) + " " + getString(R.string.map_question_error));
                        File finalMaps = maps[i];
                        // Yes deletes the reported file and finishes the activity. No only
                        // finishes it, so the map screen closes either way.
                        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finalMaps.delete();
                                getActivity().finish();
                            }
                        });
                        builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });
                        builder.show();

                        break;
                    }
                }
            }
        }

        // Network tile loading, clicks and multitouch are on. The built-in zoom buttons are off
        // because the layout's ZoomControls call zoomIn and zoomOut on mapController instead.
        mapView.setUseDataConnection(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setClickable(true);
        mapView.setMultiTouchControls(true);

    }

    /**
     * Collects the .map files directly inside mapPath. A missing folder gives an empty set, which
     * callers treat as having no offline maps.
     */
    public static Set<File> findMapFiles(String mapPath)
    {
        File rootDir;
        Set<File> mapFiles = new HashSet<>();
        rootDir = new File(mapPath);
        if (rootDir.exists()) {
            mapFiles.addAll(scan(rootDir));
        }

        return mapFiles;
    }

    /**
     * SETTINGS_MAP re-runs initMap. POINT_REQUEST allows marker taps again, keeps the next redraw
     * from moving the view, and animates to the clusterer marker whose id is "point_<returned
     * id>".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_MAP)
            initMap();
        if (requestCode == POINT_REQUEST) {
            isCenterOnPointExit = false;
            isActivityOpen = false;
            int markerId = data.getExtras().getInt("id");
            // Only markers currently in the clusterer are searched, so a point parked in tempList
            // while points are hidden is not found.
            for (Marker m : clusterer.getItems()) {
                if (m.getId().equals("point_" + markerId))
                    mapView.getController().animateTo(m.getPosition());
            }
        }
    }

    /**
     * Tells the user that no offline map files were found and offers the map settings screen; only
     * one button is visible. Cancelling writes oldMapLayer back and re-runs initMap, restoring the
     * source used before.
     */
    private void downloadMapDialog() {

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        final Dialog dlg1 = new Dialog(getActivity(), android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        dlg1.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg1.setContentView(layout);
        dlg1.setCancelable(true);
        dlg1.setCanceledOnTouchOutside(false);

        // The size follows orientation: 70% by 50% of the frame width in landscape, and a square
        // of 90% of the width in portrait.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            dlg1.getWindow().setLayout((int)(displayRectangle.width() * 0.7f), (int)(displayRectangle.width() * 0.5f));
        } else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            dlg1.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.width() * 0.9f));
        };

        Button yes_bt = dlg1.findViewById(R.id.cancel_btn_dlg);
        yes_bt.setVisibility(View.GONE);

        Button no_bt = dlg1.findViewById(R.id.apply_btn_dlg);
        no_bt.setText(getString(R.string.map_settings_go_text));
        no_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A stored non-empty password sends the user through enterPropertiesPasswordDlg
                // before the settings screen opens. The dialog is dismissed whatever the outcome.
                String passwd = settings.getString(getString(R.string.pref_in_passwd), "");
                if (passwd.length() != 0) {
                    SettingsScreen.enterPropertiesPasswordDlg(MapFragment.this.requireActivity(), new SettingsScreen.OnSettingsPasswordInputListener() {
                        @Override
                        public void onPasswordInput(boolean correct) {
                            if (correct) {
                                Intent intent = new Intent(getContext(), Activity_Settings_Map.class);
                                startActivityForResult(intent, SETTINGS_MAP);
                                dlg1.dismiss();
                            } else {
                                CustomTools.ShowToast(getContext(), getString(R.string.enter_passwd_error));
                                dlg1.dismiss();
                            }
                        }

                        @Override
                        public void onPasswordCancel() {
                            dlg1.dismiss();
                        }
                    });
                } else {
                    Intent intent = new Intent(getContext(), Activity_Settings_Map.class);
                    startActivityForResult(intent, SETTINGS_MAP);
                    dlg1.dismiss();
                }
            }
        });
        dlg1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The previous layer is stored again before initMap reads the preference.
                settings.edit().putInt("map_layer_type", oldMapLayer).commit();
                initMap();
            }
        });
        TextView caption_text = (TextView)dlg1.findViewById(R.id.caption_text);
        caption_text.setText(getString(R.string.map_nofiles_message));
        dlg1.show();
    }

    /**
     * Returns the entries of f whose lower-cased name ends in ".map"; subfolders are not searched.
     * listFiles returns null when f cannot be listed, and that case gives an empty list.
     */
    public static Collection<? extends File> scan(final File f) {
        final List<File> result = new ArrayList<File>();
        final File[] filesAndDirs = f.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                final String name = file.getName().toLowerCase();
                if (name.endsWith(".map")) {
                    return true;
                }
                return false;
            }
        });

        if (filesAndDirs != null)
            for (int i = 0; i < filesAndDirs.length; i++)
                result.add(filesAndDirs[i]);
        return result;
    }

    /**
     * Installs the Bing aerial-with-labels source on the given map. retrieveBingKey loads the key
     * through the context. Any exception is logged, and the map keeps its previous source.
     */
    public static void setBingTile(Context context, MapView m) {
        try {
            // The locale string repeats the three-letter language code, e.g. "eng-eng" for an
            // English default locale.
            String locale = Locale.getDefault().getISO3Language() + "-" + Locale.getDefault().getISO3Language();
            BingMapTileSource bing = new BingMapTileSource(locale);
            BingMapTileSource.retrieveBingKey(context);
            bing.setStyle(BingMapTileSource.IMAGERYSET_AERIALWITHLABELS);
            m.setTileSource(bing);
        } catch (Exception er) {
            Logger.e("set bing tile", "", er, false);
        }
    }

    private void setMapTile(ITileSource tile, boolean isBing) {
        if (isBing) {
            setBingTile(getActivity(), mapView);
            mapView.setTilesScaledToDpi(false);
        } else {
            mapView.setTileSource(tile);
            mapView.setTilesScaledToDpi(true);
        }
        mapView.invalidate();
    }

    /**
     * Writes what onCreateView reads back: the selected keys as JSON, the zoom and follow flags,
     * the zoom level and center (latitude under "x", longitude under "y"), the dialog flag, the
     * points flag and the pending date flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected", new Gson().toJson(SparseToHashSet(selected_devices)));
        outState.putBoolean("zoom", isAutoZoom);
        outState.putDouble("zoomlevel", mapView.getZoomLevelDouble());
        outState.putDouble("x", mapView.getMapCenter().getLatitude());
        outState.putDouble("y", mapView.getMapCenter().getLongitude());
        outState.putBoolean("mapview", selectMap);
        outState.putBoolean("show_points", isShowPoints);
        outState.putBoolean("date", dateChanged);
    }
    /**
     * Each action is tested with its own if, and each action matches at most one branch. The
     * update and start/stop branches need isNeedReload; the write-point branch runs without it.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                Logger.v(Tag, "Time tick intent", false);
            }
            // A date change only sets dateChanged. The next update or write-point broadcast
            // applies it through setNewDateParams.
            if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                Logger.v(Tag, "Date change intent", false);
                dateChanged = true;
            }
            if (intent.getAction().equals("lgt_update_activity_intent")) {
                Logger.v(Tag, "Update activity intent", false);
                // Updates that carry a "gpsservice" extra, or no extras at all, do not redraw.
                if (intent.getExtras() != null && !intent.getExtras().containsKey("gpsservice")) {
                    Logger.v(Tag, "Redraw paths on the map", false);
                    boolean isOk = false;

                    // isOk limits redraws. It is always true when GPSService is not running;
                    // otherwise more than 9000 ms must have passed since the last redraw. Updates
                    // at 0 s and 5 s draw once, and one at 10 s draws again. A "toast" or "delete"
                    // extra forces a redraw either way.
                    if (!ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", GPSService.class.getName())
                            || System.currentTimeMillis() - lastDrawTime > 9000)
                        isOk = true;

                    if (isNeedReload && (isOk || intent.getExtras().containsKey("toast") || intent.getExtras().containsKey("delete"))) {
                        lastDrawTime = System.currentTimeMillis();
                        // childCode is refreshed when it is 0 or differs from today's count,
                        // because a new day may have started: the recording day while the
                        // service runs, else the trip's last day (as in setNewDateParams).
                        if (childCode == 0 || childCode != todayCount) {
                            if (travelManager != null && ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", GPSService.class.getName()))
                                childCode = travelManager.getChildCode();
                            else if (travelManager != null)
                                childCode = travelManager.getChildCodeById(id);
                        }

                        boolean isSelect = false;
                        setNewDateParams();
                        // If nothing is selected, the newest day is selected again, so while days
                        // exist this redraw always loads something.
                        if (selected_devices.size() == 0 && childCode != 0)
                            selected_devices.append(0, true);

                        // Drawing only starts if one of keys 0 to childCode−1 is selected;
                        // selected keys beyond childCode don't count.
                        for (int i = 0; i < childCode; i++) {
                            if (selected_devices.get(i))
                                isSelect = true;
                        }
                        if (isSelect) {
                            // The callback runs at the end of onPostExecute. When no points were
                            // loaded and GPSService is not running, it centers on the last stored
                            // position, unless the point screen asked to keep the view once.
                            drawPaths(size->{
                                if (size == 0 && !ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", GPSService.class.getName())) {
                                    if (isCenterOnPointExit) {
                                        setMapCenter();
                                    } else {
                                        isCenterOnPointExit = true;
                                    }
                                }
                                mapView.invalidate();
                            });
                        } else {
                            if (isCenterOnPointExit) {
                                setMapCenter();
                            } else {
                                isCenterOnPointExit = true;
                            }
                            mapView.invalidate();
                        }
                    }
                }
            } if (intent.getAction().equals("com.app.LiveGPSTracker.start") || intent.getAction().equals("com.app.LiveGPSTracker.stop")) {
                // Ignored unless this fragment shows the current travel. Start switches childCode
                // to the recording count. Stop reloads it from the stored travel and redraws. Both
                // then swap myLocation's icon.
                Logger.v(Tag, "Start/stop intent", false);

                if (mapView == null || !isNeedReload) {
                } else {
                    if (intent.getAction().equals("com.app.LiveGPSTracker.start") && isNeedReload && travelManager != null) {
                        childCode = travelManager.getChildCode();
                    }
                    if (intent.getAction().equals("com.app.LiveGPSTracker.stop") && isNeedReload && travelManager != null) {
                        childCode = travelManager.getChildCodeById(id);
                        drawPaths(size -> {
                        });
                    }
                    List<Overlay> overlayList = mapView.getOverlays();
                    if (overlayList != null) {
                        for (Overlay o : overlayList) {
                            if (myLocation != null) {
                                // End marker ids have the form start_marker_<label>_<color>, so
                                // split("_") gives the label at index 2 and the colour at index 3.
                                // "start_marker_3_-65536" yields "3" and Color.RED.
                                String msgId = myLocation.getId().split("_")[2];
                                int markerColor = Integer.valueOf(myLocation.getId().split("_")[3]);
                                // The triangle is used only while this travel records and the
                                // marker belongs to today's day. Every other case gets a numbered
                                // circle in the same colour.
                                if (travelManager.isTravelStarted()
                                        && travelManager.getCurrentTravel().getId() == id
                                        && msgId.equals(String.valueOf(todayCount))) {
                                    MarkerDrawable md = new MarkerDrawable(getContext(), MapFragment.this.getResources(), markerColor, 24);
                                    myLocation.setIcon(md);
                                } else {
                                    TextDrawable td = new TextDrawable(MapFragment.this.getResources(), msgId, markerColor, 34);
                                    myLocation.setIcon(td);

                                }
                                mapView.invalidate();
                            }
                        }
                    }
                }
            }
            // Runs even when isNeedReload is false. The day count is reloaded if it is 0 or
            // differs from todayCount, a pending date change is applied, and the paths are redrawn
            // without a callback.
            if (intent.getAction().equals("com.app.LiveGPSTracker.WritePoint")) {
                if (childCode == 0 || childCode != todayCount) {
                    if (travelManager != null)
                        childCode = travelManager.getChildCodeById(id);
                }
                setNewDateParams();
                Logger.v(Tag, "Write point intent", false);
                drawPaths(size->{});
            }
        }
    };

    /**
     * Filled triangle in the given colour. drawPath uses it for the end marker of the day being
     * recorded and rotates it by the last point's azimuth.
     */
    public static class MarkerDrawable extends Drawable {
        private static final int DEFAULT_COLOR = Color.RED;
        private static final int DEFAULT_TEXTSIZE = 15;
        private Paint mPaint;
        private int color;
        private int size;
        private int mIntrinsicWidth;
        private int mIntrinsicHeight;
        private Resources resources;
        private Context context;

        public MarkerDrawable(Context ctx, Resources res, int color, int size) {
            resources = res;
            this.color = color;
            this.size = size;
            context = ctx;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(DEFAULT_COLOR);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    DEFAULT_TEXTSIZE,
                    res.getDisplayMetrics()));

            float scale = context.getResources().getDisplayMetrics().density;
            // size is in dp: with size 24 and density 2, both intrinsic sides are 48 px.
            mIntrinsicHeight = Math.round(size * scale);
            mIntrinsicWidth = Math.round(size * scale);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {

            Rect rect = getBounds();
            mPaint.setColor(this.color);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            final float length;
            float scale = context.getResources().getDisplayMetrics().density;
            length = this.size * scale;
            Path path = new Path();
            // The apex sits length/2.5 above center and the base length/2.5 below it, with the
            // base spanning length across. For length 48 the apex is 19 px up and the base corners
            // are 19 px down and 24 px to each side.
            path.moveTo(rect.centerX(), rect.centerY() - Math.round(length / 2.5));
            path.setFillType(Path.FillType.EVEN_ODD);
            path.lineTo(rect.centerX() - Math.round(length / 2), rect.centerY() + Math.round(length / 2.5));
            path.lineTo(rect.centerX() + Math.round(length / 2), rect.centerY() + Math.round(length / 2.5));
            path.lineTo(rect.centerX(), rect.centerY() - Math.round(length / 2.5));
            path.close();
            canvas.drawPath(path, mPaint);

        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because only the triangle is painted; the rest of the bounds stays
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return mIntrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mIntrinsicHeight;
        }
    }

    ;

    /**
     * Circle with a radius of size pixels in the given colour and the text centered in white.
     * drawPath uses it for day end markers showing the label, and setMapPoint uses it with empty
     * text. size is not scaled by density here.
     */
    public static class TextDrawable extends Drawable {
        private static final int DEFAULT_COLOR = Color.WHITE;
        private static final int DEFAULT_TEXTSIZE = 15;
        private Paint mPaint;
        private CharSequence mText;
        private int color;
        private int size;
        private int mIntrinsicWidth;
        private int mIntrinsicHeight;
        private Resources resources;

        public TextDrawable(Resources res, CharSequence text, int color, int size) {
            resources = res;
            this.color = color;
            this.size = size;
            mText = text;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(DEFAULT_COLOR);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    DEFAULT_TEXTSIZE,
                    res.getDisplayMetrics()));
            // The intrinsic width is the measured text width rounded to the nearest pixel: 12.6
            // gives 13. The height is the font's recommended line spacing at 15 sp.
            mIntrinsicWidth = (int)(mPaint.measureText(mText, 0, mText.length()) + 0.5);
            mIntrinsicHeight = mPaint.getFontMetricsInt(null);

        }

        @Override
        public void draw(@NonNull Canvas canvas) {

            Rect rect = getBounds();
            mPaint.setColor(this.color);
            canvas.drawCircle(rect.centerX(), rect.centerY(), this.size, mPaint);
            mPaint.setColor(DEFAULT_COLOR);
            Rect bounds = new Rect();
            mPaint.getTextBounds(mText.toString(), 0, mText.length(), bounds);
            // The baseline sits a third of the bounds height below center, using integer division:
            // a height of 45 puts it 15 px down.
            canvas.drawText(mText, 0, mText.length(), rect.centerX(), (float) (rect.centerY() + rect.height() / 3), mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return mIntrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mIntrinsicHeight;
        }
    };

    /**
     * Loads the selected days of this travel and draws them; the listener gets the total point
     * count when drawing is done.
     */
    private class DrawPathTask extends AsyncTask<Void, Void, Void> {
        /**
         * dataSize is the number of points over all loaded days, and paths holds one list per
         * selected day in load order.
         */
        private int dataSize = 0;
        private int pathsCount = 0;
        private int count = 0;
        private BoundingBox boundingBox = null;
        List<ArrayList<TravelManager.TravelPoint>> paths = new ArrayList<>();
        private OnDrawPathListener listener;

        public DrawPathTask(OnDrawPathListener listener) {
            this.listener = listener;
        }

        /**
         * This runs on the UI thread before loading. All overlays except the scale bar, cluster
         * items, hidden markers and the chart marker are dropped, so markers from an earlier run
         * cannot survive.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only ScaleBarOverlay instances are copied back, so track lines, end markers, the
            // clusterer and chartMarker all leave the map here. chartMarker is nulled so
            // setMapPoint creates a new one.
            List<Overlay> kept = new ArrayList<>();
            for (Overlay o : mapView.getOverlays()) {
                if (o instanceof ScaleBarOverlay)
                    kept.add(o);
            }
            mapView.getOverlays().clear();
            mapView.getOverlays().addAll(kept);
            chartMarker = null;
            isData = false;
            InfoWindow.closeAllInfoWindowsOn(mapView);

            // Markers from the earlier draw, shown or hidden, are discarded. drawPath fills both
            // lists again as Glide finishes each icon.
            if (!isShowPoints && tempList != null)
                tempList.clear();
            if (clusterer != null)
                clusterer.getItems().clear();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // i runs from childCode down to 1, checking key i−1 and loading day count−i+1. With
            // childCode 3, key 2 loads day 1, key 1 loads day 2 and key 0 loads day 3, so paths
            // ends up oldest day first.
            count = childCode;
            for (int i = childCode; i > 0; i--) {
                if (MapFragment.this.selected_devices.get(i - 1)) {
                    ArrayList<TravelManager.TravelPoint> list = MapFragment.this.travelManager.getTrackById(id, count - i + 1);
                    dataSize += list.size();
                    pathsCount++;
                    paths.add(list);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing is drawn if the fragment left its activity while the days were loading.
            if (MapFragment.this.isDetached() || !MapFragment.this.isAdded() || MapFragment.this.mapView == null)
                return;
            int color_index = 0;
            for (int k = 0; k < paths.size(); k++) {
                if (paths.get(k).size() != 0) {
                    isData = true;
                    // color_index advances for every path, empty ones included, and goes back to 0
                    // after the twelfth colour.
                    if (color_index > colors.size() - 1)
                        color_index = 0;
                    if (k == 1)
                        curTrackColor = colors.get(color_index);

                    if (mapView != null) {
                        try {
                            // The label is the child code stored in the path's first point. It
                            // becomes the polyline id and the end marker's text and id. A failure
                            // in one path is logged, and the remaining paths are still drawn.
                            drawPath(paths.get(k), colors.get(color_index), String.valueOf(paths.get(k).get(0).getChildCode()));
                        } catch (Exception er) {
                            Logger.v(Tag, "Error of draw path. " + er.getMessage(), true);
                        }
                    }
                    // The bounding box grows to cover every non-empty path. Boxes N12 E20 S10 W18
                    // and N15 E19 S11 W16 merge into N15 E20 S10 W16.
                    if (boundingBox == null) {
                        boundingBox = computeArea(paths.get(k));
                    } else {
                        BoundingBox b = computeArea(paths.get(k));
                        boundingBox.set(Math.max(boundingBox.getLatNorth(), b.getLatNorth()), Math.max(boundingBox.getLonEast(), b.getLonEast()),
                                Math.min(boundingBox.getLatSouth(), b.getLatSouth()), Math.min(boundingBox.getLonWest(), b.getLonWest()));
                    }
                }
                color_index++;
            }

            // Without GPSService, the finished draw fits all paths on screen unless auto-zoom is
            // off or the point screen asked to keep the view. In that second case the flag is
            // reset here.
            if (!ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", GPSService.class.getName())) {
                if (boundingBox != null && isAutoZoom && isCenterOnPointExit) {
                    final BoundingBox finalBoundingBox = boundingBox;
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.zoomToBoundingBox(finalBoundingBox, true);
                            mapView.setMinZoomLevel(3.0);
                        }
                    });
                } else {
                    isCenterOnPointExit = true;
                }
            } else {
                // While GPSService runs and the user has not dragged away, each draw moves the map
                // to the newest end marker.
                if (centerOnDevice)
                    if (myLocation != null && mapView != null)
                        mapView.post(new Runnable() {
                            @Override
                            public void run() {
                                mapController.animateTo(myLocation.getPosition());
                                mapController.setCenter(myLocation.getPosition());
                            }
                        });

            }

            mapView.invalidate();
            if (noDataText != null) {
                // The no-data text appears only when no selected day had points and GPSService is
                // not running.
                if (!isData && !ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", GPSService.class.getName()))
                    noDataText.setVisibility(View.VISIBLE);
                else
                    noDataText.setVisibility(View.GONE);
            }

            // The listener gets the point count over all loaded days, even when none of them were
            // drawn.
            if (listener != null)
                listener.onDraw(dataSize);
        }
    }

    /**
     * Draws one day: a polyline through its track points, a marker for each of its other points
     * loaded through Glide, and an end marker whose info window shows the day's statistics. The
     * end marker becomes myLocation. An empty path draws nothing and shows a toast unless
     * GPSService is running.
     */
    public void drawPath(final ArrayList<TravelManager.TravelPoint> path, int color, String label) {

        if (path.size() != 0) {
            List<GeoPoint> points = new ArrayList<GeoPoint>();
            // Speed and altitude extremes start from the first point. ascensionmaxHight keeps the
            // lowest altitude and is shown under the minimum-altitude label.
            double maxSpeed = path.get(0).getSpeed();
            double maxHight = path.get(0).getAltitude();
            double ascensionmaxHight = path.get(0).getAltitude();
            TravelManager.TravelPoint point = null;
            int trackCount = 0;
            int photoCount = 0;
            int pointCount = 0;
            double avgSpeed = 0;
            double distance = 0;
            double elapsedTime = 0;

            Polyline gpxTrack = new Polyline();
            for (int i = 0; i < path.size(); i++) {

                if (maxSpeed < path.get(i).getSpeed())
                    maxSpeed = path.get(i).getSpeed();

                if (maxHight < path.get(i).getAltitude())
                    maxHight = path.get(i).getAltitude();

                if (ascensionmaxHight > path.get(i).getAltitude())
                    ascensionmaxHight = path.get(i).getAltitude();
                avgSpeed += path.get(i).getSpeed();
                // Point types are counted as: 0 track points, 1 and 2 points, 3 photos.
                if (path.get(i).getPointType() == 0)
                    trackCount++;

                if (path.get(i).getPointType() > 0 && path.get(i).getPointType() < 3)
                    pointCount++;

                if (path.get(i).getPointType() == 3)
                    photoCount++;

                if (point != null) {

                    // For a travel with joinParts 0, a point that opens a new section adds no
                    // distance or time from the point before it. A section ending at t=100 and one
                    // starting at t=700 add nothing for the 600 s between them.
                    if (currentTravel != null && currentTravel.getJoinParts() == 0 && path.get(i).getBeginSection() == 1) {
                        distance += 0;
                        elapsedTime += 0;
                    } else {
                        distance += TravelManager.distanceBetween(point, path.get(i));
                        elapsedTime += (path.get(i).getUnixtime() - point.getUnixtime());
                    }
                }

                point = path.get(i);
                GeoPoint geoPoint = new GeoPoint(path.get(i).getLatitude(), path.get(i).getLongitude());

                // The same condition closes the current polyline with the points gathered so far
                // and starts a new one. These earlier pieces get the colour but no id or click
                // handler; only the final piece gets those.
                if (currentTravel != null && currentTravel.getJoinParts() == 0 && path.get(i).getBeginSection() == 1) {
                    gpxTrack.setPoints(points);
                    gpxTrack.setColor(color);
                    mapView.getOverlayManager().add(gpxTrack);
                    gpxTrack = new Polyline();
                    points = new ArrayList<GeoPoint>();
                }

                // Only track points are added to the line; the other types appear as markers only.
                if (path.get(i).getPointType() == 0) {
                    points.add(geoPoint);
                }

                if (path.get(i).getPointType() == 3) {
                    final TravelManager.TravelPoint photoPoint = path.get(i);
                    // Embedded thumbnail bytes come first. They are loaded at 150 px, with Glide's
                    // disk and memory caches bypassed, and given rounded corners in the static
                    // style.
                    if (path.get(i).getThumbnail() != null && path.get(i).getThumbnail().length != 0) {
                        byte[] binaryData = path.get(i).getThumbnail();
                        RequestBuilder<Drawable> builder = Glide.with(getContext()).load(binaryData)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .override(150);
                        builder.apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getContext(), sCorner, sMargin, sColor, sBorder)))
                                .into(new CustomTarget<Drawable>(150, 150) {
                                    @Override
                                    public void onResourceReady(@NonNull final Drawable resource, Transition<? super Drawable> transition) {
                                        if (mapView != null) {
                                            Marker photo = null;
                                            try {
                                                // If the marker cannot be created, this photo is
                                                // skipped.
                                                photo = new Marker(mapView);
                                            } catch (Exception e) {
                                            }
                                            if (photo != null) {
                                                photo.setPosition(new GeoPoint(photoPoint.getLatitude(), photoPoint.getLongitude()));
                                                photo.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                                photo.setIcon(resource);
                                                photo.setId("point_" + photoPoint.getId());
                                                photo.setTitle(photoPoint.getNamePoint());
                                                photo.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                    @Override
                                                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                        Intent intent = new Intent(getContext(), PointActivity.class);
                                                        // The tap passes a clone of the point to
                                                        // PointActivity as JSON with its thumbnail removed,
                                                        // so the byte array is not put in the intent. It
                                                        // also passes the travel id and the selected days as
                                                        // a comma list.
                                                        TravelManager.TravelPoint pointObj = photoPoint.clone();
                                                        pointObj.setThumbnail(null);
                                                        intent.putExtra("point", new Gson().toJson(pointObj));
                                                        intent.putExtra("id", id);
                                                        intent.putExtra("days", getSelectedDays(id));
                                                        // isActivityOpen keeps repeated taps from stacking
                                                        // point screens until POINT_REQUEST returns.
                                                        if (!isActivityOpen) {
                                                            startActivityForResult(intent, POINT_REQUEST);
                                                            isActivityOpen = true;
                                                        }
                                                        return true;
                                                    }
                                                });
                                                // Markers that finish loading while points are
                                                // hidden go to tempList, so showing the points
                                                // includes them.
                                                if (isShowPoints)
                                                    clusterer.add(photo);
                                                else {
                                                    if (tempList == null)
                                                        tempList = new ArrayList<>();
                                                    tempList.add(photo);
                                                }
                                                mapView.invalidate();
                                                clusterer.invalidate();
                                            }
                                        }
                                    }
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                    } else {
                        // Without a thumbnail, a non-empty image name is looked up first in the
                        // travel's ToSend folder, then in the photo album folder for
                        // currentTravel. A photo with neither gets the generic photo icon.
                        if (!path.get(i).getImageFile().equals("")) {

                            File jpg = new File(travelManager.getTravelPath(id) + "/ToSend/" + path.get(i).getImageFile());
                            if (!jpg.exists()) {
                                jpg = new File(TravelManager.getPhotoAlbumPath(requireContext(), currentTravel) + "/" + path.get(i).getImageFile());
                            }

                            if (jpg.exists()) {
                                RequestBuilder<Drawable> builder = Glide.with(getContext()).load(jpg).fitCenter();
                                builder.apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getContext(), sCorner, sMargin, sColor, sBorder)))
                                        .into(new CustomTarget<Drawable>(150, 150) {
                                            @Override
                                            public void onResourceReady(@NonNull final Drawable resource, Transition<? super Drawable> transition) {
                                                Marker photo = new Marker(mapView);
                                                photo.setPosition(new GeoPoint(photoPoint.getLatitude(), photoPoint.getLongitude()));
                                                photo.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                                photo.setIcon(resource);
                                                photo.setId("point_" + photoPoint.getId());
                                                photo.setTitle(photoPoint.getNamePoint());
                                                // Photos loaded from a file are tilted 45 degrees,
                                                // unlike thumbnail photos.
                                                photo.setRotation(45);
                                                photo.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                    @Override
                                                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                        Intent intent = new Intent(getContext(), PointActivity.class);
                                                        TravelManager.TravelPoint pointObj = photoPoint.clone();
                                                        pointObj.setThumbnail(null);
                                                        intent.putExtra("point", new Gson().toJson(pointObj));
                                                        intent.putExtra("id", id);
                                                        intent.putExtra("days", getSelectedDays(id));
                                                        if (!isActivityOpen) {
                                                            startActivityForResult(intent, POINT_REQUEST);
                                                            isActivityOpen = true;
                                                        }
                                                        return true;
                                                    }
                                                });
                                                if (isShowPoints)
                                                    clusterer.add(photo);
                                                else {
                                                    if (tempList == null)
                                                        tempList = new ArrayList<>();
                                                    tempList.add(photo);
                                                }
                                                mapView.invalidate();
                                                clusterer.invalidate();
                                            }

                                            @Override
                                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                            }
                                        });
                            } else {
                                // A photo point whose file is in neither folder gets the generic
                                // photo icon at 100 px.
                                RequestBuilder<Drawable> builder = Glide.with(getContext()).load(getResources().getDrawable(R.drawable.map_point_photo)).fitCenter();
                                builder.into(new CustomTarget<Drawable>(100, 100) {
                                    @Override
                                    public void onResourceReady(@NonNull final Drawable resource, Transition<? super Drawable> transition) {
                                        Marker photo = new Marker(mapView);
                                        photo.setPosition(new GeoPoint(photoPoint.getLatitude(), photoPoint.getLongitude()));
                                        photo.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                        photo.setIcon(resource);
                                        photo.setId("point_" + photoPoint.getId());
                                        photo.setTitle(photoPoint.getNamePoint());

                                        photo.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                            @Override
                                            public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                Intent intent = new Intent(getContext(), PointActivity.class);
                                                TravelManager.TravelPoint pointObj = photoPoint.clone();
                                                pointObj.setThumbnail(null);
                                                intent.putExtra("point", new Gson().toJson(pointObj));
                                                intent.putExtra("id", id);
                                                intent.putExtra("days", getSelectedDays(id));
                                                if (!isActivityOpen) {
                                                    startActivityForResult(intent, POINT_REQUEST);
                                                    isActivityOpen = true;
                                                }
                                                return true;
                                            }
                                        });
                                        if (isShowPoints)
                                            clusterer.add(photo);
                                        else {
                                            if (tempList == null)
                                                tempList = new ArrayList<>();
                                            tempList.add(photo);
                                        }
                                        mapView.invalidate();
                                        clusterer.invalidate();
                                        }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });

                            }

                        }
                    }
                }

                if (path.get(i).getPointType() == 2) {
                    final TravelManager.TravelPoint textPoint = path.get(i);
                    // Type 2 points use the icon chosen by getIcon from the point's icon code.
                    RequestBuilder<Drawable> builder = Glide.with(getContext()).load(getResources().getDrawable(getIcon(path.get(i).getIconPoint()))).fitCenter();
                    builder.into(new CustomTarget<Drawable>(100, 100) {
                        @Override
                        public void onResourceReady(@NonNull final Drawable resource, Transition<? super Drawable> transition) {
                            if (mapView != null) {
                                Marker text = null;
                                try {
                                    text = new Marker(mapView);
                                } catch (Exception e) {
                                }
                                if (text != null) {
                                    text.setPosition(new GeoPoint(textPoint.getLatitude(), textPoint.getLongitude()));
                                    text.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                    text.setIcon(resource);
                                    text.setId("point_" + textPoint.getId());
                                    text.setTitle(textPoint.getNamePoint());
                                    text.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                                            Intent intent = new Intent(getContext(), PointActivity.class);
                                            TravelManager.TravelPoint pointObj = textPoint.clone();
                                            pointObj.setThumbnail(null);
                                            intent.putExtra("point", new Gson().toJson(pointObj));
                                            intent.putExtra("id", id);
                                            intent.putExtra("days", getSelectedDays(id));
                                            if (!isActivityOpen) {
                                                startActivityForResult(intent, POINT_REQUEST);
                                                isActivityOpen = true;
                                            }
                                            return true;
                                        }
                                    });
                                    if (isShowPoints)
                                        clusterer.add(text);
                                    else {
                                        if (tempList == null)
                                            tempList = new ArrayList<>();
                                        tempList.add(text);
                                    }
                                    mapView.invalidate();
                                    clusterer.invalidate();
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
                }

                // Type 1 points all share the same map_point icon.
                if (path.get(i).getPointType() == 1) {
                    final TravelManager.TravelPoint voicePoint = path.get(i);
                    RequestBuilder<Drawable> builder = Glide.with(getContext()).load(getResources().getDrawable(R.drawable.map_point)).fitCenter();
                    builder.into(new CustomTarget<Drawable>(100, 100) {
                        @Override
                        public void onResourceReady(@NonNull final Drawable resource, Transition<? super Drawable> transition) {
                            if (mapView != null) {
                                Marker voice = null;
                                try {
                                    voice = new Marker(mapView);
                                } catch (Exception e) {
                                }
                                if (voice != null) {

                                    voice.setPosition(new GeoPoint(voicePoint.getLatitude(), voicePoint.getLongitude()));
                                    voice.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                    voice.setIcon(resource);
                                    voice.setId("point_" + voicePoint.getId());
                                    voice.setTitle(voicePoint.getNamePoint());
                                    voice.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                                            Intent intent = new Intent(getContext(), PointActivity.class);
                                            TravelManager.TravelPoint pointObj = voicePoint.clone();
                                            pointObj.setThumbnail(null);
                                            intent.putExtra("point", new Gson().toJson(pointObj));
                                            intent.putExtra("id", id);
                                            intent.putExtra("days", getSelectedDays(id));
                                            if (!isActivityOpen) {
                                                startActivityForResult(intent, POINT_REQUEST);
                                                isActivityOpen = true;
                                            }
                                            return true;
                                        }
                                    });
                                    if (isShowPoints)
                                        clusterer.add(voice);
                                    else {
                                        if (tempList == null)
                                            tempList = new ArrayList<>();
                                        tempList.add(voice);
                                    }
                                    mapView.invalidate();
                                    clusterer.invalidate();
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
                }
            } // end for

            // The average is taken over every point of the day, whatever its type: speeds 0, 2 and
            // 4 give 2.
            avgSpeed = avgSpeed / (double)path.size();
            gpxTrack.setPoints(points);
            gpxTrack.setId(label);
            gpxTrack.setColor(color);

            gpxTrack.setId(label);
            // Tapping a line moves it to the top of the overlay list. It then moves the end marker
            // whose id starts with "start_marker_<line id>_" up as well, so both draw above
            // overlapping days.
            gpxTrack.setOnClickListener(new Polyline.OnClickListener() {
                @Override
                public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {

                    String id = polyline.getId();
                    mapView.getOverlays().remove(polyline);
                    mapView.getOverlayManager().add(polyline);

                    for (Overlay o : mapView.getOverlays()) {
                        if (o instanceof Marker) {
                            Marker m = (Marker)o;
                            String markerId = m.getId();
                            // The trailing underscore keeps line "1" from matching the marker of
                            // day "12"; the search stops at the first match.
                            if (markerId.startsWith("start_marker_" + id + "_")) {
                                mapView.getOverlays().remove(o);
                                mapView.getOverlayManager().add(m);
                                break;
                            }
                        }
                    }
                    mapView.invalidate();
                    return true;
                }
            });
            mapView.getOverlayManager().add(gpxTrack);

            Marker startMarker = new Marker(mapView);

            // The end marker sits on the last track point, or on the last point of any type when
            // the day has no track points.
            TravelManager.TravelPoint moveTrackPoint = null;
            for (int i = path.size() - 1; i >= 0; i--) {
                if (path.get(i).getPointType() == 0) {
                    moveTrackPoint = path.get(i);
                    break;
                }
            }
            if (moveTrackPoint == null)
                moveTrackPoint = path.get(path.size() - 1);

            startMarker.setPosition(new GeoPoint(moveTrackPoint.getLatitude(), moveTrackPoint.getLongitude()));
            // The rotated triangle marks today's day of this travel while it records, turned by
            // 360 minus the last point's azimuth (90 gives 270). Any other day gets a circle with
            // its label.
            if (travelManager.isTravelStarted() && travelManager.getCurrentTravel().getId() == id && label.equals(String.valueOf(todayCount))) {
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                MarkerDrawable md = new MarkerDrawable(getContext(), MapFragment.this.getResources(), color, 24);
                startMarker.setIcon(md);
                startMarker.setRotation((360 - path.get(path.size() - 1).getAzimuth()));
            } else {
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                TextDrawable td = new TextDrawable(MapFragment.this.getResources(), label, color, 34);
                startMarker.setIcon(td);
            }
            // Elapsed seconds are multiplied by 1000 and formatted as a UTC time of day, so 3725 s
            // shows as 01:02:05.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            startMarker.setId("start_marker_" + label + "_" + color);
            startMarker.setTitle(getString(R.string.track_data_title));
            // Distance is divided by 1000 and shown with two decimals. Speeds are multiplied by
            // 3.6: results above 1 are rounded to whole numbers and smaller ones keep two
            // decimals, so 5 becomes 18 and 0.2 becomes 0.72. Altitudes get one decimal.
            startMarker.setSnippet("<br><b><font color=\"#00BCD4\">" + getString(R.string.distance_label) + "</font></b> "
                    + String.format("%.2f", distance / 1000) + " " + getString(R.string.dist_vlt_text)
                    + "<br><b><font color=\"#00BCD4\">" + getString(R.string.time_label) + "</font></b> " + formatter.format(elapsedTime * 1000)
                    + "<br><br><b>" + getString(R.string.speed_label) + "</b><br>"
                    + "<b><font color=\"#00BCD4\">  " + getString(R.string.vmax_label) + "</font></b> "
                    + (maxSpeed * 3.6 > 1 ? Math.round(maxSpeed * 3.6) : String.format("%.2f", maxSpeed * 3.6)) + " "
                    + getString(R.string.speed_vlt_text) + "<br>"
                    + "<b><font color=\"#00BCD4\">  " + getString(R.string.vavg_label) + "</font></b> "
                    + (avgSpeed * 3.6 > 1 ? Math.round(avgSpeed * 3.6) : String.format("%.2f", avgSpeed * 3.6)) + " "
                    + getString(R.string.speed_vlt_text)
                    + "<br><br><b>" + getString(R.string.alt_label) + "</b><br>"
                    + "<b><font color=\"#00BCD4\">  " + getString(R.string.hmax_label) + "</font></b> "
                    + String.format("%.1f", maxHight) + " " + getString(R.string.alt_vlt_text) + "<br>"
                    + "<b><font color=\"#00BCD4\">  " + getString(R.string.hmin_label) + "</font></b> "
                    + String.format("%.1f", ascensionmaxHight) + " " + getString(R.string.alt_vlt_text)
                    + "<br><br>" + getString(R.string.track_label) + " " + trackCount + "<br>" + getString(R.string.textpoint_label) + " " + pointCount + "<br>"
                    + getString(R.string.photopoint_label) + " " + photoCount + "<br>");
            // Tapping the end marker opens its info window with the statistics snippet.
            startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    startMarker.showInfoWindow();
                    return true;
                }
            });

            // The clusterer and the end marker are added after the polyline so they draw above it.
            // Every day drawn in one run adds the clusterer again.
            mapView.getOverlays().add(clusterer);
            mapView.getOverlays().add(startMarker);
            myLocation = startMarker;
            mapView.invalidate();
            clusterer.invalidate();
        } else {
            // The empty-track toast is suppressed while GPSService runs.
            if (!ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", GPSService.class.getName()))
                CustomTools.ShowToast(getContext(), getString(R.string.track_empty));
        }
    }

    /**
     * Starts the first draw once the view exists, provided travelManager is set, the permission
     * holds and one of keys 0 to childCode−1 is selected. Without a selection, or when the draw
     * finds no points, the map centers through setMapCenter, or keeps its view once after the
     * point screen.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (id != -1) {
            boolean isSelect = false;

            if (travelManager != null &&
                    CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                for (int i = 0; i < childCode; i++) {
                    if (selected_devices.get(i))
                        isSelect = true;
                }
            }
            if (isSelect) {
                drawPaths(size->{
                    if (size == 0){
                        if (isCenterOnPointExit)
                            setMapCenter();
                        else
                            isCenterOnPointExit = true;
                        mapView.invalidate();
                    }
                });
            } else {
                if (isCenterOnPointExit)
                    setMapCenter();
                else
                    isCenterOnPointExit = true;
                mapView.invalidate();
            }
        }
    }

    /**
     * Comma list of the selected day numbers, newest first. Key i stands for day childCode−i, so
     * with childCode 3 and keys 0 and 2 selected the result is "3,1".
     */
    private String getSelectedDays(int id) {
        String daysCaption = "";
        for (int i = 0; i < childCode; i++) {
            if (selected_devices.get(i)) {
                if (daysCaption.length() > 0)
                    daysCaption += ",";
                daysCaption += String.valueOf(childCode - i);
            }
        }
        return daysCaption;
    }

    /**
     * The screen stays on while this fragment shows the travel that is recording; onPause clears
     * the flag under the same condition.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (travelManager != null &&
                travelManager.getCurrentTravel() != null &&
                travelManager.getCurrentTravel().getId() == id &&
                travelManager.isTravelStarted() && getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If a chart fragment still exists, its pane and the navigation bar are shown again.
        if (getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag("chartfragment") != null) {
            navigation.setVisibility(View.VISIBLE);
            fml.setVisibility(View.VISIBLE);
        }

        // The no-data text explains a missing write permission instead of an empty track.
        if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            noDataText.setText(R.string.nodata_caption);
        else
            noDataText.setText(R.string.map_no_write_permission);
    }

    /**
     * Stops the pending auto-hide and hides the controls at once.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (zoom_timer != null)
            zoom_timer.cancel();
        zoomControls.setVisibility(View.GONE);
        navigation.setVisibility(View.INVISIBLE);
        layerButton.setVisibility(View.GONE);
        hidePointButton.setVisibility(View.GONE);
        centerButton.setVisibility(View.GONE);

        // This clears the keep-screen-on flag that onResume set, under the same condition.
        if (travelManager != null &&
                travelManager.getCurrentTravel() != null &&
                travelManager.getCurrentTravel().getId() == id && travelManager.isTravelStarted())
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Removes the receiver and cancels a running draw, interrupting its background load.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            try {
                // Unregistering throws if the receiver was never registered or was already
                // removed; the exception is ignored.
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
            }
        }
        if (drawPathTask != null) {
            if (drawPathTask.getStatus() != AsyncTask.Status.FINISHED)
                drawPathTask.cancel(true);
        }
    }

    /**
     * Radius clusterer that zooms in two levels on a tap landing within 50 px, on both axes, of a
     * cluster's first item when that cluster holds more than one item. The tap is then passed to
     * the base class and always reported as handled.
     */
    public static class MyRadiusMarkerClusterer extends RadiusMarkerClusterer {

        public MyRadiusMarkerClusterer(final Context ctx) {
            super(ctx);
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {

            ArrayList<StaticCluster> list = super.clusterer(mapView);
            for (StaticCluster cluster : list) {
                if (cluster != null) {
                    if (cluster.getItem(0) != null) {
                        // The item's position is converted to projection pixels and compared with
                        // the tap's coordinates.
                        long X = mapView.getProjection().getLongPixelXFromLongitude(cluster.getItem(0).getPosition().getLongitude());
                        long Y = mapView.getProjection().getLongPixelYFromLatitude(cluster.getItem(0).getPosition().getLatitude());
                        if (Math.abs(X - event.getX()) < 50 && Math.abs(Y - event.getY()) < 50) {
                            if (cluster.getSize() > 1) {
                                mapView.getController().zoomTo(mapView.getZoomLevelDouble() + 2d);
                            }
                        }
                    }
                }
            }
            super.onSingleTapConfirmed(event, mapView);
            return true;
        }
    }

    /**
     * Smallest box around the non-null positions: (lat 10, lon 20) and (lat 12, lon 18) give north
     * 12, east 20, south 10, west 18. The i == 0 tests take the first entry as the starting
     * extremes. An empty list gives a box with all edges at 0.
     */
    public static BoundingBox computeArea(ArrayList<TravelManager.TravelPoint> positions) {
        double minX = 0, maxX = 0;
        double minY = 0, maxY = 0;
        for (int i = 0; i < positions.size(); i++) {
            if (positions.get(i) == null)
                continue;
            double lat = positions.get(i).getLatitude();
            double lon = positions.get(i).getLongitude();
            if (i == 0 || lon > maxX)
                maxX = lon;
            if (i == 0 || lon < minX)
                minX = lon;
            if (i == 0 || lat < minY)
                minY = lat;
            if (i == 0 || lat > maxY)
                maxY = lat;
        }
        return new BoundingBox(maxY, maxX, minY, minX);
    }

    /**
     * Centers on the position stored as strings under "lostlat" and "lostlon", or on a fixed
     * fallback point when either value is missing, empty or "0.0". The zoom is always reset to 16,
     * but the map only moves while centerOnDevice is true.
     */
    private void setMapCenter() {
        String lat = settings.getString("lostlat", "");
        String lon = settings.getString("lostlon", "");
        final GeoPoint center;
        // A stored value that is not a number makes Double.valueOf throw here.
        if (lat == null || lon == null || lat.equals("") || lon.equals("") || lat.equals("0.0") || lon.equals("0.0"))
            center = new GeoPoint(55.75222, 37.61714);
        else
            center = new GeoPoint(Double.valueOf(lat), Double.valueOf(lon));

        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (center != null) {
                    mapController.zoomTo(16d);
                    if (centerOnDevice) {
                        mapController.animateTo(center);
                        mapController.setCenter(center);
                    }
                }
            }
        });
    }

    /**
     * Places one chart marker at x as latitude and y as longitude and centers on it. The marker is
     * an empty circle of radius 18 in the accent colour, created on first use and moved
     * afterwards. A zero on either axis uses the fixed fallback point instead.
     */
    public void setMapPoint(double x, double y) {
        final GeoPoint center;
        double lat = x;
        double lon = y;
        if (lat == 0 || lon == 0)
            center = new GeoPoint(55.75222, 37.61714);
        else
            center = new GeoPoint(Double.valueOf(lat), Double.valueOf(lon));
        if (chartMarker == null) {
            chartMarker = new Marker(mapView);
            chartMarker.setPosition(center);
            chartMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            chartMarker.setId("chart");
            TextDrawable drawable = new TextDrawable(MapFragment.this.getResources(), "", MapFragment.this.getResources().getColor(R.color.colorAccent), 18);
            chartMarker.setIcon(drawable);
            mapView.getOverlays().add(chartMarker);
        } else {
            chartMarker.setPosition(center);
        }
        mapView.invalidate();
        // new Handler() binds to the calling thread's Looper, so callers must be on a thread that
        // has one, such as the UI thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (center != null) {
                    mapController.animateTo(center);
                    mapController.setCenter(center);
                }
            }
        });
    }

    /**
     * Fires on the Timer's thread and moves the work to the UI thread. zoom_timer is cleared there
     * so the next lift can schedule a new hide.
     */
    private class HideControlsTask
            extends TimerTask {
        @Override
        public void run() {

            Logger.v(Tag, "Timer Task enabled", false);
            if (MapFragment.this.getActivity() != null) {
                MapFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The navigation bar stays visible while a chart fragment is shown.
                        zoom_timer = null;
                        zoomControls.setVisibility(View.GONE);
                        if (getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag("chartfragment") == null)
                            navigation.setVisibility(View.INVISIBLE);
                        layerButton.setVisibility(View.GONE);
                        hidePointButton.setVisibility(View.GONE);
                        centerButton.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private Timer returnTrackerTimer;

    /**
     * Runs on the Timer's thread and only resets fields. The next draw made while GPSService runs
     * recenters on myLocation.
     */
    private class ReturnToTrackerTask extends TimerTask {

        @Override
        public void run() {
            centerOnDevice = true;
            returnTrackerTimer = null;
        }
    }

    /**
     * The map's scroll offset read on the last lift.
     */
    float dx = 0;
    float dy = 0;
    /**
     * Set by the DATE_CHANGED broadcast, saved as "date" and cleared by setNewDateParams once it
     * has been applied.
     */
    private boolean dateChanged = false;

    /**
     * Called at the end of onPostExecute with the number of points loaded over all selected days.
     */
    private interface OnDrawPathListener {
        void onDraw(int size);
    }

    /**
     * cancel(false) lets a running load finish but keeps its onPostExecute from running, so only
     * the newest task changes the overlays. Each task clears the map itself in onPreExecute.
     */
    private void drawPaths(OnDrawPathListener listener) {
        if (drawPathTask != null && drawPathTask.getStatus() != AsyncTask.Status.FINISHED)
            drawPathTask.cancel(false);
        drawPathTask = new DrawPathTask(listener);
        drawPathTask.execute();
    }

    /**
     * Opens the multi-select day list. Rows run from Day childCode at position 0 down to Day 1, so
     * position p edits key p directly. Apply needs at least one selected day before it redraws;
     * cancel restores the copy.
     */
    private void selectDays() {

        if (id == -1) {
            CustomTools.ShowToast(getContext(), getString(R.string.travel_epsent1));
        } else {
            isAutoZoom = true;

            final Dialog widgets_dlg = initAlert(getContext(), getActivity(), R.layout.dlg_list_with_apply_check);
            final ArrayList<String> list = new ArrayList<String>();
            int days = childCode;

            tempselected.clear();
            // The copy is taken before the adapter is built, because every change in the dialog
            // goes straight into selected_devices.
            tempselected = selected_devices.clone();
            while (days > 0) {
                list.add(getString(R.string.day_caption) + " " + String.valueOf(days));
                days--;
            }
            // The adapter is given the same SparseBooleanArray instance, so the toggles below show
            // up after notifyDataSetChanged.
            final Adapter_Widgets_MultiSelect adapter = new Adapter_Widgets_MultiSelect(getContext(),
                    R.layout.checked_list_row,
                    list,
                    selected_devices);

            final ListView list_widgets = (ListView)widgets_dlg.findViewById(R.id.list_dlg);
            list_widgets.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list_widgets.setAdapter(adapter);
            list_widgets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> mAdapter, View view, int pos, long id) {

                    // A tap flips the key for the tapped row, writing false rather than removing
                    // the key.
                    if (selected_devices.get(pos))
                        selected_devices.append(pos, false);
                    else
                        selected_devices.append(pos, true);
                    adapter.notifyDataSetChanged();
                }
            });

            Button bt_select = (Button)widgets_dlg.findViewById(R.id.select);
            Button bt_unselect = (Button)widgets_dlg.findViewById(R.id.unselect);
            bt_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Select and unselect cover every row, i.e. keys 0 to childCode−1.
                    int curCount = list_widgets.getCount(), i;
                    for (i = 0; i < curCount; i++)
                        selected_devices.append(i, true);
                    adapter.notifyDataSetChanged();
                }
            });

            bt_unselect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int curCount = list_widgets.getCount(), i;
                    for (i = 0; i < curCount; i++)
                        selected_devices.append(i, false);
                    adapter.notifyDataSetChanged();
                }
            });
            Button applyButton = (Button)widgets_dlg.findViewById(R.id.apply_btn_dlg);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean value = false;
                    // At least one of keys 0 to childCode−1 must be selected, otherwise a toast is
                    // shown and the dialog stays open.
                    for (int i = 0; i < childCode; i++) {
                        if (selected_devices.get(i))
                            value = true;
                    }
                    if (value) {
                        drawPaths(size->{});

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        // An open chart is rebuilt for the new day set and keeps its speed and
                        // height choices. The old fragment is removed in one transaction and the
                        // new one goes into chart_view in a second.
                        ChartFragment fragment = (ChartFragment)fm.findFragmentByTag("chartfragment");
                        if (fragment != null) {
                            navigation.setVisibility(View.VISIBLE);
                            Bundle args = new Bundle();
                            args.putInt("id", id);
                            args.putString("days", new Gson().toJson(SparseToHashSet(selected_devices)));
                            args.putBoolean("speed", fragment.isSpeed());
                            args.putBoolean("height", fragment.isHeight());
                            ft.remove(fragment).commit();
                            ft = fm.beginTransaction();
                            fragment = new ChartFragment();
                            fragment.setArguments(args);
                            ft.replace(R.id.chart_view, fragment, "chartfragment");
                            ft.commit();
                            fml.setVisibility(View.VISIBLE);
                        }
                        widgets_dlg.dismiss();
                    } else {
                        CustomTools.ShowToast(getActivity(), getString(R.string.noselectedday_caption));
                    }
                }
            });

            widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling restores the selection from before the dialog opened, dropping
                    // toggles made in it.
                    selected_devices = tempselected.clone();
                }
            });
            widgets_dlg.show();
        }
    }

    /**
     * Row i shows items[i] with its checkbox taken from key i of the shared array. Rows are reused
     * through convertView, so each call sets the checkbox in both states.
     */
    public class Adapter_Widgets_MultiSelect extends ArrayAdapter<String> {
        private ArrayList<String> items;
        private Context context;
        private SparseBooleanArray selected_devices = new SparseBooleanArray();

        public Adapter_Widgets_MultiSelect(Context context, int textViewResourceId, ArrayList<String> objects, SparseBooleanArray selected) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.context = context;
            this.selected_devices = selected;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.checked_list_row, parent, false);
            }

            TextView tt = (TextView)v.findViewById(R.id.textview_caption);
            tt.setText(items.get(position));

            CheckBox check = (CheckBox)v.findViewById(R.id.chekbox_selected);
            // Keys that are missing read as false, so they show unchecked.
            if (selected_devices.get(position)) {
                check.setChecked(true);
            } else {
                check.setChecked(false);
            }
            return v;
        }
    }

    /**
     * Keys 0 to childCode−1 that are true in selected_devices: childCode 3 with keys 0 and 2 set
     * gives {0, 2}. Keys at or above childCode are left out. Used for saved state and the chart's
     * "days" argument.
     */
    private Set<Integer> SparseToHashSet(SparseBooleanArray array) {
        Set<Integer> res = new HashSet<>();
        for (int i = 0; i < childCode; i++) {
            if (selected_devices.get(i))
                res.add(i);
        }
        return res;
    }

    /**
     * Asks which series to chart, both ticked by default, and puts a new ChartFragment into
     * chart_view under the tag "chartfragment". onResume, HideControlsTask, selectDays and
     * closeChart all look it up by that tag.
     */
    private void selectChart() {
        if (id == -1) {
            CustomTools.ShowToast(getContext(), getString(R.string.travel_epsent1));
        } else {
            final Dialog widgets_dlg = initAlert(getContext(), getActivity(), R.layout.dlg_list_with_apply_check_chart);

            TextView viewTitle = (TextView)widgets_dlg.findViewById(R.id.title_text);
            viewTitle.setText(getString(R.string.chart_dlg_caption));

            final CheckBox speedBtn = (CheckBox)widgets_dlg.findViewById(R.id.speed_check);
            final CheckBox heightBtn = (CheckBox)widgets_dlg.findViewById(R.id.height_check);

            // Both series start ticked each time the dialog opens; the choice is not kept between
            // openings.
            speedBtn.setChecked(true);
            heightBtn.setChecked(true);

            final Button applyButton = (Button)widgets_dlg.findViewById(R.id.apply_btn_dlg);
            applyButton.setText(getString(R.string.map_dlg_button));
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least one series and one selected day are required; each missing part
                    // gives its own toast and leaves the dialog open.
                    if (!speedBtn.isChecked() && !heightBtn.isChecked()) {
                        CustomTools.ShowToast(getActivity(), getString(R.string.noselected_caption));
                    } else {
                        boolean value = false;
                        for (int i = 0; i < childCode; i++) {
                            if (selected_devices.get(i))
                                value = true;
                        }
                        if (value) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            navigation.setVisibility(View.VISIBLE);
                            ChartFragment fragment = new ChartFragment();
                            Bundle args = new Bundle();

                            args.putInt("id", id);
                            args.putString("days", new Gson().toJson(SparseToHashSet(selected_devices)));
                            args.putBoolean("speed", speedBtn.isChecked());
                            args.putBoolean("height", heightBtn.isChecked());
                            fragment.setArguments(args);
                            ft.replace(R.id.chart_view, fragment, "chartfragment");
                            ft.commit();
                            fml.setVisibility(View.VISIBLE);
                            widgets_dlg.dismiss();
                        } else {
                            CustomTools.ShowToast(getActivity(), getString(R.string.noselectedday_caption));
                        }
                    }
                }
            });

            widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            widgets_dlg.show();
        }
    }

    /**
     * selectMap stays true while the dialog is open, so a recreated view reopens it. The radio
     * button for the stored layer is ticked before the listener is attached, so that tick does not
     * count as a layer change.
     */
    private void selectMapLayer() {
        selectMap = true;
        final Dialog widgets_dlg = initAlert(getContext(), getActivity(), R.layout.map_layers_dlg_layout);
        TextView viewTitle = (TextView)widgets_dlg.findViewById(R.id.title_text);
        viewTitle.setText(getString(R.string.map_title));

        final CheckBox speedBtn = (CheckBox)widgets_dlg.findViewById(R.id.speed_check);
        final CheckBox heightBtn = (CheckBox)widgets_dlg.findViewById(R.id.height_check);

        RadioGroup radioGroup = (RadioGroup)widgets_dlg.findViewById(R.id.radiogroup);
        final RadioButton osm = (RadioButton)widgets_dlg.findViewById(R.id.osm_button);
        final RadioButton bing = (RadioButton)widgets_dlg.findViewById(R.id.bing_button);
        final RadioButton mapsforge = (RadioButton)widgets_dlg.findViewById(R.id.mapsforge_button);
        final RadioButton de = (RadioButton)widgets_dlg.findViewById(R.id.de_button);
        final RadioButton hot = (RadioButton)widgets_dlg.findViewById(R.id.hot_button);
        final RadioButton fr = (RadioButton)widgets_dlg.findViewById(R.id.fr_button);
        final RadioButton otm = (RadioButton)widgets_dlg.findViewById(R.id.otm_button);
        final RadioButton cycl = (RadioButton)widgets_dlg.findViewById(R.id.cycl_button);
        final RadioButton hydda = (RadioButton)widgets_dlg.findViewById(R.id.hydda_button);
        final RadioButton stamen = (RadioButton)widgets_dlg.findViewById(R.id.stamen_button);
        final RadioButton carto = (RadioButton)widgets_dlg.findViewById(R.id.carto_button);

        int layer = settings.getInt("map_layer_type", 0);

        // Exactly one button is ticked for stored values 0 to 10; any other value leaves all of
        // them unticked.
        if (layer == MAP_ONLINE)
            osm.setChecked(true);
        if (layer == DE_ONLINE)
            de.setChecked(true);
        if (layer == HOT_ONLINE)
            hot.setChecked(true);
        if (layer == FR_ONLINE)
            fr.setChecked(true);
        if (layer == OTM_ONLINE)
            otm.setChecked(true);
        if (layer == CYCL_ONLINE)
            cycl.setChecked(true);
        if (layer == HYDDA_ONLINE)
            hydda.setChecked(true);
        if (layer == STAMEN_ONLINE)
            stamen.setChecked(true);
        if (layer == CARTO_ONLINE)
            carto.setChecked(true);
        if (layer == MAP_BING)
            bing.setChecked(true);
        if (layer == MAP_OFFLINE)
            mapsforge.setChecked(true);

        // Any change stores the new layer, closes the dialog and applies the source at once.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The old layer is kept so the no-files dialog's cancel handler can restore it.
                oldMapLayer = settings.getInt("map_layer_type", 0);
                int layer = 0;
                if (checkedId == R.id.de_button) layer = DE_ONLINE;
                if (checkedId == R.id.hot_button) layer = HOT_ONLINE;
                if (checkedId == R.id.fr_button) layer = FR_ONLINE;
                if (checkedId == R.id.otm_button) layer = OTM_ONLINE;
                if (checkedId == R.id.cycl_button) layer = CYCL_ONLINE;
                if (checkedId == R.id.hydda_button) layer = HYDDA_ONLINE;
                if (checkedId == R.id.stamen_button) layer = STAMEN_ONLINE;
                if (checkedId == R.id.carto_button) layer = CARTO_ONLINE;
                if (checkedId == R.id.bing_button) layer = MAP_BING;
                if (checkedId == R.id.mapsforge_button) layer = MAP_OFFLINE;
                settings.edit().putInt("map_layer_type", layer).commit();
                widgets_dlg.dismiss();
                selectMap =  false;
                // For the offline layer with no .map files, the no-files dialog is shown instead
                // of initMap, and cancelling it brings back oldMapLayer.
                if (layer == MAP_OFFLINE) {
                    String mapsforgePath = settings.getString("pref_mapsforge_folder", Commons.getAppPath(requireContext()));
                    AndroidGraphicFactory.createInstance(requireActivity().getApplication());
                    Set<File> mapFiles = findMapFiles(mapsforgePath);
                    if (mapFiles.size() == 0) {
                        downloadMapDialog();
                    } else {
                        initMap();
                    }
                } else
                    initMap();
            }
        });

        Button applyButton = (Button)widgets_dlg.findViewById(R.id.apply_btn_dlg);
        applyButton.setText(getString(R.string.map_settings_button));
        // Opens the map settings screen, asking for the stored password first if one is set. Its
        // return re-runs initMap through SETTINGS_MAP.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgets_dlg.dismiss();
                selectMap =  false;
                String passwd = settings.getString(getString(R.string.pref_in_passwd), "");
                if (passwd.length() != 0) {
                    SettingsScreen.enterPropertiesPasswordDlg(MapFragment.this.requireActivity(), new SettingsScreen.OnSettingsPasswordInputListener() {
                        @Override
                        public void onPasswordInput(boolean correct) {
                            if (correct) {
                                Intent intent = new Intent(getContext(), Activity_Settings_Map.class);
                                startActivityForResult(intent, SETTINGS_MAP);
                            } else {
                                CustomTools.ShowToast(getContext(), getString(R.string.enter_passwd_error));
                            }
                        }
                        @Override
                        public void onPasswordCancel() {
                        }
                    });
                } else {
                    Intent intent = new Intent(getContext(), Activity_Settings_Map.class);
                    startActivityForResult(intent, SETTINGS_MAP);
                }
            }
        });

        // Cancelling keeps selectMap true, so the dialog still counts as open for saved state.
        widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectMap =  true;
            }
        });
        widgets_dlg.show();
    }

    /**
     * Removes the chart fragment if one is attached under "chartfragment"; otherwise it does
     * nothing.
     */
    public void closeChart() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ChartFragment fragment = (ChartFragment)fm.findFragmentByTag("chartfragment");
        if (fragment != null) {
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Creates a dialog from the layout without showing it. It can be cancelled with back but not
     * by a touch outside, and it is sized from the activity window's visible frame: 70% by 50% of
     * the width in landscape, 90% by 90% in portrait (972×972 on a 1080 px portrait frame). Any
     * other orientation keeps the default size.
     */
    public static Dialog initAlert(Context context, Activity activity, int layout) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View xml_dlg = inflater.inflate(layout, null, false);

        Rect displayRectangle = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final Dialog widgets_dlg = new Dialog(context, android.R.style.Theme_Panel);

        widgets_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        widgets_dlg.setContentView(xml_dlg);
        widgets_dlg.setCancelable(true);
        int orientation = context.getResources().getConfiguration().orientation;

        widgets_dlg.setCanceledOnTouchOutside(false);

        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            widgets_dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.7f), (int)(displayRectangle.width() * 0.5f));
        } else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            widgets_dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.width() * 0.9f));
        }
        return widgets_dlg;
    }

    /**
     * Maps a point's icon code to a drawable. Codes not listed, such as 9 to 11 and 28, fall back
     * to the same drawable as code 0.
     */
    public static int getIcon(int key) {
        int res;
        switch (key) {
        case 0:
            res = R.drawable.map_point_text;
            break;
        case 1:
            res = R.drawable.mm_20_red;
            break;
        case 2:
            res = R.drawable.mm_20_blue;
            break;
        case 3:
            res = R.drawable.mm_20_yellow;
            break;
        case 4:
            res = R.drawable.mm_20_white;
            break;
        case 5:
            res = R.drawable.mm_20_orange;
            break;
        case 6:
            res = R.drawable.mm_20_purple;
            break;
        case 7:
            res = R.drawable.mm_20_green;
            break;
        case 8:
            res = R.drawable.mm_20_black;
            break;
        case 12:
            res = R.drawable.konus_red;
            break;
        case 13:
            res = R.drawable.konus_red_white;
            break;
        case 14:
            res = R.drawable.palatka;
            break;
        case 15:
            res = R.drawable.bad;
            break;
        case 16:
            res = R.drawable.elka;
            break;
        case 17:
            res = R.drawable.food;
            break;
        case 18:
            res = R.drawable.petrol;
            break;
        case 19:
            res = R.drawable.dps;
            break;
        case 20:
            res = R.drawable.flag_red;
            break;
        case 21:
            res = R.drawable.flag_blue;
            break;
        case 22:
            res = R.drawable.flag_yellow;
            break;
        case 23:
            res = R.drawable.flag_pink;
            break;
        case 24:
            res = R.drawable.flag_orange;
            break;
        case 25:
            res = R.drawable.flag_purple;
            break;
        case 26:
            res = R.drawable.flag_green;
            break;
        case 27:
            res = R.drawable.dom;
            break;
        case 29:
            res = R.drawable.klad;
            break;
        case 30:
            res = R.drawable.klad2;
            break;
        case 31:
            res = R.drawable.lyzhnik;
            break;
        case 32:
            res = R.drawable.peshehod;
            break;
        case 33:
            res = R.drawable.plyazh;
            break;
        case 34:
            res = R.drawable.samolet;
            break;
        case 35:
            res = R.drawable.velik;
            break;
        case 36:
            res = R.drawable.vigvam;
            break;
        case 37:
            res = R.drawable.v_lyzhnik;
            break;
        case 38:
            res = R.drawable.yakor;
            break;
        case 39:
            res = R.drawable.shop;
            break;
        case 40:
            res = R.drawable.ancientmonument;
            break;
        case 41:
            res = R.drawable.parking;
            break;
        default:
            res = R.drawable.map_point_text;
            break;
        }

        return res;
    }

    /**
     * Applies online sources 0 to 8. Keys 1 to 8 each build an XYTileSource with zoom 1 to 20, 256
     * px PNG tiles, three mirror base URLs and the same TileSourcePolicy. initMap still caps the
     * zoom at 19.9 afterwards. Any other key leaves the current source unchanged.
     */
    public static void setTile(MapView m, int key) {
        switch (key) {
        case 0:
            m.setTileSource(TileSourceFactory.MAPNIK);
            break;
        case 1:
            m.setTileSource(new XYTileSource("OpenStreetMap.DE",
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"https://a.tile.openstreetmap.de/tiles/osmde/",
                            "https://b.tile.openstreetmap.de/tiles/osmde/",
                            "https://c.tile.openstreetmap.de/tiles/osmde/"}, "© OpenStreetMap contributors", new TileSourcePolicy(
                    2,
                    15)));
            break;
        case 2:
            m.setTileSource(new XYTileSource("OpenStreetMap.HOT",
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"https://a.tile.openstreetmap.fr/hot/",
                            "https://b.tile.openstreetmap.fr/hot/",
                            "https://c.tile.openstreetmap.fr/hot/"}, "© OpenStreetMap contributors", new TileSourcePolicy(
                    2,
                    15)));
            break;
        case 3:
            m.setTileSource(new XYTileSource("OpenStreetMap.France",
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"https://a.tile.openstreetmap.fr/osmfr/",
                            "https://b.tile.openstreetmap.fr/osmfr/",
                            "https://c.tile.openstreetmap.fr/osmfr/"}, "© OpenStreetMap contributors", new TileSourcePolicy(
                    2,
                    15)));
            break;
        case 4:
            m.setTileSource(new XYTileSource("OpenTopoMap",
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"https://a.tile.opentopomap.org/",
                            "https://b.tile.opentopomap.org/",
                            "https://c.tile.opentopomap.org/"}, "© OpenStreetMap contributors", new TileSourcePolicy(
                    2,
                    15)));
            break;
        case 5:
            m.setTileSource(new XYTileSource("CyclOSM",
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"https://dev.a.tile.openstreetmap.fr/cyclosm/",
                            "https://dev.b.tile.openstreetmap.fr/cyclosm/",
                            "https://dev.c.tile.openstreetmap.fr/cyclosm/"}, "© OpenStreetMap contributors", new TileSourcePolicy(
                    2,
                    15)));
            break;
        case 6:
            m.setTileSource(new XYTileSource("Hydda.Full",
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"https://a.tile.openstreetmap.se/hydda/full/",
                            "https://b.tile.openstreetmap.se/hydda/full/",
                            "https://c.tile.openstreetmap.se/hydda/full/"}, "© OpenStreetMap contributors", new TileSourcePolicy(
                    2,
                    15)));
            break;
        case 7:
            m.setTileSource(new XYTileSource("Stamen.Terrain",
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"https://stamen-tiles-a.a.ssl.fastly.net/terrain/",
                            "https://stamen-tiles-b.a.ssl.fastly.net/terrain/",
                            "https://stamen-tiles-c.a.ssl.fastly.net/terrain/"}, "© OpenStreetMap contributors", new TileSourcePolicy(
                    2,
                    15)));
            break;
        case 8:
            m.setTileSource(new XYTileSource("CartoDB.Voyager",
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"https://a.basemaps.cartocdn.com/rastertiles/voyager/",
                            "https://b.basemaps.cartocdn.com/rastertiles/voyager/",
                            "https://c.basemaps.cartocdn.com/rastertiles/voyager/"}, "© OpenStreetMap contributors", new TileSourcePolicy(
                    2,
                    15)));
            break;
        default:

            break;
        }
    }

    /**
     * Removes the chart marker and hides the chart pane. The navigation bar is hidden only when
     * the zoom controls are not visible, because those are shown together with it.
     */
    public void hideMarker() {
        mapView.getOverlays().remove(chartMarker);
        if (zoomControls.getVisibility() != View.VISIBLE)
            navigation.setVisibility(View.INVISIBLE);
        chartMarker = null;
        mapView.invalidate();
        fml.setVisibility(View.GONE);
    }

    /**
     * The day and chart buttons share this listener, which dispatches on the view id.
     */
    private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.day_layout:
                    selectDays();
                    break;
                case R.id.chart_layout:
                    selectChart();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Applies a pending date change once. childCode comes from the recording side when this travel
     * is current and GPSService runs, otherwise from the stored travel, and todayCount is
     * reloaded. dateChanged is cleared last.
     */
    private void setNewDateParams() {
        if (dateChanged && travelManager != null) {
            if (isNeedReload && ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", GPSService.class.getName()))
                childCode = travelManager.getChildCode();
            else
                childCode = travelManager.getChildCodeById(id);
            todayCount = travelManager.getTodayById(id);
            // The host activity must be a LiveGPSTracker, or this cast throws; setTravelName then
            // updates its travel name.
            LiveGPSTracker mainActivity = (LiveGPSTracker)requireActivity();
            // The key equal to the current number of entries is selected: with only key 0 stored,
            // key 1 is added.
            selected_devices.append(selected_devices.size(), true);
            if (mainActivity != null)
                mainActivity.setTravelName();
            dateChanged = false;
        }
    }
}
