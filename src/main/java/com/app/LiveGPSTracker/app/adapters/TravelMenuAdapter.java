/*
 * Shows a list of trips in a RecyclerView with search, a highlighted selected trip, and play and
 * stop buttons for the tracking service. The adapter keeps two lists: the full list passed in and
 * a filtered copy that search and invalidate rebuild and that all binding and clicks read.
 * Selection is stored as a trip id, not a position, so it survives filtering. Each bind reads the
 * selected id, the site map and whether the GPS service is running to pick colours, icons and
 * button states. Row clicks and button clicks go out through two listeners that the caller sets.
 */
package com.app.LiveGPSTracker.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class TravelMenuAdapter extends RecyclerView.Adapter<TravelMenuAdapter.TravelMenuViewHolder> {

    /**
     * Holds the caller's own list, not a copy, so changes the caller makes to it show up the next
     * time search, invalidate or setSelection refill the filtered list.
     */
    private ArrayList<TravelManager.Travel> allTravels;
    /**
     * The filtered list that getItemCount, binding and row clicks index into. It always holds
     * elements taken from allTravels.
     */
    private ArrayList<TravelManager.Travel> travels;
    private SharedPreferences preferences;
    private OnItemClickListener listener;
    private Context context;
    private static final int ITEM_HOLDER = 1;
    private static final int GROUP_HOLDER = 2;
    private RecyclerView recyclerView;
    /**
     * Id of the selected trip. Zero means none yet, and onBindViewHolder then picks the first
     * shown trip.
     */
    private int selected = 0;
    /**
     * Maps a trip's site id, as a string, to a status number stored as a string. onBindViewHolder
     * reads it to mark rows whose site has errors.
     */
    private HashMap<String, String> map = new HashMap<>();
    private OnButtonClickListener buttonClickListener;

    public static final int PLAY = 0;
    public static final int STOP = 1;

    public TravelMenuAdapter(Context context, ArrayList<TravelManager.Travel> travels, RecyclerView recyclerView) {
        this.context = context;
        this.travels = travels;
        // Replaced two lines below by a fresh copy, so filtering never changes the caller's list.
        this.recyclerView = recyclerView;
        this.travels = new ArrayList<>();
        this.travels.addAll(travels);
        allTravels = travels;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (travels != null && travels.size() != 0) {
            selected = travels.get(0).getId();
        }
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    /**
     * Selects by position in the filtered list. A position past the end falls back to the first
     * item: with 3 items shown, position 5 selects the id of item 0.
     */
    public void setSelection(int position) {
        // If a search left nothing shown, the full list is restored first so there is an item to
        // select. The refill is redrawn by the notify call below.
        if (travels.size() == 0) { //search remove all items
            travels.addAll(allTravels);
        }

        if (travels.size() != 0) {
            if (position < travels.size()) {
                selected = travels.get(position).getId();
            } else {
                selected = travels.get(0).getId();
            }

            Logger.v("TravelMenuAdapter", "Set current travel id: " + selected, false);
            notifyDataSetChanged();
        }
    }

    /**
     * Zero is the "no selection" value, so it is sent to setSelection(0), which selects the first
     * shown trip instead of storing 0.
     */
    public void setSelectionId(int id) {
        if (id != 0) {
            selected = id;
            Logger.v("TravelMenuAdapter", "Set current travel id: " + selected, false);
            notifyDataSetChanged();
        } else {
            setSelection(id);
        }
    }

    public int getSelectedItem() {
        return selected;
    }

    /**
     * Keeps trips whose name contains the trimmed text, ignoring case, so "  ROME " matches "Rome
     * trip". Blank text restores the full list.
     */
    public void search(String text) {

        if (text.trim().length() == 0) {
            travels.clear();
            travels.addAll(allTravels);
            notifyDataSetChanged();
        } else {
            travels.clear();
            for (TravelManager.Travel elem : allTravels) {
                if (elem.getTravelName().toLowerCase().contains(text.trim().toLowerCase())) {
                    travels.add(elem);
                }
            }

            notifyDataSetChanged();
        }
    }

    public void invalidate() {
        travels.clear();
        travels.addAll(allTravels);
        notifyDataSetChanged();
    }

    @Override
    public TravelMenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Both view types and the default case inflate the same row layout, so the view type
        // changes only what onBindViewHolder does.
        switch (viewType) {
            case ITEM_HOLDER:
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.travel_menu_item, viewGroup, false);
                return new TravelMenuViewHolder(view);
            case GROUP_HOLDER:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.travel_menu_item, viewGroup, false);
                return new TravelMenuViewHolder(view);
        }

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.travel_menu_item, viewGroup, false);
        return new TravelMenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TravelMenuViewHolder travelMenuViewHolder, int i) {
        // Lazily picks the first shown trip when nothing is selected yet. This needs a non-empty
        // list, which holds whenever there is a row to bind.
        if (selected == 0) {
            selected = travels.get(0).getId();
        }

        // Rows with a negative trip id are group rows and get no binding at all.
        if (getItemViewType(i) != GROUP_HOLDER) {
            //there is one type of holder for ITEM_HOLDER
            int siteId = 0;
            //getting info about site

            if(map.size() != 0) {
                try {
                    // Integer.valueOf throws NumberFormatException both for a missing key (null)
                    // and for text that is not a number, so in either case siteId stays 0 and the
                    // row is not marked as an error.
                    siteId = Integer.valueOf(map.get(String.valueOf(travels.get(i).getSiteId())));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }

            travelMenuViewHolder.caption.setText(travels.get(i).getTravelName());
            // getCreated is in seconds: the date helper gets it as is, while getTime gets
            // milliseconds. The cast to long before multiplying by 1000 keeps the product from
            // overflowing int.
            travelMenuViewHolder.created.setText(context.getString(R.string.created) + " "
                    + TravelManager.getNormalDate(travels.get(i).getCreated()) + " "
                    + TravelManager.getTime(((long) travels.get(i).getCreated() * 1000))
                    + (travels.get(i).getActive() == 1 ? (", " + context.getString(R.string.travel_closed_text)): "") );

            // The alpha byte sets the shade: 0x44 for the selected row, 0x11 for the others, with
            // the same grey.
            if (travels.get(i).getId() == selected) {
                travelMenuViewHolder.layout.setBackgroundColor(Color.parseColor("#44868686"));
            } else {
                travelMenuViewHolder.layout.setBackgroundColor(Color.parseColor("#11868686"));
            }

            // The play controls appear only on the current trip's row, and only when that row is
            // not selected and its active flag is not 1 (flag 1 also adds the closed text above).
            if (travels.get(i).getIsCurrent() == TravelManager.TRIP_CURRENT && travels.get(i).getId() != selected && travels.get(i).getActive() != 1) {
                travelMenuViewHolder.playLayout.setVisibility(View.VISIBLE);
            } else {
                travelMenuViewHolder.playLayout.setVisibility(View.GONE);
            }

            // Button states follow the real service state on every bind. A bind therefore replaces
            // the timed changes made in the click handlers below.
            if (ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                travelMenuViewHolder.playButton.setEnabled(false);
                travelMenuViewHolder.stopButton.setEnabled(true);
                travelMenuViewHolder.playButton.setColorFilter(Color.parseColor("#868686"));
                travelMenuViewHolder.stopButton.setColorFilter(Color.parseColor("#FFFFFF"));
            } else {
                travelMenuViewHolder.playButton.setEnabled(true);
                travelMenuViewHolder.stopButton.setEnabled(false);
                travelMenuViewHolder.stopButton.setColorFilter(Color.parseColor("#868686"));
                travelMenuViewHolder.playButton.setColorFilter(Color.parseColor("#FFFFFF"));
            }

            // A trip with no data that is not the current one is greyed out with the no-data icon.
            // Every other trip uses the normal icon in the primary colour.
            if (!travels.get(i).isDataPresent() &&
                    travels.get(i).getIsCurrent() != TravelManager.TRIP_CURRENT) {
                travelMenuViewHolder.icon.setImageResource(R.drawable.ic_nodata);
                travelMenuViewHolder.caption.setTextColor(context.getResources().getColor(R.color.colorNavigation));
                travelMenuViewHolder.created.setTextColor(context.getResources().getColor(R.color.colorNavigation));
                travelMenuViewHolder.icon.setColorFilter(context.getResources().getColor(R.color.colorNavigation));

            } else {
                travelMenuViewHolder.icon.setImageResource(R.drawable.ic_menu_travel);
                travelMenuViewHolder.icon.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                travelMenuViewHolder.caption.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                travelMenuViewHolder.created.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }

            // Runs last, so the error icon and colour replace whatever the no-data branch set.
            if (travels.get(i).getSiteId() < 0 || siteId == 2 || siteId == 3
                    || siteId == 4 || siteId == 5 || siteId == 6) { //site not found or error in site data
                travelMenuViewHolder.icon.setImageResource(R.drawable.ic_error);
                travelMenuViewHolder.caption.setTextColor(context.getResources().getColor(R.color.colorError));
                travelMenuViewHolder.created.setTextColor(context.getResources().getColor(R.color.colorError));
                travelMenuViewHolder.icon.setColorFilter(context.getResources().getColor(R.color.colorError));
            }
        }
    }


    @Override
    public int getItemCount() {
        return travels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Negative ids mark group rows, which onBindViewHolder leaves unbound.
        return travels.get(position).getId() >= 0 ? ITEM_HOLDER : GROUP_HOLDER;
    }

    public class TravelMenuViewHolder extends RecyclerView.ViewHolder {

        private TextView caption;
        private TextView created;
        private RelativeLayout layout;
        private ImageView playButton;
        private ImageView stopButton;
        private ImageView icon;
        private RelativeLayout playLayout;

        public TravelMenuViewHolder(View view) {
            super(view);

            caption = view.findViewById(R.id.caption);
            created = view.findViewById(R.id.created);
            layout = view.findViewById(R.id.base_layout);
            icon = view.findViewById(R.id.icon);

            playLayout = view.findViewById(R.id.play_layout);
            playButton = view.findViewById(R.id.play);
            stopButton = view.findViewById(R.id.stop);

            layout.setOnClickListener(view1 -> {
                if (listener != null) {
                    // Reads the position at click time rather than at bind time, because rows move
                    // when the list is filtered. NO_POSITION means the row is being removed, so
                    // the click is dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.OnClick(travels.get(position), position);
                    }
                }
            });

            // Play is disabled at once to block double taps. Stop is enabled only after 3 seconds,
            // which gives the service time to start before it can be stopped.
            playButton.setOnClickListener(view1 -> {
                if (buttonClickListener != null) {
                    buttonClickListener.OnClick(PLAY);

                    playButton.setEnabled(false);
                    // Handler() uses the looper of the calling thread. Click callbacks run on the
                    // main thread, so the delayed UI change also runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopButton.setEnabled(true);
                            stopButton.setColorFilter(Color.parseColor("#FFFFFF"));
                        }
                    }, 3000);

                    playButton.setColorFilter(Color.parseColor("#868686"));
                }
            });

            stopButton.setOnClickListener(view1 -> {
                if (buttonClickListener != null) {

                    // Stop does nothing unless the service is running, so a press after the
                    // service has already ended neither calls the listener nor changes the
                    // buttons.
                    if (ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                        buttonClickListener.OnClick(STOP);

                        // Play is enabled again 1 second after stopping, while stop is disabled at
                        // once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playButton.setEnabled(true);
                                playButton.setColorFilter(Color.parseColor("#FFFFFF"));
                            }
                        }, 1000);

                        stopButton.setEnabled(false);
                        stopButton.setColorFilter(Color.parseColor("#868686"));
                    }
                }
            });
        }
    }


    public interface OnItemClickListener {
        /**
         * Gets the trip from the filtered list and its position in that list, not in the full
         * list.
         */
        void OnClick(TravelManager.Travel travel, int position);
    }

    public interface OnButtonClickListener {
        /**
         * buttonType is PLAY or STOP, as defined at the top of the adapter.
         */
        void OnClick(int buttonType);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }
}
