/*
 * Map settings screen built on the framework PreferenceActivity, with an AppCompat delegate
 * supplying a toolbar. Two folder preferences, the map cache folder and the mapsforge folder, open
 * a folder chooser. The shared map_folder_type field records which one started it, and the chooser
 * listener writes the picked path to that preference key and its summary. When write-storage
 * permission is missing, each preference requests it with its own code, and
 * onRequestPermissionsResult reopens the chooser once the permission is granted. A download
 * preference opens the web activity with the target folder passed as an extra.
 */
package com.app.lgt.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import com.lib.logger.R;

import java.io.File;

public class Activity_Settings_Map extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String Tag = "LGT_Activity_Settings_Map";
    /**
     * Permission request codes: WRITE_REQUEST comes from the mapsforge folder, WRITE_REQUEST1 from
     * the download entry and WRITE_REQUEST2 from the cache folder. onRequestPermissionsResult
     * branches on them.
     */
    private final int WRITE_REQUEST = 1;
    private final int WRITE_REQUEST1 = 2;
    private final int WRITE_REQUEST2 = 3;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Request code matched in onActivityResult for a folder returned by another activity.
     */
    private static final int APP_FOLDER_REQUEST = 2001;
    private boolean is_oncreate = false;
    private AppCompatDelegate mDelegate;
    private static int TYPE_CHACHE = 1;
    private static int TYPE_MAPSFORGE = 2;
    /**
     * Must be set before a chooser opens, because the listener reads it at selection time to
     * decide which key and summary to update.
     */
    int map_folder_type = TYPE_CHACHE;
    private Preference map_folder;
    private Preference mapforge_folder;

    /**
     * One listener object serves every chooser opened here. Both overloads route the path through
     * map_folder_type, and the shared editor commits it synchronously.
     */
    private FileChooserDialog.OnFileSelectedListener onFileSelectedListener = new FileChooserDialog.OnFileSelectedListener() {
        public void onFileSelected(Dialog source, File file) {
            // The dialog is dismissed before anything is saved, so it closes even if saving
            // throws.
            source.dismiss();
            try {
                if (map_folder_type == TYPE_CHACHE) {
                    editor.putString("pref_map_folder", file.getPath());
                    map_folder.setSummary(file.getPath());
                } else if (map_folder_type == TYPE_MAPSFORGE) {
                    editor.putString("pref_mapsforge_folder", file.getPath());
                    mapforge_folder.setSummary(file.getPath());
                }
                editor.commit();
            } catch (NullPointerException ignored) {
            }
        }

        // Called when the user types a new folder name. Folder /sdcard with name maps gives
        // /sdcard/maps. Nothing is stored if that path already exists or if mkdirs fails.
        public void onFileSelected(Dialog source, File folder, String name) {
            source.dismiss();
            String path = folder.getPath() + "/" + name;
            File dir = new File(path);
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    try {
                        if (map_folder_type == TYPE_CHACHE) {
                            editor.putString("pref_map_folder", path);
                            map_folder.setSummary(path);
                        } else if (map_folder_type == TYPE_MAPSFORGE) {
                            editor.putString("pref_mapsforge_folder", path);
                            mapforge_folder.setSummary(path);
                        }
                        editor.commit();
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }
    };

    /**
     * Consumes a click and does nothing else.
     */
    Preference.OnPreferenceClickListener map_type_listener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            return true;
        }
    };

    /**
     * Set support toolbar from delegate
     *
     * @param toolbar Toolbar for settings
     */
    private void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Get delegate of app compact
     *
     * @return App compact delegate
     */
    private AppCompatDelegate getDelegate() {
        // The delegate is created lazily on first use with a null callback and then reused, so the
        // toolbar and action bar calls all go through one instance.
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Commons.initLocale(this);
		setTitle(getString(R.string.app_name));
        // The toolbar layout is inflated into the content root and then given to the delegate as
        // the support action bar.
        getLayoutInflater().inflate(com.app.LiveGPSTracker.R.layout.toolbar, (ViewGroup) findViewById(android.R.id.content));
        Toolbar toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getString(com.app.LiveGPSTracker.R.string.map_settings_button));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Adds a top padding so that the content is not hidden behind the toolbar.
        final int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        // With a display density of 2.0, 2 dp gives 4 px; the cast drops any fraction.
        final int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        TypedValue tv = new TypedValue();
        // Fallback height when the theme has no actionBarSize. The dimension is already in pixels
        // and is used as is.
        int actionBarHeight = getResources().getDimensionPixelSize(com.app.LiveGPSTracker.R.dimen.app_toolbar_dimen);
        // When the theme defines actionBarSize, that value replaces the fallback and is converted
        // to pixels for the current display.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        // The list's top padding equals the toolbar height, so the first preference starts below
        // the toolbar.
        getListView().setPadding(horizontalPadding, actionBarHeight, horizontalPadding, bottomPadding);

        this.addPreferencesFromResource(com.app.LiveGPSTracker.R.xml.map_settings);


		// Set here and cleared on the first onResume.
		is_oncreate = true;
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// A single editor is shared by all later writes, and each write is committed
		// synchronously.
		editor = preferences.edit();

		map_folder = findPreference("pref_map_folder");
		try {
			map_folder.setSummary(preferences.getString("pref_map_folder", ""));

			map_folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							// The type is recorded before the permission check, so a chooser
							// opened directly from here writes the cache key.
							map_folder_type = TYPE_CHACHE;
							if (!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								// Without permission, a request is made under WRITE_REQUEST2, and
								// the chooser is opened only from the grant result.
								ActivityCompat.requestPermissions(Activity_Settings_Map.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST2);
							} else {
                                try {
                                    // Folder mode with file creation allowed lets the user pick an
                                    // existing folder or create a new one; a new name goes to the
                                    // three-argument listener.
                                    FileChooserDialog fd = new FileChooserDialog(Activity_Settings_Map.this);
                                    fd.setFolderMode(true);
                                    fd.setShowFullPath(true);
                                    fd.setCanCreateFiles(true);
                                    fd.addListener(onFileSelectedListener);
                                    fd.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
							return true;
                        }
                    }
            );
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}

		mapforge_folder = findPreference("pref_mapsforge_folder");
		try {
			// Without a saved value, the summary shows get_map_folder's fallback, which is the app
			// folder.
			mapforge_folder.setSummary(preferences.getString("pref_mapsforge_folder", get_map_folder()));
            mapforge_folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference arg0) {
                            map_folder_type = TYPE_MAPSFORGE;
                            if (!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Uses WRITE_REQUEST, which the result handler maps back to the
                                // mapsforge chooser.
                                ActivityCompat.requestPermissions(Activity_Settings_Map.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST);
                            } else {
                                try {
                                    FileChooserDialog fd = new FileChooserDialog(Activity_Settings_Map.this);
                                    fd.setFolderMode(true);
                                    fd.setShowFullPath(true);
                                    fd.setCanCreateFiles(true);
                                    fd.addListener(onFileSelectedListener);
                                    fd.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        }
                    }
            );
        } catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}

		Preference mapforge_download = findPreference("pref_mapsforge_download");
		try {
            mapforge_download.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // For WRITE_REQUEST1, the result handler shows a toast on denial
                                // and does nothing else, so the user taps again to open the page.
                                ActivityCompat.requestPermissions(Activity_Settings_Map.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST1);
                            } else {
                                Intent intent = new Intent(Activity_Settings_Map.this, Activity_Web.class);
                                intent.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
                                // The target folder goes to the web activity as the "map_folder"
                                // extra, resolved the same way as the mapsforge summary.
                                intent.putExtra("map_folder", get_map_folder());
                                startActivity(intent);
                            }
                            return true;
                        }
                    }
            );
        } catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}

	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request returns an empty grant array, so the length check skips it.
        if (requestCode == WRITE_REQUEST && grantResults.length > 0) {
            // Only one permission is requested, so the first entry decides.
            boolean agree = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!agree)
                CustomTools.ShowToast(getApplicationContext(), getString(com.app.LiveGPSTracker.R.string.request_permission_write_map_error));
            else {
                // Set again here because the activity reaches this path from the permission
                // dialog, not from the click handler.
                map_folder_type = TYPE_MAPSFORGE;
                try {
                    FileChooserDialog fd = new FileChooserDialog(this);
                    fd.setFolderMode(true);
                    fd.setShowFullPath(true);
                    fd.setCanCreateFiles(true);
                    fd.addListener(onFileSelectedListener);
                    fd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (requestCode == WRITE_REQUEST1 && grantResults.length > 0) {
            boolean agree = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!agree)
                CustomTools.ShowToast(getApplicationContext(), getString(com.app.LiveGPSTracker.R.string.request_permission_write_map_error));

        }
        if (requestCode == WRITE_REQUEST2 && grantResults.length > 0) {
            boolean agree = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!agree)
                CustomTools.ShowToast(getApplicationContext(), getString(com.app.LiveGPSTracker.R.string.request_permission_write_map_error));
            else {
                map_folder_type = TYPE_CHACHE;
                try {
                    FileChooserDialog fd = new FileChooserDialog(this);
                    fd.setFolderMode(true);
                    fd.setShowFullPath(true);
                    fd.setCanCreateFiles(true);
                    fd.addListener(onFileSelectedListener);
                    fd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignored unless the code matches, data is present and the result is OK. A null URI or
        // path throws a NullPointerException, which is caught and logged.
        if (requestCode == APP_FOLDER_REQUEST && data != null && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            try {
                String map_folder = uri.getPath();
                if (map_folder_type == TYPE_CHACHE) {
                    // The cache folder is saved only if CustomTools reports it writable, otherwise
                    // an error toast is shown. The mapsforge folder is saved without that check.
                    if (CustomTools.is_write_access(uri.getPath())) {
                        editor.putString("pref_map_folder", map_folder);
                        editor.commit();
                        this.map_folder.setSummary(map_folder);
                    } else
                        CustomTools.ShowToast(this, getString(com.app.LiveGPSTracker.R.string.pref_change_folder_error));
                } else if (map_folder_type == TYPE_MAPSFORGE) {
                    editor.putString("pref_mapsforge_folder", map_folder);
                    editor.commit();
                    mapforge_folder.setSummary(map_folder);
                }
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, false);
            }
        }
    }

    /**
     * Get map folder
     *
     * @return the mapsforge folder, or the app folder if none is set
     */
    private String get_map_folder() {
        // A missing or empty mapsforge folder falls back to "prefs_app_folder", and when that is
        // also unset, to the external storage root plus "/mobiledispatcher", for example
        // /storage/emulated/0/mobiledispatcher.
        String map_folder = preferences.getString("pref_mapsforge_folder", "");
        if (map_folder == null || map_folder.equals(""))
            map_folder = preferences.getString("prefs_app_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobiledispatcher");
        return map_folder;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(Tag, "resume", false);

        // The flag is cleared on the first resume after creation; nothing else here reads it.
        if (is_oncreate) {
            is_oncreate = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(Tag, "pause", false);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every change unchanged.
        return true;
    }

}
