package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * Sprite whose opacity and size pulse with the solar value while it stays
 * centred on its configured origin.
 */
public final class PulseSprite2 extends Element {

    /** Base X coordinate origin for pivot. */
    private float originX;
    /** Base Y coordinate origin for pivot. */
    private float originY;
    /** True after width/height have been captured for animation. */
    private boolean initialized;

    private float pivotWidth;
    private float pivotHeight;
    /** Scale computation parameters. */
    private float scaleStart;
    private float scaleEnd;
    private float scaleMid;
    private float alphaStart;
    /** Opacity range of the pulse. */
    private float minOpacity;
    private float maxOpacity;
    private float opacity;
    private float pulseScale;

    public PulseSprite2(String[] config, Tile renderer) {
        super(config, renderer);
    }

    /**
     * Applies configuration and remembers the origin.
     *
     * @param setAll passed to the value parsing
     */
    @Override
    public final void applyConfig(boolean setAll) {
        super.applyConfig(setAll);
        // Clearing the flag makes onUpdate capture the base size again after every configuration
        // change.
        initialized = false;
        // The origin is saved here because onUpdate overwrites baseX and baseY on every call.
        originX = baseX;
        originY = baseY;
        scaleStart = WallpaperUtils.parseFloatOr(config[7], scaleStart, setAll);
        scaleEnd = WallpaperUtils.parseFloatOr(config[8], scaleEnd, setAll);
        scaleMid = WallpaperUtils.parseFloatOr(config[9], scaleMid, setAll);
        alphaStart = WallpaperUtils.parseFloatOr(config[10], alphaStart, setAll);
        minOpacity = WallpaperUtils.parseFloatOr(config[11], minOpacity, setAll);
        maxOpacity = WallpaperUtils.parseFloatOr(config[12], maxOpacity, setAll);
    }

    /**
     * Recomputes pulse animation values and repositions/rescales the sprite.
     *
     * @param parallax parallax state
     * @param solar solar state
     */
    @Override
    public final void onUpdate(ParallaxState parallax, SolarState solar) {

        // While enabled is false, the last pivot size and scale are kept. Before the first such
        // update both are 0, so the sprite sits exactly on its origin.
        if (solar.enabled) {
            if (!initialized) {
                pivotWidth = model.getBaseWidth();
                pivotHeight = model.getBaseHeight();
                initialized = true;
            }

            // Compute pulse phase
            float scaled = solar.sunOffset * 2;
            // This folds the doubled value into a triangle. For example, sunOffset 0.75 gives 1.5,
            // which folds to 0.5.
            if (scaled > 1f) {
                scaled = 2f - scaled;
            }
            float pulse = WallpaperUtils.mapRange(0f, 1f,
                    com.badlogic.gdx.math.MathUtils.cos(scaled * 3.14159265f), 1f, -1f);

            opacity = WallpaperUtils.lerp(minOpacity, maxOpacity, pulse);
            pulseScale = WallpaperUtils.bilerp(scaleStart, scaleEnd, scaleMid, alphaStart, solar.cloudCover, pulse);
            model.setOpacity(opacity);
            // Scaling always starts from the captured base size, so the scale does not compound
            // from frame to frame.
            model.setSize(pivotWidth * pulseScale, pivotHeight * pulseScale);
        }

        // This keeps the sprite centred on its origin. For example, width 100 at scale 1.2 gives
        // baseX = originX - 60.
        baseX = originX - (pulseScale * pivotWidth / 2f);
        baseY = originY - (pulseScale * pivotHeight / 2f);
    }
}
