/*
 * Flashes a sprite only while cloud cover exceeds one half during thunder, and hides it otherwise.
 * Opacity is the absolute sine of the tween's progress times frequency times pi. The flash
 * strength, opacity times ratio, raises the shared static maxLevel, which PulsingSprite reads when
 * rendering. A negative progress hides the sprite.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.Tile;
import ru.dorveto.livewallpapers.render.Element;

/*
 * The PulseSprite flashes with a sine-shaped opacity while the cloud cover is above one half
 * and solar.thunder is set. The strongest flash is kept in maxLevel.
 */
public final class PulseSprite extends Element {

	/**
	 * Only rises here, through Math.max.
	 */
	public static float maxLevel;

	float minX;
	float maxX;
	float ratio = 0.5f;
	int frequency = 2;

	private Ticker tween;
	private float startSpeed;
	private float startLevel;
	private float endLevel;
	private float endSpeed;

	public PulseSprite(String[] config, Tile sprite) {
		super(config, sprite);
	}

	@Override
	public final void update(ParallaxState engine, final SolarState solar) {
		boolean renderDenied = !(solar.cloudCover > 0.5f
				&& solar.thunder);

		if (renderDenied) {
			visible = false;
		} else {
			super.update(engine, solar);

			final float progress = tween.advance(engine.getDurationSeconds());

			if (progress >= 0) {
				float fade = Math.abs(com.badlogic.gdx.math.MathUtils.sin(
						progress * frequency * 3.1415927f));
				model.setOpacity(fade);
				float strength = fade * ratio;
				maxLevel = Math.max(maxLevel, strength);
			} else {
				visible = false;
			}
		}
	}

	@Override
	public final void applyConfig(boolean is_update) {
		super.applyConfig(is_update);

		minX = this.baseX;
		maxX = WallpaperUtils.parseFloatOr(config[7], maxX, is_update);

		// The level range comes from config[8] and a fixed 1.6, and the speeds are fixed;
		// reconfiguring restarts the existing tween.
		startSpeed = 0.15f;
		startLevel = WallpaperUtils.parseFloatOr(config[8], startLevel, is_update);
		endLevel = 1.6f;
		endSpeed = 1.2f;

		if (tween != null) {
			tween.startOnce(startLevel, endLevel, startSpeed, endSpeed);
		} else {
			JitterTween script;
			script = new JitterTween(this,
					startLevel, endLevel, startSpeed, endSpeed);
			tween = script;
		}
	}
}
