package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.Tile;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.render.TintedSprite;

/*
 * The PulsingSprite drifts horizontally and wraps around the screen.
 * Its opacity and scale follow the cloud cover, and it is highlighted while a PulseSprite flashes.
 */
public final class PulsingSprite extends Element {

	private float fadeStart;
	private float fadeEnd;
	private float minScale;
	private float maxScale;
	private float alpha;
	private float driftSpeed;
	private float anchorY;
	private float topDepth;
	private float velocity = 0;
	private float scale = 1;
	private float lastScale = 1;

	public PulsingSprite(String[] config, Tile tile) {

		super(config, tile);
	}

	@Override
	public final void render(ShaderBatch batch) {

		// Clamping applies only when an alpha is configured and a PulseSprite has flashed. It is
		// always switched off again after super.render.
		if (alpha != 0 && PulseSprite.maxLevel != 0) {
			batch.setClamp(alpha, 1.0f, PulseSprite.maxLevel);
		}
		super.render(batch);
		batch.disableClamp();
	}

	@Override
	public final void applyConfig(boolean is_update) {
		super.applyConfig(is_update);

		fadeStart = WallpaperUtils.parseFloatOr(config[7], fadeStart, is_update);
		fadeEnd = WallpaperUtils.parseFloatOr(config[8], fadeEnd, is_update);
		minScale = WallpaperUtils.parseFloatOr(config[9], minScale, is_update);
		maxScale = WallpaperUtils.parseFloatOr(config[10], maxScale, is_update);
		driftSpeed = WallpaperUtils.parseFloatOr(config[11], driftSpeed, is_update);
		alpha = WallpaperUtils.parseFloatOr(config[12], alpha, is_update);

		// An empty config[13] makes topDepth equal depth, which turns off the vertex override in
		// postUpdate.
		topDepth = config[13].length() > 0
				? WallpaperUtils.parseFloatOr(config[13], topDepth, is_update)
				: depth;
		anchorY = WallpaperUtils.parseFloatOr(config[4], anchorY, is_update);
	}

	@Override
	public final void onUpdate(ParallaxState engine, final SolarState solar) {
		model.setOpacity(WallpaperUtils.mapRange(0, 1, solar.cloudCover, fadeStart, fadeEnd));
		
		scale = WallpaperUtils.stepToward(scale, WallpaperUtils.lerp(minScale, maxScale, solar.cloudCover), 4);

		// Position is corrected only when the scale changes, to keep the sprite centred. Scale 1.2
		// with a base height of 100 puts baseY 10 below anchorY, and baseX moves left by half the
		// width gained.
		if (lastScale != scale) {
			model.setPendingScale(scale);
			baseY = (scale - 1) * (model.getBaseHeight()) / 2;
			baseY = anchorY - baseY;
			baseX -= (scale - lastScale) * (model.getBaseWidth()) / 2;
			lastScale = scale;
		}

		float slope = engine.getDurationSeconds();
		// The sign of the rate sets the drift direction. Its magnitude, from 0 to 1, multiplies
		// the frame time by 5 to 100. A zero rate uses the plain frame time.
		float delta = engine.getRate() != 0
				? Math.signum(engine.getRate()) * slope * WallpaperUtils.lerp(5, 100, Math.abs(engine.getRate()))
				: slope;

		velocity = WallpaperUtils.stepToward(velocity, solar.windSpeed * driftSpeed * delta, 5);

		baseX += velocity;
		// Leaving either side wraps the sprite to just outside the opposite side.
		if (baseX > WallpaperConfig.imageWidth) baseX = -model.getWidth();
		if (baseX < -model.getWidth()) baseX = WallpaperConfig.imageWidth;
	}

	@Override
	public final void postUpdate(ParallaxState engine, final SolarState solar) {
		super.postUpdate(engine, solar);
		// There is nothing to do when the sprite is hidden or no separate top depth is
		// configured.
		if (!visible || topDepth == depth) {
			return;
		}

		final com.badlogic.gdx.utils.Array sprites = model.getSprites();
		if (sprites.size > 0) {
			final TintedSprite sprite = (TintedSprite) sprites.get(0);
			final float[] vertices = sprite.getVertices();
			// Indices 5 and 10 hold the top edge's x coordinates. Moving them to the top depth's
			// parallax offset skews the sprite while its bottom stays put.
			vertices[5] = engine.computeOffsetX(baseX, topDepth);
			vertices[10] = vertices[5] + sprite.getWidth();

			// Every further sprite copies the same top edge, so the stack stays aligned.
			for (int i = 1; i < sprites.size; i += 1) {
				final TintedSprite sprite_i = (TintedSprite) sprites.get(i);
				final float[] vertices_i = sprite_i.getVertices();
				vertices_i[5] = vertices[5];
				vertices_i[10] = vertices[10];
			}
		}
	}
}
