/*
 * Selects an animated tile's frame from the time elapsed within a looping period, so the whole
 * frame sequence plays once per period.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.AnimatedTile;
import ru.dorveto.livewallpapers.render.Element;

/*
 * Steps an animated tile through all of its frames once per configured period.
 */
public final class ScrollingLayer extends Element {

	private AnimatedTile target;
	/**
	 * The frame count is read once, at construction.
	 */
	private int steps;

	private float period;
	private float offset;
	
	public ScrollingLayer(String[] config, final AnimatedTile target) {
		super(config, target);
		this.target = target;
		this.steps = target.getFrameCount();
	}
	
	@Override
	public final void update(final ParallaxState engine, final SolarState solar) {
		final AnimatedTile tile = this.target;
		float elapsed = engine.getDurationSeconds();
	
		offset += elapsed;
		offset = offset % period;
		// offset stays below period, so the index lies in 0..steps-1; period 2, 10 frames and
		// offset 1.3 give frame 6.
		tile.setFrame((int) (offset / period * steps), engine);

		super.update(engine, solar);
	}

	@Override
	public final void applyConfig(boolean is_update) {
		super.applyConfig(is_update);
		
		period = WallpaperUtils.parseFloatOr(config[8], period, is_update);
		// Reconfiguring starts the loop again from frame 0.
		offset = 0;
	}
}
