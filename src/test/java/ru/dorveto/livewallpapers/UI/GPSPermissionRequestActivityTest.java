/*
 * Follows the location permission round trip from a GpsTracker to GPSPermissionRequestActivity and
 * back. The setup gives the fused provider a mock fix, makes a tracker whose callback records each
 * position, opens the activity that the tracker started, checks the dialog text, taps OK and
 * captures the fine-location request. Each test then answers that request, checks that the
 * activity finishes, and checks whether the tracker went on to deliver the mock fix.
 */
package ru.dorveto.livewallpapers.UI;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.dorveto.livewallpapers.Service.location.GpsTracker;
import ru.dorveto.weatherlwp.pro.R;

@RunWith(RobolectricTestRunner.class)
public class GPSPermissionRequestActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each position the tracker reports is stored as "lat lng"; the list stays empty unless
     * location updates start.
     */
    private final List<String> positions = new ArrayList<>();
    private GPSPermissionRequestActivity activity;
    private ShadowActivity.PermissionsRequest request;

    /** The service's tracker (started behind the licence check) asks; the user taps OK. */
    @Before
    public void askAndTapOk() {
        Location fix = new Location("fused");
        fix.setLatitude(59.94);
        fix.setLongitude(30.31);
        // The mock fix is set before the tracker exists, so the first position it can report is
        // this one.
        LocationServices.getFusedLocationProviderClient(app).setMockLocation(fix);
        new GpsTracker(app, (lat, lng, name, fresh) -> positions.add(lat + " " + lng), false);
        // The activity is built from the exact intent the tracker started, so it sees the same
        // extras as on a device.
        activity = Robolectric.buildActivity(GPSPermissionRequestActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gps_permission_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so the permission request exists before it is
        // read.
        shadowOf(getMainLooper()).idle();
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    private void answer(int result) {
        // On a grant the shadow app is also given the permission, so the app's permission state
        // agrees with the result it is handed.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(getMainLooper()).idle();
        // Both a grant and a refusal must end the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGrantStartsTheServiceLocationUpdates() {
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("59.94 30.31"), positions);
    }

    @Test
    public void aRefusalOnlyCloses() {
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(), positions);
    }
}
