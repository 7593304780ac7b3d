/*
 * Handles fused-location batches for a GpsTracker. Each location is logged. The first one goes to
 * the listener as a live fix, with the final flag true, unless the tracker has already stopped.
 * Then the requested-update flag is cleared and the tracker is stopped. Because stopping sets
 * tracker.stopped, later locations in the same batch are only logged.
 */
package ru.dorveto.livewallpapers.Service.location;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import ru.dorveto.livewallpapers.WallpaperConfig;

final class GpsLocationCallback extends com.google.android.gms.location.LocationCallback {
    private GpsTracker tracker;
    private PositionListener listener;

    GpsLocationCallback(GpsTracker tracker, PositionListener listener) {
        this.tracker = tracker;
        this.listener = listener;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        // A null batch is logged and changes nothing else.
        if (locationResult == null) {
            Log.d(tracker.logTag, "mLocationCallback onLocationResult null");
            return;
        }
        for (Location location : locationResult.getLocations()) {
            Log.d(tracker.logTag, "mLocationCallback onLocationResult = " + location.getLatitude() + " " + location.getLongitude());
            if (listener!=null) {
                if (!tracker.stopped) {
                    listener.onPosition((float) location.getLatitude(), (float) location.getLongitude(), null, true);
                }
            }
            // A fresh fix clears gpsUpdateRequested, which ends the unconditional polling branch in
            // LocationDirector.refreshLocation.
            WallpaperConfig.gpsUpdateRequested = false;
            // Ends the request after one usable fix; a repeat call does nothing because
            // stopLocationUpdates checks stopped.
            tracker.stopLocationUpdates();
        }
    }
}
