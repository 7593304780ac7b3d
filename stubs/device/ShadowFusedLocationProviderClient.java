// Stand-in for the Google Play services process that answers play-services-location's fused
// location provider (it does not exist under Robolectric): a shadow of FusedLocationProviderClient.
// The fix a run sets through the real client call setMockLocation is the last known location and
// goes to every LocationCallback registered with requestLocationUpdates, on the looper it was
// registered with, until removeLocationUpdates. Registered in
// src/test/resources/robolectric.properties.
package device;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {
    private static volatile Location fix;
    private static final Map<LocationCallback, Looper> callbacks = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        fix = null;
        callbacks.clear();
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(fix);
    }

    /**
     * Ignores the request's interval and priority: a callback gets the current fix at once and
     * each later setMockLocation, never periodic updates.
     */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        callbacks.put(callback, looper);
        if (fix != null) deliver(callback, looper, fix);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> setMockLocation(Location location) {
        // Accepted at any time, where the library's client fails the task unless setMockMode(true)
        // came first.
        fix = location;
        callbacks.forEach((callback, looper) -> deliver(callback, looper, location));
        return Tasks.forResult(null);
    }

    private static void deliver(LocationCallback callback, Looper looper, Location location) {
        new Handler(looper).post(() -> {
            if (callbacks.containsKey(callback)) callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        });
    }
}
