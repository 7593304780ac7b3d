/*
 * Plays random thunder clips at full target volume while state.thunder is set; the maxAge argument
 * is not read, and 12000 ms is always passed on.
 */
package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.core.SolarState;

final class ThunderSound extends RandomClipSound {

    ThunderSound(AmbientMixer mixer, String[] files, long maxAge) {
        super(files, 12000);
    }

    @Override
    public final float computeVolume(SolarState state) {
        // Full volume whenever thunder is set, otherwise silent.
        if (state.thunder) {
            return 1.0f;
        }
        return 0.0f;
    }
}
