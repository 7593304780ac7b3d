/*
 * Receives the outcome of a weather fetch: either the delivered entries with their location, or a
 * failure.
 */
package ru.dorveto.livewallpapers.Service.weather;

import com.badlogic.gdx.utils.Array;

import ru.dorveto.livewallpapers.core.SolarState;

public interface WeatherCallback {
    void onWeatherReady(long timestamp, float latitude, float longitude, String locationName, int sourceType, Array<SolarState> fresh, Array<SolarState> warnings, boolean download);
    void onDownloadFailed();
}
