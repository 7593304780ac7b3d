/*
 * Moves a sprite from its configured height towards offscreenY while WaveField pushes it sideways,
 * and hides it once it leaves the image width. applyConfig must run before the first onUpdate,
 * because it creates the BounceTween. The tween's recalc picks each run's x, scale and depth, and
 * resets offscreenY. Progress comes from tween.advance, and a negative value hides the sprite.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.Tile;
import ru.dorveto.livewallpapers.render.Element;

/*
 * The BounceSprite moves from its configured height towards an off-screen position
 * while the wave field pushes it sideways.
 */
public final class BounceSprite extends Element {

	float maxX;
	float maxGap;
	float minX;
	float maxBounce;
	float minBounce;
	float minGap;
	float scale;

	/**
	 * Holds a placeholder until the tween's recalc sets it to minus the model height.
	 */
	float offscreenY;
	SolarState lastSolar;

	private Ticker tween;
	private float baseY2;
	private float velocity = 0;
	private float gravity;

	public BounceSprite(String[] config, Tile sprite) {
		super(config, sprite);
	}

	// lets the tween hide the sprite
	void hide() {
		visible = false;
	}

	@Override
	public final void update(ParallaxState engine, final SolarState solar) {
		if (!WallpaperConfig.sceneAnimated) visible = false;
		else super.update(engine, solar);
	}

	@Override
	public final void applyConfig(boolean is_update) {

		super.applyConfig(is_update);
		minX = this.baseX;
		offscreenY = -500;
		maxX = WallpaperUtils.parseFloatOr(config[7], maxX, is_update);
		// Keeps the configured height, since onUpdate overwrites baseY every frame.
		baseY2 = baseY;
		maxBounce = WallpaperUtils.parseFloatOr(config[12], maxBounce, is_update);
		minBounce = WallpaperUtils.parseFloatOr(config[13], minBounce, is_update);

		maxGap = WallpaperUtils.parseFloatOr(config[14], maxGap, is_update);
		minGap = WallpaperUtils.parseFloatOr(config[15], minGap, is_update);
		gravity = WallpaperUtils.parseFloatOr(config[11], gravity, is_update);
		// A config value of 20 gives a factor of 1.2.
		float first_speed = WallpaperUtils.parseFloatOr(config[10], 0, true) / 100 + 1;

		float lower_speed = WallpaperUtils.parseFloatOr(config[9], 0, true);
		float upper_speed = WallpaperUtils.parseFloatOr(config[8], 0, true);

		// Reconfiguring restarts the existing tween rather than creating another.
		if (tween != null) {
			tween.startOnce(lower_speed, first_speed, upper_speed, first_speed);
		} else {
			tween = new BounceTween(this, lower_speed, first_speed, upper_speed, first_speed);
		}
	}

	@Override
	public final void onUpdate(ParallaxState engine, final SolarState solar) {
		lastSolar = solar;
		final float t = tween.advance(engine.getDurationSeconds());

		if (t >= 0) {
			baseY = WallpaperUtils.lerp(baseY2, offscreenY, t);
			// The sideways pull is the wave value at the current x, scaled by gravity and by the
			// run's random scale.
			float gravity_mult = gravity * scale * WaveField.getWaveValue(baseX);
			velocity = WallpaperUtils.stepToward(velocity, gravity_mult, 200);
			baseX += velocity;

			// Hidden once it is wholly past either side.
			if (baseX > WallpaperConfig.imageWidth
					|| baseX < -model.getWidth()) {
				visible = false;
			}
		} else {
			visible = false;
		}
	}
}
