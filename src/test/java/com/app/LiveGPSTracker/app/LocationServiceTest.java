/*
 * Checks that LocationService holds back GPS fixes until the satellite status reports enough
 * satellites. A fix arriving after a two-satellite status is dropped, while the next fix after a
 * four-satellite status reaches the listener. Each status must arrive before the fix it gates, so
 * the order of the calls matters.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void gpsFixesReachTheScreenOnceThreeSatellitesAreInTheFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = RecordingFixture.gps(RuntimeEnvironment.getApplication());
        // no Google Play services here: the fused fixes don't come, the GPS ones do
        LocationService ls = new LocationService(Robolectric.buildActivity(Activity.class).setup().get());
        List<Location> got = new ArrayList<>();
        ls.addLocationListener(got::add);
        ls.start();

        gps.simulateGnssStatus(RecordingFixture.satellites(2));
        RecordingFixture.fix(gps, 55.75, 0, 0, 0);
        // The fix at 55.75 came after only two satellites, so the list stays empty.
        assertEquals(0, got.size());

        gps.simulateGnssStatus(RecordingFixture.satellites(4));
        RecordingFixture.fix(gps, 55.76, 2, 0, 0);
        assertEquals(1, got.size());
        // Only the later fix at 55.76 was delivered.
        assertEquals(55.76, got.get(0).getLatitude(), 1e-9);
        ls.stop();
    }
}
