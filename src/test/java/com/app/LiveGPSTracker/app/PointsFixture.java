package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;


/** A trip with points and photos for the point and photo tests. */
class PointsFixture {
    final App_Application app = (App_Application) RuntimeEnvironment.getApplication();
    final TravelManager tm;
    final int tripId;

    /** A returning user's phone (MainScreens.returningUser) with a trip of yesterday as the current one. */
    PointsFixture(String tripName) throws Exception {
        MainScreens.returningUser();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tm = app.getTravelManager();
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName(tripName);
        travel.setSiteId(tm.getLastSiteId());
        travel.setCreated(System.currentTimeMillis() / 1000 - 86400);
        tm.addLocalTravel(travel);
        tripId = tm.getCurrentTravel().getId();
    }

    TravelManager.Travel trip() {
        return tm.getTravelById(tripId);
    }

    /** A point of the trip made as the main screen makes it with the service stopped. */
    TravelManager.TravelPoint point(int kind, String name, String file, double lat) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(37.6);
        tm.createOfflinePoint(location, file, name, "", 0, kind);
        return tm.getLastPointsById(tripId);
    }

    /** A photo point whose photo is in the trip's ToSend folder. */
    TravelManager.TravelPoint photoPoint(String name, String file, int width, int height) throws IOException {
        jpeg(new File(tm.getTravelPath(tripId) + "/ToSend/" + file), width, height, 55.75, 37.6, "2024:05:01 10:00:00");
        return point(3, name, file, 55.75);
    }

    /** A real JPEG with the EXIF date and GPS position that imported photos need. */
    static File jpeg(File file, int width, int height, double lat, double lon, String dateTime) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
        exif.setLatLong(lat, lon);
        exif.saveAttributes();
        return file;
    }

    /** Signs in with a new account of the stand-in server and puts the trip there. */
    void signInWithTripOnServer() throws Exception {
        MainScreens.signIn();
        tm.addOnAddTravelListener((code, values) -> { });
        java.util.ArrayList<TravelManager.Travel> list = new java.util.ArrayList<>();
        list.add(trip());
        tm.sendTravelToServer(list);
        MainScreens.waitFor(() -> tm.getTravelById(tripId).getSiteId() > 0);
    }
}
