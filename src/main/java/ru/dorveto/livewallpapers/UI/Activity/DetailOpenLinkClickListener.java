/*
 * Opens the current weather provider's web page on click. WeatherUtils picks a link for the
 * activity's weather type, and when one comes back an ACTION_VIEW intent hands it to an app that
 * can view it.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ru.dorveto.livewallpapers.UI.WeatherUtils;

final class DetailOpenLinkClickListener implements View.OnClickListener {

    private DetailActivity activity;

    DetailOpenLinkClickListener(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final void onClick(View v) {
        String str = WeatherUtils.getProviderLink(activity.weatherType, activity.context);
        // A null link leaves the click with no effect.
        if (str != null) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
            activity.context.startActivity(intent);
        }
    }
}
