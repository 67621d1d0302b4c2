/*
 * Shows one point of a travel and lets the user swipe through all points of that travel in an
 * image pager, with a two-tab pager below it for the point's description and details. onCreate
 * reads the point and travel id from the intent, loads, filters and sorts the travel's points, and
 * wires buttons that pick or rotate a photo, rename, share, upload and reload the point through
 * PointActivityViewModel. The view model reports back through LiveData. The activity applies each
 * result to the shared `point` field, saves it with TravelManager.updateLocalPoint and broadcasts
 * "loadimage" so the visible ImageFragment redraws. The selected point is stored in DataFragment
 * on save and read back in onCreate.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.CursorLoader;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.models.PointActivityViewModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends FragmentActivity {
    /**
     * Comma-separated list taken from the "days" extra. When it is non-empty, only points whose
     * child code equals one of its entries stay in travelPoints.
     */
    private String selectedDays = "";
    private FloatingActionButton fab, rightRotateButton, leftRotateButton;
    private ImageView pointImage, shareButton;
    private Button sendButton, loadButton;
    private TextView nameText, locationText;
    private ViewPager viewPager, imagePager;
    private SimpleFragmentPagerAdapter adapter;
    private TabLayout tabLayout;
    private DataFragment dataFragment;
    /**
     * Package-private so ImageFragment can reach it through its host activity to resolve the
     * travel's folders.
     */
    TravelManager travelManager;
    private TravelManager.Travel currentTravel;
    /**
     * Request code for the gallery chooser started by the photo button. PHOTO_ACTIVITY below is
     * the request code for the slider, and onActivityResult tells the two apart by these values.
     */
    private int PICK_IMAGE = 1000;
    private PointActivityViewModel viewModel;
    private static final int PHOTO_ACTIVITY = 1001;
    /**
     * One progress dialog shared by the task-start observer, the rotate buttons and the observers
     * that dismiss it. Each new show replaces the reference, so only the latest dialog can be
     * dismissed through it.
     */
    private ProgressDialog pd;
    /**
     * Travel id from the "id" extra, 0 when absent. It keys every TravelManager call (points,
     * folder path, local updates). It is not the id of the point.
     */
    int id = 0;

    /**
     * Points backing the image pager. After filtering and sorting, list index equals pager
     * position, which getPoint(int), ImageFragment and the page listener all rely on.
     */
    private ArrayList<TravelManager.TravelPoint> travelPoints;
    /**
     * Currently selected point. It starts as a Gson copy from the intent and is not the same
     * object as any travelPoints entry until a page change or the slider result assigns one from
     * the list.
     */
    TravelManager.TravelPoint point;
    MyFragmentPagerAdapter imageAdapter;
    /**
     * True from onCreate/onResume until onStop. ImageFragment.loadImage returns without loading
     * when it is false.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        isRunning = true;
        setContentView(com.app.LiveGPSTracker.R.layout.point_activity_layout);
        // The view model is scoped to this activity, so it outlives configuration changes, and its
        // LiveData delivers the last value to a newly attached observer. Each observer below
        // resets its value to null or false after handling so a result is not applied twice after
        // recreation.
        viewModel = new ViewModelProvider(PointActivity.this).get(PointActivityViewModel.class);

        // True shows a single non-cancelable progress dialog and skips it if one is already
        // showing. False dismisses it. Exceptions from show or dismiss are swallowed, for example
        // when the window is no longer attached.
        viewModel.getTaskStart().observe(PointActivity.this, state -> {
            if (!state) {
                if (pd != null && pd.isShowing()) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                    }
                }
            } else {
                if (pd != null && pd.isShowing()) return;
                pd = new ProgressDialog(PointActivity.this);
                pd.setMessage(getString(R.string.load_message));
                pd.setCancelable(false);
                try {
                    pd.show();
                } catch (Exception e) {
                }
            }
        });

        // The payload is an int array whose first element selects the action. 1000 only shows the
        // "loaded" toast, 1011 triggers sendPoint, and any other value is ignored before the value
        // is cleared.
        viewModel.getResendPoint().observe(PointActivity.this, data -> {
            if (data != null) {
                if (data[0] == 1000) {
                    CustomTools.ShowToast(PointActivity.this,
                            getString(R.string.map_loaded_notif_desc));
                } else if (data[0] == 1011) {
                    sendPoint();
                }
                viewModel.getResendPoint().setValue(null);
            }
        });

        viewModel.getSendPoint().observe(PointActivity.this, result -> {
            if (result != null) {
                // result[0] is the raw server response. Null, empty or "-2" responses are skipped
                // silently. Anything else must be a JSON array whose first object carries a
                // "result" string.
                String re = result[0];

                if (re != null && re.length() != 0 && !re.equals("-2")) {
                    try {
                        String res = new JSONArray(re).getJSONObject(0).getString("result");
                        // Example: the response [{"result":"1000"}] marks the point sent with
                        // sendId 1, saves it locally and removes its ToSend copy. Any other code
                        // goes to showRequestError. A JSON parse failure is only printed.
                        if (!res.equals("1000")) {
                            showRequestError(res);
                        } else {
                            point.setSendId(1);
                            travelManager.updateLocalPoint(point, id);
                            delOldThumb();
                            CustomTools.ShowToast(getApplication().getApplicationContext(),
                                    getApplication().getApplicationContext().
                                            getString(R.string.map_loaded_notif_desc));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                viewModel.getSendPoint().setValue(null);
            }
        });

        // Applies the server's copy of the point field by field. A field is taken only when
        // present, not JSON null and not empty. A value that does not parse as a number leaves the
        // old value, so a partial response updates only what it carries.
        viewModel.getLoadPoint().observe(PointActivity.this, result -> {
            if (result != null) {
                String re = result[0];
                if (re != null && re.length() != 0) {
                    if (!re.equals("-2")) {
                        try {
                            JSONObject obj = new JSONArray(re).getJSONObject(0);
                            String res = obj.getString("result");
                            String val;
                            if (res.equals("1000")) {
                                if (!obj.isNull("lat")) {
                                    val = obj.getString("lat");
                                    if (!val.equals("")) {
                                        try {
                                            point.setLatitude(Double.valueOf(val));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("lng")) {
                                    val = obj.getString("lng");
                                    if (!val.equals("")) {
                                        try {
                                            point.setLongitude(Double.valueOf(val));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("utime")) {
                                    val = obj.getString("utime");
                                    if (!val.equals("")) {
                                        try {
                                            point.setUnixtime(Long.valueOf(val));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The "dt" value is split at the first space into date and time.
                                // Dashes are dropped from the date and colons from the time, e.g.
                                // "YYYY-MM-DD hh:mm:ss" becomes "YYYYMMDD" and "hhmmss".
                                if (!obj.isNull("dt")) {
                                    val = obj.getString("dt");
                                    String[] dt;
                                    if (!val.equals("")) {
                                        dt = val.split(" ");
                                        try {
                                            point.setmDate(dt[0].replace("-", ""));
                                            point.setmTime(dt[1].replace(":", ""));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("icon")) {
                                    val = obj.getString("icon");
                                    if (!val.equals("")) {
                                        try {
                                            point.setIconPoint(Integer.valueOf(val));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("name")) {
                                    val = obj.getString("name");
                                    if (!val.equals("")) {
                                        try {
                                            point.setNamePoint(val);
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Unlike the other fields, the description is applied even when it
                                // is an empty string, so the server copy can clear it.
                                if (!obj.isNull("desc")) {
                                    val = obj.getString("desc");

                                    try {
                                        point.setDescPoint(val);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }

                                }

                                if (!obj.isNull("azimuth")) {
                                    val = obj.getString("azimuth");
                                    if (!val.equals("")) {
                                        try {
                                            // Azimuth arrives as a decimal string and is rounded
                                            // to the nearest int, e.g. "45.6" becomes 46 and
                                            // "45.4" becomes 45. Battery charge below is rounded
                                            // the same way.
                                            int azimuth = (int) Math.round(Double.valueOf(val));
                                            point.setAzimuth(azimuth);
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("speed")) {
                                    val = obj.getString("speed");
                                    if (!val.equals("")) {
                                        try {
                                            point.setSpeed(Double.valueOf(val));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("alt")) {
                                    val = obj.getString("alt");
                                    if (!val.equals("")) {
                                        try {
                                            point.setAltitude(Double.valueOf(val));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("battery")) {
                                    val = obj.getString("battery");
                                    if (!val.equals("")) {
                                        try {
                                            point.setCharge((int) Math.round(Double.valueOf(val)));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("accuracy")) {
                                    val = obj.getString("accuracy");
                                    if (!val.equals("")) {
                                        try {
                                            point.setAccuracy(Double.valueOf(val));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (!obj.isNull("hdop")) {
                                    val = obj.getString("hdop");
                                    if (!val.equals("")) {
                                        try {
                                            point.setHdop(Double.valueOf(val));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Photo points (type 3) hand the response to viewModel.loadImage,
                                // and the header, tabs and save are then done in the getLoadImage
                                // observer. Other points are refreshed, saved and the dialog
                                // dismissed right here.
                                if (point.getPointType() == 3) {
                                    viewModel.loadImage(obj, point, currentTravel);
                                } else {
                                    nameText.setText(point.getNamePoint());
                                    locationText.setText(String.format(Locale.US, "%.6f",
                                            point.getLatitude()) + ", " + String.format(Locale.US, "%.6f",
                                            point.getLongitude()));

                                    // Tab fragments exist only after the tab pager has
                                    // instantiated them, so each is null-checked before the cast.
                                    if (adapter != null && adapter.getFragment(0) != null)
                                        ((DescFragment) adapter.getFragment(0))
                                                .setDescEdit(point.getDescPoint());

                                    if (adapter != null && adapter.getFragment(1) != null) {
                                        ((InfoFragment) adapter.getFragment(1)).setParams(point);
                                    }
                                    travelManager.updateLocalPoint(point, id);
                                    if (pd != null) pd.dismiss();
                                }
                            } else {
                                showRequestError(res);
                                if (pd != null) pd.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.e("Point editor", "Error loading point data. Json failed", true);
                        }
                    } else {
                        // A "-2" response and an empty or null response both show the generic
                        // loading error. Every branch clears the LiveData afterwards.
                        CustomTools.ShowToast(PointActivity.this.getApplicationContext(),
                                getString(R.string.error_loading));
                    }
                } else {
                    CustomTools.ShowToast(PointActivity.this.getApplicationContext(),
                            getString(R.string.error_loading));
                }
                viewModel.getLoadPoint().setValue(null);
            }
        });

        viewModel.getLoadImage().observe(PointActivity.this, loadImageData -> {
            if (loadImageData != null) {
                // The new image path is stored before the header and tabs refresh, so the
                // fragments see the updated point.
                point.setImageFile(loadImageData.path);

                nameText.setText(point.getNamePoint());
                locationText.setText(String.format(Locale.US, "%.6f", point.getLatitude()) + ", " +
                        String.format(Locale.US, "%.6f", point.getLongitude()));

                if (adapter != null && adapter.getFragment(0) != null)
                    ((DescFragment) adapter.getFragment(0)).setDescEdit(point.getDescPoint());

                if (adapter != null && adapter.getFragment(1) != null)
                    ((InfoFragment) adapter.getFragment(1)).setParams(point);

                // On success the downloaded file is downscaled into the travel's ToSend folder
                // under its own file name, with 2000 passed as the size argument. The thumbnail
                // string is built from that copy. On error the dialog is dismissed and a toast
                // shown.
                if (!loadImageData.error) {
                    File foto = new File(loadImageData.outFile);

                    String thumbPath = travelManager.getTravelPath(id) + "/ToSend";
                    File imgPath = new File(thumbPath);

                    // mkdir creates only the last folder level, so the travel path itself must
                    // already exist for ToSend to be created.
                    if (!imgPath.exists()) {
                        imgPath.mkdir();
                    }

                    // Everything that needs the resized file (thumbnail, save, cleanup, redraw)
                    // runs inside the OnResize callback, not after this call.
                    TravelManager.resizeImageFile(getApplicationContext(), foto, new File(thumbPath + "/" + foto.getName()), 2000, new TravelManager.OnResizeFile() {
                        @Override
                        public void OnResize() {
                            point.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplicationContext(), thumbPath + "/" + foto.getName())));
                            travelManager.updateLocalPoint(point, id);
                            delOldThumb();

                            // The "loadimage" broadcast reaches each ImageFragment that has
                            // registered its receiver, which reloads its picture.
                            if (imageAdapter != null)
                                sendBroadcast(new Intent("loadimage"));
                        }
                    });
                } else {
                    if (pd != null) pd.dismiss();
                    CustomTools.ShowToast(getApplicationContext(),
                            getString(R.string.error_loading));
                }
                viewModel.getLoadImage().setValue(null);
            }
        });

        // Extras: "point" is the point as JSON, read with Gson; "id" is the travel id, 0 if
        // missing; "days" is optional and filters the points below.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                String pjson = intent.getExtras().getString("point");
                if (pjson != null && pjson.length() != 0) {
                    point = new Gson().fromJson(pjson, TravelManager.TravelPoint.class);
                }
                id = intent.getExtras().getInt("id");

                if (intent.getExtras().containsKey("days")) {
                    selectedDays = intent.getExtras().getString("days");
                }
            }
        }

        // DataFragment is looked up by the tag "data". If onSaveInstanceState stored a point in it
        // earlier, that point replaces the one from the intent.
        FragmentManager fm = getSupportFragmentManager();
        dataFragment = (DataFragment) fm.findFragmentByTag("data");
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, "data").commit();
            if (dataFragment.getData() != null) {
                point = dataFragment.getData();
            }
        } else {
            if (dataFragment.getData() != null) {
                point = dataFragment.getData();
            }
        }

        tabLayout = findViewById(R.id.table_layout);
        viewPager = findViewById(R.id.view_pager);
        imagePager = findViewById(R.id.image_pager);
        nameText = findViewById(R.id.name_text);
        locationText = findViewById(R.id.location_text);

        fab = findViewById(R.id.fab_photo);
        shareButton = findViewById(R.id.share_button);
        sendButton = findViewById(R.id.send_btn);
        loadButton = findViewById(R.id.load_btn);
        rightRotateButton = findViewById(R.id.fab_rotate_right);
        leftRotateButton = findViewById(R.id.fab_rotate_left);
        // TravelManager comes from the application singleton and is shared with the fragments via
        // getTravelManager and the field.
        travelManager = App_Application.getInstance().getTravelManager();

        // The rotate buttons show a non-cancelable progress dialog, then ask the view model to
        // turn the photo by -90 or +90 degrees. The getBitmapData observer dismisses the dialog.
        leftRotateButton.setOnClickListener(v -> {
            pd = new ProgressDialog(PointActivity.this);
            pd.setMessage(getString(R.string.load_message));
            pd.setCancelable(false);
            pd.show();
            viewModel.rotate(-90, point, id);
        });

        rightRotateButton.setOnClickListener(v -> {
            pd = new ProgressDialog(PointActivity.this);
            pd.setMessage(getString(R.string.load_message));
            pd.setCancelable(false);
            pd.show();
            viewModel.rotate(90, point, id);
        });

        // The view model raises this flag when the image work runs out of memory. The alert is
        // shown once, then the flag is reset to false.
        viewModel.getOutMemoryState().observe(PointActivity.this, aBoolean -> {
            if (aBoolean) {
                new AlertDialog.Builder(PointActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.out_memory_error)
                        .setPositiveButton(R.string.close, null).show();
                viewModel.getOutMemoryState().setValue(false);
            }
        });

        viewModel.getBitmapData().observe(PointActivity.this, rotationData -> {
            if (rotationData != null) {
                // Only a correct rotation is applied. delOldThumb runs first, while point still
                // names the old image, so the previous ToSend copy is removed before the new one
                // is written.
                if (rotationData.isCorrect) {
                    File foto = new File(rotationData.imageFile);

                    String thumbPath = travelManager.getTravelPath(id) + "/ToSend";
                    File imgPath = new File(thumbPath);

                    if (!imgPath.exists()) {
                        imgPath.mkdir();
                    }

                    TravelManager.OnResizeFile done = new TravelManager.OnResizeFile() {
                        @Override
                        public void OnResize() {
                            // Both the selected point and the list entry at the current pager
                            // position are updated. point may be a separate object from
                            // travelPoints, and the ImageFragment reads the list entry.
                            point.setImageFile(foto.getAbsolutePath());
                            point.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplicationContext(), thumbPath + "/" + foto.getName())));
                            point.setIconPoint(0);
                            // Type 3 with icon 0 is the state this activity gives every point that
                            // has a photo attached. The photo checks elsewhere test for type 3.
                            point.setPointType(3);

                            getPoint(imagePager.getCurrentItem()).setImageFile(foto.getAbsolutePath());
                            getPoint(imagePager.getCurrentItem()).setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplicationContext(), thumbPath + "/" + foto.getName())));
                            getPoint(imagePager.getCurrentItem()).setIconPoint(0);
                            getPoint(imagePager.getCurrentItem()).setPointType(3);

                            travelManager.updateLocalPoint(point, id);
                            sendBroadcast(new Intent("loadimage"));
                        }
                    };
                    // Without an album or original copy the ToSend copy is the photo just turned:
                    // it is neither deleted nor made again.
                    if (foto.getParentFile().getAbsolutePath().equals(imgPath.getAbsolutePath())) {
                        done.OnResize();
                    } else {
                        delOldThumb();
                        TravelManager.resizeImageFile(getApplicationContext(), foto, new File(thumbPath + "/" + foto.getName()), 2000, done);
                    }
                }
                viewModel.getBitmapData().setValue(null);
                // The dialog is dismissed as soon as the rotation result arrives, independent of
                // when the resize callback runs.
                if (pd != null && pd.isShowing()) pd.dismiss();
            }
        });

        if (travelManager != null) {
            // currentTravel and travelPoints are both looked up by the travel id. The rest of
            // onCreate uses travelPoints as the pager's data.
            this.currentTravel = travelManager.getTravelById(id);
            travelPoints = travelManager.getPointsById(id);
        }

        // Filter selectedDays
        if (selectedDays.length() != 0) {
            // Walks the list backwards so removing an item never shifts an index still to be
            // visited. An entry that is not a number counts as 1. Example: with "2,3", a point
            // with child code 3 stays and one with child code 5 is removed. The loop variable id
            // shadows the travel id field.
            String[] selectedDaysArr = selectedDays.split(",");
            for (int a = travelPoints.size() - 1; a >= 0; a--) {
                boolean delItem = true;
                for (String id : selectedDaysArr) {
                    int val;
                    try {
                        val = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        val = 1;
                    }
                    if (travelPoints.get(a).getChildCode() == val) {
                        delItem = false;
                    }
                }
                if (delItem) travelPoints.remove(a);
            }
        }

        // Sort points
        SharedPreferences SP =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The saved sort choice is a view id, defaulting to R.id.b1. The comparators are the ones
        // PointFragment uses, so the pager order matches that list. An unknown id leaves the
        // loaded order.
        int sortType = SP.getInt("sort_type", R.id.b1);
        if (sortType == R.id.b1) Collections.sort(travelPoints, new PointFragment.DateUpComp());
        if (sortType == R.id.b2) Collections.sort(travelPoints, new PointFragment.DateDownComp());
        if (sortType == R.id.b3) Collections.sort(travelPoints, new PointFragment.TypeComp());
        if (sortType == R.id.b4) Collections.sort(travelPoints, new PointFragment.NameUpComp());
        if (sortType == R.id.b5) Collections.sort(travelPoints, new PointFragment.NameDownComp());

        adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());

        // The image adapter sizes its fragment array from travelPoints at construction, so it must
        // be created after filtering. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the
        // visible page, so only that page has its "loadimage" receiver registered.
        imageAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // ViewPager treats any limit below 1 as 1, so one neighbouring tab is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        imagePager.setAdapter(imageAdapter);

        // Selects the page whose point id matches the intent point. This runs before the page
        // listener is added at the end of onCreate, so onPageSelected is not fired and point stays
        // the intent copy.
        for (int a = 0; a < travelPoints.size(); a++) {
            if (travelPoints.get(a).getId() == point.getId()) {
                imagePager.setCurrentItem(a);
                break;
            }
        }

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorAccent));

        if (point != null) {
            // A point with an empty name shows the no-name placeholder instead of an empty header.
            nameText.setText(point.getNamePoint().equals("") ?
                    getString(R.string.noname_point) : point.getNamePoint());
            locationText.setText(String.format(Locale.US, "%.6f",
                    point.getLatitude()) + ", " + String.format(Locale.US, "%.6f", point.getLongitude()));
        }

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A point that has been sent (sendId non-zero) but has no site id is offered the
                // resend dialog instead of a photo pick. Otherwise a single-image chooser opens,
                // and its result arrives in onActivityResult with PICK_IMAGE.
                if (point.getSendId() != 0 && point.getSiteid() == 0) {
                    resendDialog();
                } else {
                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(Intent.createChooser(photoPickerIntent,
                            "Select Picture"), PICK_IMAGE);
                }
            }
        });

        nameText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editNameDialog();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                SharedPreferences SP =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String login = SP.getString("pref_lgt_login", "");
                String passwd = SP.getString("pref_lgt_passwd", "");

                // Sharing is refused only when both login and password are empty. Either one set
                // is enough to go on, and the same check guards send, load, sendPoint and
                // loadListener.
                if (login.equals("") && passwd.equals("")) {
                    CustomTools.ShowToast(getApplicationContext(),
                            getString(R.string.adddevice_answ_1003));
                    return;
                }

                // Sharing needs the server's site id, which forms part of the shared text and the
                // logged page address. A point without one is offered the resend dialog instead.
                if (point.getSiteid() == 0) {
                    resendDialog();
                    return;
                }

                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(PointActivity.this)
                        .setMessage(getString(R.string.share_alert_point))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // Logs the point's public page address built from its site id. The
                                // log call is passed false.
                                Logger.i("Point editor",
                                        "https://points.example/point_" + point.getSiteid() +
                                                ".html", false);

                                // The app version is added to the share text. If the package
                                // lookup fails it stays empty and the share still proceeds.
                                String app_version = "";
                                try {
                                    app_version = getPackageManager().
                                            getPackageInfo(
                                                    getPackageName(), 0).versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                TravelManager.TravelStatInfo tinfo = travelManager.getTravelInfoById(PointActivity.this.id);

                                // The travel's distance value is divided by 1000, and its age in
                                // whole days is the seconds since creation divided by 86400 and
                                // rounded. Example: 129600 s is 1.5 and rounds to 2. 30000 s
                                // rounds to 0 and is raised to 1, so a new travel reports one day.
                                float dist = Float.valueOf(tinfo.getDistanceWay()) / 1000;
                                long duration =
                                        (System.currentTimeMillis() / 1000 - tinfo.getCreatedDate());

                                duration = Math.round(((float) duration) / 86400);
                                if (duration == 0) duration = 1;

                                // The distance is rounded up, never down, to two decimals, e.g.
                                // 12.341 becomes 12.35.
                                BigDecimal result =
                                        new BigDecimal(Float.toString(dist)).setScale(2, RoundingMode.UP);

                                // The format arguments fill the point_share_message resource in
                                // this order: name, coordinates, travel name, distance, days,
                                // start and finish dates, point site id, travel site id.
                                String res = getString(R.string.point_share_message,
                                        point.getNamePoint(),
                                        point.getLatitude() + ", " +
                                                point.getLongitude(),
                                        travelManager.getTravelById(PointActivity.this.id).getTravelName(),
                                        String.format("%.2f", result.doubleValue()),
                                        duration,
                                        TravelManager.getNormalDate(
                                                tinfo.getCreatedDate()),
                                        TravelManager.getNormalDate(
                                                tinfo.getFinishedDate()),
                                        point.getSiteid(),
                                        travelManager.getTravelById(PointActivity.this.id).getSiteId());

                                res += getString(R.string.share_body_p2, app_version);

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, res);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.share_subject_point));
                                sendIntent.setType("text/plain");

                                // A chooser with a null title wraps the plain-text send intent,
                                // and the confirmation dialog is cancelled after it starts.
                                Intent shareIntent = Intent.createChooser(sendIntent, null);
                                startActivity(shareIntent);

                                dialog.cancel();
                            }
                        }).create();

                dialog.show();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SharedPreferences SP =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String login = SP.getString("pref_lgt_login", "");
                String passwd = SP.getString("pref_lgt_passwd", "");

                if (login.equals("") && passwd.equals("")) {
                    CustomTools.ShowToast(getApplicationContext(),
                            getString(R.string.adddevice_answ_1003));
                    return;
                }

                // If the point names an image but the current page shows its no-photo text, the
                // photo is not on the device yet. The upload is refused until the user loads it.
                // Each link of the chain is null-checked because the page fragment may not exist
                // yet.
                if (!point.getImageFile().isEmpty() && imageAdapter.getFragment(imagePager.getCurrentItem()) != null && imageAdapter.getFragment(imagePager.getCurrentItem()).noPhotoBtn != null && imageAdapter.getFragment(imagePager.getCurrentItem()).noPhotoBtn.getVisibility() == View.VISIBLE) {
                    CustomTools.ShowToast(getApplicationContext(),
                            getString(R.string.photo_need_load));
                    return;
                }

                if (CustomTools.haveNetworkConnection(getApplicationContext(), "Point editor")) {
                    // A point with no site id goes through resendPoint, whose outcome returns
                    // through getResendPoint. A point that has one is uploaded directly by
                    // sendPoint.
                    if (point.getSiteid() == 0) {
                        viewModel.resendPoint(currentTravel, point, travelManager);
                    } else {
                        sendPoint();
                    }
                } else {
                    CustomTools.ShowToast(PointActivity.this,
                            getString(R.string.no_internet_connection));
                }

            }
        });

        loadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                SharedPreferences SP =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String login = SP.getString("pref_lgt_login", "");
                String passwd = SP.getString("pref_lgt_passwd", "");

                if (login.equals("") && passwd.equals("")) {
                    CustomTools.ShowToast(getApplicationContext(),
                            getString(R.string.adddevice_answ_1003));
                    return;
                }

                // Reloading from the server needs a site id. Without one the resend dialog is
                // shown. With one, the response arrives in the getLoadPoint observer.
                if (point.getSiteid() == 0) {
                    resendDialog();
                    return;
                }

                if (CustomTools.haveNetworkConnection(getApplicationContext(), "Point editor")) {
                    viewModel.loadPoint(travelManager, currentTravel, point);
                } else {
                    CustomTools.ShowToast(getApplicationContext(),
                            getString(R.string.no_internet_connection));
                }
            }
        });

        // The page listener is attached last, after the initial page has been selected.
        imagePager.addOnPageChangeListener(adapterChangeListener);
    }

    /**
     * Opens a rename dialog prefilled with the header text. Saving writes the new name to the
     * header and the point and stores the point locally. An empty name is rejected with a toast
     * and the dialog stays open.
     */
    private void editNameDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dlog = inflater.inflate(R.layout.name_edit_dlg_layout, null, false);

        final Dialog dlg = new Dialog(PointActivity.this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dlg.setContentView(dlog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        // The size comes from the visible display width only. Landscape is 70% by 50% of that
        // width, portrait a square of 90%, e.g. 1000 px gives 900 by 900. Other orientations keep
        // the theme's size.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().
                    setLayout((int) (displayRectangle.width() * 0.7f),
                            (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().
                    setLayout((int) (displayRectangle.width() * 0.9f),
                            (int) (displayRectangle.width() * 0.9f));
        }

        final EditText edittext = dlg.findViewById(R.id.edittext);
        edittext.setText(nameText.getText());

        Button cancelBtn = dlg.findViewById(R.id.cancel_btn_dlg);
        Button applyBtn = dlg.findViewById(R.id.apply_btn_dlg);

        applyBtn.setText(getString(R.string.save));

        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only the typed text is checked. A name made of spaces is accepted.
                if (edittext.getText().toString().length() != 0) {
                    nameText.setText(edittext.getText());
                    point.setNamePoint(edittext.getText().toString());

                    travelManager.updateLocalPoint(point, id);
                    dlg.dismiss();
                } else {
                    CustomTools.ShowToast(getApplicationContext(),
                            getString(R.string.travel_name_dialog_error));
                }
            }
        });

        cancelBtn.setText(getString(R.string.cancel));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView message = dlg.findViewById(R.id.caption_text);
        message.setText(getString(R.string.travel_name_dialog_message));

        dlg.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isRunning is set in onResume and cleared in onStop, so ImageFragment skips loading while
        // the activity is not visible.
        this.isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.isRunning = false;
    }

    /**
     * Deletes the ToSend copy of the current point's photo. It acts only for type 3 points with a
     * non-empty image file and uses just the last path segment, e.g. "a/b/c.jpg" deletes "<travel
     * path>/ToSend/c.jpg". A missing file is ignored.
     */
    final void delOldThumb() {
        String fileName = point.getImageFile();
        if (point.getPointType() != 3) return;
        if (fileName.length() == 0) return;
        if (fileName.contains("/")) {
            String[] fl = fileName.split("/");
            fileName = fl[fl.length - 1];
        }
        File foto = new File(travelManager.getTravelPath(id) + "/ToSend/" + fileName);
        if (foto.exists()) {
            foto.delete();
        }
    }

    /**
     * Checks the stored credentials, then asks the view model to upload the point. The result
     * arrives in the getSendPoint observer.
     */
    private void sendPoint() {
        SharedPreferences SP =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String login = SP.getString("pref_lgt_login", "");
        String passwd = SP.getString("pref_lgt_passwd", "");

        if (login.equals("") && passwd.equals("")) {
            CustomTools.ShowToast(getApplicationContext(),
                    getString(R.string.adddevice_answ_1003));
            return;
        }

        viewModel.sendPoint(travelManager, point, currentTravel, id);
    }

    /**
     * Called by ImageFragment when its no-photo text or image is tapped. Unlike the load button,
     * it offers the resend dialog only when the point was sent (sendId non-zero) but has no site
     * id. Otherwise it reloads the point if a network is available.
     */
    public void loadListener() {
        SharedPreferences SP =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String login = SP.getString("pref_lgt_login", "");
        String passwd = SP.getString("pref_lgt_passwd", "");

        if (login.equals("") && passwd.equals("")) {
            CustomTools.ShowToast(getApplicationContext(),
                    getString(R.string.adddevice_answ_1003));
            return;
        }

        if (point.getSendId() != 0 && point.getSiteid() == 0) {
            resendDialog();
        } else if (CustomTools.haveNetworkConnection(PointActivity.this, "Point editor")) {
            viewModel.loadPoint(travelManager, currentTravel, point);
        } else {
            CustomTools.ShowToast(PointActivity.this,
                    getString(R.string.no_internet_connection));
        }
    }

    /**
     * Maps each known server code to its message resource. Codes not listed here, including
     * "1000", show nothing.
     */
    private void showRequestError(String code) {
        if (code.equals("1001"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1001));
        if (code.equals("1002"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1002));
        if (code.equals("1003"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1003));
        if (code.equals("1004"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1004));
        if (code.equals("1005"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1005));
        if (code.equals("1006"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1006));
        if (code.equals("1007"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1007));
        if (code.equals("1008"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1008));
        if (code.equals("1009"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1009));
        if (code.equals("1010"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1010));
        if (code.equals("1011"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1011));
        if (code.equals("1012"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1012));
        if (code.equals("1013"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1013));
        if (code.equals("1101"))
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.server_answer_1101));
    }

    /**
     * Asks whether to restore the point on the server. Yes closes the dialog first, then checks
     * the network and calls resendOnPositiveButtonDialog. No and a back press only close it. The
     * layout and sizing follow editNameDialog.
     */
    public void resendDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dlog =
                inflater.inflate(com.app.LiveGPSTracker.R.layout.dlg_two_buttons, null, false);

        final Dialog dlg = new Dialog(PointActivity.this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dlg.setContentView(dlog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().
                    setLayout((int) (displayRectangle.width() * 0.7f),
                            (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().
                    setLayout((int) (displayRectangle.width() * 0.9f),
                            (int) (displayRectangle.width() * 0.9f));
        }

        Button cancelBtn = dlg.findViewById(R.id.cancel_btn_dlg);
        Button applyBtn = dlg.findViewById(R.id.apply_btn_dlg);

        applyBtn.setText(getString(R.string.yes));
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
                if (CustomTools.haveNetworkConnection(getApplicationContext(), "Point editor")) {
                    viewModel.resendOnPositiveButtonDialog(travelManager, currentTravel, point);
                } else {
                    CustomTools.ShowToast(PointActivity.this,
                            getString(R.string.no_internet_connection));
                }
            }
        });

        cancelBtn.setText(getString(R.string.no));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView message = dlg.findViewById(R.id.caption_text);
        message.setText(getString(R.string.restore_point_message));

        dlg.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns the selected point's id to the caller with RESULT_OK, so the caller can find the
     * point last shown.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("id", point.getId());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the current point in DataFragment so onCreate can restore the selection after the
        // activity is recreated.
        dataFragment.setData(point);
    }

    /**
     * For a content URI, uses the provider's _display_name column. For any other scheme, or when
     * no name is found, it uses the last path segment, e.g. a path ending in "/image.jpg" gives
     * "image.jpg".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image is turned into a file path by a resolver chosen by SDK level. Any
        // exception is logged, and a null path shows the corrupted-file toast and stops here.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            String filePath = null;

            try {
                if (Build.VERSION.SDK_INT < 11) {
                    filePath = getRealPathFromURI_BelowAPI11(PointActivity.this,
                            data.getData());
                } else if (Build.VERSION.SDK_INT < 19) {
                    filePath = getRealPathFromURI_API11to18(PointActivity.this,
                            data.getData());

                } else {
                    filePath = getRealPathFromURI_API19(PointActivity.this,
                            data.getData());
                }
            } catch (Exception e) {
                Logger.e("Point editor", "Photo file corrupted or epsent", true);
            }

            if (filePath == null) {
                CustomTools.ShowToast(getApplicationContext(),
                        getString(R.string.image_file_corrupted1));
                return;
            }

            final File foto = new File(filePath);

            // The photo and rotate buttons switch to edit mode at once. The old ToSend copy is
            // deleted before the new resized copy is written. The callback then marks both point
            // and current list entry as photo points, as in the rotation path.
            if (foto.exists()) {
                fab.setImageResource(R.drawable.ic_mode_edit);
                rightRotateButton.setVisibility(View.VISIBLE);
                leftRotateButton.setVisibility(View.VISIBLE);

                String thumbPath = travelManager.getTravelPath(id) + "/ToSend";
                File imgPath = new File(thumbPath);

                if (!imgPath.exists()) {
                    imgPath.mkdir();
                }

                delOldThumb();

                TravelManager.resizeImageFile(getApplicationContext(), foto, new File(thumbPath + "/" + foto.getName()), 2000, new TravelManager.OnResizeFile() {
                    @Override
                    public void OnResize() {
                        point.setImageFile(foto.getAbsolutePath());
                        point.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplicationContext(), thumbPath + "/" + foto.getName())));
                        point.setIconPoint(0);
                        point.setPointType(3);

                        getPoint(imagePager.getCurrentItem()).setImageFile(foto.getAbsolutePath());
                        getPoint(imagePager.getCurrentItem()).setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplicationContext(), thumbPath + "/" + foto.getName())));
                        getPoint(imagePager.getCurrentItem()).setIconPoint(0);
                        getPoint(imagePager.getCurrentItem()).setPointType(3);

                        travelManager.updateLocalPoint(point, id);
                        sendBroadcast(new Intent("loadimage"));
                    }
                });
            }
        }
        // The slider returns the id of the point it last showed. That point is found in
        // travelPoints, made current, stored in DataFragment and shown in the header and tabs, and
        // the pager moves to its index. Because the page listener is attached, this can also fire
        // onPageSelected.
        if (requestCode == PHOTO_ACTIVITY && data != null) {
            int pid = data.getExtras().getInt("pointid");
            int counter = 0;
            for (TravelManager.TravelPoint res : travelPoints) {
                if (res.getId() == pid) {
                    point = res;
                    dataFragment.setData(point);
                    if (adapter != null && adapter.getFragment(0) != null)
                        ((DescFragment) adapter.getFragment(0)).setDescEdit(point.getDescPoint());
                    if (adapter != null && adapter.getFragment(1) != null)
                        ((InfoFragment) adapter.getFragment(1)).setParams(point);

                    nameText.setText(point.getNamePoint());
                    locationText.setText(String.format(Locale.US, "%.6f",
                            point.getLatitude()) + ", " +
                            String.format(Locale.US, "%.6f", point.getLongitude()));
                    imagePager.setCurrentItem(counter);
                    // The "loadimage" broadcast is delayed by 300 ms, so it is sent after the page
                    // change has been applied.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            sendBroadcast(new Intent("loadimage"));
                        }
                    }, 300);
                }
                counter++;
            }
        }
    }

    /**
     * Takes the document id, of the form "type:number", and queries the external images table for
     * the file path of that number, e.g. "image:42" gives id "42". Any exception, such as an id
     * with no colon, falls back to getRealPathFromURI_API11to18. A row that is not found gives
     * null.
     */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        String filePath = null;
        try {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];

            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor =
                    context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
                            new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            filePath = getRealPathFromURI_API11to18(context, uri);
        }
        return filePath;
    }

    /**
     * loadInBackground runs the query on the calling thread and returns a cursor, from whose first
     * row the file path column is read. Any exception gives null.
     */
    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;
        try {
            CursorLoader cursorLoader = new CursorLoader(context,
                    contentUri, proj, null, null, null);
            Cursor cursor = cursorLoader.loadInBackground();

            if (cursor != null) {
                int columnIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(columnIndex);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Queries the URI directly for the file path column and returns its first row, or null when
     * anything throws.
     */
    public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, proj,
                    null, null, null);
            int columnIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One page of the image pager, bound to the travel point at its position in the activity's
     * list. Photo points load their picture after a short delay, and marker points (type 2) show
     * an icon chosen by number. While resumed it listens for "loadimage" to reload, and loadImage
     * also sets the host's photo and rotate buttons when this page is the current one.
     */
    public static class ImageFragment extends Fragment {
        private View mView;
        private ImageView pointImage;
        private TextView noPhotoBtn;
        private TravelManager.TravelPoint point;
        private int position = 0;

        /**
         * The position goes in the arguments, so a fragment the system recreates still knows which
         * point it shows.
         */
        static ImageFragment newInstance(int num) {
            Bundle args = new Bundle();
            args.putInt("pos", num);
            ImageFragment f = new ImageFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.photo_layout, container, false);

            pointImage = mView.findViewById(R.id.image);
            noPhotoBtn = mView.findViewById(R.id.nophoto_text);
            position = getArguments().getInt("pos");

            point = ((PointActivity) getActivity()).getPoint(position);

            // A photo point with a file name loads its image after 300 ms, and any exception from
            // that is only printed. A point that is not a photo never shows the no-photo text.
            if (point.getPointType() == 3) {
                if (!point.getImageFile().equals("")) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                loadImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);
                }
            } else {
                noPhotoBtn.setVisibility(View.GONE);
            }

            // Each known icon number picks its marker drawable. Numbers without a case, such as 9
            // or 28, leave whatever image the layout sets.
            if (point.getPointType() == 2) {
                switch (point.getIconPoint()) {
                    case 1:
                        pointImage.setImageResource((R.drawable.mm_20_red));
                        break;
                    case 2:
                        pointImage.setImageResource((R.drawable.mm_20_blue));
                        break;
                    case 3:
                        pointImage.setImageResource((R.drawable.mm_20_yellow));
                        break;
                    case 4:
                        pointImage.setImageResource((R.drawable.mm_20_white));
                        break;
                    case 5:
                        pointImage.setImageResource((R.drawable.mm_20_orange));
                        break;
                    case 6:
                        pointImage.setImageResource((R.drawable.mm_20_purple));
                        break;
                    case 7:
                        pointImage.setImageResource((R.drawable.mm_20_green));
                        break;
                    case 8:
                        pointImage.setImageResource((R.drawable.mm_20_black));
                        break;
                    case 12:
                        pointImage.setImageResource((R.drawable.konus_red));
                        break;
                    case 13:
                        pointImage.setImageResource((R.drawable.konus_red_white));
                        break;
                    case 14:
                        pointImage.setImageResource((R.drawable.palatka));
                        break;
                    case 15:
                        pointImage.setImageResource((R.drawable.bad));
                        break;
                    case 16:
                        pointImage.setImageResource((R.drawable.elka));
                        break;
                    case 17:
                        pointImage.setImageResource((R.drawable.food));
                        break;
                    case 18:
                        pointImage.setImageResource((R.drawable.petrol));
                        break;
                    case 19:
                        pointImage.setImageResource((R.drawable.dps));
                        break;
                    case 20:
                        pointImage.setImageResource((R.drawable.flag_red));
                        break;
                    case 21:
                        pointImage.setImageResource((R.drawable.flag_blue));
                        break;
                    case 22:
                        pointImage.setImageResource((R.drawable.flag_yellow));
                        break;
                    case 23:
                        pointImage.setImageResource((R.drawable.flag_pink));
                        break;
                    case 24:
                        pointImage.setImageResource((R.drawable.flag_orange));
                        break;
                    case 25:
                        pointImage.setImageResource((R.drawable.flag_purple));
                        break;
                    case 26:
                        pointImage.setImageResource((R.drawable.flag_green));
                        break;
                    case 27:
                        pointImage.setImageResource((R.drawable.dom));
                        break;
                    case 29:
                        pointImage.setImageResource((R.drawable.klad));
                        break;
                    case 30:
                        pointImage.setImageResource((R.drawable.klad2));
                        break;
                    case 31:
                        pointImage.setImageResource((R.drawable.lyzhnik));
                        break;
                    case 32:
                        pointImage.setImageResource((R.drawable.peshehod));
                        break;
                    case 33:
                        pointImage.setImageResource((R.drawable.plyazh));
                        break;
                    case 34:
                        pointImage.setImageResource((R.drawable.samolet));
                        break;
                    case 35:
                        pointImage.setImageResource((R.drawable.velik));
                        break;
                    case 36:
                        pointImage.setImageResource((R.drawable.vigvam));
                        break;
                    case 37:
                        pointImage.setImageResource((R.drawable.v_lyzhnik));
                        break;
                    case 38:
                        pointImage.setImageResource((R.drawable.yakor));
                        break;
                    case 39:
                        pointImage.setImageResource((R.drawable.shop));
                        break;
                    case 40:
                        pointImage.setImageResource((R.drawable.ancientmonument));
                        break;
                    case 41:
                        pointImage.setImageResource((R.drawable.parking));
                        break;
                }
            }
            return mView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The receiver lives only from onResume to onPause. Any failure to unregister, such as
            // when it was never registered, is swallowed.
            ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("loadimage"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        public ImageView getImage() {
            return pointImage;
        }

        @Override
        public void onPause() {
            super.onPause();
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }

        /**
         * Returns at once if the fragment is detached or the activity is stopped. The photo is
         * looked for in three places, in order: the travel's ToSend folder by file name, the
         * travel's photo album folder, then the stored full path.
         */
        public void loadImage() {
            if (getActivity() == null) return;
            if (!((PointActivity) getActivity()).isRunning) return;

            String fileName = point.getImageFile();

            if (fileName.contains("/")) {
                String[] fl = fileName.split("/");
                fileName = fl[fl.length - 1];
            }

            File imgFile = new File(((PointActivity) getActivity()).travelManager.
                    getTravelPath(((PointActivity) getActivity()).id) + "/ToSend/" + fileName);

            if (!imgFile.exists()) {
                imgFile = new File(TravelManager.getPhotoAlbumPath(requireContext(),
                        ((PointActivity) getActivity()).travelManager.getTravelById(((PointActivity) getActivity()).id)) + "/" + fileName);
            }

            if (!imgFile.exists()) {
                imgFile = new File(point.getImageFile());
            }

            if (imgFile.exists()) {
                // Both Glide caches are bypassed, so a file rewritten under the same name, as
                // after a rotation, is read again instead of being served from cache.
                Glide.
                        with(this).
                        load(imgFile).
                        diskCacheStrategy(DiskCacheStrategy.NONE).
                        placeholder(com.app.LiveGPSTracker.R.drawable.ic_noimage).
                        skipMemoryCache(true).
                        fitCenter().
                        into(pointImage);

                noPhotoBtn.setVisibility(View.GONE);
                noPhotoBtn.setOnClickListener(null);
                pointImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PointActivity) getActivity()).startSlider();
                    }
                });
            } else {
                // No local file: a point already sent shows the no-image text, and tapping it or
                // the image calls loadListener to download it. An unsent point shows the
                // deleted-file message with no action.
                if (point.getSendId() != 0) {
                    noPhotoBtn.setVisibility(View.VISIBLE);
                    noPhotoBtn.setText(getString(R.string.no_image_text));

                    noPhotoBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((PointActivity) getActivity()).loadListener();
                        }
                    });
                    pointImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((PointActivity) getActivity()).loadListener();
                        }
                    });
                } else {
                    noPhotoBtn.setVisibility(View.VISIBLE);
                    noPhotoBtn.setText(getString(R.string.delete_file_error));
                }
            }

            // Only the page that is currently selected updates the host's buttons. Edit and rotate
            // are offered only when its photo is actually shown.
            if (point.getPointType() == 3) {
                if (((PointActivity) getActivity()).imagePager.getCurrentItem() == position) {
                    if (noPhotoBtn.getVisibility() != View.VISIBLE) {
                        ((PointActivity) getActivity()).fab.setImageResource(R.drawable.ic_mode_edit);
                        ((PointActivity) getActivity()).rightRotateButton.setVisibility(View.VISIBLE);
                        ((PointActivity) getActivity()).leftRotateButton.setVisibility(View.VISIBLE);
                    } else {
                        ((PointActivity) getActivity()).fab.setImageResource(R.drawable.ic_add);
                        ((PointActivity) getActivity()).rightRotateButton.setVisibility(View.GONE);
                        ((PointActivity) getActivity()).leftRotateButton.setVisibility(View.GONE);
                    }
                }
            } else {
                ((PointActivity) getActivity()).fab.setImageResource(R.drawable.ic_add);
                ((PointActivity) getActivity()).rightRotateButton.setVisibility(View.GONE);
                ((PointActivity) getActivity()).leftRotateButton.setVisibility(View.GONE);
            }
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Copies the activity's current image path into the list entry at this fragment's
                // position, then reloads. Only the resumed page is registered, and it is normally
                // the selected one.
                if (intent.getAction().equalsIgnoreCase("loadimage")) {
                    ((PointActivity) getActivity()).getPoint(position).
                            setImageFile(((PointActivity) getActivity()).getPoint().getImageFile());
                    loadImage();
                }
            }
        };
    }

    /**
     * Keeps the image fragments it creates, by position, so the activity can check a page's
     * no-photo text. getFragment returns null for a page getItem has not created, which is why
     * callers null-check it. The array size is fixed from travelPoints at construction.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private ImageFragment[] imageFragments;

        public MyFragmentPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
            imageFragments = new ImageFragment[travelPoints.size()];
        }

        @Override
        public ImageFragment getItem(int position) {
            imageFragments[position] = ImageFragment.newInstance(position);
            return imageFragments[position];
        }

        public ImageFragment getFragment(int pos) {
            return imageFragments[pos];
        }

        @Override
        public int getCount() {
            return travelPoints.size();
        }
    }

    ViewPager.OnPageChangeListener adapterChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int
                        positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The selected page's list entry becomes the current point and is stored in
                    // DataFragment. The header and tabs are refreshed only when DataFragment
                    // exists.
                    point = travelPoints.get(position);
                    if (dataFragment != null) {
                        dataFragment.setData(point);

                        if (adapter != null && adapter.getFragment(0) != null)
                            ((DescFragment) adapter.getFragment(0)).setDescEdit(point.
                                    getDescPoint());

                        if (adapter != null && adapter.getFragment(1) != null) {
                            ((InfoFragment) adapter.getFragment(1)).setParams(point);
                        }

                        nameText.setText(point.getNamePoint());
                        locationText.setText(String.format(Locale.US, "%.6f",
                                point.getLatitude()) + ", " + String.format(Locale.US, "%.6f",
                                point.getLongitude()));
                    }

                    // The photo and rotate buttons follow the shown page. A photo point offers
                    // edit and rotate only when its fragment exists and its no-photo text is
                    // hidden. Any other point shows the add icon and hides rotation.
                    if (point.getPointType() == 3) {
                        if (imagePager == null || (imageAdapter == null) ||
                                (imageAdapter.getFragment(imagePager.getCurrentItem()) ==
                                        null)) return;

                        if (imageAdapter.getFragment(imagePager.getCurrentItem()).
                                noPhotoBtn.getVisibility() != View.VISIBLE) {
                            fab.setImageResource(R.drawable.ic_mode_edit);
                            rightRotateButton.setVisibility(View.VISIBLE);
                            leftRotateButton.setVisibility(View.VISIBLE);
                        } else {
                            fab.setImageResource(R.drawable.ic_add);
                            rightRotateButton.setVisibility(View.GONE);
                            leftRotateButton.setVisibility(View.GONE);
                        }
                    } else {
                        fab.setImageResource(R.drawable.ic_add);
                        rightRotateButton.setVisibility(View.GONE);
                        leftRotateButton.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };


    /**
     * Adapter for the two tabs, description and info. It keeps the instances it hands out, so the
     * activity can push point data into them.
     */
    private class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments = new Fragment[2];
        private FragmentManager fm;

        private Context mContext;

        /**
         * Create a new {@link SimpleFragmentPagerAdapter} object.
         *
         * @param context is the context of the app
         * @param fm      is the fragment manager that will keep each fragment's state in the adapter
         *                across swipes.
         */
        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            this.fm = fm;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment is recorded here as well as in getItem, because a fragment restored by
            // the FragmentManager comes through instantiateItem without getItem being called.
            Object f = super.instantiateItem(container, position);
            fragments[position] = (Fragment) f;
            return f;
        }

        /**
         * Return the {@link Fragment} that should be displayed for the given page number.
         */
        @Override
        public Fragment getItem(int position) {
            // Position 0 is the description tab, and every other position gets the info tab.
            if (position == 0) {
                fragments[0] = DescFragment.newInstance();
                return fragments[0];
            }
            fragments[1] = InfoFragment.newInstance();
            return fragments[1];
        }

        public Fragment getFragment(int position) {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return mContext.getString(R.string.desc_point);
                case 1:
                    return mContext.getString(R.string.info_point);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public TravelManager getTravelManager() {
        return travelManager;
    }

    public TravelManager.TravelPoint getPoint() {
        return point;
    }

    /**
     * Returns the travel id the activity was opened with, not the selected point's id.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the list entry at a pager position, which can be a different object from getPoint()
     * while the intent copy is still selected.
     */
    public TravelManager.TravelPoint getPoint(int pos) {
        return travelPoints.get(pos);
    }

    /**
     * Opens the slider for this travel starting at the current point. The point it ends on comes
     * back in onActivityResult under PHOTO_ACTIVITY.
     */
    public void startSlider() {
        Intent i = new Intent(PointActivity.this, SliderActivity.class);
        i.putExtra("id", id);
        i.putExtra("pointid", point.getId());
        startActivityForResult(i, PHOTO_ACTIVITY);
    }

    public PointActivityViewModel getViewModel() {
        return viewModel;
    }
}
