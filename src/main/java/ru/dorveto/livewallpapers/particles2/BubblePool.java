package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Pool;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

/**
 * Pool that produces {@link BubbleParticle} instances. Selects a random sprite
 * frame from the host emitter for each new particle.
 * 
 * @see BubbleEmitter
 */
final class BubblePool extends Pool {
	private BubbleEmitter owner;
	
	/**
	 * Create a pool bound to the given emitter.
	 * 
	 * @param owner2 emitter to bind to
	 */
    BubblePool(BubbleEmitter owner2) {
        this.owner = owner2;
    }

	/**
	 * {@inheritDoc}
	 * 
	 * @return newly allocated {@link Object}
	 */
	@Override
    protected final Object newObject() {
		// The frame set is picked once per created object. A reused particle keeps it.
		String[] frame = this.owner.frames[WallpaperUtils.randomInt(0, this.owner.frames.length - 1)];
		return new BubbleParticle(this.owner, frame, 0, 0, this.owner.depth);
    }
}
