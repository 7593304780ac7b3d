package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Pool;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

/**
 * Pool that produces {@link LeafParticle} instances for {@link SpriteEmitter}.
 * Picks a random frame variant per particle.
 *
 */
final class EmitterPool extends Pool {
    private SpriteEmitter owner;

    EmitterPool(SpriteEmitter owner) {
        this.owner = owner;
    }

    @Override
    protected final Object newObject() {
        // The frame set is chosen once, when the pool creates the object. A reused particle keeps
        // the same frames.
        String[] frame = this.owner.frames[WallpaperUtils.randomInt(0, this.owner.frames.length - 1)];
        return new LeafParticle(this.owner, frame, 0, 0, this.owner.depth);
    }
}
