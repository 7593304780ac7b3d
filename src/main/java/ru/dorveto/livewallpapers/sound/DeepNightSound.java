/*
 * Loops a night track gated by isDaytime: the volume is zero whenever isDaytime is false, and
 * always zero for snowwallpapers. Otherwise it uses the same sunProgress, precipitation and
 * windSpeed factors as NightSound.
 */
package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class DeepNightSound extends LoopingSound {

    DeepNightSound(AmbientMixer mixer, String file) {
        super(file);
    }

    @Override
    public final float computeVolume(SolarState state) {
        float dayLight = state.isDaytime ? 1.0f : 0.0f;
        // Checked before any mapRange call, so snowwallpapers skips them all.
        if (WallpaperConfig.launchFrom.equals("snowwallpapers")) return 0.0f;
        float quiet = 1.0f * WallpaperUtils.mapRange(0.0f, 1.0f, state.sunProgress, -5.0f, -7.0f);
        float light = WallpaperUtils.mapRange(1.0f, 0.0f, state.precipitation, 0.01f, 0.07f);
        float v = dayLight * quiet * light * WallpaperUtils.mapRange(1.0f, 0, state.windSpeed, 12.0f, 20f);
        return v;
    }
}
