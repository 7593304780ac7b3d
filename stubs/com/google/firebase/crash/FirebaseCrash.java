// Stand-in for Firebase Crash Reporting (not served by any registry here): the called member only.
// Reports go to the Android log instead of Google's servers.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    public static void report(Throwable error) {
        Log.e("FirebaseCrash", "reported", error);
    }
}
