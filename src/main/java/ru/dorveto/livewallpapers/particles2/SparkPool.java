/*
 * Pool for SparkEmitter: each new object is a SwayParticle built from a randomly picked frames
 * entry and the emitter's depth.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Pool;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class SparkPool
        extends Pool {
    private SparkEmitter owner;

    SparkPool(SparkEmitter effect) {
        owner = effect;
    }

    @Override
    protected final Object newObject() {
        return new SwayParticle(owner, owner.frames[WallpaperUtils.randomInt(0, owner.frames.length - 1)], 0, 0, owner.depth);
    }
}
