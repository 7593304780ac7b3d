package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class WindSound extends LoopingSound {

    WindSound(AmbientMixer mixer, String file) {
        super(file);
    }

    @Override
    public final float computeVolume(SolarState state) {
        // Depends only on windSpeed; precipitation and time of day play no part.
        return WallpaperUtils.mapRange(0.0f, 0.5f, state.windSpeed, 2.0f, 15.0f);
    }
}
