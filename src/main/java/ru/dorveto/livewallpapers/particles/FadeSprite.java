package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * Sprite that fades in for a fixed time after a precipitation event, scaled
 * by sun progress and cloud cover.
 */
public final class FadeSprite extends Element {

    /** Timestamp of the last precipitation event. */
    private long lastSpawn = 0;
    /** Current fade intensity. */
    private float intensity = 0;

    public FadeSprite(String[] config, Tile renderer) {
        super(config, renderer);
    }

    @Override
    public final void update(ParallaxState parallax, SolarState solar) {
        // Toggle effect
        if (!WallpaperConfig.fadeEnabled) {
            // Returning here skips super.update and leaves visibility as it was.
            return;
        }

        // Restart the timer while the rising condition has precipitation
        if (solar.condition == SolarState.kindRising && solar.precipitation > 0) {
            // The timer restarts on every update while the condition holds, so the window runs
            // from the last such update.
            lastSpawn = solar.timestamp;
        }

        float target;
        // lastSpawn starts at 0, so timestamps from 0 to 900000 also fall inside the window.
        if (WallpaperUtils.isBetweenLong(lastSpawn, lastSpawn + 900000L, solar.timestamp)) {
            target = WallpaperUtils.mapRange(0.0f, 1.0f, solar.sunProgress, 0.0f, 5.0f)
                    * WallpaperUtils.mapRange(1.0f, 0.0f, solar.cloudCover, 0.4f, 0.6f);
        } else {
            target = 0;
        }

        // Intensity carries over between updates, so the fade continues after the window closes
        // until it reaches 0.
        intensity = WallpaperUtils.stepToward(intensity, target, 10f);
        // The base update runs only while the sprite has some intensity.
        if (intensity > 0) {
            super.update(parallax, solar);
            this.model.setOpacity(intensity);
        } else {
            visible = false;
        }
    }
}
