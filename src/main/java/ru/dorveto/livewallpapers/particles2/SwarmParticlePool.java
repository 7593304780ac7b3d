/*
 * Creates SwarmParticle objects for a SwarmEmitter whenever libGDX's Pool has no freed one to hand
 * out. Each starts at 0, 0 with the owner's depth, and owner.frames is read at creation, so it
 * must be set and non-empty before the first obtain.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Pool;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

/**
 * Pool that produces {@link SwarmParticle} instances for the SwarmEmitter.
 * Each spawn picks a random sprite frame.
 *
 */
final class SwarmParticlePool extends Pool {
    private SwarmEmitter owner;
    
    SwarmParticlePool(SwarmEmitter owner2) {
        this.owner = owner2;
    }

    @Override
    protected final Object newObject() {
        // The frame set is chosen at creation. A reused particle keeps it.
        return new SwarmParticle(this.owner, this.owner.frames[WallpaperUtils.randomInt(0, this.owner.frames.length - 1)], 0, 0, this.owner.depth);
    }
}
