/*
 * Shows a sprite only while the Boolean stored for its toggleId in a static map is true. A press
 * that lands strictly inside the configured rectangle, at the sprite's depth, flips that value,
 * and sprites sharing an id read the same entry. onUpdate eases opacity towards 1, or towards a
 * value mapped from sunProgress with separate day and night ranges. applyConfig must run first,
 * because it seeds the map entry that update unboxes.
 */
package ru.dorveto.livewallpapers.particles;

import java.util.HashMap;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.Tile;
import ru.dorveto.livewallpapers.render.Element;

/*
 * The ToggleSprite is shown or hidden when the user taps its configured area;
 * sprites with the same toggle id share that state.
 * Its opacity can follow the sun progress with separate day and night ranges.
 */
public final class ToggleSprite extends Element {

	private static HashMap toggles = new HashMap();

	private float left;
	private float top;
	private float right;
	private float bottom;

	private int toggleId;

	private float current;
	private float lowA;
	private float highA;
	private float lowB;
	private float highB;
	private boolean hasRange;

	public ToggleSprite(String[] config, Tile sprite) {
		super(config, sprite);
	}

	@Override
	public final void update(ParallaxState engine, final SolarState solar) {
		// A zero-width or zero-height area turns tapping off.
		if (engine.isPressed() && engine.getTouchPoint() != null && left != right && top != bottom) {
			final com.badlogic.gdx.math.Vector2 point = engine.getTouchPoint();
			float px = engine.revertOffsetX(point.x, depth);
			float py = engine.computeBaseY(point.y, depth);

			if (px > left && px < right
					&& py > top && py < bottom) {
				toggles.put(this.toggleId, !(Boolean) toggles.get(this.toggleId));
			}
		}
		// While toggled off, super.update is skipped entirely.
		if ((Boolean) toggles.get(this.toggleId)) {
			super.update(engine, solar);
		}
	}

	@Override
	public final void onUpdate(ParallaxState engine, final SolarState solar) {
		float target = 1;

		if (hasRange) {
			target = !solar.isDaytime
					? WallpaperUtils.mapRange(1, 0, solar.sunProgress, lowB, highB)
					: WallpaperUtils.mapRange(1, 0, solar.sunProgress, lowA, highA);
		}

		// Uses a step of 7 when the engine rate is 0, and 2 otherwise.
		current = WallpaperUtils.stepToward(current,
				target,
				engine.getRate() == 0 ? 7 : 2);

		model.setOpacity(current);
	}

	@Override
	public final void applyConfig(boolean is_update) {
		super.applyConfig(is_update);

		toggleId = (int) WallpaperUtils.parseFloatOr(config[7], toggleId, is_update);

		left = WallpaperUtils.parseFloatOr(config[8], left, is_update);
		right = WallpaperUtils.parseFloatOr(config[9], right, is_update);
		top = WallpaperUtils.parseFloatOr(config[10], top, is_update);
		bottom = WallpaperUtils.parseFloatOr(config[11], bottom, is_update);

		// All four range fields must be non-empty; otherwise opacity targets a constant 1.
		if (config[12].equals("") || config[13].equals("")
				|| config[14].equals("")
				|| config[15].equals("")) {
			hasRange = false;
		} else {
			lowA = WallpaperUtils.parseFloatOr(config[12], lowA, is_update);
			highA = WallpaperUtils.parseFloatOr(config[13], highA, is_update);
			lowB = WallpaperUtils.parseFloatOr(config[14], lowB, is_update);
			highB = WallpaperUtils.parseFloatOr(config[15], highB, is_update);
			hasRange = true;
		}
		current = 1;

		// Only the first sprite configured with an id seeds it as visible; later ones keep the
		// shared state.
		if (!toggles.containsKey(toggleId)) {
			toggles.put(toggleId, true);
		}
	}
}
