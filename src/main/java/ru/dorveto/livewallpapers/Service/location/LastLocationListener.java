/*
 * Passes the fused client's cached last location to the tracker's listener with the final flag
 * false, marking it as not a live fix, unless the tracker has stopped. A null cached location is
 * only logged. The listener is the raw OnSuccessListener type, so the result is cast to Location.
 */
package ru.dorveto.livewallpapers.Service.location;

import android.location.Location;
import android.util.Log;

final class LastLocationListener implements com.google.android.gms.tasks.OnSuccessListener {
    private GpsTracker tracker;

    LastLocationListener(GpsTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onSuccess(Object result) {
        Location location = (Location) result;
        if (location != null) {
            Log.d(tracker.logTag, "find last location = " + location.getLatitude() + " " + location.getLongitude());
            if (tracker.listener != null) {
                if (!tracker.stopped) {
                    tracker.listener.onPosition((float) location.getLatitude(), (float) location.getLongitude(), null, false);
                }
            }
        } else {
            Log.d(tracker.logTag, "find last location is null");
        }
    }
}
