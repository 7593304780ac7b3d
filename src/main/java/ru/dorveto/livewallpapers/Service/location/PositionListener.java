/*
 * Receives a position and an optional place name; the flag asks for a weather recheck.
 */
package ru.dorveto.livewallpapers.Service.location;

public interface PositionListener {
    void onPosition(float lat, float lng, String name, boolean forceRecheckWeather);
}
