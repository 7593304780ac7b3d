/*
 * String-keyed row map for the location drop-down that also carries the address's locality, which
 * toString returns.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import java.util.HashMap;

final class LocationEntry extends HashMap {

    String locality;

    LocationEntry(FindLocationActivity activity) {
        locality = "";
    }

    @Override
    public final String toString() {
        return locality;
    }
}
