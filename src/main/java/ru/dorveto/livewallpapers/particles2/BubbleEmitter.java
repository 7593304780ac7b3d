package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Array;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

/**
 * A {@link ParticleEffect} variant that emits rising bubble sprites across
 * the background and, while the screen is pressed, at the touch point. Use
 * {@link #update(ParallaxState, SolarState)} to advance.
 *
 * @see ParticleEffect
 */
public final class BubbleEmitter extends ParticleEffect {
	/**
	 * Each BubbleEmitter keeps its own rate, scale and intensity; BubbleParticle reads its
	 * emitter's scale directly.
	 */
	float smoothedLevel = 0;
	private float timer = 0.0F;
	private float rate;
	float scale;
	private float intensity;

	/**
	 * Create an emitter using the given sprite-name candidates and host loader.
	 * 
	 * @param frames sprite-name candidates
	 * @param host host loader
	 */
	public BubbleEmitter(String[] frames, BlendTile host) {
		super(frames, host);
		this.particles = new Array();
		this.pool = new BubblePool(this);
	}

	@Override
    public final void update(ParallaxState context, SolarState weather) {
		// A non-positive speed factor hides the effect and freezes smoothedLevel.
		if (WallpaperConfig.speedFactor <= 0.0F) {
			this.visible = false;
		} else {
			super.update(context, weather);
			// The wave is sampled at the world X of screen column 0 at depth 1.
			float targetLevel = intensity * ru.dorveto.livewallpapers.particles.WaveField.getWaveValue(context.revertOffsetX(0.0F, 1.0F));
			smoothedLevel = WallpaperUtils.stepToward(smoothedLevel, targetLevel, 50.0F);
		}
	}
	
	/**
	 * Read rate, scale and intensity from the parameters.
	 * 
	 * @param full passed on to the parameter parser
	 */
	@Override
	public final void reset(boolean full) {
		super.reset(full);
		rate = WallpaperUtils.parseFloatOr(this.params[8], rate, full);
		scale = WallpaperUtils.parseFloatOr(this.params[9], scale, full);
		intensity = WallpaperUtils.parseFloatOr(this.params[10], intensity, full);
	}
	
	/**
	 * Per-frame work: advance the emission timer based on time delta and the
	 * configured rate, then optionally emit on touch.
	 * 
	 * @param context current {@link ParallaxState}
	 * @param weather current {@link SolarState}
	 */
	@Override
    public final void onUpdate(ParallaxState context, SolarState weather) {
		// This accumulates fractional spawns, scaled by the camera-to-image width ratio. For
		// example, 0.016 s × rate 30 × speed 1 × ratio 1 adds 0.48.
		this.timer += context.getDurationSeconds() * rate * WallpaperConfig.speedFactor * (float)WallpaperConfig.cameraWidth / (float)WallpaperConfig.imageWidth;
		if (this.timer >= 1.0F) {
			// The whole part is emitted and the fraction carries over. A timer of 2.3 emits 2 and
			// keeps 0.3.
			this.emit(context, weather, (int)this.timer);
		}
		this.timer -= (float) ((int)this.timer);
		// While the screen is pressed, 7 bubbles are emitted every frame, and only when rate is
		// positive.
		if (context.isPressed() && rate > 0.0F && context.getTouchPoint() != null) {
			this.emitAt(context, weather, context.getTouchPoint().x, context.getTouchPoint().y, 7);
		}
		
	}

}
