/*
 * A single fish of a Shoal that floats around an origin on two independent sine wobbles, drifts
 * sideways with the shoal's threshold and blinks through a clamped sine opacity. start places
 * emitter fish at a random point and lets them wrap around the screen edges. setPosition centres
 * touch fish on the touch and lets them leave the screen. Both then call reset, which picks the
 * wobble and shifts the origin so the wobble cancels at the placement point. postUpdate moves,
 * fades and positions the model and counts live emitter fish into the shoal's aliveCount.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.StaticTile;
import ru.dorveto.livewallpapers.particles3.Particle;

final class ShoalFish extends Particle {
    private float originX;
    private float originY;
    private float bodySize;
    private float depthFactor;
    private float age;
    private float fadePeriod;
    private float periodX;
    private float periodY;
    private float phaseX;
    private float phaseY;
    private float amplitudeX;
    private float amplitudeY;
    private boolean touchSpawned;
    boolean removed;
    private float opacity;
    private Shoal shoal;

    public ShoalFish(Shoal shoal, String[] aStrings, int aOffsetX, int aOffsetY, float aDuration) {
        super(aStrings, 0, 0, aDuration);
        this.shoal = shoal;
    }

    private static float wave(float frequency, float period, float amplitude) {
        // Sine of frequency/period of a full turn, scaled by amplitude: wave(1, 4, 10) = 10 *
        // sin(pi/2) = 10.
        return amplitude * com.badlogic.gdx.math.MathUtils.sin(6.2831855F * frequency / period);
    }

    // Picks a new random wobble and shifts the origin so the path starts at the current point.
    private void reset(float size) {
        age = 0;
        // Depth 0 maps to 0.3 and depth maxSpeed to 1, and both wobble amplitudes are multiplied
        // by this, so deeper fish wobble more.
        depthFactor = WallpaperUtils.mapRange(0.3f, 1.0f, depth, 0.0f, shoal.maxSpeed);
        removed = false;

        fadePeriod = WallpaperUtils.randomRange(0.7f, 7.0f);

        periodX = shoal.turnRate * WallpaperUtils.randomRange(0.5f, 1.5f);
        amplitudeX = shoal.swimSpeed * WallpaperUtils.randomRange(0.5f, 1.5f) * depthFactor;
        phaseX = WallpaperUtils.randomRange(0.0F, periodX);
        // Subtracting the wave at the start phase makes the wobble cancel at age 0: an origin of
        // 100 with a wave value of 6 becomes 94 and is drawn at 100.
        originX -= wave(phaseX, periodX, amplitudeX);

        periodY = shoal.turnRate * WallpaperUtils.randomRange(0.5f, 1.5f);
        phaseY = WallpaperUtils.randomRange(0.0F, periodY);
        amplitudeY = shoal.swimSpeed * WallpaperUtils.randomRange(0.5f, 1.5f) * depthFactor;
        originY -= wave(phaseY, periodY, amplitudeY);

        // Set to 1 so isAlive holds before the first postUpdate computes the blink.
        opacity = 1;
        model.setSize(size, size);
    }

    @Override
    public final void setPosition(ParallaxState state, SolarState solarState, float offsetX, float offsetY) {
        // Drawing the reciprocal uniformly favours small fish: with minSize 10 and maxSize 40 the
        // reciprocal lies in 0.025..0.1, and its midpoint 0.0625 gives 16, not 25.
        bodySize = 1.0F / WallpaperUtils.randomRange(1.0F / shoal.maxSize, 1.0F / shoal.minSize);
        // Size maps onto depth between jitter and maxSpeed with 10% noise, so larger fish sit at
        // depths nearer maxSpeed.
        depth = WallpaperUtils.mapRange(shoal.jitter, shoal.maxSpeed, bodySize * WallpaperUtils.randomRange(0.9f, 1.1f), shoal.minSize, shoal.maxSize);

        originX = state.revertOffsetX(offsetX, depth);
        originY = state.computeBaseY(offsetY, depth);

        // Subtracting half the size centres the fish on the touch point.
        originX -= bodySize / 2;
        originY -= bodySize / 2;

        touchSpawned = true;

        reset(bodySize);
    }

    @Override
    public final void applyDefinition(ParallaxState state, SolarState solarState, BlendTile sprite) {
        visible = model.update(solarState, state);
        ((StaticTile) model).setColor(shoal.color);
    }

    @Override
    public final boolean isAlive() {
        // Alive while (not removed and age at most 20) or opacity above 0, so a removed or old
        // fish lingers until its blink next reaches 0.
        return !removed && !(age > 20) || !(opacity <= 0);
    }

    @Override
    public final void postUpdate(ParallaxState state, SolarState solarState) {
        age += state.getDurationSeconds();
        // Drift is scaled by size, so bigger fish move faster with the flow.
        originX += shoal.threshold * state.getDurationSeconds() * bodySize;
        // 3 * sin clamped to 0..1 gives a blink. With fadePeriod 4 the fish reaches full opacity
        // at age 0.22 and stays full until 1.78. It is gone by 2, stays hidden until 4, then
        // repeats.
        opacity = WallpaperUtils.clamp01(3.0f * com.badlogic.gdx.math.MathUtils.sin(6.2831855F * age / fadePeriod));
        model.setOpacity(opacity);

        baseX = originX + wave(age + phaseX, periodX, amplitudeX);
        baseY = originY + wave(age + phaseY, periodY, amplitudeY);

        screenX = state.computeOffsetX(baseX, depth);
        screenY = state.computeOffsetY(baseY, depth, bodySize);

        // Fish spawned by the emitter wrap around the screen edges.
        if (!touchSpawned && screenX < -bodySize) {
            baseX += (float) WallpaperConfig.cameraWidth;
            // originX moves with baseX so the next frame's wobble continues from the wrapped place
            // instead of jumping back.
            originX += (float) WallpaperConfig.cameraWidth;
            screenX += (float) WallpaperConfig.cameraWidth;
        }
        if (!touchSpawned && screenX > WallpaperConfig.cameraWidth) {
            baseX -= (float) WallpaperConfig.cameraWidth;
            originX -= (float) WallpaperConfig.cameraWidth;
            screenX -= (float) WallpaperConfig.cameraWidth;
        }

        model.setPosition(screenX, screenY);

        // Only emitter fish that are not removed count toward the target; touch fish come on top
        // of it.
        if (!removed && !touchSpawned) shoal.aliveCount++;
    }

    @Override
    public final void start(ParallaxState state, SolarState solarState) {
        touchSpawned = false;

        bodySize = 1.0F / WallpaperUtils.randomRange(1.0F / shoal.maxSize, 1.0F / shoal.minSize);
        depth = WallpaperUtils.mapRange(shoal.jitter, shoal.maxSpeed, bodySize * WallpaperUtils.randomRange(0.9f, 1.1f), shoal.minSize, shoal.maxSize);

        originX = state.revertOffsetX(WallpaperUtils.randomRange(-bodySize, (float) WallpaperConfig.cameraWidth), depth);
        // Vertical start is drawn between shoal.drift and viewportWidth.
        originY = WallpaperUtils.randomRange(shoal.drift, (float) WallpaperConfig.viewportWidth);

        reset(bodySize);
    }
}
