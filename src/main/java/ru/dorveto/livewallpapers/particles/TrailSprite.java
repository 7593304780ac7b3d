package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.Tile;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.render.TintedSprite;

/*
 * The TrailSprite shifts the top edge of its sprites by the parallax offset of a second depth.
 */
public final class TrailSprite extends Element {

	private float topDepth;

	public TrailSprite(String[] config, Tile tile) {

		super(config, tile);
	}

	@Override
	public final void applyConfig(boolean is_update) {
		super.applyConfig(is_update);

		topDepth = WallpaperUtils.parseFloatOr(config[7], topDepth, is_update);
	}
	
	@Override
	public final void postUpdate(ParallaxState engine, final SolarState solar) {
		super.postUpdate(engine, solar);

		final com.badlogic.gdx.utils.Array sprites = model.getSprites();
		// An empty sprite list is left untouched.
		if (sprites.size > 0) {
			final TintedSprite sprite = (TintedSprite) sprites.get(0);
			final float[] vertices = sprite.getVertices();
			// The top edge follows the parallax of depth topDepth and keeps the sprite's width.
			// The bottom edge stays at the element's own depth.
			vertices[5] = engine.computeOffsetX(baseX, topDepth);
			vertices[10] = vertices[5] + sprite.getWidth();

			// Every further sprite copies the same top edge.
			for (int i = 1; i < sprites.size; i += 1) {
				final TintedSprite sprite_i = (TintedSprite) sprites.get(i);
				final float[] vertices_i = sprite_i.getVertices();
				vertices_i[5] = vertices[5];
				vertices_i[10] = vertices[10];
			}
		}
	}
}
