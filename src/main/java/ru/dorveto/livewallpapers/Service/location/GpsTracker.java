/*
 * Requests a short burst of fused-location fixes and routes them to a PositionListener through
 * GpsLocationCallback and, optionally, LastLocationListener. The constructor starts the request at
 * once. Without fine or coarse permission it instead opens GPSPermissionRequestActivity with this
 * tracker registered. Both callbacks read stopped and listener directly, so after
 * stopLocationUpdates no further position reaches the listener. startTime lets LocationDirector
 * replace a tracker that has run longer than its interval.
 */
package ru.dorveto.livewallpapers.Service.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ru.dorveto.livewallpapers.UI.GPSPermissionRequestActivity;

public final class GpsTracker {

    PositionListener listener;
    String logTag = "BS7 GPS tracker";
    private Context context;
    private boolean useLastLocation;
    private com.google.android.gms.location.LocationCallback locationCallback;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    /**
     * Set by stopLocationUpdates and never cleared here, so a stopped tracker stays silent.
     */
    boolean stopped = false;
    private LocationRequest locationRequest;
    public long startTime = 0;

    public GpsTracker(Context context, PositionListener listener, boolean useLastLocation) {
        Log.d(logTag, "create GPSTracker");
        this.context = context;
        this.listener = listener;
        this.useLastLocation = useLastLocation;
        startTime = System.currentTimeMillis();
        locationCallback = new GpsLocationCallback(this, listener);
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        startLocationUpdates();
    }

    public final void startLocationUpdates() {
        Log.d(logTag, "startLocationUpdates");
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(logTag, "checkSelfPermission non grand!!!!!!");
            GPSPermissionRequestActivity.setCallback(this);
            Intent dialogIntent = new Intent(context, GPSPermissionRequestActivity.class);
            // Needed because starting an activity from a context that is not an Activity, such as
            // a service, requires a new task.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
        } else {
            if (useLastLocation) {
                // The cached location arrives apart from the live request below and is passed on
                // with the flag false.
                locationClient.getLastLocation().addOnSuccessListener(new LastLocationListener(this));
            }
            Log.d(logTag, "createLocationRequest");
            locationRequest = new LocationRequest();
            locationRequest.setInterval(10000L);
            locationRequest.setFastestInterval(5000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // The request ends on its own after two fixes, which may come as often as every 5000
            // ms.
            locationRequest.setNumUpdates(2);
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    public final void stopLocationUpdates() {
        if (!stopped){
            Log.d(logTag, "stopLocationUpdates");
            stopped = true;
            try {
                // A removal failure is only printed; stopped stays true either way.
                locationClient.removeLocationUpdates(locationCallback);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
