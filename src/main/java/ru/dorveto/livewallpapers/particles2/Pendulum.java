/*
 * Streak particle for a TrailEmitter. Each streak gets a random size, flicker, fade speed and a
 * path between a point on the reflection's top edge and one on its bottom edge. At progress 1 it
 * sits at the bottom end, and it moves toward the top one as progress falls toward 0. randomize
 * runs from both start and setPosition and ends by applying the current progress, so progress must
 * be set before it is called. postUpdate lowers progress, advances the flicker clock and calls
 * applyProgress, which derives opacity, size, depth and position from that one value; the streak
 * dies once progress leaves 0..1.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.Particle;

final class Pendulum extends Particle {
    private TrailEmitter emitter;

    /**
     * Flicker clock in seconds, seeded at 0..15 so streaks do not flicker in step.
     */
    private float time;
    private float startX;
    private float endX;
    private float startY;
    private float endY;
    private float widthScale;
    private float heightScale;
    private float fadeSpeed;
    private float flickerFrequency;
    private float minOpacity;
    private float maxOpacity;
    /**
     * Fraction of the path still ahead: 1 at the bottom end, falling toward 0. It also scales size
     * and opacity.
     */
    private float progress;

    public Pendulum(TrailEmitter emitter, String[] aStrings, int aOffsetX, int aOffsetY, float aDuration) {
        super(aStrings, 0, 0, aDuration);
        this.emitter = emitter;
    }

    // Moves the streak between its start and end points and scales it by the remaining progress.
    private void applyProgress(float amount) {
        // sin(flickerFrequency * time) lies in -1..1 and is mapped onto minOpacity..maxOpacity,
        // then multiplied by amount, so a streak at progress 0.5 shows at most half of maxOpacity.
        model.setOpacity(WallpaperUtils.mapRange(minOpacity, maxOpacity, com.badlogic.gdx.math.MathUtils.sin(flickerFrequency * time), -1.0F, 1.0F) * amount);
        model.setSize(150.0F * widthScale * amount, 20.0F * heightScale * amount);

        // Depth also follows progress, running between the emitter's trailSpeed at 0 and
        // trailDecay at 1.
        depth = WallpaperUtils.lerp(emitter.trailSpeed, emitter.trailDecay, amount);
        baseX = WallpaperUtils.lerp(startX, endX, amount);
        baseY = WallpaperUtils.lerp(startY, endY, amount);
    }

    private void randomize() {
        // Flicker rate centred on 1, with a gaussian spread of 0.5.
        flickerFrequency = WallpaperUtils.gaussian(0.5F) + 1.0F;
        minOpacity = WallpaperUtils.randomRange(0.1F, 0.5F);
        maxOpacity = WallpaperUtils.randomRange(0.7F, 1.0F);

        heightScale = WallpaperUtils.randomRange(0.7F, 4.0F);
        widthScale = WallpaperUtils.randomRange(1.0F, 4.0F);

        fadeSpeed = WallpaperUtils.randomRange(0.5F, 1.5F);

        startX = WallpaperUtils.randomRange(-300.0F, (float) WallpaperConfig.imageWidth / 2.0F);
        // The upper bound subtracts the full width at progress 1 (150 * widthScale), so the end
        // point keeps the streak's right edge within imageWidth; with widthScale 4 the bound is
        // imageWidth - 600.
        endX = WallpaperUtils.randomRange(-300.0F, (float) WallpaperConfig.imageWidth - widthScale * 150.0F);

        startY = WallpaperConfig.reflectionTop;
        endY = WallpaperConfig.reflectionTop + WallpaperConfig.reflectionHeight;

        time = WallpaperUtils.randomRange(0.0F, 15.0F);

        // Rotation follows the slope between the two points. The Y distance is always
        // reflectionHeight, so a zero height makes the division infinite.
        float angle = (float) Math.atan((endX - startX) / (endY - startY));
        model.setRotation(2.0F * angle);
        // Reapplies the current progress at once so the new size and position show before the next
        // postUpdate; callers must set progress before calling.
        applyProgress(progress);
    }

    @Override
    public final void setPosition(ParallaxState state, SolarState solarState, float offsetX, float offsetY) {
        progress = 1;
        randomize();
    }

    @Override
    public final void applyDefinition(ParallaxState state, SolarState solarState, BlendTile sprite) {
        visible = model.update(solarState, state);
    }

    @Override
    public final boolean isAlive() {
        return progress <= 1 && progress >= 0;
    }

    @Override
    public final void postUpdate(ParallaxState state, SolarState solarState) {
        // Each step removes 0.1 * fadeSpeed * seconds * emitter.scale, weighted by an eased factor
        // between 0.1 and 1 taken from progress. With factor 1, fadeSpeed 1 and scale 1 a full
        // path takes about 10 seconds; a lower factor stretches that.
        progress = (float) (progress - 0.1 * fadeSpeed * state.getDurationSeconds()
                * WallpaperUtils.mapRangeEased(0.1F, 1.0F, progress, 0.0F, 1.0F, 5.0F) * emitter.scale);
        time += state.getDurationSeconds();

        // Reapplied after the time step so flicker and position change every frame, and
        // super.postUpdate then sees the updated base values.
        applyProgress(progress);

        super.postUpdate(state, solarState);
    }

    @Override
    public final void start(ParallaxState state, SolarState solarState) {
        // Before the emitter has started, streaks begin at progress 1/r for r in 1..10, that is
        // 0.1..1 (r = 4 gives 0.25). The first batch is therefore spread along their paths instead
        // of all starting at the end.
        progress = !emitter.started ? 1 / WallpaperUtils.randomRange(1.0f, 10.0f) : 1;
        randomize();
    }
}
