/*
 * Callback receiving WeatherStateDirector's download and time-zone status codes.
 */
package ru.dorveto.livewallpapers.Service;

public interface WeatherStatusListener {
    void onStatusChanged(final int code);
}
