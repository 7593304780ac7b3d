/*
 * Click handler that chooses the key-registration link for the activity's current weather source
 * and opens it with a view intent started from the activity's context.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Opens the API key registration page of the selected weather source
 */
final class RegisterLinkListener implements View.OnClickListener {
    private WeatherSourceActivity activity;

    RegisterLinkListener(WeatherSourceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Any source type other than Dark Sky, not only Weather Underground, gets the Weather
        // Underground link.
        String url = activity.getString(
                activity.sourceType == WeatherSource.SOURCE_DARK_SKY
                ? R.string.dark_sky_register_link
                : R.string.weather_underground_register_link);

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        activity.context.startActivity(i);
    }
}
