// Stand-in for the Google Play services app, which the Robolectric host does not have: the
// availability check answers what the library answers on a device without it, SERVICE_MISSING.
// The library's own check reads the app's manifest once per process, through the first
// application it saw, which under Robolectric may be a finished test's. Registered in
// src/test/resources/robolectric.properties.
package device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // SERVICE_MISSING is fixed and the context is ignored, where the library checks the
        // installed Play services app.
        return ConnectionResult.SERVICE_MISSING;
    }
}
