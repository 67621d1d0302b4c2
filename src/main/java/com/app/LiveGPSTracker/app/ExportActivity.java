/*
 * Collects export options for one travel and hands them to ExportWorker through WorkManager: a
 * format from the spinner, a file name, a directory and a set of days. The travel id and name
 * arrive as intent extras. selected_devices maps day indices to chosen flags, starting with day 0;
 * it survives recreation as its string form. Dialogs edit the name, folder and days. While the
 * screen is resumed, a receiver shows a toast for an "export_file" broadcast. The nested KML class
 * builds a KML document with DOM and writes it to a file.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportActivity extends AppCompatActivity {
	private  Toolbar toolbar;
	/**
	 * Travel id from the extras; used for the day count, the default path and the default file
	 * name.
	 */
	private  int id = 0;
	private  String name = "";
	private  Spinner typeSpinner;

	private   TravelManager travelManager;
	private  TextView fileText; 
	private  TextView dirText; 
	private  TextView dayText;
	private  LinearLayout dLayout;
	private  LinearLayout fLayout;
	private  LinearLayout dayLayout;
	private  Button exportBtn;
	/**
	 * Day index to chosen flag; keys never set read as false.
	 */
	private  SparseBooleanArray selected_devices = new SparseBooleanArray();
	/**
	 * Snapshot taken when the day dialog opens, so cancelling it can restore the previous choice.
	 */
	private  SparseBooleanArray tempselected = new SparseBooleanArray();

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("export_file")) {
				CustomTools.ShowToast(getApplicationContext(), getString(R.string.notify_load_track_complete));
			}
		}
	};


	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		setContentView(R.layout.export_activity_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});



		typeSpinner = (Spinner)  findViewById(R.id.type_spinner);

		fileText = (TextView)  findViewById(R.id.filename_text);
		dirText = (TextView)  findViewById(R.id.dir_text);
		dayText = (TextView)  findViewById(R.id.day_text);
		fLayout  = (LinearLayout)  findViewById(R.id.file_layout);
		dLayout  = (LinearLayout)  findViewById(R.id.dir_layout);
		dayLayout  = (LinearLayout) findViewById(R.id.day_layout);
		exportBtn   = (Button)  findViewById(R.id.export_button);
		// Day 0 is chosen by default unless restored state replaces the array below.
		selected_devices.append(0, true);
		fLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				fileDlg();
			}
		});

		dLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				dirDlg();
			}
		});

		// Spinner rows follow the resource array's order; the selected position is sent to the
		// worker as "type".
		String [] deviceName = getResources().getStringArray(R.array.exprot_format);
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < deviceName.length ; i++) {
			list.add(deviceName[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_row,  list );

		// The launching intent must carry an int "id" and a string "name".
		id =getIntent().getExtras().getInt("id");
		name = getIntent().getExtras().getString("name");

		typeSpinner.setAdapter(adapter);
		travelManager = App_Application.getInstance().getTravelManager();

		// Uses the keys written in onSaveInstanceState; the day set is parsed back from its
		// toString form.
		if( savedInstanceState != null){
			fileText.setText(savedInstanceState.getString("name"));
			dirText.setText(savedInstanceState.getString("dir"));
			selected_devices = Commons.sparseBooleanArrayfromString(savedInstanceState.getString("selected"));
			typeSpinner.setSelection(savedInstanceState.getInt("spin"));
		}else{
			// Defaults, e.g. id 7 gives the file name "travel_7" and the travel's own path as
			// directory.
			fileText.setText("travel_" + id);
			dirText.setText(travelManager.getTravelPath(id));
		}

		// getChildCodeById is used as the number of days; only indices below it are counted, so 3
		// days with {0=true, 2=true} shows 2.
		int day_count = travelManager.getChildCodeById(id);
        int selected_day = 0;
        for (int i = 0; i< day_count; i++) {
            if(selected_devices.get(i)) selected_day++;
        }
        dayText.setText(getString(R.string.days_select_text) + " " + selected_day );

		dayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDays();
			}
		});

		exportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					ArrayList<TravelManager.TravelPoint> arrayList = new ArrayList<>();
					boolean dayMSelect = false;
					// At least one day within range must be chosen, otherwise a toast is shown and
					// no work is queued.
					for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
						if (selected_devices.get(i)) dayMSelect = true;
					}
					if (!dayMSelect) {
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.noselectedday_caption));
						return;
					}

					// Input handed to ExportWorker; "selected" is SparseBooleanArray.toString,
					// e.g. "{0=true, 2=false}".
					Data.Builder builder = new Data.Builder();
					builder.putInt("type", typeSpinner.getSelectedItemPosition());
					builder.putString("selected", selected_devices.toString());
					builder.putInt("id", id);
					builder.putString("file", fileText.getText().toString());
					builder.putString("dir", dirText.getText().toString());
					// NOT_REQUIRED lets the export run without a network.
					Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
					OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ExportWorker.class)
							.setInputData(builder.build()).setConstraints(constraints).build();

				// cancelAllWork cancels all of the app's unfinished WorkManager work, not only
				// earlier exports, before the new request is queued.
				WorkManager.getInstance(getApplicationContext()).cancelAllWork();
				WorkManager.getInstance(getApplicationContext()).enqueue(work);
				CustomTools.ShowToast(getApplicationContext(), getString(R.string.load_track_start));



			}
		});
	} 

	@Override
	protected void onResume() {
		super.onResume();

		toolbar.setTitle(R.string.export_title);
		// Registered in onResume and unregistered in onPause. The catch below absorbs the
		// exception thrown for a receiver that is not registered.
		ContextCompat.registerReceiver(this, receiver, new IntentFilter("export_file"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a borderless Theme_Panel dialog with a transparent background, sized from the visible
	 * window width. For a 1000 px wide frame, landscape gives 700 by 500 and portrait 900 by 900;
	 * both sides derive from the width. Other orientations keep the default size. Back cancels it,
	 * an outside touch does not.
	 */
	public static Dialog initAlert(Context content_payout, Activity activity, final int resID) {
		LayoutInflater inflater = (LayoutInflater) content_payout.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(resID, null, false);
		Rect rectgle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		final Dialog init_dialog = new Dialog(content_payout, android.R.style.Theme_Panel);
		init_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		init_dialog.setContentView(layout);
		init_dialog.setCancelable(true);
		init_dialog.setCanceledOnTouchOutside(false);

		int orientation = content_payout.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			init_dialog.getWindow().setLayout((int) (rectgle.width() * 0.7f), (int) (rectgle.width() * 0.5f));
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			init_dialog.getWindow().setLayout((int) (rectgle.width() * 0.9f), (int) (rectgle.width() * 0.9f));
		}
		return init_dialog;
	}

	private void selectDays() {
		final Dialog widgets_dlg = initAlert(this, this, R.layout.dlg_list_with_apply_check);
		ArrayList<String> array_widgets 	= new ArrayList<String>();
        tempselected.clear();
        // The clone is the snapshot the cancel listener restores.
        tempselected = (SparseBooleanArray) selected_devices.clone();
		// Labels count down from the day total, so 3 days give "Day 3", "Day 2", "Day 1" at
		// positions 0 to 2.
		for (int count =  travelManager.getChildCodeById(id) ; count > 0; count--) {
			array_widgets.add(getString(R.string.day_caption ) + " " + count);
		}
		// The adapter shares the same selected_devices object, so each toggle shows after
		// notifyDataSetChanged.
		final Adapter_Widgets_MultiSelect adapter = new Adapter_Widgets_MultiSelect(this, R.layout.checked_list_row, array_widgets, selected_devices);
		final ListView list_widgets = (ListView) widgets_dlg.findViewById(R.id.list_dlg);
		list_widgets.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		list_widgets.setAdapter(adapter);
		list_widgets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> madapter, View view, int pos,
									long itemId) {

				// append with an existing key replaces its value, so this flips the flag for the
				// tapped position.
				if(selected_devices.get(pos)) selected_devices.append(pos, false);
				else  selected_devices.append(pos, true);
				adapter.notifyDataSetChanged();

			}
		});

		Button select_btn = (Button) widgets_dlg.findViewById(R.id.select);
		Button unselect_btn = (Button) widgets_dlg.findViewById(R.id.unselect);

		select_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Covers every row shown, i.e. indices 0 to day count minus one.
				int count = list_widgets.getCount();
				for (int i = 0; i < count; i++) {
					selected_devices.append(i, true);
				}
				adapter.notifyDataSetChanged();
			}
		});
		unselect_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int count = list_widgets.getCount();
				for (int i = 0; i < count; i++) {
					selected_devices.append(i, false);
				}
				adapter.notifyDataSetChanged();
			}
		});


		Button apply_btn = (Button) widgets_dlg.findViewById(R.id.apply_btn_dlg);
		apply_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // dismiss does not fire the cancel listener, so Apply keeps the edits and recounts
                // the chosen days within range.
                int selected_day = 0;
                for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                    if(selected_devices.get(i)) selected_day++;
                }
                dayText.setText(getString(R.string.days_select_text) + " " + selected_day );
				widgets_dlg.dismiss();
				}
		});
        widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or cancel discards the dialog's edits by restoring the snapshot taken when
                // it opened.
                selected_devices = (SparseBooleanArray) tempselected.clone();
            }
        });
		widgets_dlg.show(); 

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Stored as its toString form and parsed back in onCreate.
		outState.putString("selected", selected_devices.toString());
        outState.putString("name", fileText.getText().toString());
        outState.putString("dir", dirText.getText().toString());
        outState.putInt("spin",typeSpinner.getSelectedItemPosition());
    }

    @Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(receiver);
	}

	/**
	 * Shows each day row with a checkbox that reflects the shared selection array at that
	 * position. Recycled rows are reused through convertView. Every call sets both text and check
	 * state, so a reused row never keeps an earlier row's state. Rows inflate
	 * R.layout.checked_list regardless of the layout id given to the constructor.
	 */
	public class Adapter_Widgets_MultiSelect extends ArrayAdapter<String> {
		private  ArrayList<String> items;
		private  Context context;
		private  SparseBooleanArray selected_devices;
		public Adapter_Widgets_MultiSelect(Context context, int textViewResourceId, ArrayList<String> items, SparseBooleanArray selected ) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
            this.selected_devices = selected;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.checked_list, parent, false);
			}
			final TextView name_text = (TextView) view.findViewById(R.id.textview_caption);
			name_text.setText(items.get(position));

			final CheckBox cb = (CheckBox) view.findViewById(R.id.chekbox_selected);
			if (selected_devices.get(position))
				cb.setChecked(true);
			else 
				cb.setChecked(false);
			return view;
		}

		 


	}

	/**
	 * Opens a folder chooser at the current directory text. A picked folder's absolute path
	 * replaces dirText. The second callback, for a newly named entry, only closes the dialog and
	 * leaves dirText unchanged.
	 */
	public void dirDlg() 
	{
		/* Открываем меню выбора папки */
		final FileChooserDialog dialog = new FileChooserDialog(this, dirText.getText().toString());
		dialog.setFolderMode(true);
		dialog.setShowFullPath(false);
		dialog.setCanCreateFiles(true);
		dialog.setShowRoot(true);
		dialog.setShowOnlySelectable(true);
		dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
				@Override
					public void onFileSelected(Dialog source, File file) {
					dirText.setText(file.getAbsolutePath());
					dialog.dismiss();
				}
				@Override
					public void onFileSelected(Dialog source, File folder, String name) {
					dialog.dismiss();
				}
			});
		dialog.show();
	}

	/**
	 * The name dialog can be closed only by its buttons. Set ignores empty text and leaves the
	 * dialog open.
	 */
	public void fileDlg() 
	{	
		final Dialog dialog = new Dialog(ExportActivity.this);

		dialog.setContentView(R.layout.groupnamedlg);
		dialog.setTitle(getString(R.string.exprot_file_title));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		final EditText name_edit  = (EditText) dialog.findViewById(R.id.group_edit_name);
		name_edit.setText(fileText.getText());
		name_edit.setSingleLine(true);
		Button	nameclearBtn = (Button) dialog.findViewById(R.id.name_clear_button);
		nameclearBtn.setVisibility(View.GONE);
		Button	namesettBtn = (Button) dialog.findViewById(R.id.name_sett_button);
		Button	namecancelBtn = (Button) dialog.findViewById(R.id.name_cancel_button);
		Button	AutoNameBtn = (Button) dialog.findViewById(R.id.name_autoname_button);
			AutoNameBtn.setVisibility(View.GONE);
		namesettBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					String name = name_edit.getText().toString();
					if( !name.equals(""))
					{
						// replaceAll treats its pattern as a regex; only a CR LF pair is removed,
						// then double and single quotes, so my "trip" becomes my trip.
						name = name.replaceAll("\r\n", "");
						name = name.replaceAll("\"", "");
						name = name.replaceAll("'", "");
						fileText.setText(name);
						dialog.dismiss();
					}
	
				}
			});
		namecancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					dialog.dismiss();
				}
			});
	}


	/**
	 * Builds a KML document whose kml root sits in the KML 2.2 namespace and holds one Document
	 * element. addMark and addPath append Placemarks to it in call order, and writeFile serializes
	 * the result.
	 */
	public static class KML {
		private Document doc;
		private Element root;
		public KML() {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.newDocument();
				Element kml = doc.createElementNS("http://www.opengis.net/kml/2.2", "kml");
				doc.appendChild(kml);
				root = doc.createElement("Document");
				kml.appendChild(root);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void addMark(final TravelManager.TravelPoint mark) {
			Element placemark = doc.createElement("Placemark");
			root.appendChild(placemark);

			Element name = doc.createElement("name");
			// The placemark is named by the point's id.
			name.appendChild(doc.createTextNode(String.valueOf(mark.getId())));
			placemark.appendChild(name);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			Element description = doc.createElement("description");
			// The point's Unix time (seconds) is formatted in the device's default time zone.
			description.appendChild(doc.createTextNode(mark.getLatitude() + ", " + mark.getLongitude() + "\nAltitude: " + mark.getAltitude() + " meters\nTime: " + sdf.format(new Date(mark.getUnixtime() * 1000L))));
			placemark.appendChild(description);

			Element point = doc.createElement("Point");
			placemark.appendChild(point);

			// Absolute mode is added only for positive altitude; otherwise the KML default of
			// clamping to the ground applies.
			if(mark.getAltitude() > 0)
			{
				Element altitudeMode = doc.createElement("altitudeMode");
				altitudeMode.appendChild(doc.createTextNode("absolute"));
				point.appendChild(altitudeMode);
			}

			Element coord = doc.createElement("coordinates");
			// KML orders coordinates longitude, latitude, altitude.
			coord.appendChild(doc.createTextNode(mark.getLongitude() + ", " + mark.getLatitude() + ", " + mark.getAltitude()));
			point.appendChild(coord);
		}

		public void addPath(final List<TravelManager.TravelPoint> points, final String name) {
			Element placemark = doc.createElement("Placemark");
			root.appendChild(placemark);

			if(name != null)
			{
				Element nameElem = doc.createElement("name");
				nameElem.appendChild(doc.createTextNode(name));
				placemark.appendChild(nameElem);
			}

			Element lineString = doc.createElement("LineString");
			placemark.appendChild(lineString);

			// extrude and tessellate are both set to 1, and the line uses absolute altitude.
			Element extrude = doc.createElement("extrude");
			extrude.appendChild(doc.createTextNode("1"));
			lineString.appendChild(extrude);

			Element tessellate = doc.createElement("tessellate");
			tessellate.appendChild(doc.createTextNode("1"));
			lineString.appendChild(tessellate);

			Element altitudeMode = doc.createElement("altitudeMode");
			altitudeMode.appendChild(doc.createTextNode("absolute"));
			lineString.appendChild(altitudeMode);

			Element coordinates = doc.createElement("coordinates");
			String text = "";
			ListIterator<TravelManager.TravelPoint> it = points.listIterator();
			while (it.hasNext()) {
				TravelManager.TravelPoint p = it.next();
				// One "lon,lat,alt" tuple per line, e.g. two points give
				// "30.1,50.2,120.0\n30.2,50.3,121.0\n"; an empty list leaves the coordinates
				// empty.
				text += p.getLongitude() + "," + p.getLatitude() + "," + p.getAltitude() + "\n";
			}
			coordinates.appendChild(doc.createTextNode(text));
			lineString.appendChild(coordinates);
		}
		/**
		 * Returns true once the document is written with two-space indentation, or false after
		 * printing the stack trace of any failure.
		 */
		public boolean writeFile(final File file) {
			try {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(file);
				transformer.transform(source, result);
				return true;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
