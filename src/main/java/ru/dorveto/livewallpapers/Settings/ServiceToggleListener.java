package ru.dorveto.livewallpapers.Settings;

import android.content.Intent;
import android.preference.Preference;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.WallpaperConfig;

/**
 * Writes the checkbox value to useNotification and starts Bastion7Service for both states. The
 * service is expected to read the flag.
 */
final class ServiceToggleListener implements Preference.OnPreferenceChangeListener {
    ServiceToggleListener(SettingsFragment parent) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final boolean useNotification = (Boolean) newValue;
        WallpaperConfig.useNotification = useNotification;
        final Intent i = new Intent(
                LiveWallpaperSettings.activityInstance, Bastion7Service.class);
        LiveWallpaperSettings.activityInstance.startService(i);
        // Returning true lets the checkbox store the new value.
        return true;
    }
}
