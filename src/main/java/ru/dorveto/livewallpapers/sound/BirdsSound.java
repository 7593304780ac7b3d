/*
 * Loops the bird track at a volume equal to the product of three WallpaperUtils.mapRange factors
 * over sunProgress, precipitation and windSpeed, halved when launchFrom is snowwallpapers.
 */
package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class BirdsSound extends LoopingSound {

    BirdsSound(AmbientMixer mixer, String file) {
        super(file);
    }

    @Override
    public final float computeVolume(SolarState state) {
        float dayLight = 1.0f;
        // A factor of 0 silences the track whatever the other factors are.
        float quiet = 1.0f * WallpaperUtils.mapRange(0.0f, 1.0f, state.sunProgress, -5.0f, -3.0f);

        float rainFactor = WallpaperUtils.mapRange(1.0f, 0.0f, state.precipitation, 0.05f, 0.1f);
        float v = dayLight * quiet * rainFactor * WallpaperUtils.mapRange(1.0f, 0, state.windSpeed, 12.0f, 20f);
        if (WallpaperConfig.launchFrom.equals("snowwallpapers")) v *= 0.5f;
        return v;
    }
}
