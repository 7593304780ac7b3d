package ru.dorveto.livewallpapers.particles;

import com.badlogic.gdx.utils.Array;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.render.TintedSprite;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * Sprite whose opacity follows the cloud cover and which is drawn clamped by
 * the level published by {@link PulseSprite}.
 */
public final class CloudTintedSprite extends Element {

    private float topDepth;
    private float fadeStart;
    private float fadeEnd;
    private float alpha;

    public CloudTintedSprite(String[] config, Tile renderer) {
        super(config, renderer);
    }

    @Override
    public final void render(ShaderBatch batch) {
        // The clamp is set only when both alpha and PulseSprite.maxLevel are non-zero.
        if (alpha != 0 && PulseSprite.maxLevel != 0) {
            batch.setClamp(alpha, 1, PulseSprite.maxLevel);
        }
        super.render(batch);
        // The clamp is always disabled after drawing, so it never carries over to elements drawn
        // later.
        batch.disableClamp();
    }

    @Override
    public final void applyConfig(boolean setAll) {
        super.applyConfig(setAll);
        topDepth = WallpaperUtils.parseFloatOr(config[7], topDepth, setAll);
        fadeStart = WallpaperUtils.parseFloatOr(config[8], fadeStart, setAll);
        fadeEnd = WallpaperUtils.parseFloatOr(config[9], fadeEnd, setAll);
        alpha = WallpaperUtils.parseFloatOr(config[10], alpha, setAll);
    }

    /**
     * Opacity maps cloud cover from fadeStart..fadeEnd onto 0..1. For example, with fadeStart 0.2
     * and fadeEnd 0.8, a cover of 0.5 gives 0.5.
     */
    @Override
    public final void postUpdate(ParallaxState parallax, SolarState solar) {
        super.postUpdate(parallax, solar);

        // Sync X coordinate offset
        Array<TintedSprite> sprites = model.getSprites();
        if (sprites.size > 0) {
            TintedSprite source = sprites.get(0);
            float[] vertices = source.getVertices();
            // The top edge follows the parallax of depth topDepth.
            vertices[5] = parallax.computeOffsetX(baseX, topDepth);
            // Index 10 is always index 5 plus the width. Every other sprite copies both
            // values from the first.
            vertices[10] = vertices[5] + source.getWidth();
            for (int i = 1; i < sprites.size; i++) {
                float[] subVertices = sprites.get(i).getVertices();
                subVertices[5] = vertices[5];
                subVertices[10] = vertices[10];
            }
        }

        // Scale alpha with cloud cover values
        model.setOpacity(WallpaperUtils.mapRange(0.0f, 1.0f, solar.cloudCover, fadeStart, fadeEnd));
    }
}
