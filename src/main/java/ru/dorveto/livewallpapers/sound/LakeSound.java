/*
 * Loops the lake track only for the autumnlwp and weatherlwp launchers outside winter, at a level
 * set by windSpeed through WallpaperUtils.mapRange.
 */
package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class LakeSound extends LoopingSound {

    LakeSound(AmbientMixer mixer, String file) {
        super(file);
    }

    @Override
    public final float computeVolume(SolarState state) {
        // Silent when launchFrom is null or dayMode is seasonWinter.
        if (WallpaperConfig.launchFrom != null && state.dayMode != SolarState.seasonWinter) {
            // Any other launchFrom leaves base at 0, so the result is 0 as well.
            float base = 0.0f;
            if (WallpaperConfig.launchFrom.equals("autumnlwp") || WallpaperConfig.launchFrom.equals("weatherlwp")) {
                base = 1.0f;
            }
            return base * WallpaperUtils.mapRange(0.2f, 0.0f, state.windSpeed, 4.0f, 10.0f);
        }
        return 0.0f;
    }
}
