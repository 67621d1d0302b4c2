/*
 * Shows a browsable list of the files and directories under a starting folder passed in as the
 * "path" argument, and lets the user open, share or delete files from it. onCreateView wires the
 * views and buttons, and loadItems reads one directory into sorted Item objects. The same list
 * object is held as fileList and by ItemsAdapter, which refills it in place, so the fragment's
 * index loops line up with the adapter's selected positions. A long press turns on select mode,
 * which shows the select-all button and the share/delete menu. The current directory, select mode
 * and selection survive recreation through onSaveInstanceState.
 */
package com.app.LiveGPSTracker.app.filemanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileManager extends Fragment {
    /**
     * Each view field is assigned once in onCreateView; loadItems writes pathText, so it can only
     * run after that lookup.
     */
    private RecyclerView fileListRV;
    private TextView pathText;
    private ImageView selectButton, backButton;
    /**
     * This is the same list instance the adapter holds; ItemsAdapter.setItems clears and refills
     * it rather than replacing it.
     */
    private List<Item> fileList;
    private ItemsAdapter itemsAdapter;
    private View mView;
    /**
     * Suffixes that a file name must end with to be listed; while this is null every readable file
     * is listed.
     */
    private String[] fileFormats = null;
    /**
     * Updated by every loadItems call, so it always names the directory whose contents are on
     * screen.
     */
    private String currentDir;
    /**
     * The directory given at creation; the back button is hidden once navigation returns here.
     */
    private String startDir;
    private RelativeLayout delButton;
    private RelativeLayout shareButton;
    private LinearLayout menuLayout;
    private final String Tag = "FileManager";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.filemanager_layout, container, false);

        selectButton = mView.findViewById(R.id.select_button);
        backButton = mView.findViewById(R.id.back_button);
        pathText = mView.findViewById(R.id.path_text);
        fileListRV = mView.findViewById(R.id.file_list);
        menuLayout = mView.findViewById(R.id.navigation);
        shareButton = mView.findViewById(R.id.share_button);
        delButton = mView.findViewById(R.id.delete_button);

        // The same argument seeds both fields, so a fresh fragment opens at its start directory
        // with nothing above it to go back to.
        Bundle arguments = getArguments();
        if (arguments != null) {
            currentDir = arguments.getString("path");
            startDir = arguments.getString("path");
        }

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            currentDir = savedInstanceState.getString("path");
            // After recreation the start directory still comes from the arguments, while the
            // current one comes from the saved state.
            if(currentDir.equals(startDir)) backButton.setVisibility(View.INVISIBLE);
            else backButton.setVisibility(View.VISIBLE);
        }

        // The saved selection is restored after this reload, so its positions assume the directory
        // lists in the same sorted order as before.
        fileList = loadItems(currentDir);

        fileListRV.setLayoutManager(new LinearLayoutManager(getContext()));
        itemsAdapter = new ItemsAdapter(fileList);
        fileListRV.setAdapter(itemsAdapter);

        if(savedInstanceState!=null){
            boolean selectMode = savedInstanceState.getBoolean("selectmode");
            itemsAdapter.setSelectMode(selectMode);
            // The selection was saved as the SparseBooleanArray's toString text and is parsed back
            // into an array here.
            SparseBooleanArray sar = Commons.sparseBooleanArrayfromString(savedInstanceState.getString("selected"));
            itemsAdapter.setSelectedItems(sar);
            itemsAdapter.notifyDataSetChanged();
            if(selectMode){
                selectButton.setVisibility(View.VISIBLE);
                // The select-all button is tinted with the accent color when every file row is
                // selected and white otherwise; the click handlers below keep the same rule.
                if(itemsAdapter.isAllSelected()) selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                else selectButton.setColorFilter(Color.WHITE);

                menuLayout.setVisibility(View.VISIBLE);
            }
        }

        // Select-all toggles: if every file is already selected, it clears the selection instead.
        selectButton.setOnClickListener(view -> {
            if (itemsAdapter.isAllSelected()) {
                itemsAdapter.deselectAll();
                selectButton.setColorFilter(Color.WHITE);
            } else {
                itemsAdapter.selectAll();
                selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
            }
        });

        backButton.setOnClickListener(view -> {
            // Navigation goes up only when a parent exists and is readable; select mode is left in
            // every case, so the selection never carries over to another listing.
            File parentDir = new File(currentDir).getParentFile();
            if (parentDir != null) {
                if (parentDir.canRead()) {
                    itemsAdapter.setItems(loadItems(parentDir.getPath()));
                    // The button is hidden only when the parent is the start directory; going
                    // above it leaves the button visible.
                    if(parentDir.getPath().equals(startDir)) backButton.setVisibility(View.INVISIBLE);
                }
            }
            itemsAdapter.exitSelectMode();
        });

        delButton.setOnClickListener(view -> {
            SparseBooleanArray selected = itemsAdapter.getSelectedItems();

            // An empty selection only shows a toast.
            if (selected.size() == 0) {
                CustomTools.ShowToast(getContext(), getString(R.string.premodes_deleteall_empty));
                return;
            }

            // Positions in the selection map to fileList indexes, because the adapter shares that
            // list.
            boolean isDelete = true;
            int i = 0;
            for (Item it : fileList) {
                if (selected.get(i)) {
                    // Any selected name containing ".db" blocks the whole delete. For example,
                    // selecting "track.gpx" and "data.db" shows the deny dialog and deletes
                    // nothing.
                    if (it.getName().contains(".db")) isDelete = false;
                }
                i++;
            }

            if (!isDelete) showDeleteDenyDialog();
            else showDeleteDialog();
        });

        shareButton.setOnClickListener(view -> {
            // Sends all selected files in one ACTION_SEND_MULTIPLE intent through the system
            // chooser.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            shareIntent.setType("*/*");

            ArrayList<Uri> filesToSend = new ArrayList<>();

            SparseBooleanArray selected = itemsAdapter.getSelectedItems();
            int i = 0;
            for (Item it : fileList) {
                // Missing files and zero-length files are skipped. Three selected files, one of
                // them empty, give two stream URIs.
                if (selected.get(i) && it.exists()) {
                    if (it.length() != 0)
                        filesToSend.add(FileProvider.getUriForFile(getContext(), "com.example.android.fileprovider", (File) it));
                }
                i++;
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSend);

            startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_premode_title)));
        });
        return mView;
    }

    /**
     * Shown when the selection contains a ".db" file; its only button closes the dialog.
     */
    private void showDeleteDenyDialog() {
        AlertDialog.Builder warnIdsDialog = new AlertDialog.Builder(getActivity());
        warnIdsDialog.setTitle(getString(R.string.error));
        warnIdsDialog.setMessage(getString(R.string.delete_fm_error));
        warnIdsDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog emDialog = warnIdsDialog.create();
        emDialog.show();
    }

    /**
     * Asks for confirmation, then deletes every selected entry only when the user taps yes.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder warnIdsDialog = new AlertDialog.Builder(getActivity());
        warnIdsDialog.setTitle(getString(R.string.external_gps_alert_title));
        warnIdsDialog.setMessage(getString(R.string.delete_fm_warning));
        warnIdsDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SparseBooleanArray selected = itemsAdapter.getSelectedItems();
                int i = 0;
                for (Item it : fileList) {
                    if (selected.get(i)) {
                        // The result of delete is ignored; a file that could not be removed simply
                        // reappears after the reload below.
                        it.delete();
                    }
                    i++;
                }

                // The selection is cleared before the list is reloaded, because the old positions
                // would point at different rows afterwards.
                itemsAdapter.exitSelectMode();
                itemsAdapter.setItems(loadItems(currentDir));
            }
        });
        warnIdsDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog emDialog = warnIdsDialog.create();
        emDialog.show();
    }

    /**
     * Changes currentDir and the path label as a side effect, then returns the readable entries
     * sorted by Item's natural order.
     */
    private List<Item> loadItems(String directoryName) {
        currentDir = directoryName;
        // Only the last path segment is shown, so "/storage/emulated/0/Tracks" displays as
        // "Tracks".
        String showName = directoryName.substring(directoryName.lastIndexOf(File.separator) + 1);
        pathText.setText(showName);

        File[] files = new File(directoryName).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Unreadable entries are dropped first, so directories that could not be opened
                // never appear.
                if (!file.canRead())
                    return false;
                if (file.isFile()) {
                    if (fileFormats != null) {
                        for (String ext : fileFormats) {
                            if (file.getName().endsWith(ext))
                                return true;
                        }
                        return false; // No acceptable extension was found, reject.
                    }
                    return true; // All files are accepted.
                }
                return file.isDirectory();
            }
        });

        List<Item> items = new ArrayList<>();

        // listFiles returns null when the path is not a readable directory, so this path and an
        // empty folder both give an empty list.
        if (files == null || files.length == 0)
            return items;  // Empty list.

        for (File item : files) {
            int drawableID;
            if (item.isFile())
                drawableID = R.drawable.ic_mng_file;
            else
                drawableID = R.drawable.ic_folder_open;

            // Files and directories differ only in their icon here; the directory check on click
            // uses the Item itself.
            Drawable icon = ContextCompat.getDrawable(getActivity().getApplicationContext(), drawableID);

            items.add(new Item(item.getPath(), icon));
        }

        Collections.sort(items);
        return items;
    }

    /**
     * Creates the fragment with its start directory stored under "path", the key onCreateView
     * reads.
     */
    public static FileManager newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        FileManager fileManager = new FileManager();
        fileManager.setArguments(bundle);
        return fileManager;
    }

    public String getCurrentDir() {
        return currentDir;
    }

    /**
     * Returns true only if select mode was active and has now been left, so a caller can tell
     * whether the action was used up.
     */
    public boolean clearSelected() {
        if (itemsAdapter != null && itemsAdapter.isSelectMode()) {
            itemsAdapter.exitSelectMode();
            return true;
        } else return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.v(Tag, "Save state", false);
        // Save the current directory and selection state
        outState.putString("path", currentDir);
        // These three keys are read back in onCreateView; the selection is stored as the array's
        // text form.
        outState.putBoolean("selectmode", itemsAdapter.isSelectMode());
        outState.putString("selected",  itemsAdapter.getSelectedItems().toString());
    }

    /**
     * Binds Item rows and tracks select mode plus a position-keyed map of checked rows; only file
     * rows can be checked.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemHolder> {
        private List<Item> items;
        private SparseBooleanArray selectedItems;
        private boolean selectMode = false;

        public ItemsAdapter(List<Item> items) {
            this.items = items;
            this.selectedItems = new SparseBooleanArray();
        }

        /**
         * Refilling the shared list in place keeps the fragment's fileList in sync with what is
         * displayed.
         */
        public void setItems(List<Item> files) {
            this.items.clear();
            this.items.addAll(files);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            LayoutInflater layoutInflater = LayoutInflater
                    .from(parent.getContext());

            return new ItemHolder(layoutInflater.inflate(R.layout.list_item,
                    parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int i) {
            Item item = items.get(i);

            holder.tvItemName.setText(item.getName());
            holder.ivItemIcon.setImageDrawable(item.getIcon());
            // Checkboxes appear only in select mode and only on files; directory rows are
            // explicitly unchecked, because recycled holders may still carry an old checked state.
            if (!selectMode) {
                holder.cbFile.setVisibility(View.INVISIBLE);
            } else {
                if (!item.isDirectory()) {
                    holder.cbFile.setVisibility(View.VISIBLE);
                    holder.cbFile.setChecked(selectedItems.get(i));
                } else {
                    holder.cbFile.setVisibility(View.INVISIBLE);
                    holder.cbFile.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public SparseBooleanArray getSelectedItems() {
            return selectedItems;
        }

        /**
         * Replaces the map rather than copying it; the caller must then call notifyDataSetChanged,
         * as onCreateView does.
         */
        public void setSelectedItems(SparseBooleanArray selected) {
            this.selectedItems = selected;
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            private ImageView ivItemIcon;
            private TextView tvItemName;
            private CheckBox cbFile;

            public ItemHolder(@NonNull View itemView) {
                super(itemView);

                ivItemIcon = itemView.findViewById(R.id.item_icon_imageview);
                tvItemName = itemView.findViewById(R.id.item_name_textview);
                cbFile = itemView.findViewById(R.id.file_checkbox);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter position can be NO_POSITION while an update is pending, so
                        // each handler checks it before indexing items.
                        int pos = getAdapterPosition();

                        // Check if an item was deleted, but the user clicked it before the UI removed it
                        if (pos != RecyclerView.NO_POSITION) {
                            if (selectMode) {
                                // In select mode, tapping a directory drops the selection and
                                // opens that directory.
                                if (items.get(pos).isDirectory()) {
                                    exitSelectMode();
                                    setItems(loadItems(items.get(pos).getAbsolutePath()));
                                    backButton.setVisibility(View.VISIBLE);
                                } else {
                                    // Toggling deletes the key instead of storing false, so the
                                    // map's size counts only checked rows, which the empty check
                                    // in the delete handler relies on.
                                    if (!selectedItems.get(pos)) {
                                        selectedItems.put(pos, true);
                                    } else selectedItems.delete(pos);

                                    if (isAllSelected())
                                        selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                                    else selectButton.setColorFilter(Color.WHITE);

                                    notifyItemChanged(pos);
                                }
                            } else {
                                if (items.get(pos).isDirectory()) {
                                    setItems(loadItems(items.get(pos).getAbsolutePath()));
                                    backButton.setVisibility(View.VISIBLE);
                                } else {
                                    Uri uri = FileProvider.getUriForFile(getContext(), "com.example.android.fileprovider", items.get(pos));
                                    // Grants read access on the content URI to the app's own
                                    // package.
                                    getActivity().grantUriPermission(getActivity().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    String mime = "*/*";
                                    if (items.get(pos).getName().endsWith(".log") || items.get(pos).getName().endsWith(".txt"))
                                        mime = "text/*";

                                    if (items.get(pos).getName().endsWith(".jpg") || items.get(pos).getName().endsWith(".png") || items.get(pos).getName().endsWith(".bmp"))
                                        mime = "image/*";

                                    if (items.get(pos).getName().endsWith(".3gp") || items.get(pos).getName().endsWith(".mpg") ||
                                            items.get(pos).getName().endsWith(".mpeg") || items.get(pos).getName().endsWith(".mpe") ||
                                            items.get(pos).getName().endsWith(".mp4") || items.get(pos).getName().endsWith(".avi"))
                                        mime = "video/*";

                                    if(items.get(pos).getName().contains(".db")) mime = "application/vnd.sqlite3";

                                    Intent inte = new Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(uri, mime)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    try {
                                        startActivity(inte);
                                    } catch (Exception e) {
                                        inte.setDataAndType(uri, "text/*");
                                        try {
                                            startActivity(inte);
                                        } catch (Exception ex) {
                                            CustomTools.ShowToast(getContext(), getString(R.string.no_app_error));
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                // The checkbox toggles the same map as a row tap, but does not call
                // notifyItemChanged, since the box already shows its new state.
                cbFile.setOnClickListener(view -> {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && selectMode) {
                        if (!selectedItems.get(pos)) {
                            selectedItems.put(pos, true);
                        } else selectedItems.delete(pos);
                        if (isAllSelected())
                            selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                        else selectButton.setColorFilter(Color.WHITE);
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press always enters select mode and selects the pressed row unless
                        // it is a directory, which selectAll and isAllSelected also ignore.
                        selectMode = true;
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            if (!items.get(pos).isDirectory())
                                selectedItems.put(pos, true);
                            selectButton.setVisibility(View.VISIBLE);
                            if (isAllSelected())
                                selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                            else selectButton.setColorFilter(Color.WHITE);
                        }

                        // The menu and the full rebind run even when the position is invalid, so
                        // select mode is still entered visibly.
                        menuLayout.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                        return true;
                    }

                });
            }
        }

        /**
         * Marks every file position and skips directories, which matches what isAllSelected
         * checks.
         */
        public void selectAll() {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isDirectory())
                    selectedItems.put(i, true);
            }
            notifyDataSetChanged();
        }

        /**
         * Empties the whole selection map and rebinds so every checkbox is cleared.
         */
        public void deselectAll() {
            for (int i = 0; i < items.size(); i++) {
                selectedItems.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * Only file rows count. With [dirA, f1, f2] and positions 1 and 2 checked, the result is
         * true; an empty list or one with only directories also returns true.
         */
        public boolean isAllSelected() {
            boolean res = true;
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isDirectory())
                    if (!selectedItems.get(i))
                        res = false;
            }
            return res;
        }

        /**
         * Resets the selection, hides the select-all button and the menu, and restores the
         * button's white tint so the next select mode starts clean.
         */
        public void exitSelectMode() {
            selectedItems.clear();
            selectMode = false;
            selectButton.setVisibility(View.INVISIBLE);
            selectButton.setColorFilter(Color.WHITE);
            menuLayout.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        public boolean isSelectMode() {
            return selectMode;
        }

        /**
         * Only sets the flag; the caller restores the button and menu visibility itself, as
         * onCreateView does.
         */
        public void setSelectMode(boolean v) {
            selectMode = v;
        }
    }
}
