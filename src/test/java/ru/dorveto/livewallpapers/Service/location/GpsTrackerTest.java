/*
 * Checks that GpsTracker reports to its PositionListener first the fused provider's last location
 * and then a fresh fix. It also checks that LocationDirector.setManualLocation passes a named
 * place to the listener and keeps that name for a director built later.
 */
package ru.dorveto.livewallpapers.Service.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

    @Test
    public void fusedFixAndManualPlaceReachTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location permission is granted before the tracker is built, so its location calls
        // are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location("fused");
        fix.setLatitude(59.94);
        fix.setLongitude(30.31);
        LocationServices.getFusedLocationProviderClient(app).setMockLocation(fix);
        List<String> positions = new ArrayList<>();
        // Each callback is recorded as one string, so the order, the name and the fresh flag are
        // compared in a single list.
        PositionListener listener = (lat, lng, name, fresh) -> positions.add(lat + " " + lng + " " + name + " " + fresh);

        // the tracker that the licence check guards, started behind it: the last location, then a fresh fix
        new GpsTracker(app, listener, true);
        // Location results arrive through the main looper, so idling it delivers both: first the
        // last location with fresh false, then the fix with fresh true, neither with a name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("59.94 30.31 null false", "59.94 30.31 null true"), positions);

        positions.clear();
        new LocationDirector(app, listener).setManualLocation(55.75f, 37.62f, "Moscow");
        assertEquals(Arrays.asList("55.75 37.62 Moscow true"), positions);
        // A second director with no listener still reads Moscow, so the manual place outlives the
        // instance that set it.
        assertEquals("Moscow", new LocationDirector(app, null).locationName);
    }
}
