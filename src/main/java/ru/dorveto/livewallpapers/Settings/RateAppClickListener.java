/*
 * Opens the URL held in R.string.app_link with ACTION_VIEW, started from
 * LiveWallpaperSettings.activityInstance; the parent fragment serves only to look up that string.
 */
package ru.dorveto.livewallpapers.Settings;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import ru.dorveto.weatherlwp.pro.R;

final class RateAppClickListener implements Preference.OnPreferenceClickListener {
    private SettingsFragment mParent;

    RateAppClickListener(SettingsFragment parent) {
        mParent = parent;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(mParent.getString(R.string.app_link)));
        LiveWallpaperSettings.activityInstance.startActivity(intent);
        return true;
    }
}
