/*
 * Draws one flash that grows and fades in place: setPosition puts it at the trigger point with
 * zero scale and the emitter's flashDepth, onUpdate advances elapsed time and maps it onto scale
 * and opacity, and isAlive retires it once elapsed passes the emitter's lifetime.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.StaticTile;
import ru.dorveto.livewallpapers.particles3.Particle;

/**
 * Bright outward-expanding flash particle. Spawns at trigger location, expands
 * over {@code lifetime} and fades. Used by {@link FlashEmitter}.
 * 
 */
final class FlashParticle extends Particle {
	private FlashEmitter emitter;
    private float elapsed;
	
	public FlashParticle(FlashEmitter emitter2, String[] names, int x, int y, float life) {
        super(names, 0, 0, life);
        this.emitter = emitter2;
    }
	
	@Override
    public final void setPosition(ParallaxState context, SolarState weather, float screenX, float screenY) {
		this.elapsed = 0.0f;
		// The trigger coordinates are used as baseX and baseY without depth conversion.
		this.baseX = screenX;
        this.baseY = screenY;
        this.depth = this.emitter.flashDepth;
        // Scale starts at 0, so nothing shows until the first onUpdate sets a real scale.
        this.model.setPendingScale(0.0f);
    }

	@Override
    public final void applyDefinition(ParallaxState context, SolarState weather, BlendTile loader) {
        this.visible = this.model.update(weather, context);
        ((StaticTile)this.model).setColor(this.emitter.color);
    }

	@Override
    public final boolean isAlive() {
        if (this.elapsed <= this.emitter.lifetime) {
            return true;
        }
        return false;
    }

	@Override
	public final void onUpdate(ParallaxState context, SolarState weather) {
		this.elapsed += context.getDurationSeconds();
        // Over the lifetime the scale grows linearly from 0.1 to 2.0 while opacity drops from 1 to
        // 0; with the default lifetime of 5 s, at 2.5 s the scale is 1.05 and the opacity 0.5.
        this.model.setPendingScale(WallpaperUtils.mapRange(0.1F, 2.0F, this.elapsed, 0.0F, this.emitter.lifetime));
        this.model.setOpacity(WallpaperUtils.mapRange(1.0F, 0.0F, this.elapsed, 0.0F, this.emitter.lifetime));
    }

	@Override
    public final void start(ParallaxState context, SolarState weather) {
    }
}
