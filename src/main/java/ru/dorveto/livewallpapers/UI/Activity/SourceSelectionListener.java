/*
 * Reacts to a new spinner choice on WeatherSourceActivity. It shows that source's description and
 * maps the position to a source type for updateSourceUi, which shows or hides the key field.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.view.View;
import android.widget.AdapterView;

import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Вызывается при смене источника погоды в интерфейсе
 */
final class SourceSelectionListener implements android.widget.AdapterView.OnItemSelectedListener {

    private WeatherSourceActivity activity;

    SourceSelectionListener(WeatherSourceActivity sourceActivity) {
        activity = sourceActivity;
    }

    @Override
    public final void onItemSelected(AdapterView <?> parent, View view, int position, long rowId) {
        // Position 0 and the position equal to SOURCE_DARK_SKY get their own texts; every other
        // position gets the third description.
        if (position == 0) {
            activity.descriptionView.setText(activity.getString(R.string.metar_and_met_norway_description));
        } else if (position == WeatherSource.SOURCE_DARK_SKY) {
            activity.descriptionView.setText(activity.getString(R.string.dark_sky_description));
        } else {
            activity.descriptionView.setText(activity.getString(R.string.weather_underground_description));
        }
        // Positions map to types as follows: 1 to SOURCE_DARK_SKY, 2 to
        // SOURCE_WEATHER_UNDERGROUND, and anything else to 0, the keyless source.
        int sourceType = 0;
        if (position == 1) {
            sourceType = WeatherSource.SOURCE_DARK_SKY;
        } else if (position == 2) {
            sourceType = WeatherSource.SOURCE_WEATHER_UNDERGROUND;
        }
        activity.updateSourceUi(sourceType);
    }

    /**
     * Losing the selection leaves the description and the key field as they are.
     */
    @Override
    public final void onNothingSelected(AdapterView <?> parent) {}
}
