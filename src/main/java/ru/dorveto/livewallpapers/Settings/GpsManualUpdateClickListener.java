/*
 * Handles taps on the manual GPS update preference by setting WallpaperConfig.gpsUpdateRequested
 * and refreshing at once, so the preference shows as disabled with the in-progress text.
 */
package ru.dorveto.livewallpapers.Settings;

import android.preference.Preference;

import ru.dorveto.livewallpapers.WallpaperConfig;

final class GpsManualUpdateClickListener implements Preference.OnPreferenceClickListener {
    GpsManualUpdateClickListener(SettingsFragment parent) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        WallpaperConfig.gpsUpdateRequested = true;
        SettingsFragment.refreshSummaries();
        return true;
    }
}
