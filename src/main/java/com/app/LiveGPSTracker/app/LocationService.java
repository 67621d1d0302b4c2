/*
 * Wraps two location sources for an activity. The fused provider supplies a last known fix, which
 * goes to the fused listener, plus high-accuracy updates whose newest fix is kept as loc and saved
 * to preferences as lostlat, lostlon and lostsignaltime. The raw GPS provider feeds
 * locationListener, which forwards a fix to the location listener only when at least three
 * satellites are used in it. Satellite status callbacks keep that count current. start registers
 * the fused updates, the GPS updates and the satellite status listener, and stop removes all
 * three.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lib.logger.Logger;

public class LocationService {

    /**
     * Fused updates are requested every 2000 ms and may arrive as often as every 1000 ms.
     */
    private static final long UPDATE_INTERVAL = 2 * 1000;
    private static final long FASTEST_INTERVAL = 1 * 1000;

    private LocationManager manager;
    /**
     * Set by start even when permission is missing, so stop still runs its null-guarded cleanup.
     */
    private boolean isStarted = false;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private Activity context;
    private Location loc;
    private int satCount = 0;
    private SharedPreferences.Editor settings_editor;
    private boolean isGPSEnabled;
    private boolean isLBSEnabled;
    private boolean isGPSFixed = false;
    private LocationListener locationListener  = new LocationListener() {
        @Override
        public void onLocationChanged(Location location ) {
            if( location != null )
            {
                Logger.i("LocationService", "Get location on time - " + TravelManager.getTime(location.getTime()) + " lat:" + location.getLatitude() + "; lon: " + location.getLongitude()+ "; Sat: " + satCount +"; provider: " + location.getProvider(), true);

                // This is the satellite gate: with satCount 2 the fix is only logged, and with 3
                // or more it is forwarded.
                if(listener != null && satCount >= 3)
                    listener.OnChangeLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            // Only the GPS provider is registered with this listener, so these track GPS being
            // switched on or off, while isLBSEnabled is read only at construction.
            isGPSEnabled = true;
        }

        @Override
        public void onProviderDisabled(String provider) {
            isGPSEnabled = false;
        }
    };
    GpsStatus.Listener status_listener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {

            // Without fine location permission the satellite count is left unchanged.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            int i = gnssSatCount; // from N on counted by gnss_callback
            // Before N, the count is rebuilt by polling GpsStatus and counting satellites whose
            // usedInFix is set, e.g. 5 visible with 3 used gives 3.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                GpsStatus mStatus = manager.getGpsStatus(null);
                Iterable<GpsSatellite>satellites = mStatus.getSatellites();

                i = 0;
                for( GpsSatellite satellite : satellites )
                {
                    if(satellite.usedInFix())
                        i++;

                }
            }
            satCount = i;

            if(satCount >= 3)
                isGPSFixed = true;
            else
                isGPSFixed = false;
        }
    };
    /**
     * GpsStatus is not served to apps that target S and later: from N on the satellites come from
     * GnssStatus and go through status_listener.
     */
    private GnssStatus.Callback gnss_callback;
    private int gnssSatCount = 0;
    private OnLocationListener listener;
    private OnFusedLocationListener fusedListener;

    public boolean isGPSEnabled() {
        return isGPSEnabled;
    }

    public boolean isLBSEnabled() {
        return isLBSEnabled;
    }

    /**
     * Builds the fused callback and request and reads the initial provider states; nothing is
     * registered until start.
     */
    public LocationService(Activity context)
    {
        this.context =context;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings_editor = settings.edit();

        locationCallback = new LocationCallback(){

            @Override
            public void onLocationResult(LocationResult locationResult) {
                if( locationResult == null)
                    return;

                // Only the last location of the batch survives in loc, which is the newest fix.
                for (Location location : locationResult.getLocations()) {
                    loc = location;
                }

                // Persists that fix with the wall-clock time it arrived, replacing the earlier
                // values.
                settings_editor.putString("lostlat", String.valueOf(loc.getLatitude()));
                settings_editor.putString("lostlon", String.valueOf(loc.getLongitude()));
                settings_editor.putLong("lostsignaltime", System.currentTimeMillis());

                settings_editor.commit();

                Logger.i("LocationService", "Get current location on time - " + TravelManager.getTime(loc.getTime()) + " lat:" + loc.getLatitude() + "; lon: " + loc.getLongitude()+ "; provider: " + loc.getProvider(), true);
            }
        };

        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        isGPSEnabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        isLBSEnabled = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
    }

    public void start()
    {
        isStarted = true;
        Logger.i("LocationService", "Start location", true);

        // The fused part needs fine or coarse permission; with neither, start returns with nothing
        // registered.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        // The last location arrives asynchronously, tied to the activity's lifecycle, and is null
        // when no cached fix exists, in which case nothing is reported.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(context, new OnSuccessListener<Location>() {

            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    loc = location;
                    Logger.i("LocationService", "Get last fused location on time - " + TravelManager.getTime(loc.getTime()) + " lat:" + loc.getLatitude() + "; lon: " + loc.getLongitude()+ "; provider: " + loc.getProvider(), true);

                    if(fusedListener != null)
                        fusedListener.OnChangeLocation(loc);
                }
            }
        });


        startLocationUpdates();
        // Raw GPS updates and satellite status need the fine location permission.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A minTime of 1 ms and a minDistance of 0 request every GPS fix the provider produces.
        manager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1, 0, locationListener );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnss_callback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // On N and later, the callback stores the used count and then reuses
                    // status_listener to copy it into satCount and update isGPSFixed.
                    gnssSatCount = GPSService.usedInFix(status);
                    status_listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                }
            };
            manager.registerGnssStatusCallback(gnss_callback);
        } else {
            manager.addGpsStatusListener( status_listener );
        }

    }
    public Location getLocation()
    {
        return loc;
    }


    public void stop()
    {
        // Acts only after start, so a second stop does nothing.
        if( isStarted )
        {
            isStarted = false;
            if(fusedLocationProviderClient != null )
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);

            if( manager != null ) {
                manager.removeUpdates(locationListener);
                // Unregisters whichever satellite listener start chose for this API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (gnss_callback != null)
                        manager.unregisterGnssStatusCallback(gnss_callback);
                } else
                    manager.removeGpsStatusListener(status_listener);
            }
            Logger.i("LocationService", "Stop location", true);
        }
    }

    public boolean isStarted()
    {
        return isStarted;
    }

    public static boolean checkPlayServices(Context context){
        // Any result other than SUCCESS, such as services missing or needing an update, yields
        // false.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if(resultCode==ConnectionResult.SUCCESS)
            return true;
        else
            return false;
    }

    private void startLocationUpdates() {
        // Builds a fresh request with the same priority and intervals as the constructor.
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A null looper delivers locationCallback on the calling thread.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Holds a single listener: a new call replaces the previous one, and null stops forwarding.
     */
    public void addLocationListener(OnLocationListener listener) {
        this.listener = listener;
    }

    /**
     * The same single-slot rule applies to the fused last-location listener.
     */
    public void addFusedLocationListener(OnFusedLocationListener listener) {
        this.fusedListener = listener;
    }

    public interface OnLocationListener
    {
        void OnChangeLocation(Location location);
    }
    public interface OnFusedLocationListener
    {
        void OnChangeLocation(Location location);
    }
}
