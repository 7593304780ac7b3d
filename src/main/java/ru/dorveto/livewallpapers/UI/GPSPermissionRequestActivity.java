/*
 * Shows a non-cancelable themed dialog that explains why location access is needed. Its OK button
 * (PermissionRequestClickListener) requests fine location with request code 2. The system answers
 * in onRequestPermissionsResult, which starts location updates on the statically registered
 * GpsTracker only when that single permission was granted. setCallback must run before the answer
 * arrives, or a grant starts nothing.
 */
package ru.dorveto.livewallpapers.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import ru.dorveto.livewallpapers.Service.location.GpsTracker;
import ru.dorveto.weatherlwp.pro.R;

public class GPSPermissionRequestActivity extends Activity {
    /**
     * Static, so a tracker set through setCallback before launch is seen by whichever instance
     * receives the result; it stays null until set.
     */
    private static GpsTracker callback;
    Activity activity;

    public static void setCallback(GpsTracker c) {
        callback = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpspermission_request);
        Log.d("BS7 GPS tracker", "started GPSPermissionRequestActivity");
        this.activity = this;
        AlertDialog.Builder d = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_theme));
        d.setMessage(getString(R.string.gps_permission_message)).setPositiveButton(getString(R.string.ok_button), new PermissionRequestClickListener(this)).setCancelable(false);
        d.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the value PermissionRequestClickListener passes to requestPermissions.
        if (requestCode == 2) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (callback != null)
                    callback.startLocationUpdates();
            }
        }
        // Finishes on every result, whether the permission was granted, denied or belonged to
        // another request code.
        finish();
    }
}
