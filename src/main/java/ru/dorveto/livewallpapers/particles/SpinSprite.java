package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.Tile;
import ru.dorveto.livewallpapers.render.Element;

/*
 * The SpinSprite can spin in circles.
 * Spinning speed increases while user has touched the sprite
 * and grows with solar.windSpeed.
 */
public final class SpinSprite extends Element {

	/**
	 * A random start angle keeps several spinners out of step.
	 */
	private float angle = WallpaperUtils.randomRange(0, 90);
	private float spinSpeed;
	private float pressure = 0;

	public SpinSprite(String[] config, Tile tile) {
		super(config, tile);
	}

	@Override
	public final void applyConfig(boolean is_update) {
		super.applyConfig(is_update);
		spinSpeed = WallpaperUtils.parseFloatOr(config[7], spinSpeed, is_update);
	}

	@Override
	public final void onUpdate(ParallaxState engine, final SolarState solar) {

		boolean pressed = false;

		if (engine.isActive()) {
			final com.badlogic.gdx.math.Vector2 point = engine.getTouchPoint();
			float px = engine.revertOffsetX(point.x, depth);
			// The touch point is mapped into this element's depth before the hit-test.
			float py = engine.computeBaseY(point.y, depth);

			if (px >= baseX
					&& px <= baseX + model.getWidth()
					&& py >= baseY
					&& py <= baseY + model.getHeight()) {
				pressed = true;
				// A touch adds 0.4 per update. After release, 0.5 is removed per update until
				// pressure reaches 0.
				pressure += 0.4f;
			}
		}

		if (!pressed && pressure != 0) {
			pressure -= 0.5f;
			if (pressure < 0) pressure = 0;
		}

		// A windSpeed of -1 stops the spin. With temp 4, spinSpeed 10, pressure 2 and 0.02 s,
		// the angle grows by 5*12*0.02 = 1.2 degrees.
		final float add_angle = (1.0f + solar.windSpeed)
				* (spinSpeed + pressure)
				* engine.getDurationSeconds();

		angle += add_angle;
		angle %= 360;

		model.setRotation(-angle);
	}
}
