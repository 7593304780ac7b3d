package ru.dorveto.livewallpapers.Settings;

import android.preference.Preference;

import ru.dorveto.livewallpapers.WallpaperConfig;

/**
 * Copies the checkbox value into gpsAutoUpdate. Returning true lets the preference persist it.
 */
final class GpsAutoUpdateListener implements Preference.OnPreferenceChangeListener {
    GpsAutoUpdateListener(SettingsFragment parent) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final boolean autoUpdate = (Boolean) newValue;
        WallpaperConfig.gpsAutoUpdate = autoUpdate;
        return true;
    }
}
