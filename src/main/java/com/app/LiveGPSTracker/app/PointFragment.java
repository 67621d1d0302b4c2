/*
 * Shows the points of one travel in a sortable RecyclerView, opens a point for editing, adds photo
 * points from picked images and lets the user multi-select points for deletion. Point data comes
 * in through a StatModel shared at activity scope. Its LiveData for loaded points, delete results
 * and load results each clear and refill the single travelPoints list that the inner adapter holds
 * by reference, so after the adapter is built that list must not be reassigned. The order comes
 * from five comparators picked by a radio group, and the checked view id is saved in shared
 * preferences. Broadcasts from the app and from its send service start reloads through
 * statModel.loadPoints(id).
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.lgt.permissions.PermissionActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PointFragment extends Fragment {
    private static final String TAG = "PointFragment";
    private RadioGroup rg;
    private RadioButton b1,b2,b3,b4,b5;
    private PointsAdapter pointsAdapter;
    private ArrayList<TravelPoint> travelPoints;
    private RecyclerView rv;

    /**
     * Travel id read from the "id" argument, default 0. It selects which points are loaded and
     * which folders photo files are looked up in, and it is passed to PointActivity.
     */
    private int id = 0;

    public ImageButton addButton;
    private ImageButton sortButton;
    private ImageButton delButton;

    private LinearLayout sortLayout;

    private LinearLayout nodataLayout;
    private View mView;
    private TravelManager travelManager;
    /**
     * True while at least one card is selected. Taps then toggle selection instead of opening the
     * point, and the mode ends when the last selection is removed.
     */
    private boolean selectMode = false;
    private SharedPreferences preferences;

    /**
     * Request codes that onActivityResult matches to tell the image picker result apart from the
     * point editor result.
     */
    private int PICK_IMAGE = 1002;
    private static final int POINT_REQUEST = 1001;
    /**
     * Keys are adapter positions, not point ids, so they only mean something for the current order
     * and contents of travelPoints. Every refill of the list clears this map.
     */
    private SparseBooleanArray selectedItems;
    private StatModel statModel;
    /**
     * Id of the point to highlight with the mid-alpha card colour; 0 means no highlight.
     */
    private int pointId = 0;
    /**
     * Set when TravelManager's current travel has this fragment's id. The broadcast receiver only
     * reloads on generic update broadcasts when this is true.
     */
    private boolean isNeedReload = false;
    private TravelManager.Travel currentTravel;

    /**
     * Scrolls to the point with the given id and highlights it. The loop has no break, so with
     * repeated ids the last match decides the scroll. A null or empty list returns without storing
     * the id.
     */
    public void setPoint(int point_id){
        if(travelPoints ==null || travelPoints.size()==0) return;
        for (int i = 0; i < travelPoints.size(); i++){
            if(travelPoints.get(i).getId()==point_id){
                rv.scrollToPosition(i);
                pointId = point_id;
                pointsAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Binds travelPoints into cards. Taps and long presses drive the fragment's selection state,
     * and the highlight comes from the fragment's pointId.
     */
    public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointsViewHolder>{

        private ArrayList<TravelPoint> pointList;
        /**
         * The only view type this adapter ever reports.
         */
        private final int RV_ITEM = 1;

        /**
         * Keeps the caller's list by reference, so sorting and refilling that list are what change
         * the displayed data.
         */
        public PointsAdapter(ArrayList<TravelPoint> plist){

            pointList = plist;
        }

        public class PointsViewHolder extends RecyclerView.ViewHolder{
            TextView dateText;
            TextView nameText;
            ImageView previewImage;
            TextView statusText;
            CardView cv;

            PointsViewHolder(View v) {
                super(v);

                dateText = (TextView) v.findViewById(R.id.point_date_text);
                nameText = (TextView) v.findViewById(R.id.point_name_text);
                previewImage = (ImageView) v.findViewById(R.id.preview_image);
                statusText = (TextView) v.findViewById(R.id.point_status_text);
                cv = (CardView) v.findViewById(R.id.point_cardview);
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Outside select mode a tap opens the point editor. Inside it, a tap
                        // toggles the card's selection.
                        if(!selectMode) {
                            int position = getAdapterPosition();
                            // NO_POSITION occurs while the holder is detached or a layout change
                            // is pending, so the tap is ignored.
                            if (position == RecyclerView.NO_POSITION) return;

                            Intent intent = new Intent(getContext(), PointActivity.class);
                            // The point is sent as JSON with its thumbnail cleared, so the
                            // thumbnail string is not carried in the intent extra.
                            TravelPoint tp = pointList.get(position).clone();
                            tp.setThumbnail(null);
                            intent.putExtra("point", new Gson().toJson(tp));
                            intent.putExtra("id", id);
                            // The result comes back to onActivityResult under POINT_REQUEST, which
                            // reloads the points whatever the result code.
                            startActivityForResult(intent, POINT_REQUEST);
                        }
                        else{
                            int position = getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                // Full-colour card means selected and the translucent colour means
                                // unselected. The colour is set here directly so the card changes
                                // without a rebind.
                                if(!selectedItems.get(position)){
                                    cv.setCardBackgroundColor(Color.parseColor("#868686"));
                                    selectedItems.append(position,true);
                                }
                                else{
                                    cv.setCardBackgroundColor(Color.parseColor("#44868686"));
                                    selectedItems.delete(position);
                                }
                            }
                            // Removing the last selection leaves select mode, so the next tap
                            // opens a point again.
                            if(selectedItems.size()==0) selectMode = false;
                        }
                    }
                });
                // A long press toggles selection like a tap in select mode, and it also enters
                // select mode. Returning true consumes the event so the click listener does not
                // fire too.
                cv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Clears the highlight so it cannot be confused with the selection
                            // colour.
                            pointId = 0;
                            if(!selectedItems.get(position)){
                                cv.setCardBackgroundColor(Color.parseColor("#868686"));
                                selectedItems.append(position,true);
                            }
                            else{
                                cv.setCardBackgroundColor(Color.parseColor("#44868686"));
                                selectedItems.delete(position);
                            }
                        }
                        if(selectedItems.size()==0) selectMode = false;
                        else selectMode = true;
                        return true;
                    }
                });
            }
        }
        @Override
        public PointsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = null;
            LayoutInflater i = LayoutInflater.from(parent.getContext());
            v = i.inflate(R.layout.point_item_layout, parent, false);
            return new PointsViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final PointsViewHolder hld, final int position) {
            // Guards the list lookup below for an empty list.
            if(pointList.size()==0) return;
            if(selectedItems.get(position)){
                hld.cv.setCardBackgroundColor(Color.parseColor("#868686"));
            }
            else{
                hld.cv.setCardBackgroundColor(Color.parseColor("#44868686"));
            }

            TravelPoint tp = pointList.get(position);
            // An empty name shows the placeholder string instead of a blank line.
            if (tp.getNamePoint().equals("")) {
                hld.nameText.setText(getString(R.string.noname_point));
            } else {
                hld.nameText.setText(tp.getNamePoint());
            }

            String dt = null;
            // Needs a date string of at least 8 characters and a time string of at least 6,
            // otherwise substring throws. Characters 0-4, 4-6 and 6-8 of the date are joined with
            // dashes, and characters 0-2, 2-4 and 4-6 of the time with colons, so "YYYYMMDD" and
            // "hhmmss" become "YYYY-MM-DD hh:mm:ss".
            dt = tp.getmDate().substring(0, 4) + "-" + tp.getmDate().substring(4, 6) + "-" +
                    tp.getmDate().substring(6, 8) + " " + tp.getmTime().substring(0, 2) + ":" +
                    tp.getmTime().substring(2, 4)+":"+tp.getmTime().substring(4,6);

            hld.dateText.setText(dt);

            // A send id of 0 shows the not-sent status; any other value shows sent.
            if (tp.getSendId() == 0) {
                hld.statusText.setText(getString(R.string.nosend_point));
            } else {
                hld.statusText.setText(getString(R.string.send_point));
            }

            // The background colour is settled here. If a highlight id is set and the card is not
            // selected, the matching point gets the mid-alpha colour and the others the
            // translucent one. Otherwise a selected card gets full colour and an unselected one
            // the translucent colour.
            if(pointId!=0 && !selectedItems.get(position)){
                if(tp.getId()==pointId){
                    hld.cv.setCardBackgroundColor(Color.parseColor("#99868686"));
                }
                else{
                    hld.cv.setCardBackgroundColor(Color.parseColor("#44868686"));
                }
            }
            else{
                hld.cv.setCardBackgroundColor(Color.parseColor(selectedItems.get(position) ? "#868686" : "#44868686"));
            }

            // photo point
            if(tp.getPointType()==3){
                hld.previewImage.setImageResource(R.drawable.point_photo);
                if(!tp.getImageFile().equals("")){
                    // The file is first looked up in the travel's ToSend folder and then in the
                    // photo album folder of currentTravel.
                    File f = new File(travelManager.getTravelPath(id)+"/ToSend/"+tp.getImageFile());
                    if(!f.exists()) f = new File(TravelManager.getPhotoAlbumPath(requireContext(), currentTravel)+"/"+tp.getImageFile());
                    if(f.exists()) {
                        int pixelsx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
                        int pixelsy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());

                            // Glide centre-crops the file into the preview. DiskCacheStrategy.NONE
                            // keeps these files out of Glide's disk cache, so a file replaced at
                            // the same path is read again from disk.
                            Glide.with(getActivity()).load(f)
                                    .centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(hld.previewImage);
                    }
                    else{

                        if(tp.getThumbnail()!=null&&!tp.getThumbnail().equals("")) {
                            // With no file on disk, the stored thumbnail string is decoded into
                            // the preview by TravelManager.
                            TravelManager.stringToBitmap(getActivity(),tp.getThumbnail(), hld.previewImage);
                        }
                    }
                }
            }
            // plain point
            if(tp.getPointType()==1){
                hld.previewImage.setImageResource(R.drawable.point);
            }
            // point with an icon
            if(tp.getPointType()==2){
                // The generic text-point icon is set first, so icon codes that the switch below
                // does not list (for example 9 to 11, 28 or above 41) keep it.
                int res = tp.getIconPoint();
                hld.previewImage.setImageResource(R.drawable.point_text);
                switch (res){
                    case 1: hld.previewImage.setImageResource(R.drawable.mm_20_red); break;
                    case 2: hld.previewImage.setImageResource(R.drawable.mm_20_blue); break;
                    case 3: hld.previewImage.setImageResource(R.drawable.mm_20_yellow); break;
                    case 4: hld.previewImage.setImageResource(R.drawable.mm_20_white); break;
                    case 5: hld.previewImage.setImageResource(R.drawable.mm_20_orange); break;
                    case 6: hld.previewImage.setImageResource(R.drawable.mm_20_purple); break;
                    case 7: hld.previewImage.setImageResource(R.drawable.mm_20_green); break;
                    case 8: hld.previewImage.setImageResource(R.drawable.mm_20_black); break;
                    case 12: hld.previewImage.setImageResource(R.drawable.konus_red); break;
                    case 13: hld.previewImage.setImageResource(R.drawable.konus_red_white); break;
                    case 14: hld.previewImage.setImageResource(R.drawable.palatka); break;
                    case 15: hld.previewImage.setImageResource(R.drawable.bad); break;
                    case 16: hld.previewImage.setImageResource(R.drawable.elka); break;
                    case 17: hld.previewImage.setImageResource(R.drawable.food); break;
                    case 18: hld.previewImage.setImageResource(R.drawable.petrol); break;
                    case 19: hld.previewImage.setImageResource(R.drawable.dps); break;
                    case 20: hld.previewImage.setImageResource(R.drawable.flag_red); break;
                    case 21: hld.previewImage.setImageResource(R.drawable.flag_blue); break;
                    case 22: hld.previewImage.setImageResource(R.drawable.flag_yellow); break;
                    case 23: hld.previewImage.setImageResource(R.drawable.flag_pink); break;
                    case 24: hld.previewImage.setImageResource(R.drawable.flag_orange); break;
                    case 25: hld.previewImage.setImageResource(R.drawable.flag_purple); break;
                    case 26: hld.previewImage.setImageResource(R.drawable.flag_green); break;
                    case 27: hld.previewImage.setImageResource(R.drawable.dom); break;
                    case 29: hld.previewImage.setImageResource(R.drawable.klad); break;
                    case 30: hld.previewImage.setImageResource(R.drawable.klad2); break;
                    case 31: hld.previewImage.setImageResource(R.drawable.lyzhnik); break;
                    case 32: hld.previewImage.setImageResource(R.drawable.peshehod); break;
                    case 33: hld.previewImage.setImageResource(R.drawable.plyazh); break;
                    case 34: hld.previewImage.setImageResource(R.drawable.samolet); break;
                    case 35: hld.previewImage.setImageResource(R.drawable.velik); break;
                    case 36: hld.previewImage.setImageResource(R.drawable.vigvam); break;
                    case 37: hld.previewImage.setImageResource(R.drawable.v_lyzhnik); break;
                    case 38: hld.previewImage.setImageResource(R.drawable.yakor); break;
                    case 39: hld.previewImage.setImageResource(R.drawable.shop); break;
                    case 40: hld.previewImage.setImageResource(R.drawable.ancientmonument); break;
                    case 41: hld.previewImage.setImageResource(R.drawable.parking); break;
                    default: break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns the list size; an empty list gives 0.
            return pointList.size()!=0 ? pointList.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            super.getItemViewType(position);

            // Every row uses the same layout, so a single constant type is returned.
            return RV_ITEM;
        }
    }
    /**
     * Sorts newest first. Dates are compared as strings in descending order, and equal dates fall
     * back to a descending, case-insensitive time comparison, so on one day "120000" comes before
     * "080000".
     */
    public static class DateUpComp implements Comparator<TravelPoint>
    {
        @Override
        public int compare(TravelPoint e1, TravelPoint e2)
        {
            int res = e1.getmDate().compareTo(e2.getmDate());
            if (res==0)
                return e2.getmTime().compareToIgnoreCase(e1.getmTime());
            else
                return e2.getmDate().compareTo(e1.getmDate());
        }
    }
    /**
     * The mirror of DateUpComp: dates ascend, and times ascend within the same date, so on one day
     * "080000" comes before "120000".
     */
    public static class DateDownComp implements Comparator<TravelPoint>
    {
        @Override
        public int compare(TravelPoint e1, TravelPoint e2)
        {

            int res = e2.getmDate().compareTo(e1.getmDate());
           if (res==0)
                return e1.getmTime().compareToIgnoreCase(e2.getmTime());
            else

                   return e1.getmDate().compareTo(e2.getmDate());
        }
    }
    /**
     * Orders by point type from high to low, with names ascending and case-insensitive inside one
     * type. Types 1, 3, 2 end up as 3, 2, 1. Integer.compareTo returns exactly 1 when the first
     * type is larger, which selects -1 here.
     */
    public static class TypeComp implements Comparator<TravelPoint>
    {
        @Override
        public int compare(TravelPoint e1, TravelPoint e2)
        {

            int res = Integer.valueOf(e1.getPointType()).compareTo(e2.getPointType());
            if(res==0){
                return e1.getNamePoint().compareToIgnoreCase(e2.getNamePoint());
            }
            else if(Integer.valueOf(e1.getPointType()).compareTo(e2.getPointType())==1){
                return -1;
            }
            else return 1;
        }
    }
    /**
     * Names ascending, ignoring case.
     */
    public static class NameUpComp implements Comparator<TravelPoint>
    {
        @Override
        public int compare(TravelPoint e1, TravelPoint e2)
        {
            return e1.getNamePoint().compareToIgnoreCase(e2.getNamePoint());
        }
    }
    /**
     * Names descending, ignoring case.
     */
    public static class NameDownComp implements Comparator<TravelPoint>
    {
        @Override
        public int compare(TravelPoint e1, TravelPoint e2)
        {
            return e2.getNamePoint().compareToIgnoreCase(e1.getNamePoint());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Builds the view, restores the list and sort panel state, wires the sort, add and delete
        // buttons, and creates the adapter over travelPoints.
        mView = inflater.inflate(R.layout.point_fragment_layout, container, false);
        Logger.v(TAG, "OnCreate", false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if(savedInstanceState!=null){
            // Rebuilds the list from JSON under "travel" when there is saved state. If that yields
            // null, the check below falls back to an empty list.
            travelPoints = new Gson().fromJson(savedInstanceState.getString("travel"), new TypeToken<TravelPoint>(){}.getType());
            Logger.v(TAG, "Restore point array. Size = "+(travelPoints!=null ? travelPoints.size() : "null"), false );
        }
        if(travelPoints==null){
            travelPoints = new ArrayList<TravelPoint>();
        }

        // Requires the host activity to be LiveGPSTracker; the cast throws for any other host.
        travelManager = ((LiveGPSTracker)getActivity()).getTravelManager();

        Bundle args = getArguments();

        if (args != null) {
            id = args.getInt("id",0);
        }
        // Decides once, at view creation, whether generic update broadcasts should reload this
        // list.
        if(travelManager!=null&&travelManager.getCurrentTravel()!=null&&travelManager.getCurrentTravel().getId()==id) isNeedReload = true;
        if(travelManager!=null) currentTravel = travelManager.getTravelById(id);
        // Created before the adapter, because binding reads it for every row.
        selectedItems = new SparseBooleanArray();

        sortButton = (ImageButton) mView.findViewById(R.id.sort_button_image);
        addButton = (ImageButton) mView.findViewById(R.id.add_button_image);
        delButton = (ImageButton) mView.findViewById(R.id.del_button_image);

        sortLayout = (LinearLayout) mView.findViewById(R.id.sort_layout);
        nodataLayout = (LinearLayout) mView.findViewById(R.id.nodata_layout);

        rg = (RadioGroup) mView.findViewById(R.id.radio_group);
        b1 = (RadioButton) mView.findViewById(R.id.b1);
        b2 = (RadioButton) mView.findViewById(R.id.b2);
        b3 = (RadioButton) mView.findViewById(R.id.b3);
        b4 = (RadioButton) mView.findViewById(R.id.b4);
        b5 = (RadioButton) mView.findViewById(R.id.b5);

        rv = (RecyclerView) mView.findViewById(R.id.points_recycle);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        pointsAdapter = new PointsAdapter(travelPoints);
        // The adapter shares travelPoints, so the in-place sorts below need only a notify to show.
        rv.setAdapter(pointsAdapter);

        // The checks happen before the radio group listener is attached, so restoring the saved
        // sort neither saves the preference again nor runs slideDown. A stored id that matches
        // none of the five buttons leaves b1 checked and the list unsorted.
        b1.setChecked(true);
        int default_sort = preferences.getInt("sort_type",R.id.b1);
        if(default_sort==R.id.b1){
            b1.setChecked(true);
            Collections.sort(travelPoints, new DateUpComp());
        }
        if(default_sort==R.id.b2){
            b2.setChecked(true);
            Collections.sort(travelPoints, new DateDownComp());
        }
        if(default_sort==R.id.b3){
            b3.setChecked(true);
            Collections.sort(travelPoints, new TypeComp());
        }
        if(default_sort==R.id.b4){
            b4.setChecked(true);
            Collections.sort(travelPoints, new NameUpComp());
        }
        if(default_sort==R.id.b5){
            b5.setChecked(true);
            Collections.sort(travelPoints, new NameDownComp());
        }

        pointsAdapter.notifyDataSetChanged();

            // Restores the sort panel visibility saved under "sort"; without saved state the
            // layout's own visibility stays.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("sort")) {
                    sortLayout.setVisibility(View.VISIBLE);
                } else {
                    sortLayout.setVisibility(View.INVISIBLE);
                }
            }

        // Picking a sort closes the panel, re-sorts the shared list in place and saves the checked
        // view id as "sort_type".
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                slideDown(sortLayout);
                if(checkedId==R.id.b1){
                    Collections.sort(travelPoints, new DateUpComp());
                }
                if(checkedId==R.id.b2){
                    Collections.sort(travelPoints, new DateDownComp());
                }
                if(checkedId==R.id.b3){
                    Collections.sort(travelPoints, new TypeComp());
                }
                if(checkedId==R.id.b4){
                    Collections.sort(travelPoints, new NameUpComp());
                }
                if(checkedId==R.id.b5){
                    Collections.sort(travelPoints, new NameDownComp());
                }
                pointsAdapter.notifyDataSetChanged();
               // commit writes synchronously, so the choice is stored before the listener returns.
               preferences.edit().putInt("sort_type", checkedId).commit();
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The same button opens and closes the panel, depending on its current visibility.
              if(sortLayout.getVisibility()==View.VISIBLE) {
                  slideDown(sortLayout);
              }
              else{
                  slideUp(sortLayout);
              }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Without storage permission the permission screen is started instead, and the
                // picker is not opened on this tap.
                if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    PermissionActivity.startForResult(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1011);
                }
                else
                {
                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    // Lets the picker return several images; the result is handled under
                    // PICK_IMAGE in onActivityResult.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(Intent.createChooser(i, "Select Picture"), PICK_IMAGE);
                }
            }
        });

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting needs at least one selected card; otherwise a toast is shown and no
                // dialog opens.
                if(selectedItems.size()==0){
                    CustomTools.ShowToast(getContext(), getString(R.string.image_del_error));
                }
                else{
                    deleteDialog();
                }
            }
        });
        return mView;
    }

    /**
     * Shows the view at once and slides it in from one view width to the right, over 200 ms. With
     * a width of 0, for example before layout, there is no visible slide.
     */
    public void slideUp(View view){
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                view.getWidth(),                 // fromXDelta
                0,                 // toXDelta
                0,
                0);
        animate.setDuration(200);
        // Keeps the final translation after the animation ends.
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Slides the view one width to the right over 200 ms and only hides it when the animation
     * ends, so the panel stays visible while it moves out.
     */
    public void slideDown(final View view){
      TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                view.getWidth(), // toXDelta
                0,
                0);
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the fill-after translation before hiding, so the next slideUp starts from
                // the untranslated view.
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the sort panel visibility is saved here; onCreateView reads it back under "sort".
        outState.putBoolean("sort", (sortLayout.getVisibility()==View.VISIBLE) ? true : false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lgt_update_activity_intent");
        intentFilter.addAction(SendTravelService.SEND_SERVICE_INTENT);
        // Registered here and unregistered in onDestroyView; the try around the unregister covers a
        // receiver that is no longer registered. Only the app's own broadcasts are heard.
        ContextCompat.registerReceiver(getActivity(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Scoped to the activity, so this StatModel is the same instance that other components of
        // the activity get.
        ViewModelProvider vp = new ViewModelProvider(requireActivity());
        statModel = vp.get(StatModel.class);

        // Delete results arrive as an array of three counts. The first and third are shown as a
        // ratio, and the second is reported separately when it is not zero.
        statModel.getDeletePoints().observe(getViewLifecycleOwner(),integers -> {
            if(integers!=null) {
                int del = integers[0];
                int delsync = integers[1];
                int sync = integers[2];

                if (delsync != 0) {
                    CustomTools.ShowToast(getContext(), getString(R.string.del_complete) + " " + del + "/" + sync + "\n" +
                            getString(R.string.del_sync_fail) + " " + delsync);
                } else {
                    CustomTools.ShowToast(getContext(), getString(R.string.del_complete) + " " + del + "/" + sync);
                }
                // Selection positions are invalid after the deletion, so the selection is dropped
                // before the list is rebuilt.
                selectedItems.clear();
                selectMode = false;
                if (pointsAdapter != null) {
                    travelPoints.clear();
                    // TravelManager is invalidated before its points are read, so the rebuilt list
                    // comes from its refreshed data. The list is then sorted by the checked radio
                    // button.
                    travelManager.invalidate();
                    travelPoints.addAll(travelManager.getPointsById(id));
                    if (rg.getCheckedRadioButtonId() == R.id.b1) {
                        Collections.sort(travelPoints, new DateUpComp());
                    }
                    if (rg.getCheckedRadioButtonId() == R.id.b2) {
                        Collections.sort(travelPoints, new DateDownComp());
                    }
                    if (rg.getCheckedRadioButtonId() == R.id.b3) {
                        Collections.sort(travelPoints, new TypeComp());
                    }
                    if (rg.getCheckedRadioButtonId() == R.id.b4) {
                        Collections.sort(travelPoints, new NameUpComp());
                    }
                    if (rg.getCheckedRadioButtonId() == R.id.b5) {
                        Collections.sort(travelPoints, new NameDownComp());
                    }
                    pointsAdapter.notifyDataSetChanged();
                    if (travelPoints.size() == 0) {
                        nodataLayout.setVisibility(View.VISIBLE);
                    }
                    // This action is also registered by this fragment's receiver. Because the
                    // intent has extras and no "gpsservice" key, it starts another loadPoints when
                    // isNeedReload is set.
                    getActivity().sendBroadcast(new Intent("lgt_update_activity_intent").putExtra("deletepoint", 1));
                }

                Logger.v(TAG, "Delete observer load points", false);
                // Also asks the StatModel to reload, and that result refills the list again
                // through the points observer.
                statModel.loadPoints(id);
                Intent intent = new Intent();
                intent.setAction("lgt_update_activity_intent");
                intent.putExtra("delete",true);
                requireActivity().sendBroadcast(intent);
                // LiveData hands its last value to every new observer, for example after the view
                // is recreated. Resetting it to null, together with the null check above, makes
                // each delete result handled only once.
                statModel.getDeletePoints().setValue(null);
            }
        });

        // Load results arrive as two flags. If the first is set, the double_point_message dialog
        // is shown; otherwise, if the second is set, the double_point_message2 dialog is shown.
        statModel.getLoadPoint().observe(getViewLifecycleOwner(), booleans -> {
           if(booleans!=null){
               boolean oneptpoint = booleans[0];
               boolean onefotopot= booleans[1];
               if (getActivity() != null) {
                   // Marks currentTravel as having data. The callback refreshes the activity's
                   // menu and only then reloads the points.
                   travelManager.setTravelDataPresent(currentTravel, 1, () -> {
                    ((LiveGPSTracker) getActivity()).notifyMenuAdapter();
                       Logger.v(TAG, "Load point observer load points", false);
                    if(statModel!=null) statModel.loadPoints(id);
                   });
                   Intent i1 = new Intent("com.app.LiveGPSTracker.WritePoint");
                   i1.putExtra("lastpointupdate", true);
                   requireActivity().sendBroadcast(i1);
               }
               if (oneptpoint) {
                   allDoubleDialog();

               } else if (onefotopot) {
                   partDoubleDialog();

               }
               // Reset to null so this result is not replayed to a later observer.
               statModel.getLoadPoint().setValue(null);
           }
        });

        // Every points delivery replaces the list and clears the selection, since the old
        // positions no longer apply.
        statModel.getPointsData().observe(getViewLifecycleOwner(),points-> {
            Logger.v(TAG, "Get travel points for travel id "+id+" List size = "+(points!=null ? points.size() : "null"), false);
            travelPoints.clear();
            selectedItems.clear();
            selectMode = false;
            // An id of -1, or a null or empty result, leaves the list empty, so only the no-data
            // layout shows.
            if(points!=null&&points.size()!=0&&id!=-1) {
                travelPoints.addAll(points);
            if (rg.getCheckedRadioButtonId() == R.id.b1) {
                Collections.sort(travelPoints, new DateUpComp());
            }
            if (rg.getCheckedRadioButtonId() == R.id.b2) {
                Collections.sort(travelPoints, new DateDownComp());
            }
            if (rg.getCheckedRadioButtonId() == R.id.b3) {
                Collections.sort(travelPoints, new TypeComp());
            }
            if (rg.getCheckedRadioButtonId() == R.id.b4) {
                Collections.sort(travelPoints, new NameUpComp());
            }
            if (rg.getCheckedRadioButtonId() == R.id.b5) {
                Collections.sort(travelPoints, new NameDownComp());
            }
        }
            pointsAdapter.notifyDataSetChanged();
            // The no-data layout is shown or hidden to match whether the refilled list is empty.
            if(travelPoints.size()==0) nodataLayout.setVisibility(View.VISIBLE);
            else nodataLayout.setVisibility(View.GONE);
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets the highlight id, which binding applies. Before onCreateView travelPoints is still
     * null, so only the id is stored, and the adapter built later reads it when it binds.
     */
    public void setPointId(int id){
        pointId = id;
        if(pointsAdapter==null&&travelPoints!=null) pointsAdapter = new PointsAdapter(travelPoints);
        if(pointsAdapter!=null) pointsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try{
            getActivity().unregisterReceiver(receiver);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int reqcode, int rescode, Intent data){
        super.onActivityResult(reqcode, rescode, data);

        // Any return from the point editor reloads the points, whatever the result code, and tells
        // listeners that the last point was updated.
        if(reqcode==POINT_REQUEST){
            if(statModel!=null) statModel.loadPoints(id);
            Intent i = new Intent("com.app.LiveGPSTracker.WritePoint");
            i.putExtra("lastpointupdate", true);
            requireActivity().sendBroadcast(i);
        }
        // Picked images are handed to the StatModel only on RESULT_OK with data. The outcome comes
        // back through the load-point observer.
        if(reqcode==PICK_IMAGE && rescode== Activity.RESULT_OK){
            if(data!=null){
                if(statModel!=null) statModel.loadPoints(getActivity(), data);
            }
        }
    }

    /**
     * Reloads the list when the send service reports "stop", and on update broadcasts that pass
     * the checks below.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           if(intent.getAction().equals(SendTravelService.SEND_SERVICE_INTENT))
            {
                // Requires send-service broadcasts to carry extras, because getString is called on
                // them without a null check.
                String command = intent.getExtras().getString("command");
                if(command!=null&&command.equals("stop")&& statModel!=null){
                    statModel.loadPoints(id);

                }
            }
            if(intent.getAction().equals("lgt_update_activity_intent")) {
                // Generic update broadcasts reload only when they have extras, lack "gpsservice"
                // and this fragment shows the current travel.
                if (intent.getExtras() != null && !intent.getExtras().containsKey("gpsservice") && isNeedReload) {
                    Logger.v(TAG, "Reload point on broadcast", false);
                    if (statModel != null) statModel.loadPoints(id);
                }
                // A "toast" extra reloads whatever isNeedReload is. One broadcast can meet both
                // conditions and start two loads.
                if(intent.getExtras()!=null&&intent.getExtras().containsKey("toast")){
                    Logger.v(TAG, "Reload point on broadcast for create point", false);
                    if(statModel!=null) statModel.loadPoints(id);
                }
            }
        }
    };

    /**
     * Shows a single-button notice with the double_point_message text, using the shared two-button
     * layout with its cancel button hidden.
     */
    public void allDoubleDialog()
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_two_buttons,null,false);

        final Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        // The dialog size is taken from the visible display frame of the dialog window's decor
        // view.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(view);
        // Back dismisses the dialog, but a touch outside does not.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        // Both dimensions scale with the frame width. For a width of 1000 px, landscape gives 700
        // x 500 and portrait 900 x 900. Other orientations keep the window's default size.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dlg.getWindow().setLayout((int)(displayRectangle.width()*0.7f), (int)(displayRectangle.width()*0.5f));
        else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            dlg.getWindow().setLayout((int)(displayRectangle.width()*0.9f), (int)(displayRectangle.width()*0.9f));


        final Button btnCancel = (Button)dlg.findViewById(R.id.cancel_btn_dlg);
        btnCancel.setVisibility(View.GONE);
        Button btnEdit = (Button)dlg.findViewById(R.id.apply_btn_dlg);
        btnEdit.setText(getString(R.string.ok));
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
            }
        });

        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {

            }
        });

        TextView tv = (TextView)dlg.findViewById(R.id.caption_text);
        tv.setText(getString(R.string.double_point_message));

        dlg.show();

    }

    /**
     * Same dialog as allDoubleDialog, with the double_point_message2 text.
     */
    public void partDoubleDialog()
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_two_buttons,null,false);

        final Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dlg.getWindow().setLayout((int)(displayRectangle.width()*0.7f), (int)(displayRectangle.width()*0.5f));
        else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            dlg.getWindow().setLayout((int)(displayRectangle.width()*0.9f), (int)(displayRectangle.width()*0.9f));


        final Button btnCancel = (Button)dlg.findViewById(R.id.cancel_btn_dlg);
        btnCancel.setVisibility(View.GONE);
        Button btnEdit = (Button)dlg.findViewById(R.id.apply_btn_dlg);
        btnEdit.setText(getString(R.string.ok));
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
            }
        });

        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {

            }
        });

        TextView tv = (TextView)dlg.findViewById(R.id.caption_text);
        tv.setText(getString(R.string.double_point_message2));

        dlg.show();

    }

    /**
     * Returns true when it closed something. The sort panel is closed first; otherwise an active
     * selection is cleared. It returns false when neither was open.
     */
    public boolean hideSortLayout(){
        if(sortLayout.getVisibility()==View.VISIBLE){
            slideDown(sortLayout);
            return true;
        }
        if(selectMode){
            selectMode = false;
            selectedItems.clear();
            pointsAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation before deleting the selected points. The outcome arrives later through
     * the StatModel's delete observer.
     */
    public void deleteDialog()
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_two_buttons,null,false);

        final Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dlg.getWindow().setLayout((int)(displayRectangle.width()*0.7f), (int)(displayRectangle.width()*0.5f));
        else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            dlg.getWindow().setLayout((int)(displayRectangle.width()*0.9f), (int)(displayRectangle.width()*0.9f));


        final Button btnCancel = (Button)dlg.findViewById(R.id.cancel_btn_dlg);
        Button btnEdit = (Button)dlg.findViewById(R.id.apply_btn_dlg);
        btnEdit.setText(getString(R.string.yes));
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only with a network connection. Without one a toast is shown and
                // the selection is kept.
                if (CustomTools.haveNetworkConnection(getContext(), "Point editor")) {
                    Logger.i("Point editor", "Start of points delete", true);
                    // The full list and the position-keyed selection are passed together, so the
                    // list must not be re-sorted or refilled between selecting and confirming.
                    if (statModel != null) statModel.deletePoint(travelPoints, selectedItems);
                }else {
                    CustomTools.ShowToast(getContext(), getString(R.string.no_internet_connection));
                    Logger.i("Point editor", "Start of points delete. No internet connection", true);
                }
                dlg.dismiss();
            }
        });

        btnCancel.setText(getString(R.string.no));
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Declining clears the selection and leaves select mode. Back only dismisses the
                // dialog, because the cancel listener is empty, so the selection and select mode
                // stay.
                selectedItems.clear();
                selectMode = false;
                if(pointsAdapter!=null) pointsAdapter.notifyDataSetChanged();
                dlg.dismiss();
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {

            }
        });

        TextView tv = (TextView)dlg.findViewById(R.id.caption_text);
        tv.setText(getString(R.string.image_del_warning));

        dlg.show();

    }
}
