// Stand-in for the Google Play licensing library (not served by any registry here): the
// licence server's answers.
package com.google.android.vending.licensing;

/**
 * Only two answers here; the library's Policy also has RETRY, processServerResponse and
 * allowAccess.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
}
