/*
 * Routes popup-menu choices on the detail screen. One opens the settings screen, one opens the
 * more-scenes link from string resources, and one opens the wallpaper chooser and then closes the
 * detail screen.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import ru.dorveto.livewallpapers.Settings.LiveWallpaperSettings;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.weatherlwp.pro.R;

final class DetailMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    private DetailActivity activity;

    DetailMenuItemClickListener(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the item as handled; any id not listed falls through to false.
        switch (item.getItemId()) {
            case R.id.settingsMenu:
                Intent intentSettings = new Intent(activity.context, LiveWallpaperSettings.class);
                activity.context.startActivity(intentSettings);
                return true;
            case R.id.shopMenu:
                Intent shopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.context.getString(R.string.more_scenes_app_link)));
                activity.context.startActivity(shopIntent);
                return true;
            case R.id.setWallpaperMenu:
                WeatherUtils.showWallpaperChooser(activity.context, true);
                // The detail screen is stopped and finished right after the chooser is requested.
                activity.onStop();
                activity.finish();
                return true;
        }
        return false;
    }
}
