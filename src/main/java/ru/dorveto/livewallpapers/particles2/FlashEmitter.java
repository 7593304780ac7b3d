package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Array;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

/**
 * Flash effect emitter. Emits a single particle at the point passed to
 * {@link #trigger(float, float, float)}, if the check there allows it.
 *
 */
public final class FlashEmitter extends ParticleEffect {
	float flashDepth;
	private boolean triggered;
	private float triggerX;
    private float triggerY;
    /**
     * Lifetime is in seconds, since FlashParticle adds getDurationSeconds.
     */
    float lifetime = 5.0f;
	
	public FlashEmitter(String[] params, BlendTile host) {
		super(params, host);
		this.particles = new Array();
		this.pool = new FlashPool(this);
	}
	
	/**
	 * Fire a single flash burst at the given position.
	 * 
	 * @param x        x position
	 * @param y        y position
	 * @param depth    depth given to the flash particle
	 */
	public final void trigger(float x, float y, float depth) {
		// A trigger is ignored unless the screen is touched. Only the last trigger
		// before the next onUpdate is kept.
		if (com.badlogic.gdx.Gdx.input.isTouched()) {
			this.triggered = true;
			this.triggerX = x;
			this.triggerY = y;
			this.flashDepth = depth;
		}
	}

	@Override
    public final void update(ParallaxState context, SolarState weather) {
		super.update(context, weather);
	}

	@Override
    public final void reset(boolean full) {
		super.reset(full);
	}

	@Override
    public final void onUpdate(ParallaxState context, SolarState weather) {
		if (this.triggered) {
			this.emitAt(context, weather, this.triggerX, this.triggerY, 1);
			// The flag is cleared after emitting, so each trigger yields exactly one particle.
			this.triggered = false;
		}
	}

}
