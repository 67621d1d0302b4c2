/*
 * Replaces the stock ListPreference dialog with a panel-themed Dialog that lists the preference
 * entries as rows with radio buttons, sized from the visible display frame and the screen
 * orientation. onPrepareDialogBuilder clears the builder's buttons, title, view and list.
 * showDialog builds and shows the replacement dialog itself, without calling the base
 * implementation. The inner adapter draws each entry and checks the row whose index matches the
 * current value. Tapping a row maps its position back to getEntryValues, lets the change listener
 * veto it, stores the value and dismisses, while the close button only dismisses.
 */
package com.app.lgt.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.util.ArrayList;

public class CustomListPreference extends ListPreference {

    /**
     * Constructor context, used for inflating, string lookups and the dialog; the inner adapter
     * reads it too.
     */
    private Context context;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomListPreference(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Nulls each builder element, so any dialog built through the base builder carries no buttons,
     * title, custom view or list.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // just call the setXXX methods again passing in null...
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setTitle(null);
        builder.setView(null);
        builder.setAdapter(null, null);
    }

    @Override
    protected void showDialog(Bundle state) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_list_with_apply, null,false);

        // The panel theme with a transparent window background leaves the inflated layout to draw
        // its own frame.
        final Dialog dlg = new Dialog(context, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();

        // Fills displayRectangle with the visible display area; both orientations below size the
        // dialog from its width.
        dlg.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(layout);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        int current_orientation = context.getResources().getConfiguration().orientation;
        // Example: a 1000 px wide frame gives 700 x 500 in landscape and 900 x 900 in portrait;
        // any other orientation value keeps the dialog's default size.
        if (current_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.7f),
                    (int) (displayRectangle.width() * 0.5f));
        } else if (current_orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.9f),
                    (int)(displayRectangle.width() * 0.9f));
        }


        // Labels are copied in entry order, so a row position is also an index into getEntries and
        // getEntryValues.
        ArrayList<String> items_arr = new ArrayList<>();

        for (int i = 0; i < getEntries().length; i++) {
            items_arr.add(getEntries()[i].toString());
        }

        final CustomListAdapter adapter = new CustomListAdapter(context, R.layout.radio_list_row, items_arr);
        // list
        ListView list_view = (ListView) dlg.findViewById(R.id.list_dlg);
        list_view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // findIndexOfValue gives -1 for a null or unknown value, and then no row is checked.
        adapter.setSelectedIndex(findIndexOfValue(getValue()));
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // pos indexes the entry values directly, so entries and entry values must have the
                // same length and order.
                String value = getEntryValues()[pos].toString();
                // A false return from the change listener keeps the old value, but the dialog
                // still closes.
                if (callChangeListener(value)) {
                    setValue(value);
                }
                dlg.dismiss();
            }
        });


        Button applyBtn = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        // The label is read from a string resource of another package's R class.
        applyBtn.setText(context.getString(com.lorvito.updater.R.string.close));
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        Logger.i("", "onDialogClosed", false);
    }

    /**
     * Single-choice mode on the ListView does not drive the radio buttons; each row's checked
     * state comes only from selectedIndex.
     */
    private class CustomListAdapter extends ArrayAdapter<String>{

        /**
         * -1 means no row is checked.
         */
        private int selectedIndex = -1;
        private ArrayList<String> items;
        public CustomListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.radio_list_row, parent, false);
            }

            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // Splits the list height evenly over the entries. Example: 600 px and 5 entries give
            // 120 px rows, but 20 entries give 30, which is not above 60, so the row keeps its
            // layout height.
            int parent_height  = parent.getHeight() / getEntries().length;
            if(60 < parent_height){
                layoutParams.height = parent_height;
            }
            v.setLayoutParams(layoutParams);

            TextView textViewCaption = (TextView) v.findViewById(R.id.textview_caption);
            RadioButton radioButton = (RadioButton) v.findViewById(R.id.radio_selected);

            textViewCaption.setText(items.get(position));
            // Both states are set explicitly because a recycled convertView may still carry a
            // check from another position.
            if(selectedIndex == position) {
                radioButton.setChecked(true);
            }
            else {
                radioButton.setChecked(false);
            }
            return v;
        }

        /**
         * Set before the adapter is attached; nothing here refreshes the list, so a later change
         * shows only after the rows are redrawn.
         */
        public void setSelectedIndex(int i) {
            selectedIndex = i;
        }
    }
}
