/*
 * A ticker whose span, after the base recalc, runs from full size at WaveField.amplitude 0 to half
 * size at amplitude 1.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class OrbitRange extends Ticker {

    OrbitRange(OrbitEmitter emitter, float defaultSpeed, float range) {
        super(defaultSpeed, range);
    }

    @Override
    protected final void recalc() {
        super.recalc();
        span *= WallpaperUtils.lerp(1, 0.5f, WaveField.amplitude);
    }
}
