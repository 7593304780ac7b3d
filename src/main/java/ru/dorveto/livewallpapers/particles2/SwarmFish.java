/*
 * A single fish of a Swarm that wobbles on two sine paths around an origin drifting with the
 * swarm's pull, tilts with its horizontal speed and fades in and out linearly. start spawns
 * emitter fish at a random point with opacity 0, so they fade in and wrap around the screen edges.
 * setPosition spawns touch fish at full opacity, centred on the touch and without wrapping. reset,
 * called by both, picks the wobble so the fish begins where it was placed. A fish is marked
 * removed by the swarm or after 30 seconds, fades out at one unit per second and dies once opacity
 * reaches 0.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.StaticTile;
import ru.dorveto.livewallpapers.particles3.Particle;

final class SwarmFish extends Particle {
    private float originX;
    private float originY;
    private float bodySize;
    private float depthFactor;
    private float age;
    private float periodX;
    private float periodY;
    private float phaseX;
    private float phaseY;
    private float amplitudeX;
    private float amplitudeY;
    private float tilt;
    private boolean touchSpawned;
    private float opacity;
    boolean removed;
    private Swarm swarm;

    public SwarmFish(Swarm swarm, String[] aStrings, int aOffsetX, int aOffsetY, float aDuration) {
        super(aStrings, 0, 0, aDuration);
        this.swarm = swarm;
    }

    private static float wave(float frequency, float period, float amplitude) {
        // Sine of a full turn times frequency/period, scaled by amplitude: wave(1, 4, 10) = 10 *
        // sin(pi/2) = 10.
        return amplitude * com.badlogic.gdx.math.MathUtils.sin(6.2831855F * frequency / period);
    }

    // Picks a new random wobble and shifts the origin so the path starts at the current point.
    private void reset(float size) {
        age = 0f;
        // Depth 0 maps to 0.3 and depth maxSpeed to 1, so deeper fish get larger wobble
        // amplitudes.
        depthFactor = WallpaperUtils.mapRange(0.3f, 1.0f, depth, 0.0f, swarm.maxSpeed);
        removed = false;

        periodX = swarm.turnRate * WallpaperUtils.randomRange(0.5f, 1.5f);
        amplitudeX = swarm.swimSpeed * WallpaperUtils.randomRange(0.5f, 1.5f) * depthFactor;
        phaseX = WallpaperUtils.randomRange(0.0f, periodX);
        // Subtracting the wave at the start phase makes the wobble cancel at age 0, so the fish
        // begins where it was placed.
        originX -= wave(phaseX, periodX, amplitudeX);

        periodY = swarm.turnRate * WallpaperUtils.randomRange(0.5f, 1.5f);
        phaseY = WallpaperUtils.randomRange(0.0f, periodY);
        amplitudeY = swarm.swimSpeed * WallpaperUtils.randomRange(0.5f, 1.5f) * depthFactor;
        originY -= wave(phaseY, periodY, amplitudeY);

        // Starts level; postUpdate eases it toward the speed-based angle.
        tilt = 0f;
        model.setSize(size, size);
    }

    @Override
    public final void setPosition(ParallaxState state, SolarState solarState, float offsetX, float offsetY) {
        // Reciprocal sampling favours small fish: minSize 10 and maxSize 40 draw 1/size in
        // 0.025..0.1, and the midpoint gives 16.
        bodySize = 1.0F / WallpaperUtils.randomRange(1.0F / swarm.maxSize, 1.0F / swarm.minSize);
        // Size maps to depth between jitter and maxSpeed with 10% noise, so larger fish sit nearer
        // maxSpeed.
        depth = WallpaperUtils.mapRange(swarm.jitter, swarm.maxSpeed, bodySize * WallpaperUtils.randomRange(0.9f, 1.1f), swarm.minSize, swarm.maxSize);

        float localX = state.revertOffsetX(offsetX, depth);
        float localY = state.computeBaseY(offsetY, depth);

        // Centres the fish on the touch point.
        localX -= bodySize / 2f;
        localY -= bodySize / 2f;

        originX = localX;
        originY = localY;

        // Touch fish appear at once, unlike emitter fish, which start at 0.
        opacity = 1f;
        touchSpawned = true;

        reset(bodySize);
    }

    @Override
    public final void applyDefinition(ParallaxState state, SolarState solarState, BlendTile sprite) {
        visible = model.update(solarState, state);
        ((StaticTile) model).setColor(swarm.color);
    }

    @Override
    public final boolean isAlive() {
        // Alive until the fish is removed and its opacity has faded to 0.
        return !removed || !(opacity <= 0f);
    }

    @Override
    public final void postUpdate(ParallaxState state, SolarState solarState) {
        age += state.getDurationSeconds();

        // Kept so the horizontal speed can be measured after the move.
        float prevX = baseX;

        // Drift scales with size, so bigger fish move faster with the flow.
        originX += swarm.pull * state.getDurationSeconds() * bodySize;

        baseX = originX + wave(age + phaseX, periodX, amplitudeX);
        baseY = originY + wave(age + phaseY, periodY, amplitudeY);

        screenX = state.computeOffsetX(baseX, depth);
        screenY = state.computeOffsetY(baseY, depth, bodySize);

        boolean swapped = false;

        // Fish spawned by the emitter wrap around the screen edges.
        if (!touchSpawned && screenX < -bodySize) {
            baseX += WallpaperConfig.cameraWidth;
            // originX moves too so the wobble continues from the wrapped place.
            originX += WallpaperConfig.cameraWidth;
            screenX += WallpaperConfig.cameraWidth;
            swapped = true;
        }
        if (!touchSpawned && screenX > WallpaperConfig.cameraWidth) {
            baseX -= WallpaperConfig.cameraWidth;
            originX -= WallpaperConfig.cameraWidth;
            screenX -= WallpaperConfig.cameraWidth;
            swapped = true;
        }

        model.setPosition(screenX, screenY);

        // Tilt the fish according to its horizontal speed, except right after a wrap.
        float targetRotation = tilt;
        // After a wrap, prevX - baseX is about a camera width and would read as a huge speed, so
        // the old tilt is kept for that frame.
        if (!swapped) {
            // Speed in units per second, positive when baseX decreases.
            float delta = (prevX - baseX) / state.getDurationSeconds();
            float threshold, limit;
            if (delta >= 0f) { threshold = 35f; limit = 250f; }
            else { threshold = -35f; limit = -250f; }

            // Maps speed 0..250 onto rotation 0..35 (and the negative side onto 0..-35) with an
            // eased curve of power 2, so slow fish stay nearly level.
            targetRotation = WallpaperUtils.mapRangeEased(threshold, 0f, delta, limit, 0f, 2f);
        }

        // Moves tilt toward the target by a step of 4 instead of jumping, which smooths the turn.
        tilt = WallpaperUtils.stepToward(tilt, targetRotation, 4f);

        model.setRotation(tilt);

        // Fish older than 30 seconds retire themselves, so the swarm keeps renewing.
        if (age > 30f) removed = true;

        // Linear fade of one unit per second: a removed fish at full opacity takes one second to
        // vanish, and a fresh emitter fish takes one second to appear.
        if (removed && opacity > 0f) opacity -= state.getDurationSeconds();
        if (!removed && opacity < 1f) opacity += state.getDurationSeconds();

        opacity = WallpaperUtils.clamp01(opacity);
        model.setOpacity(opacity);

        // Only live emitter fish count toward the target.
        if (!removed && !touchSpawned) swarm.aliveCount++;
    }

    @Override
    public final void start(ParallaxState state, SolarState solarState) {
        touchSpawned = false;

        bodySize = 1.0F / WallpaperUtils.randomRange(1.0F / swarm.maxSize, 1.0F / swarm.minSize);
        depth = WallpaperUtils.mapRange(swarm.jitter, swarm.maxSpeed, bodySize * WallpaperUtils.randomRange(0.9f, 1.1f), swarm.minSize, swarm.maxSize);

        originX = state.revertOffsetX(WallpaperUtils.randomRange(-bodySize, WallpaperConfig.cameraWidth), depth);
        // Vertical start is drawn between swarm.drift and viewportWidth.
        originY = WallpaperUtils.randomRange(swarm.drift, WallpaperConfig.viewportWidth);

        // Starts invisible and fades in over about a second.
        opacity = 0f;

        reset(bodySize);
    }
}
