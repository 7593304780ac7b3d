/*
 * Keeps the current position, its place name and the fix time, restoring them from default
 * SharedPreferences on construction. refreshLocation and waitForFix start a GpsTracker that
 * reports back through onPosition; setManualLocation bypasses the tracker. Every accepted position
 * goes through applyLocation. It fills a missing name by reverse geocoding, can persist the values
 * and can forward them to the outer listener. A live fix records the current time and a cached one
 * records 0, so only live fixes count as recent.
 */
package ru.dorveto.livewallpapers.Service.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ru.dorveto.livewallpapers.Settings.SettingsFragment;
import ru.dorveto.livewallpapers.Settings.SettingsHelper;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;

public final class LocationDirector implements PositionListener {
    /**
     * Static, so shared by every instance; 0 when the stored or cached position carries no live
     * fix time.
     */
    public static long lastFixTime;
    public float latitude;
    public float longitude;
    public String locationName;
    public boolean hasLocation = false;
    private GpsTracker tracker;
    private Context context;
    private PositionListener listener;
    private String logTag = "BS7 GPS LocationDirector";
    /**
     * Volatile because a fix callback clears it while waitForFix sleeps on another thread.
     */
    private volatile boolean waitingForFix = false;

    public LocationDirector(Context context, PositionListener listener) {
        this.listener = listener;
        this.context = context;
        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(context);
        float sLat = prefs1.getFloat(context.getString(R.string.latitude_key), 0);
        float sLng = prefs1.getFloat(context.getString(R.string.longitude_key), 0);
        String locationString = prefs1.getString(context.getString(R.string.location_string_key), "");
        long fixTime = prefs1.getLong(context.getString(R.string.gps_last_update_key), 0);
        WallpaperConfig.gpsAutoUpdate = prefs1.getBoolean(context.getString(R.string.gps_auto_update_key), WallpaperConfig.gpsAutoUpdate);
        // A stored 0 in either coordinate counts as no position; a restored one is neither saved
        // again nor sent to the listener.
        if (sLat != 0 && sLng != 0) {
            applyLocation(sLat, sLng, locationString, fixTime, false, false);
        }
    }

    /**
     * Uses only the first address and, as a side effect, sets default units from its country code.
     * The name falls back from locality to sub-admin area, admin area and feature name. No
     * address, no usable field or an IOException gives null.
     */
    private static String reverseGeocode(float lat, float lng, Context context) {
        try {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                SettingsHelper.setDefaultUnits(addresses.get(0).getCountryCode(), context);
                if (addresses.get(0).getLocality() != null) {
                    return addresses.get(0).getLocality();
                } else if (addresses.get(0).getSubAdminArea() != null) {
                    return addresses.get(0).getSubAdminArea();
                } else if (addresses.get(0).getAdminArea() != null) {
                    return addresses.get(0).getAdminArea();
                } else if (addresses.get(0).getFeatureName() != null) {
                    return addresses.get(0).getFeatureName();
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    private void applyLocation(float lat, float lng, String name, long fixTime, boolean save, boolean forceRecheckWeather) {
        this.latitude = lat;
        this.longitude = lng;
        lastFixTime = fixTime;
        hasLocation = true;
        // A null or empty name triggers a geocoder lookup, which blocks the calling thread.
        if (name != null && !name.equals("")) {
            this.locationName = name;
        } else {
            resolveLocationName();
        }
        Log.d(logTag, "location = " + lat + " ; " + lng + "; " + (locationName != null ? locationName : "undecoded!"));
        if (save) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putFloat(context.getString(R.string.latitude_key), lat);
            editor.putFloat(context.getString(R.string.longitude_key), lng);
            editor.putString(context.getString(R.string.location_string_key), locationName);
            editor.putLong(context.getString(R.string.gps_last_update_key), fixTime);
            editor.putBoolean(context.getString(R.string.gps_auto_update_key), WallpaperConfig.gpsAutoUpdate);
            // commit writes synchronously, so the values are stored before the summaries refresh.
            editor.commit();
            try {
                SettingsFragment.refreshSummaries();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The listener gets the name argument as passed, not the resolved locationName, and always
        // with the flag true.
        if (forceRecheckWeather && listener != null) {
            listener.onPosition(lat, lng, name, true);
        }
    }

    public final void refreshLocation() {
        if (!WallpaperConfig.rsaCheckEnabled) {
            return;
        }
        // While gpsUpdateRequested is set, a tracker runs regardless of fix age. Otherwise a
        // tracker runs only when gpsAutoUpdate is set and shouldUpdate holds.
        if (WallpaperConfig.gpsUpdateRequested) {
            // A tracker older than sceneRotationIntervalMs is stopped and replaced by a new
            // request.
            if (tracker != null && System.currentTimeMillis() - tracker.startTime > WallpaperConfig.sceneRotationIntervalMs) {
                tracker.stopLocationUpdates();
                tracker = null;
            }
            if (tracker == null) {
                tracker = new GpsTracker(context, this, true);
            }
        } else {
            if (!WallpaperConfig.gpsAutoUpdate) {
                return;
            }
            // The helper gets the span from one sceneRotationIntervalMs ago to now, plus
            // lastFixTime; a tracker starts only when it returns false.
            boolean shouldUpdate = !WallpaperUtils.isBetweenLong(System.currentTimeMillis() - WallpaperConfig.sceneRotationIntervalMs, System.currentTimeMillis(), lastFixTime);
            if (shouldUpdate) {
                if (tracker != null && System.currentTimeMillis() - tracker.startTime > WallpaperConfig.sceneRotationIntervalMs) {
                    tracker.stopLocationUpdates();
                    tracker = null;
                }
                if (tracker == null) {
                    tracker = new GpsTracker(context, this, true);
                }
            }
        }
    }

    /**
     * A manual location stops any tracker, clears gpsUpdateRequested and gpsAutoUpdate, and saves
     * with the current time. It always notifies the listener.
     */
    public final void setManualLocation(float lat, float lng, String name) {
        if (tracker != null) {
            tracker.stopLocationUpdates();
            tracker = null;
        }
        WallpaperConfig.gpsUpdateRequested = false;
        WallpaperConfig.gpsAutoUpdate = false;
        applyLocation(lat, lng, name, System.currentTimeMillis(), true, true);
    }

    /**
     * A true flag means a live fix: the tracker is stopped and dropped, and the fix time is now. A
     * cached position keeps fix time 0 and leaves the tracker running. The listener is told only
     * when no waitForFix call is waiting, and any position ends that wait.
     */
    @Override
    public final void onPosition(float lat, float lng, String name, boolean forceRecheckWeather) {
        if (forceRecheckWeather) {
            tracker.stopLocationUpdates();
            tracker = null;
        }
        applyLocation(lat, lng, name, forceRecheckWeather ? System.currentTimeMillis() : 0, true, !waitingForFix);
        waitingForFix = false;
    }

    /**
     * Blocks the caller for up to 5000 ms, polling every 200 ms, until onPosition clears
     * waitingForFix. It returns at once when rsaCheckEnabled or gpsAutoUpdate is off, and early on
     * interrupt. Fixes are delivered on the main looper, so a call from the main thread would wait
     * out the full time.
     */
    public final void waitForFix() {
        if (!WallpaperConfig.rsaCheckEnabled) {
            waitingForFix = false;
            return;
        }
        if (!WallpaperConfig.gpsAutoUpdate) {
            waitingForFix = false;
            return;
        }
        waitingForFix = true;
        if (tracker == null) {
            // Without the cached location, only a live fix can end the wait.
            tracker = new GpsTracker(context, this, false);
        }
        long startTime = System.currentTimeMillis();
        while (waitingForFix && System.currentTimeMillis() - startTime < 5000) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        // Cleared on timeout too, so a late fix still notifies the listener.
        waitingForFix = false;
    }

    /**
     * Replaces locationName with the geocoder result, which may be null.
     */
    public final void resolveLocationName() {
        locationName = reverseGeocode(latitude, longitude, context);
    }
}
