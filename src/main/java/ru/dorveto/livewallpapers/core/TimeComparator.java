package ru.dorveto.livewallpapers.core;

import java.util.Comparator;

/*
    Comparator for sorting SolarState objects by their timestamp values.
 */
public final class TimeComparator implements Comparator<SolarState> {

    @Override
    public final int compare(SolarState obj1, SolarState obj2) {
        // Orders states by ascending timestamp, earliest first.
        return Long.compare(obj1.timestamp, obj2.timestamp);
    }
}
