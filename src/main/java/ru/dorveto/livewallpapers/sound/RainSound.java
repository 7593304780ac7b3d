package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class RainSound extends LoopingSound {

    RainSound(AmbientMixer mixer, String file) {
        super(file);
    }

    @Override
    public final float computeVolume(SolarState state) {
        // Only the kindRising or kindSteady condition with positive precipitation plays. Anything
        // else, including zero precipitation, returns 0.
        if ((state.condition == SolarState.kindRising || state.condition == SolarState.kindSteady) && state.precipitation > 0) {
            return WallpaperUtils.mapRange(0.2f, 1.0f, state.precipitation, 0.0f, 1.0f);
        }
        return 0.0f;
    }
}
