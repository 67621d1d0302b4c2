package ar.com.daidalos.afiledialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for aFileDialog's FileChooserDialog (not served by any registry): a dialog that browses
 * folders and hands the chosen file or folder, or the name of a folder to create, to its listeners.
 * The dialog stays open after a choice; the listeners hide or dismiss it.
 */
public class FileChooserDialog extends Dialog {

    public interface OnFileSelectedListener {
        /** A file (file mode) or the current folder (folder mode) was chosen. */
        void onFileSelected(Dialog source, File file);

        /** The user asked to create a file or folder named {@code name} in {@code folder}. */
        void onFileSelected(Dialog source, File folder, String name);
    }

    private final List<OnFileSelectedListener> listeners = new ArrayList<>();
    private final List<File> entries = new ArrayList<>();
    private final File start;
    private File current;
    private boolean folderMode = false;
    private boolean canCreateFiles = false;
    private boolean showFullPath = false;
    private boolean showOnlySelectable = false;
    private boolean showRoot = true;
    private String filter = null;

    private final TextView pathView;
    private final ArrayAdapter<String> adapter;
    private final Button selectButton;
    private final Button createButton;

    public FileChooserDialog(Context context) {
        this(context, null);
    }

    public FileChooserDialog(Context context, String folderPath) {
        super(context);
        File folder = folderPath == null ? null : new File(folderPath);
        if (folder == null || !folder.isDirectory()) {
            folder = Environment.getExternalStorageDirectory();
            if (folder == null || !folder.isDirectory()) folder = new File("/");
        }
        start = folder;
        current = folder;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        pathView = new TextView(context);
        root.addView(pathView);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(entries.get(position));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(context);
        createButton = new Button(context);
        createButton.setText("New");
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askName();
            }
        });
        selectButton = new Button(context);
        selectButton.setText(android.R.string.ok);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySelected(current);
            }
        });
        buttons.addView(createButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(selectButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
        refresh();
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }

    public void setCanCreateFiles(boolean canCreate) {
        canCreateFiles = canCreate;
        refresh();
    }

    /** A regular expression that the names of selectable files must match. */
    public void setFilter(String filter) {
        this.filter = filter;
        refresh();
    }

    public void setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
        refresh();
    }

    public void setShowFullPath(boolean showFullPath) {
        this.showFullPath = showFullPath;
        refresh();
    }

    /** Hides the entries that can't be chosen (files in folder mode, files the filter refuses). */
    public void setShowOnlySelectable(boolean showOnlySelectable) {
        this.showOnlySelectable = showOnlySelectable;
        refresh();
    }

    /** Whether the user may go up above the starting folder, to the root of the file system. */
    public void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
        refresh();
    }

    /** The folder shown now. */
    public File getCurrentFolder() {
        return current;
    }

    private boolean selectable(File file) {
        if (file.isDirectory()) return folderMode;
        return !folderMode && (filter == null || file.getName().matches(filter));
    }

    private File parentOf(File folder) {
        File parent = folder.getParentFile();
        if (parent == null || (!showRoot && folder.equals(start))) return null;
        return parent;
    }

    private void refresh() {
        entries.clear();
        adapter.clear();
        File parent = parentOf(current);
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] files = current.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(f);
                    adapter.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                if (!f.isDirectory() && (!showOnlySelectable || selectable(f))) {
                    entries.add(f);
                    adapter.add(f.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
        pathView.setText(showFullPath ? current.getAbsolutePath() : current.getName());
        setTitle(current.getName());
        selectButton.setVisibility(folderMode ? View.VISIBLE : View.GONE);
        createButton.setVisibility(canCreateFiles ? View.VISIBLE : View.GONE);
    }

    private void onEntryClick(File file) {
        if (file.isDirectory()) {
            current = file;
            refresh();
        } else if (selectable(file)) {
            notifySelected(file);
        }
    }

    private void askName() {
        final EditText name = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setView(name)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String text = name.getText().toString().trim();
                    if (text.length() > 0) {
                        for (OnFileSelectedListener l : new ArrayList<>(listeners))
                            l.onFileSelected(this, current, text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void notifySelected(File file) {
        for (OnFileSelectedListener l : new ArrayList<>(listeners))
            l.onFileSelected(this, file);
    }
}
