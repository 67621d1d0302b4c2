/*
 * Activity code that runs the dialogs for fixing a travel point: how to get coordinates (last
 * saved fix, network request, map), which photo-point fix type to remember, and whether to keep
 * waiting for a pending point, fix it another way or drop it. A pending TempPoint in point carries
 * the file, name, description, icon and type, and must be set before continueSearch or fixDialog
 * opens. Its fields go to travelManager.createOfflinePoint, either at once from ls or inside a
 * location callback. The point may then be sent, depending on the travel's send type and
 * preferences. After that, point is cleared and removeTempPoint is called. LocationService ls is
 * shared by all dialogs, and each stop is guarded by isStarted.
 */
package com.app.LiveGPSTracker.app;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.app.LiveGPSTracker.R;
import com.app.lgt.permissions.PermissionActivity;
import com.lib.customtools.CustomTools;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing TravelManager.OnUpdateTravelDB lets this activity receive that interface's
 * travel-database callbacks.
 */
public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB{


	/**
	 * Pending point being fixed; the continue and fix dialogs read its fields directly, and it is
	 * set to null once createOfflinePoint has run.
	 */
	private TempPoint point = null;
	/**
	 * When true, fixDialog finishes the activity right after a point is created from a location.
	 */
	private boolean is_close_after_point = false;
	//Objects
	private SharedPreferences settings;
	/**
	 * GetPhotoCoordsChooser writes the fix-type preferences through this editor and commits them
	 * before creating the point.
	 */
	private SharedPreferences.Editor settings_editor;


	/**
	 * Holds the dialog built by fixDialog; GetPhotoCoordsChooser builds its own local dialog
	 * instead.
	 */
	private Dialog dlg;
	private Dialog contDlg;
	/**
	 * Dismissed, when non-null, inside continueSearch's location callback once the awaited point
	 * has been created.
	 */
	private ProgressDialog myDialog;
   /**
    * Shared location source; dialogs start it before waiting for a fix and stop it after a point
    * is created or dropped.
    */
   private LocationService ls;
	/**
	 * These four hold point's fields, copied in fixDialog just before the map activity starts; the
	 * strings start as "" rather than null.
	 */
	private int pointIcon;
	private String pointFile = "";
	private String pointName = "";
	private String pointDesc = "";
	/**
	 * Creates offline points and supplies the current travel whose send type decides whether a new
	 * point is sent.
	 */
	private TravelManager travelManager;


	// Класс для описания элементов списков
	private class List_Element{
		/**
		 * Shown text; a plain ArrayAdapter row displays toString(), which returns this.
		 */
		private String list_string;
		/**
		 * Used as the row's enabled flag: false greys out an option that cannot work right now.
		 */
		private boolean list_index;
		public String toString() {
			return list_string;
		}
	}

	/**
	 * Without write-storage permission it only launches PermissionActivity with request code 1001
	 * and shows nothing. Otherwise it lists the fix types, saves the chosen one to preferences and
	 * calls CreatePoint(point_type, 1).
	 */
	private void GetPhotoCoordsChooser(final int point_type){
        if(CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
           // Создаем список для выбора типа
           ArrayList<String> array = new ArrayList<>();
           // Copied into an ArrayList because CustomListAdapter takes that type.
           String[] items = getResources().getStringArray(R.array.fixpoints_dlg);
           for (String item : items){
              array.add(item);
           }

           int dlgWidth;
           int dlgHeight;


           ///////////// СОЗДАЕМ ДИАЛОГ ВЫБОРА ФОТОТОЧЕК ///////////////
           LayoutInflater i = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

           // No parent exists yet for the dialog's root view, hence the suppressed lint warning.
           @SuppressLint("InflateParams") View customView = i.inflate(R.layout.dlg_list_with_check,null,false);
           // Настраиваем диалог
           final Dialog dlg = new Dialog(this,android.R.style.Theme_Panel);
           // Получаем размеры экрана
           Rect displayRectangle = new Rect();Window window = dlg.getWindow();
           // The visible display frame gives the screen area used below to size the dialog.
           window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
           // убираем заголовок из диалога
           dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
           // Применяем разметку
           dlg.setContentView(customView);
           dlg.setCancelable(true);
           // The dialog can be cancelled with Back but not by touching outside it.
           dlg.setCanceledOnTouchOutside(false);

           final CheckBox final_check = dlg.findViewById(R.id.check_item);
           // Устанавливаем надпись чек-бокса
           final_check.setText(getString(R.string.save_dlg_btn));
           // Unchecked by default, so the choice is not remembered unless the user ticks the box.
           final_check.setChecked(false);

           int orientation = getResources().getConfiguration().orientation;
           // Both sizes come from the width only. For example, portrait width 1000 gives 900x900,
           // and landscape width 2000 gives 1400x1000. Any other orientation keeps the default
           // size.
           switch (orientation) {
              case Configuration.ORIENTATION_LANDSCAPE:
                 dlgWidth = (int) (displayRectangle.width() * 0.7f);
                 dlgHeight = (int)(displayRectangle.width()*0.5f);
                 dlg.getWindow().setLayout(dlgWidth, dlgHeight);
                 break;
              case Configuration.ORIENTATION_PORTRAIT:
                 dlgWidth = (int) (displayRectangle.width() * 0.9f);
                 dlgHeight = (int)(displayRectangle.width()*0.9f);
                 dlg.getWindow().setLayout(dlgWidth, dlgHeight);
                 break;
           }
           // Runs only on cancel (Back), not on dismiss(), so the Cancel button and list clicks
           // leave ls running.
           dlg.setOnCancelListener(dialogInterface -> {
              if(ls!=null && ls.isStarted())
                 ls.stop();
           });

           // Создаем кастомный адаптер для отображения наших данных
           CustomListAdapter dataAdapter = new CustomListAdapter(this, R.layout.list_row, array);
           // Назначаем адаптер
           ListView list = dlg.findViewById(R.id.list_dlg);
           list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
           list.setAdapter(dataAdapter);
           // Обрабатываем клики в списке
           list.setOnItemClickListener((adapter, view, pos, arg3) -> {
              // Positions 0–2 store the same number as int and string. Any other position writes
              // no type, but the save flag is still stored and CreatePoint still runs.
              if(pos==0){
                 settings_editor.putInt("pref_fix_type", 0);
                 settings_editor.putString("pref_fix_type_dlg", "0");
              }
              if(pos==1){
                 settings_editor.putInt("pref_fix_type", 1);
                 settings_editor.putString("pref_fix_type_dlg", "1");
              }
              if(pos==2){
                 settings_editor.putInt("pref_fix_type", 2);
                 settings_editor.putString("pref_fix_type_dlg", "2");
              }
              settings_editor.putBoolean("pref_fix_save", final_check.isChecked());
              // When not remembered, the string key becomes "3" while the int keeps the chosen
              // type. For example, position 1 unchecked gives pref_fix_type 1 and
              // pref_fix_type_dlg "3".
              if(!final_check.isChecked())
                 settings_editor.putString("pref_fix_type_dlg", "3");
              // commit() writes synchronously, so the values are stored before CreatePoint runs on
              // the next line.
              settings_editor.commit();
              CreatePoint(point_type, 1);

              // Закрываем диалог
              dlg.dismiss();
           });
           // Настраиваем кнопку закрытия диалога
           Button btn = dlg.findViewById(R.id.apply_btn_dlg);
           btn.setText(getString(R.string.cancel));
           // Closes without saving preferences or creating a point.
           btn.setOnClickListener(v -> dlg.dismiss());

           dlg.show();
        }else {
		  // Запрашиваем разрешение на запись
           PermissionActivity.startForResult(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        }
	}
	// Класс для работы со списками
	private class CustomListAdapter extends ArrayAdapter<String> {

		/**
		 * Same list given to super; its size divides the list height among rows.
		 */
		private ArrayList<String> items;
		/**
		 * Set only through setSelectedIndex; -1 means nothing selected.
		 */
		private int selectedIndex = -1;
		public CustomListAdapter(Context context, int textViewResourceId, ArrayList<String> list) {
			super(context, textViewResourceId, list);
			this.items = list;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with the parent but not attaching gives the row layout params, which
				// the code below reads and changes.
				v = vi.inflate(R.layout.list_row, parent, false);
			}
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// Rows share the list height equally, but only when the share is over 60 px. For
			// example, 600 px and 4 items gives 150 each, while 10 items gives 60 and leaves the
			// height as it was. A recycled row keeps its earlier height.
			int height = parent.getHeight()/items.size();
			if(60<height)
				params.height = height;
			v.setLayoutParams(params);
			TextView captionTextView = v.findViewById(R.id.textview_caption);
			captionTextView.setText(items.get(position));

			return v;
		}

		public void setSelectedIndex(int index) {
			selectedIndex = index;
		}
	}

	/**
	 * Offers four ways to get the point's coordinates. The last-fix option is greyed out when no
	 * last date exists, and the network option when the device lacks telephony.
	 */
	private void GetCoordsChooser(final int point_type){
		final Dialog dlg = new Dialog(this,android.R.style.Theme_Dialog);
		// Настраиваем диалог
		dlg.setContentView(R.layout.fixpointdlg);
		dlg.setTitle(getString(R.string.tracker_fixpointvariants_dlg));
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);

		dlg.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.textborder));
		// A null or empty date means no saved fix, so option 0 is greyed out and the hint says
		// there are no coordinates.
		CharSequence last_date = GetFormattedDate();
		String message;
		// Текстбокс с сообщением
		final TextView hint = dlg.findViewById(R.id.variants_hint);
		// Indices of options to show as disabled.
		List<Integer> nav_variants_not = new ArrayList<>();
		if(last_date != null && !last_date.equals("")){
			message = String.format("%s %s\n%s",
					getString(R.string.sms_dlg_nogps1), last_date.toString(),
					getString(R.string.tracker_fixpointvariants_hint));
		}
		else{
			message = String.format("%s\n%s",
					getString(R.string.tracker_fixpointvariants_not_coords),
					getString(R.string.tracker_fixpointvariants_hint));
			nav_variants_not.add(0);
		}
		hint.setText(message);

		// Проверяем наличие телефона, если его нет вырубаем запрос с телефона
		boolean isPhone = this.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if(!isPhone)
			nav_variants_not.add(1);
		ListView list = dlg.findViewById(R.id.list_fixvariants);
		String[] items = getResources().getStringArray(R.array.fixvariants_dlg);

		ArrayList<List_Element> lst = new ArrayList<>();
		for(int i=0; i<items.length; i++){
			List_Element list_element = new List_Element();
			if (nav_variants_not.contains(i))
				list_element.list_index = false;
			else
				list_element.list_index = true;
			list_element.list_string = items[i];
			lst.add(list_element);
		}
		// Тут мы создадим адаптер

		ArrayAdapter<List_Element> adapter = new ArrayAdapter<List_Element>(
				this, android.R.layout.simple_list_item_1, android.R.id.text1, lst
		){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// This only changes how the row looks. isEnabled is not overridden, so greyed rows
				// still reach the click listener, which re-checks each condition.
				view.setEnabled(getItem(position).list_index);
				return view;
			}
			@Override
			public boolean areAllItemsEnabled() {
				// Tells the ListView that items may differ in enabled state.
				return false;
			}
		};

		// Назначаем адаптер
		list.setAdapter(adapter);
		// Обработчик нажатия кноки в списке
		list.setOnItemClickListener((arg0, arg1, pos, id) -> {
			// Saved last coordinates are stored as strings, with "" when absent.
			String lat_str = settings.getString("lostlat","");
			String lon_str = settings.getString("lostlon","");
			switch (pos) {
				case 0:
					// Both values must be non-empty and not "0.0". For example, lat "55.7" with
					// lon "0.0" shows a toast and keeps the dialog open.
					if(lat_str != null && lon_str != null && !lat_str.equals("")
							&& !lon_str.equals("") && !lat_str.equals("0.0")
							&& !lon_str.equals("0.0")) {
						CreatePoint(point_type, 0);
						dlg.dismiss();
					}
					else
						CustomTools.ShowToast(LiveGPSTracker.this,getString(R.string.tracker_fixpointvariants_error_notcoords));
					break;
				case 1:
					// isPhone is checked again because a greyed row can still be clicked.
					if(isPhone){
						GetCoordsFromLBS(point_type);
						dlg.dismiss();
					}
					else
						CustomTools.ShowToast(LiveGPSTracker.this,getString(R.string.tracker_fixpointvariants_error_notphone));
					break;
				case 2:
					GetCoordFromMap(point_type);
					dlg.dismiss();
					break;
				// The last option only closes the dialog.
				case 3:
					dlg.dismiss();
					break;
			}
		});
		dlg.show();
	}

	// Диалог продолжения или фиксации точки
	private void continueSearch() {
		contDlg = new Dialog(this,android.R.style.Theme_Dialog);
		// Настраиваем диалог
		contDlg.setContentView(R.layout.fixpointdlg);
		contDlg.setTitle(getString(R.string.cont_dlg_title));
		contDlg.setCancelable(true);
		contDlg.setCanceledOnTouchOutside(false);

		contDlg.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.textborder));
		// Текст сообщения
		final TextView hint = contDlg.findViewById(R.id.variants_hint);
		// Left empty, so every continue option stays enabled.
		List<Integer> nav_variants_not = new ArrayList<>();
		hint.setText(getString(R.string.continue_title));
		ListView list = contDlg.findViewById(R.id.list_fixvariants);
		String[] items = getResources().getStringArray(R.array.continue_modes);

		ArrayList<List_Element> lst = new ArrayList<>();
		for(int i=0; i<items.length; i++){
			List_Element list_element = new List_Element();
			if (nav_variants_not.contains(i))
				list_element.list_index = false;
			else
				list_element.list_index = true;
			list_element.list_string = items[i];
			lst.add(list_element);
		}
		// Тут мы создадим адаптер

		ArrayAdapter<List_Element> adapter = new ArrayAdapter<List_Element>(
				this, android.R.layout.simple_list_item_1, android.R.id.text1, lst
		){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setEnabled(getItem(position).list_index);
				return view;
			}
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
		};

		// Назначаем адаптер
		list.setAdapter(adapter);
		// Обработчик нажатия кноки в списке
		list.setOnItemClickListener((arg0, arg1, pos, id) -> {
			switch (pos) {
				case 0:
					showProgressDialog(point.fileName, point.name,
							point.desc, point.icon, point.type);
					if(ls!=null && !ls.isStarted())
						ls.start();
					// The point is created when the next location arrives, not when the row is
					// clicked.
					ls.addLocationListener(new LocationService.OnLocationListener() {
						@Override
						public void OnChangeLocation(Location loc) {
							// The point's type is passed to createOfflinePoint increased by one.
							travelManager.createOfflinePoint(loc,
									point.fileName, point.name,
									point.desc, point.icon, point.type +1);
							if(ls!=null && ls.isStarted())
								ls.stop();
							if(myDialog!= null)
								myDialog.dismiss();
							// Non-photo points (type other than 2) are sent unless the travel's
							// send type is 3. Photo points also check prefs_point: "0" sends, and
							// "1" sends only when connectivity status is 1. For example, type 2
							// with prefs "1" and status 0 is stored but not sent.
							if(point.type!=2){// если это не фисксация фототочки
								if(travelManager.getCurrentTravel().getSendType()!=3)
									sendButtonClick();
							}	else{
								if(travelManager.getCurrentTravel().getSendType()!=3){
									if(settings.getString("prefs_point","0").equals("0")){// SEND_ALWAYS
										sendButtonClick();
									}else if(settings.getString("prefs_point","0").equals("1")){// SEND_WIFI
										if(NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext())
												== 1){
											sendButtonClick();
										}
									}
								}
							}
							// Cleared only after creation and sending, since both read point's
							// fields.
							point = null;
							removeTempPoint();
						}
					});
					// Closed at once; the point is created later in the callback.
					contDlg.dismiss();
					break;

				case 1:
					// Keeps the pending point so fixDialog can still read it.
					fixDialog();
					contDlg.dismiss();
					break;
				case 2:
					// Drops the pending point without creating anything.
					if(ls!=null && ls.isStarted())
						ls.stop();
					removeTempPoint();
					contDlg.dismiss();
					break;
			}
		});
		contDlg.show();
	}

	/**
	 * Lists the fix types without the first entry, so position 0 here is the second entry of
	 * fixpoints_dlg. Position 0 fixes the point from the current location, and position 1 picks it
	 * on the map.
	 */
	private void fixDialog(){
		ArrayList<String> array = new ArrayList<>();
		String[] items = getResources().getStringArray(R.array.fixpoints_dlg);
		int position = 0;
		// Skips only the first array entry; later entries shift down one position.
		for (String item : items){// Первый пункт списка пропускаем
			if(position != 0) {
				array.add(item);
			}
			position++;
		}


		int dlgWidth;
		int dlgHeight;


		////////// ВЫБОР ТИПА СОЗДАНИЯ ТОЧКИ //////////////////////////
		LayoutInflater i = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@SuppressLint("InflateParams") View customView = i.inflate(R.layout.dlg_list_with_apply,null,false);
		// Настраиваем диалог
		dlg = new Dialog(this,android.R.style.Theme_Panel);
		// Получаем размеры экрана
		Rect displayRectangle = new Rect();
		Window window = dlg.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// убираем заголовок из диалога
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Применяем разметку
		dlg.setContentView(customView);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);
		// Изменяем размер диалога в зависимости от ориентации
		int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				dlgWidth = (int) (displayRectangle.width() * 0.7f);
				dlgHeight = (int)(displayRectangle.width()*0.5f);
				dlg.getWindow().setLayout(dlgWidth, dlgHeight);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				dlgWidth = (int) (displayRectangle.width() * 0.9f);
				dlgHeight = (int)(displayRectangle.width()*0.9f);
				dlg.getWindow().setLayout(dlgWidth, dlgHeight);
				break;
		}

		// Создаем кастомный адаптер для отображения наших данных
		CustomListAdapter dataAdapter = new CustomListAdapter(this, R.layout.list_row, array);
		// Назначаем адаптер
		ListView list = dlg.findViewById(R.id.list_dlg);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(dataAdapter);
		// Обрабатываем клики в списке
		list.setOnItemClickListener((adapter, view, pos, arg3) -> {
			// Uses ls's current location at once if it has one. Otherwise it starts ls and waits
			// for a fused update. If ls is null, nothing is created and the dialog just closes.
			if(pos==0){//Онлайн фикс
				if(ls!=null){
					Location loc1 = ls.getLocation();
					if(loc1 != null){
						travelManager.createOfflinePoint(loc1,
								point.fileName, point.name,
								point.desc, point.icon, point.type + 1);
						if(ls!=null && ls.isStarted())
							ls.stop();
						if(point.type!=2){// если это не фисксация фототочки
							if(travelManager.getCurrentTravel().getSendType()!=3)
								sendButtonClick();
						}	else{
							if(travelManager.getCurrentTravel().getSendType()!=3){
								if(settings.getString("prefs_point","0").equals("0")){// SEND_ALWAYS
									sendButtonClick();
								}else if(settings.getString("prefs_point","0").equals("1")){// SEND_WIFI
									if(NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext())
											== 1){
										sendButtonClick();
									}
								}
							}
						}
						point = null;
						removeTempPoint();
						// The activity ends only after the point has been created and sent.
						if(is_close_after_point)
							finish();
					} else{
						// Координат нет - ждем их от сервиса
						if(ls!=null && !ls.isStarted())
							ls.start();
						ls.addFusedLocationListener(new LocationService.OnFusedLocationListener() {
							@Override
							public void OnChangeLocation(Location location) {
								// Reads ls.getLocation() rather than the passed location; if it is
								// still null, nothing happens and the next update is awaited.
								Location loc = ls.getLocation();
								if(loc != null){
									travelManager.createOfflinePoint(loc,
											point.fileName, point.name,
											point.desc, point.icon, point.type + 1);
									if(ls!=null && ls.isStarted())
										ls.stop();
									if(point.type!=2){// если это не фисксация фототочки
										if(travelManager.getCurrentTravel().getSendType()!=3)
											sendButtonClick();
									}	else{
										if(travelManager.getCurrentTravel().getSendType()!=3){
											if(settings.getString("prefs_point","0").equals("0")){// SEND_ALWAYS
												sendButtonClick();
											}else if(settings.getString("prefs_point","0").equals("1")){// SEND_WIFI
												if(NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext())
														== 1){
													sendButtonClick();
												}
											}
										}
									}
									point = null;
									removeTempPoint();
									if(is_close_after_point)
										finish();
								}

							}
						});
					}
				}
			}

			if(pos==1){// Ручной фикс (карты)
				if(ls!=null && ls.isStarted())
					ls.stop();
				// Copies point's fields into the activity fields before the map activity starts.
				pointFile = point.fileName;
				pointName = point.name;
				pointDesc = point.desc;
				pointIcon = point.icon;
				Intent intent = new Intent(getApplicationContext(), Activity_Map.class);
				intent.putExtra("point_type",point.type);
				// The result returns under request code 10008 with the point type passed as an
				// extra.
				startActivityForResult(intent,10008);
			}
			// Runs for every position, so the dialog closes even while a location is still
			// awaited.
			dlg.dismiss();
		});
		// Настраиваем кнопку закрытия диалога
		Button btn = dlg.findViewById(R.id.apply_btn_dlg);
		btn.setText(getString(R.string.cancel));
		// Unlike the photo chooser's Cancel, this one also discards the pending temp point.
		btn.setOnClickListener(v -> {
			removeTempPoint();
			dlg.dismiss();
		});
		// Отображаем диалог
		dlg.show();
	}

}
