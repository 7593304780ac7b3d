/*
 * Spawns precipitation particles while the solar condition is rising or steady with precipitation
 * above 0. Update derives intensity and the smoothed wave offset wobbleTime, and onUpdate turns
 * intensity into a per-frame spawn count. SwarmParticle reads intensity, wobbleTime and the static
 * size and speed settings in its own start and postUpdate.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Array;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

/**
 * Precipitation emitter. Takes the precipitation from the {@link SolarState}
 * to scale spawn counts, and turns the particles' heading by the smoothed
 * WaveField value.
 *
 */
public final class SwarmEmitter extends ParticleEffect {
	float intensity;
	/**
	 * These settings are static, so reset on any SwarmEmitter overwrites them for every instance
	 * and for every SwarmParticle that starts afterwards.
	 */
	static float maxRadius = 35.0f;
	static float minRadius = 8.0f;
	static float baseRadius = 5.0f;
	static float scaleMin = 1.2f;
	static float scaleBase = 1.0f;
	static float scaleSpread = 3.0f;
	private static float flowSpeed = 120.0f;
	float wobbleTime;
	private float spawnAccumulator = 0.0F;
    private static float flowAmount = 40.0f;
	
	public SwarmEmitter(String params[], BlendTile loader) {
		super(params, loader);
		this.particles = new Array();
		this.pool = new SwarmParticlePool(this);
	}

	@Override
    public final void update(ParallaxState context, SolarState ctx) {
        super.update(context, ctx);
        float waveSmoothValue = ru.dorveto.livewallpapers.particles.WaveField.getWaveValue(context.revertOffsetX(0.0F, 1.0F));
        this.wobbleTime = WallpaperUtils.stepToward(this.wobbleTime, flowAmount * waveSmoothValue, 30.0F);
        float tempIntensity = 0;
        // A rising condition uses the full precipitation and a steady one half of it; any other
        // case sets intensity to 0, which stops spawning. For example, steady with precipitation
        // 0.004 gives 0.002, clamped up to 0.01; rising with 4 gives 1.5.
        if (ctx.condition == SolarState.kindRising && ctx.precipitation > 0.0F) {
            tempIntensity = ctx.precipitation;
        } else if (ctx.condition == SolarState.kindSteady && ctx.precipitation > 0.0F){
            tempIntensity = (ctx.precipitation / 2);
        } else {
            this.intensity = 0;
            return;
        }
        this.intensity = WallpaperUtils.clamp(tempIntensity, 0.01F, 1.5F);
    }

	@Override
    public final void reset(boolean full) {
		super.reset(full);
		flowSpeed = WallpaperUtils.parseFloatOr(this.params[8], flowSpeed, full);
        scaleMin = WallpaperUtils.parseFloatOr(this.params[9], scaleMin, full);
        baseRadius = WallpaperUtils.parseFloatOr(this.params[10], baseRadius, full);
        scaleBase = WallpaperUtils.parseFloatOr(this.params[11], scaleBase, full);
        scaleSpread = WallpaperUtils.parseFloatOr(this.params[12], scaleSpread, full);
        flowAmount = WallpaperUtils.parseFloatOr(this.params[13], flowAmount, full);
        minRadius = WallpaperUtils.parseFloatOr(this.params[18], minRadius, full);
        maxRadius = WallpaperUtils.parseFloatOr(this.params[19], maxRadius, full);
        this.wobbleTime = 0.0F;
	}

	@Override
    public final void onUpdate(ParallaxState context, SolarState ctx) {
        if (this.intensity > 0) {
            // Fractional spawns carry over: at 0.016 s, flowSpeed 120 and intensity 1 the
            // accumulator gains 1.92, so one particle spawns and 0.92 stays; the next frame
            // reaches 2.84, two spawn and 0.84 stays.
            this.spawnAccumulator += context.getDurationSeconds() * flowSpeed * this.intensity;
            if (this.spawnAccumulator >= 1.0F) {
                this.emit(context, ctx, (int)this.spawnAccumulator);
            }
            this.spawnAccumulator -= (int)this.spawnAccumulator;
        }
    }

}
