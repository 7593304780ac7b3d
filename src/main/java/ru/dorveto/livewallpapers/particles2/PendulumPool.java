/*
 * Pool that builds a Pendulum for its TrailEmitter whenever libGDX's Pool has none free, giving
 * each a randomly chosen frame set and the emitter's depth as duration.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Pool;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class PendulumPool extends Pool {
    private TrailEmitter emitter;

    PendulumPool(TrailEmitter emitterRef) {
        super();
        emitter = emitterRef;
    }

    @Override
    protected final Object newObject() {
        return new Pendulum(emitter,
                emitter.frames[WallpaperUtils.randomInt(0, emitter.frames.length-1)],
                0, 0, emitter.depth);
    }

}
