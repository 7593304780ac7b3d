package ru.dorveto.livewallpapers.Service;

import ru.dorveto.livewallpapers.core.SolarState;

/**
 * onStatusChanged may be called from UpdateThread, off the main thread.
 */
public interface ServiceListener {

    void onStatusChanged(int statusCode);

    /**
     * Provides the refreshed weather state.
     * @param solarState
     */

    void onWeatherUpdated(SolarState solarState);
}
