// Stand-in for the Google Play licensing library (not served by any registry here): holds the
// salt, package and device id that would key the cached licence answer.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
