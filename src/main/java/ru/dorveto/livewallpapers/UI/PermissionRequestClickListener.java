/*
 * Dialog button handler that asks the system for ACCESS_FINE_LOCATION on behalf of
 * GPSPermissionRequestActivity; request code 2 must match the check in that activity's
 * onRequestPermissionsResult, or a grant never starts the tracker.
 */
package ru.dorveto.livewallpapers.UI;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class PermissionRequestClickListener implements DialogInterface.OnClickListener {
    private GPSPermissionRequestActivity activity;

    PermissionRequestClickListener(GPSPermissionRequestActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity.activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }
}
