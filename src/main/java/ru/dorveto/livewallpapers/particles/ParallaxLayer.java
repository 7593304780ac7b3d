package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.frames.AnimatedTile;

/**
 * Element that publishes its scene position in static fields and selects the
 * animation frame of its tile from the solar value.
 */
public final class ParallaxLayer extends Element {

    /** Saved base X coordinate from scene definition. */
    public static float savedX;
    /** Saved base Y coordinate from scene definition. */
    public static float savedY;
    /** Model width captured on the first update; 200 until then. */
    public static float savedWidth;
    /** Multiplier mapping the solar value to a frame index. */
    private int frameStep;
    /** Tile used for frame animation. */
    private AnimatedTile renderer;

    /** Last animation frame index to avoid redundant updates. */
    private int lastFrame = -1;

    public ParallaxLayer(String[] config, AnimatedTile renderer) {
        super(config, renderer);
        this.renderer = renderer;
        // config[7] must be an integer string, or parseInt throws NumberFormatException.
        frameStep = Integer.parseInt(config[7]);

        // These fields are static, so every new layer overwrites them and the last one constructed
        // wins.
        savedX = baseX;
        savedY = baseY;

        // 200 marks "not captured yet". onUpdate replaces it with the model width the first time
        // it runs.
        savedWidth = 200f;
    }

    @Override
    public final void update(ParallaxState parallax, SolarState solar) {
        // The frame index is truncated. For example, a sunOffset of 0.55 with frameStep 10 gives
        // frame 5.
        int currentOffset = (int) (solar.sunOffset * frameStep);
        // lastFrame starts at -1, so the first update always sets a frame.
        if (lastFrame != currentOffset) {
            renderer.setFrame(currentOffset, parallax);
            lastFrame = currentOffset;
        }

        super.update(parallax, solar);
    }

    @Override
    public final void onUpdate(ParallaxState parallax, SolarState solar) {
        super.onUpdate(parallax, solar);

        // If the width is exactly 200, this test stays true and the width is read again on every
        // update.
        if (savedWidth == 200f) {
            savedWidth = model.getWidth();
        }
    }
}
