/*
 * Moves one precipitation streak from below baseY 0 up to maxDistance. start picks a radius and
 * derives depth, path length, opacity and speed from it, using SwarmEmitter's static settings and
 * current intensity. postUpdate steps the streak along its heading each frame, wraps it
 * horizontally and fades it near the end, and isAlive retires it once baseY passes maxDistance.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.math.MathUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.StaticTile;
import ru.dorveto.livewallpapers.particles3.Particle;

/**
 * Single particle of a {@link SwarmEmitter}. Moves along its own random
 * heading turned by the emitter's smoothed wave value, at a speed scaled by
 * the emitter's intensity, wraps around horizontally and fades out near the
 * end of its path.
 *
 */
final class SwarmParticle extends Particle {
    private float radius;
    private float progress;
	private float maxDistance;
	private float sway;
	private float heading;
	private float wander;
	private float drift;
	private SwarmEmitter swarm;
	
	public SwarmParticle(SwarmEmitter swarm, String[] names, int x, int y, float life) {
        super(names, 0, 0, life);
		this.swarm = swarm;
    }
	
	
    @Override
    public final void setPosition(ParallaxState context, SolarState weather, float screenX, float screenY) {}
    
	@Override
    public final void applyDefinition(ParallaxState context, SolarState weather, BlendTile loader) {
		this.visible = this.model.update(weather, context);
		((StaticTile)this.model).setColor(this.swarm.color);
	}
    
    @Override
	public final boolean isAlive() {
		if (this.baseY > this.maxDistance)
			return false;
		return true;
    }

    @Override
	public final void postUpdate(ParallaxState context, SolarState weather) {
        this.heading = this.wander + this.swarm.wobbleTime;
        this.model.setRotation(this.heading);
        // Heading is in degrees and drift is in units per millisecond: with drift 1, heading 0 and
        // a 16 ms frame, baseY rises by 16 and baseX stays.
        this.baseX += context.getDurationMillis() * this.drift * MathUtils.sinDeg(this.heading);
        this.baseY += context.getDurationMillis() * this.drift * MathUtils.cosDeg(this.heading);
        this.screenY = context.computeOffsetY(this.baseY, this.depth, this.model.getHeight());
        this.screenX = context.computeOffsetX(this.baseX, this.depth);
        // Only baseX is shifted, besides screenX, because it accumulates across frames, so the
        // wrap holds on the next step.
        if (this.screenX < -this.radius) {
            this.baseX += WallpaperConfig.cameraWidth;
            this.screenX += WallpaperConfig.cameraWidth;
        }
        if (this.screenX > WallpaperConfig.cameraWidth) {
            this.baseX -= WallpaperConfig.cameraWidth;
            this.screenX -= WallpaperConfig.cameraWidth;
        }
        // Opacity is the particle's sway value, faded over the last 5% of its path down to 0.001
        // at maxDistance.
        this.model.setOpacity(this.sway * WallpaperUtils.mapRange(1.0F, 0.001F, this.baseY, this.maxDistance * 0.95F, this.maxDistance));
        this.model.setPosition(this.screenX, this.screenY);
    }

    @Override
	public final void start(ParallaxState context, SolarState weather) {
        // Drawing 1/radius uniformly favours small radii: with the default 8 and 35, the midpoint
        // of the range gives a radius of about 13, not 21.5.
        float coef = WallpaperUtils.randomRange(1.0F / SwarmEmitter.maxRadius, 1.0F / SwarmEmitter.minRadius);
        this.radius = 1.0F / coef;
        // Radius maps linearly to depth, by default 8 to 1.2 and 35 to 5.0, and progress rescales
        // radius to 0..1 for the later lerps.
        this.depth = WallpaperUtils.mapRange(SwarmEmitter.scaleMin, SwarmEmitter.baseRadius, this.radius, SwarmEmitter.minRadius, SwarmEmitter.maxRadius);
		this.baseX = context.revertOffsetX(WallpaperUtils.randomRange(-this.radius, (float)WallpaperConfig.cameraWidth), this.depth);
		float prelaunch = WallpaperConfig.zoomCurrent;
		this.baseY = -0.0F - this.radius * WallpaperUtils.randomRange(1.0F, 5.0F);
		this.progress = WallpaperUtils.mapRange(0.0F, 1.0F, this.radius, SwarmEmitter.minRadius, SwarmEmitter.maxRadius);
        this.maxDistance = (float)WallpaperConfig.viewportWidth + prelaunch;
		this.maxDistance *= WallpaperUtils.lerp(0.9F, 1.2F, this.progress);
        // sway is 0.4 for the smallest and 1.0 for the largest radius, plus up to 0.2 of noise
        // either way, clamped to 0..1.
        this.sway = WallpaperUtils.clamp01(WallpaperUtils.randomRange(-0.2F, 0.2F) + WallpaperUtils.lerp(0.4F, 1.0F, this.progress));
        this.drift = (SwarmEmitter.scaleBase + SwarmEmitter.scaleSpread * this.progress);
        this.drift = this.drift * WallpaperUtils.mapRange(0.7F, 1.0F, this.swarm.intensity, 0.0F, 1.0F);
        this.wander = WallpaperUtils.gaussian(2.0F);
        this.model.setSize(1.0F, this.radius * WallpaperUtils.randomRange(0.8F, 1.5F));
	}
}
