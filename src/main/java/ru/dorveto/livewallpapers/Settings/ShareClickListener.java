/*
 * Shares the app link from a settings preference. A click builds an ACTION_SEND intent whose
 * plain-text body is the fragment's app_link string, wraps it in a chooser titled with the clicked
 * preference's title, and starts it through LiveWallpaperSettings.activityInstance, which must be
 * set by then. Returning true marks the click as handled.
 */
package ru.dorveto.livewallpapers.Settings;

import android.content.Intent;
import android.preference.Preference;

import ru.dorveto.weatherlwp.pro.R;

/**
 * Shares the string resource app_link as plain text through the static activity instance.
 */
final class ShareClickListener implements Preference.OnPreferenceClickListener {
    private SettingsFragment mParent;

    ShareClickListener(SettingsFragment parent) {
        mParent = parent;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mParent.getString(R.string.app_link));
        LiveWallpaperSettings.activityInstance.startActivity(Intent.createChooser(intent, preference.getTitle()));
        return true;
    }
}
