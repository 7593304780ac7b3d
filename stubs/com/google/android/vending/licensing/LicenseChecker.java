// Stand-in for the Google Play licensing library and its licence server (neither can be had
// here): the server always refuses, so every check answers NOT_LICENSED.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Refuses at once on the caller's thread; the library asks Google Play's licensing service
        // and lets the policy decide.
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
