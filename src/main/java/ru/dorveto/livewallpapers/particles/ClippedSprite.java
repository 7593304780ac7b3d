/*
 * Recolours the model by blending shapeA's and shapeB's colours by a weather amount, lift. It also
 * stretches the model's height by heightFactor while baseY plus height stays fixed. update
 * computes both values from fog, precipitation and cloud cover after calling super.update, so
 * anything super.update triggers sees the previous call's values. onUpdate applies them, and
 * isClipping is true only for the span of update.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.Element;

/*
 * The ClippedSprite blends the colours of two tiles by a weather-driven amount
 * and stretches its height by the weather while keeping its top edge in place.
 */
public final class ClippedSprite extends Element {

	public static boolean isClipping;

	private BlendTile shapeA;
	private BlendTile shapeB;
	private Color2 clipMask;
	/**
	 * The value -1 marks that the size and the fixed edge are not yet captured.
	 */
	private float baseY3 = -1;

	private float lift = 0;
	private float heightFactor = 1;

	private float rate;
	private float limitA;
	private float limitB;
	private float limitC;
	private float height;
	private float width;

	public ClippedSprite(String[] config, BlendTile a, BlendTile b) {
		super(config, a);

		shapeA = a.copy();
		shapeB = b;
		clipMask = new Color2((byte) 0);
	}

	@Override
	public final void update(ParallaxState engine, final SolarState solar) {

		isClipping = true;
		super.update(engine, solar);

		shapeA.update(solar, engine);

		final float accum_preception = WallpaperUtils.clamp01(solar.precipitation);
		final float accum_invisibility = solar.fog;
		final float accum_wave_power = WallpaperUtils.mapRange(rate, 0, solar.fog, 0, 1) * accum_preception;

		lift = WallpaperUtils.clamp01(accum_invisibility + accum_wave_power);
		heightFactor = 1;
		// Never below 1, because the largest of three lerps wins: cloudCover 0.5 with limitA 2
		// gives 1.5 unless another term is larger.
		heightFactor = Math.max(heightFactor, WallpaperUtils.lerp(1, limitA, solar.cloudCover));
		heightFactor = Math.max(heightFactor, WallpaperUtils.lerp(1, limitB, accum_preception));
		heightFactor = Math.max(heightFactor, WallpaperUtils.lerp(1, limitC, solar.fog));

		if (lift > 0) {
			// shapeB can make the sprite visible but never hides it here.
			visible = shapeB.update(solar, engine) || visible;
		}

		isClipping = false;
	}

	@Override
	public final void onUpdate(ParallaxState engine, final SolarState solar) {

		if (lift > 0) {
			shapeB.update(solar, engine);

			final Color2 base = shapeA.getSpriteColor();
			final Color2 cover = shapeB.getSpriteColor();

			clipMask.lerp(lift, base, cover);
			((BlendTile) model).setColor(clipMask);		
		}

		if (baseY3 == -1) {
			this.height = model.getHeight();
			this.width = model.getWidth();
			baseY3 = baseY + height;
		}

		if (baseY3 != -1) {
			float clip_height = this.height * heightFactor;
			model.setSize(this.width, clip_height);
			// Height 100 at baseY 200 fixes the edge at 300, so heightFactor 1.5 gives height 150
			// and baseY 150.
			baseY = baseY3 - clip_height;
		}
	}
	
	@Override
	public final void applyConfig(boolean is_update) {
		super.applyConfig(is_update);

		rate = WallpaperUtils.parseFloatOr(config[7], rate, is_update);
		limitA = WallpaperUtils.parseFloatOr(config[8], limitA, is_update);
		limitB = WallpaperUtils.parseFloatOr(config[9], limitB, is_update);
		limitC = WallpaperUtils.parseFloatOr(config[10], limitC, is_update);
	}
}
