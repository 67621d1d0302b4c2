package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LiveGPSTracker extends AppCompatActivity implements TravelManager.OnUpdateTravelDB {
	private LocationManager lm;

	private SharedPreferences.Editor settings_editor;

	private Timer timer_lbs_update_check;

	public class ScreenPagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> invisibleList = new ArrayList<Fragment>();

		private FragmentManager fm;

		public ScreenPagerAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
			this.fm = fm;
		}

		@Override
		public int getCount() {
			if(getCurTravel()!=null && getCurTravel().getIsCurrent() != 1)
				return 3;
			else
				return 4;
		}

		public MainFragment getMainFragment(){
			MainFragment f = null;
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			if(fragments!=null && fragments.size()!=0 && getCurTravel()!=null && getCurTravel().getIsCurrent()==1){
				for(Fragment fragment:fragments){
					if(fragment instanceof MainFragment){
						if(getCurTravel().getIsCurrent()==1) {
							f = (MainFragment) fragment;
						}
					}
				}
			}
			else{
				if(invisibleList!=null && invisibleList.size()!=0){
					f = (MainFragment)invisibleList.get(0);
				}
			}
			return f;
		}

		public MapFragment getMapFragment(){
			MapFragment f = null;
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for(Fragment fragment:fragments){
				if(fragment instanceof MapFragment){
					f = (MapFragment)fragment;
				}
			}
			return f;
		}

		public PointFragment getPointFragment(){
			PointFragment f = null;
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for(Fragment fragment:fragments){
				if(fragment instanceof PointFragment){
					f = (PointFragment)fragment;
				}
			}
			return f;
		}

		public StatFragment getStatFragment(){
			StatFragment f = null;
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for(Fragment fragment:fragments){
				if(fragment instanceof StatFragment){
					f = (StatFragment)fragment;
				}
			}
			return f;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Logger.i("LGTA_MainScreen", "getItem", false);

			Bundle b = new Bundle();
			if(position==0){
				b.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
				b.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
				fragment = new MapFragment();
				fragment.setArguments(b);
			}
			else if(position==1){
				if(getCount()!=4) {
					// The main screen is kept aside while the travel is not the current one
					invisibleList.add(new MainFragment());
					Bundle bb = new Bundle();
					bb.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
					bb.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
					fragment = new StatFragment();
					fragment.setArguments(bb);
				}
				else{
					fragment = new MainFragment();
				}
			}
			else if(position==2){
				if(getCount()==4) {
					Bundle bb = new Bundle();
					bb.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
					bb.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
					fragment = new StatFragment();
					fragment.setArguments(bb);
				}
				else{
					Bundle bb = new Bundle();
					bb.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
					bb.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
					fragment = new PointFragment();
					fragment.setArguments(bb);
				}
			}
			else{
				Bundle bb = new Bundle();
				bb.putString("name", getCurTravel() != null ? getCurTravel().getTravelName() : "");
				bb.putInt("id", getCurTravel() != null ? getCurTravel().getId() : -1);
				fragment = new PointFragment();
				fragment.setArguments(bb);
			}

			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			Logger.i("LGTA_MainScreen", "getItemPosition", false);
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}

	private class TempPoint{
		String fileName = "";
		String name = "";
		String desc = "";
		int icon = 0;
		int type = 0;
		long date = 0;

		public TempPoint(String fileName, String name, String desc, int icon, int type, long date){
			this.fileName = fileName;
			this.name = name;
			this.desc = desc;
			this.icon = icon;
			this.type = type;
			this.date = date;
		}
	}

	public class NetworkLocationListener implements LocationListener
	{
		private int point_type = 0;

		public NetworkLocationListener(int point_type){
			this.point_type = point_type;
		}

		@Override
		public void onLocationChanged(Location location) {
			Logger.i("LGTA_MainScreen", "Network Location Listener works", false);
			if(timer_lbs_update_check!=null) {
				timer_lbs_update_check.cancel();
				timer_lbs_update_check = null;
			}
			BigDecimal bd1 = new BigDecimal(Double.valueOf(location.getLatitude()));
			bd1 = bd1.setScale(4, RoundingMode.UP);
			double roundedlat = bd1.doubleValue();

			BigDecimal bd2 = new BigDecimal(Double.valueOf(location.getLongitude()));
			bd2 = bd2.setScale(4, RoundingMode.UP);
			double roundedlon = bd2.doubleValue();

			settings_editor.putString("lostlat", String.valueOf(roundedlat));
			settings_editor.putString("lostlon", String.valueOf(roundedlon));
			settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
			settings_editor.commit();

			CreatePoint(point_type, 0);

			if(lm!=null) {
				lm.removeUpdates(this);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	public class GetYandexLBSCoordinatesTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private TelephonyManager mTelManager;
		private int point_type;

		public GetYandexLBSCoordinatesTask(Context context, TelephonyManager mTelManager, int point_type) {
			this.context = context;
			this.mTelManager = mTelManager;
			this.point_type = point_type;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String xml_coord_tag = "";
			String xml_cell_tag = "";
			String xml_lat_tag = "";
			String xml_lon_tag = "";
			Boolean is_correct_data = false;

			 if (mTelManager != null &&
						ActivityCompat.checkSelfPermission(LiveGPSTracker.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
								== PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(LiveGPSTracker.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED) {
				int cid = 0;
				int lac = 0;
				CellLocation cellLocation = mTelManager.getCellLocation();
				if (cellLocation instanceof GsmCellLocation) {
					GsmCellLocation cellLoc = (GsmCellLocation) cellLocation;
					cid = cellLoc.getCid() & 0xffff; // CellId
					lac = cellLoc.getLac();
				}
				String strspn = mTelManager.getNetworkOperator();
				String mcc = "";
				String mnc = "";
				if (strspn != null && !strspn.equals("")) {
					try {
						mcc = strspn.substring(0, 3); // возвращает: 250
						mnc = strspn.substring(3); // возвращает: 02
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}

				InputStream input = null;

				if(mcc.equals("250") || mcc.equals("255")) {
					input = HttpGetRequest2("http://mobile.maps.yandex.net/cellid_location/?&cellid=" + String.valueOf(cid) +
							"&operatorid=" + mnc + "&countrycode=" + mcc + "&lac=" + String.valueOf(lac));
					xml_coord_tag = "location";
					xml_cell_tag = "coordinates";
					xml_lat_tag = "latitude";
					xml_lon_tag = "longitude";
				}
				else{
					input = HttpGetRequest2("http://www.opencellid.org/cell/get?mcc=" + mcc +
							"&mnc=" + mnc + "&cellid=" + String.valueOf(cid) + "&lac=" + String.valueOf(lac));
					xml_coord_tag = "rsp";
					xml_cell_tag = "cell";
					xml_lat_tag = "lat";
					xml_lon_tag = "lon";
				}

				if (input != null) {
					try {
						XmlPullParser parser = Xml.newPullParser();
						parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
						parser.setInput(input, null);
						parser.nextTag();
						parser.require(XmlPullParser.START_TAG, "", xml_coord_tag);

						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							if (parser.getName().equals(xml_cell_tag)) {
								String lat = parser.getAttributeValue(null, xml_lat_tag);
								String lon = parser.getAttributeValue(null, xml_lon_tag);

								SharedPreferences.Editor settings_editor = PreferenceManager
										.getDefaultSharedPreferences(context).edit();

								BigDecimal bd1 = new BigDecimal(Double.valueOf(lat));
								bd1 = bd1.setScale(4, RoundingMode.UP);
								double roundedlat = bd1.doubleValue();

								BigDecimal bd2 = new BigDecimal(Double.valueOf(lon));
								bd2 = bd2.setScale(4, RoundingMode.UP);
								double roundedlon = bd2.doubleValue();

								settings_editor.putString("lostlat",
										String.valueOf(roundedlat));
								settings_editor.putString("lostlon",
										String.valueOf(roundedlon));
								settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
								settings_editor.commit();
								is_correct_data = true;
							}
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			return is_correct_data;
		}

		@Override
		protected void onPostExecute(Boolean in) {
			super.onPostExecute(in);

			if(in) {
				LiveGPSTracker.this.CreatePoint(point_type,0);
			}
			else{
				CustomTools.ShowToast(LiveGPSTracker.this, LiveGPSTracker.this.getString(R.string.tracker_fixpointvariants_error_lbs_fail));
				LiveGPSTracker.this.GetCoordsChooser(point_type);
			}
		}
	}

	private interface OnResizeFile{
		void OnResize();
	}

	private class ResizeTask extends AsyncTask<Void, Void, Void>{
		private File file;
		File outputFile;
		int size;

		private OnResizeFile listener;

		public ResizeTask(OnResizeFile listener, File file, File outputFile, int size){
			Logger.v("LGTA_MainScreen", "External photo taken. Resize image task create. Start at "+String.valueOf(System.currentTimeMillis()), false);
			this.listener = listener;
			this.file = file;
			this.outputFile = outputFile;
			this.size = size;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Logger.v("LGTA_MainScreen", "External photo taken. Resize image task doInBackground. Start at "+String.valueOf(System.currentTimeMillis()), false);
			try {
				// Files up to 500 KB are copied as they are, larger ones are downscaled
				if (file.length() > 512000){
					Bitmap b = Glide.with(LiveGPSTracker.this.getApplicationContext()).asBitmap().load(file).apply(RequestOptions
							.diskCacheStrategyOf(DiskCacheStrategy.NONE)
							.override(size)
							.downsample(DownsampleStrategy.CENTER_INSIDE)
							.skipMemoryCache(true)
					).submit().get();
					FileOutputStream fOutputStream = new FileOutputStream(outputFile);

					b.compress(Bitmap.CompressFormat.JPEG, 85, fOutputStream);

					fOutputStream.flush();
					fOutputStream.close();
				}
				else{
					copy(file, outputFile);
				}
				copyExif(file.getAbsolutePath(), outputFile.getAbsolutePath());
			} catch (Exception e) {
				Logger.i("LGT", "Error of resize photo file", true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			Logger.v("LGTA_MainScreen", "External photo taken. Resize image task postExecute. Start at "+String.valueOf(System.currentTimeMillis()), false);
			listener.OnResize();
		}
	}

	private class CustomListAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;
		private int selectedIndex = -1;

		public CustomListAdapter(Context context, int textviewid,
				ArrayList<String> list) {
			super(context, textviewid, list);
			this.items = list;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_row, parent, false);
			}

			// Rows share the parent's height evenly when each share is taller than 60 px
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			if (60 < parent.getHeight() / items.size()) {
				params.height = parent.getHeight() / items.size();
			}
			convertView.setLayoutParams(params);

			TextView text = (TextView) convertView
					.findViewById(R.id.textview_caption);

			text.setText(items.get(position));

			return convertView;
		}

		public void setSelectedIndex(int ind) {
			selectedIndex = ind;
		}
	}

	private class List_Element {
		private String list_string;
		private boolean list_index;

		public String toString() {
			return list_string;
		}
	}
}
