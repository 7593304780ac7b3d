package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.Tile;
import ru.dorveto.livewallpapers.render.Element;

/*
 * The SlideSprite travels along a random straight line from off-screen to its configured height.
 */
public final class SlideSprite extends Element {

	float minX;
	float fromX;
	float startY;
	float toX;
	float maxX;
	float minY;

	private Ticker slideTween;

	public SlideSprite(String[] config, Tile tile) {

		super(config, tile);
	}

	// lets the tween hide the sprite
	void hide() {
		visible = false;
	}

	@Override
	public final void update(ParallaxState engine, final SolarState solar) {
		// During a thunderstorm the sprite is hidden and super.update is skipped.
		if (solar.thunder) {
			visible = false;
		} else {
			super.update(engine, solar);
		}
	}

	@Override
	public final void applyConfig(boolean is_update) {

		super.applyConfig(is_update);
		minX = this.baseX;
		// This is a placeholder until the tween's recalc sets it to minus the sprite height.
		minY = -100;
		startY = baseY;
		maxX = WallpaperUtils.parseFloatOr(config[7], maxX, is_update);
		// config[10] is a percentage added on top of 1, so 20 gives 1.2.
		float first_speed = WallpaperUtils.parseFloatOr(config[10], 0, true) / 100 + 1;

		float lower_speed = WallpaperUtils.parseFloatOr(config[9], 0, true);
		float upper_speed = WallpaperUtils.parseFloatOr(config[8], 0, true);

		// Re-applying the config restarts the existing tween instead of creating a second one.
		if (slideTween != null) {
			slideTween.startOnce(lower_speed, first_speed, upper_speed, first_speed);
		} else {
			Ticker script;
			script = new SlideTween(this, lower_speed, first_speed, upper_speed, first_speed);
			this.slideTween = script;
		}
	}

	@Override
	public final void onUpdate(ParallaxState engine, final SolarState solar) {
		final float t = slideTween.advance(engine.getDurationSeconds());

		if (t >= 0) {
			// The sprite slides across from fromX to toX while moving from minY up
			// to its configured height.
			baseX = WallpaperUtils.lerp(fromX, toX, t);
			baseY = WallpaperUtils.lerp(minY, startY, t);
		} else {
			visible = false;
		}
	}
}
