/*
 * Pool for ParticleEmitter: each new object is a DriftParticle built from a randomly picked frames
 * entry and the emitter's depth.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Pool;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class ParticlePool extends Pool {
    private ParticleEmitter owner;

    ParticlePool(ParticleEmitter effect) {
        owner = effect;
    }

    @Override
    protected final Object newObject() {
        return new DriftParticle(owner, owner.frames[WallpaperUtils.randomInt(0, owner.frames.length - 1)], 0, 0, owner.depth);
    }
}
