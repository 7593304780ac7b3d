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
 * Rising bubble particle. Tracks its own X/Y separately from the rendered
 * model so the bubble can sway sideways around its path while still
 * wrapping around horizontally.
 * 
 * @see BubbleEmitter
 */
final class BubbleParticle extends Particle {
	private float invScale;
	private float x;
    private float y;
    private boolean mirrored2;
    private long phase;
    private float fade;
    private boolean fading;


    private float amplitude;
    private float period;
    private float radius;
    private float duration;
    private float spinSpeed;
    private float angle;
    private float angularVelocity;
    private BubbleEmitter emitter;
	
	/**
	 * Construct a particle using the given animation frames.
	 * 
	 * @param names animation frame sprite names
	 * @param x     x position
	 * @param y     y position
	 * @param life  duration
	 */
	public BubbleParticle(BubbleEmitter hero, String names[], int x, int y, float life) {
        super(names, 0, 0, life);
        this.emitter = hero;
    }


	/**
	 * Set up position, motion and look for a particle of the given size.
	 *
	 * @param scale scale multiplier applied to internal sizes
	 */
	private void reset(float scale) {
		this.baseX = this.x;
        this.baseY = this.y;
        // The +1 keeps the rise radius above zero even when either scale is 0.
        this.radius = WallpaperUtils.randomRange(2.8F, 5.2F) * scale * this.emitter.scale + 1.0F;
        this.duration = WallpaperUtils.randomRange(400.0F, 600.0F);
        this.spinSpeed = WallpaperUtils.randomRange(0.6F, 0.9F);
        // The sign is random. signum gives 0 on an exact 0.0 draw, and that bubble does not sway.
        this.amplitude = Math.signum(WallpaperUtils.randomRange(-1.0F, 1.0F)) * WallpaperUtils.randomRange(4.2F, 7.7999997F) * scale;
        // The emitter's scale divides here. A scale of 0 makes the period infinite.
        this.period = WallpaperUtils.randomRange(1400.0F, 2600.0F) / this.emitter.scale;
        this.fade = 1.0F;
        this.model.setOpacity(this.fade);
        this.phase = 0L;
        this.fading = false;
        // The model size equals invScale, which is also the margin used by the wrap test and by
        // start().
        this.model.setSize(scale, scale);
        this.angle = WallpaperUtils.randomRange(0.0F, 360.0F);
        this.angularVelocity = WallpaperUtils.gaussian(0.2F);
        // The bubble stays hidden until applyDefinition sets visible from the model.
        this.visible = false;
	}

	/**
	 * Place the particle at the given screen point with a random size.
	 *
	 * @param context current {@link ParallaxState}
	 * @param weather current {@link SolarState}
	 * @param screenX initial screen x position
	 * @param screenY initial screen y position
	 */
	@Override
    public final void setPosition(ParallaxState context, SolarState weather, float screenX, float screenY) {
		// The upper bound of coef is 1/8 = 0.125 at screenY = 0.16·viewportWidth and 1/13.33 =
		// 0.075 at screenY 0. Touches near the bottom therefore get an invScale of at least 13.33,
		// up to 40.
		float coef = WallpaperUtils.randomRange(0.025F, 1.0F / WallpaperUtils.mapRange(8.0F, WallpaperUtils.mapRange(8.0F, 40.0F, 1.0F, 0.7F, 2.5F), screenY, (float)WallpaperConfig.viewportWidth * 0.16F, 0.0F));
		this.invScale = 1.0F / coef;
		// invScale 8 maps to depth 0.7 and invScale 40 to depth 2.5.
		this.depth = WallpaperUtils.mapRange(0.7F, 2.5F, this.invScale, 8.0F, 40.0F);
		this.x = context.revertOffsetX(screenX, this.depth);
		this.y = context.computeBaseY(screenY, this.depth);
		// Touch bubbles skip the horizontal wrap.
		this.mirrored2 = true;
		this.reset(this.invScale);
    }

	/**
	 * Refresh model state and decide whether the particle should be drawn.
	 * 
	 * @param context current {@link ParallaxState}
	 * @param weather current {@link SolarState}
	 */
	@Override
    public final void applyDefinition(ParallaxState context, SolarState weather, BlendTile loader) {
		this.visible = this.model.update(weather, context);
        ((StaticTile)this.model).setColor(loader.getSpriteColor());
    }

	/**
	 * Whether the particle is still within the vertical bounds and not faded out.
	 *
	 * @return {@code true} while alive, {@code false} once expired
	 */
	@Override
    public final boolean isAlive() {
        // Both Y limits are derived from viewportWidth.
        if (this.baseY > WallpaperConfig.viewportWidth + WallpaperConfig.zoomTarget) {
            return false;
        }
        if (this.baseY < -WallpaperConfig.viewportWidth) {
            return false;
        }
        // At 0.05 per frame from 1, a bubble lasts roughly 19 frames after it starts fading.
        if (this.fading && this.fade <= 0.05) {
            return false;
        }
        return true;
    }

	/**
	 * Step the motion model: drift with the emitter's wind, sway sideways,
	 * rise, wrap around horizontally, and fade out when reaching the top.
	 * 
	 * @param context current {@link ParallaxState}
	 * @param weather current {@link SolarState}
	 */
	@Override
	public final void postUpdate(ParallaxState context, SolarState weather) {
        this.phase += context.getDurationMillis();
        // Wind moves X ten times faster than Y. Both scale with invScale, so larger bubbles drift
        // faster.
        this.x += context.getDurationSeconds() * this.emitter.smoothedLevel * 50.0f * this.invScale * this.emitter.scale;
        this.y += context.getDurationSeconds() * this.emitter.smoothedLevel * 5.0f * this.invScale * this.emitter.scale;
        
        // phase is in milliseconds. Besides the periodic term, the bubble rises 1.3 radii per
        // `duration` ms. For example, radius 4 and duration 500 give 5.2 per 500 ms.
        this.baseY = this.y + this.radius * (MathUtils.sin(this.spinSpeed * (float)this.phase / this.duration) + 1.3f * (float)this.phase / this.duration);
        this.baseX = this.x + this.amplitude * MathUtils.sin((float)this.phase / this.period);
        this.screenX = context.computeOffsetX(this.baseX, this.depth);
        // The wrap shifts the base x as well as baseX, so the next frame's recomputed baseX stays
        // wrapped.
        if (!this.mirrored2) {
            // The margin is -invScale, the sprite size, so a bubble is fully off-screen before it
            // jumps.
            if (this.screenX < -this.invScale) {
                this.baseX += (float)WallpaperConfig.cameraWidth;
                this.x += (float)WallpaperConfig.cameraWidth;
                this.screenX += (float)WallpaperConfig.cameraWidth;
            }
            if (this.screenX > (float)WallpaperConfig.cameraWidth) {
                this.baseX -= (float)WallpaperConfig.cameraWidth;
                this.x -= (float)WallpaperConfig.cameraWidth;
                this.screenX -= (float)WallpaperConfig.cameraWidth;
            }
        }
        // The fade line is 0.85·viewportWidth at depth 0.7 and 2·viewportWidth at depth 2.5. Once
        // fading starts it never stops.
        if (!this.fading && this.baseY > 0.85f && this.baseY > WallpaperUtils.mapRange(0.85f * (float)WallpaperConfig.viewportWidth, 2.0f * (float)WallpaperConfig.viewportWidth, this.depth, 0.7f, 2.5f)) {
            this.fading = true;
        }
        if (this.fading) {
            // The fade is per frame, not per second, so it runs faster at higher frame rates.
            this.fade -= 0.05;
            this.model.setOpacity(this.fade);
        }
        this.screenY = context.computeOffsetY(this.baseY, this.depth, this.model.getHeight());
        this.model.setPosition(this.screenX, this.screenY);
        // angularVelocity is per millisecond. The modulo keeps the angle within ±360.
        this.angle += this.angularVelocity * context.getDurationMillis();
        this.angle %= 360.0f;
        this.model.setRotation(this.angle);
    }

	/**
	 * Initialise a fresh particle for emission. Sets {@code mirrored2 = false}.
	 *
	 * @param context current {@link ParallaxState}
	 * @param weather current {@link SolarState}
	 */
	@Override
    public final void start(ParallaxState context, SolarState weather) {
        // invScale lies between 8 (1/0.125) and 40 (1/0.025).
        this.invScale = 1.0F / WallpaperUtils.randomRange(0.025F, 0.125F);
        this.depth = WallpaperUtils.mapRange(0.7F, 2.5F, this.invScale, 8.0F, 40.0F);
        this.x = context.revertOffsetX(WallpaperUtils.randomRange(-this.invScale, (float)WallpaperConfig.cameraWidth), this.depth);
        // The bubble starts one sprite size below the bottom edge.
        this.y = -this.invScale;
        this.mirrored2 = false;
        this.reset(this.invScale);
    }
}
