/*
 * Starts a license check with the Play licensing library as soon as the object is built, and can
 * repeat it later on request, keeping when the last request was sent and when the last reply
 * arrived. Replies go to LicenseResultHandler, which writes those two times and the licensed state
 * back into this object's package-private fields and may mark licenseGate as not ready. The
 * constructor must finish building licenseChecker before any check can run. If setup throws,
 * licenseChecker stays null, and later checks only print a stack trace.
 */
package ru.dorveto.livewallpapers.Service;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.AssetLocation;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

public class LicenseManager {
    Context context;
    FirebaseAnalytics analytics;

    /**
     * Both times are milliseconds from System.currentTimeMillis and stay 0 until a request or
     * reply sets them.
     */
    long lastResponseTime;
    long lastRequestTime;

    private LicenseCheckerCallback resultHandler; // Callback

    private LicenseChecker licenseChecker;
    private String androidId;

    AssetLocation licenseGate;

    public LicenseManager(Context context) {
        this.context = context;
        this.analytics = FirebaseAnalytics.getInstance(context);

        androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A fixed fallback keeps this field from ever being null or empty.
        if (androidId == null || androidId.isEmpty())
            androidId = "unk";

        licenseGate = new AssetLocation("ru.dorveto.livewallpapers.weatherlwp", "weatherlwp", null, true, null, false);
        // The gate starts ready, and within this code only the result handler sets it back to not
        // ready.
        licenseGate.setReady(true);

        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            resultHandler = new LicenseResultHandler(this);

            licenseChecker = new LicenseChecker(context, new ServerManagedPolicy(context, new AESObfuscator(
                    WallpaperConfig.keyBytes, context.getPackageName(), androidId)),
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArevhKdUYTpPl8PR+1fpAvQi74zMM0U2aTHLNf5swyR7lFjQIZkdA9MEzosR0812ziTUSn85bAVs/O1QOOJ5DjZjdLDX+GMCp30jLqs9ZU3sc2HF3ZK3D/9ZkkHP/4ccBCcYFYz/pjG0lbRqGnEEL7lYcth+P28N+64BLY1FpMEMBDOPyKd5N8QEQqR62hdOuZ8+B44bQC1f91ZCAbIThCrBnKXKa2hH0eDRevzkcatdT7KFWPwZ7SQk5fHH3BQkeUTPbe71qm8WxoJQkW39ar+wVTHV2yNkJrCsB7f2aRIUdUy8FHWVJ3m7kjLB5bq0GOppnEI7dKVmaHTZ1qfGXvwIDAQAB");

            runLicenseCheck();
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runLicenseCheck() {
        lastRequestTime = System.currentTimeMillis();
        try {
            licenseChecker.checkAccess(resultHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void checkLicenseIfDue() {
        // A new check runs only when withinWindow returns false for both calls: the last reply
        // against a 3-hour window (3*60*60*1000 = 10,800,000 ms) and the last request against a
        // 10-minute window (600,000 ms).
        if (!WallpaperUtils.withinWindow(lastResponseTime, System.currentTimeMillis(), 3 * 60 * 60 * 1000) &&
                !WallpaperUtils.withinWindow(lastRequestTime, System.currentTimeMillis(), 10 * 60 * 1000)) {
            runLicenseCheck();
        }
    }

    public final AssetLocation getLicenseGate() {
        return licenseGate;
    }
}
