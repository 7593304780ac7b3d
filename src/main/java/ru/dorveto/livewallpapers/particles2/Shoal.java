/*
 * Particle effect that keeps a population of ShoalFish sized to the screen and lets it go to zero
 * when the sun is past sunLimit or the condition is non-zero. update derives a shared drift speed
 * (threshold) and a target count, and marks surplus fish removed. onUpdate spawns one fish per
 * call while under target, plus a burst at a held touch. Fish add themselves to aliveCount in
 * their postUpdate and onUpdate clears it, so the count update reads covers the fish counted since
 * the last clear. reset reads the tuning values from params.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Array;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles.WaveField;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

public final class Shoal extends ParticleEffect {
    private int baseCount;
    int maxSize;
    int minSize;
    private float flowFactor;
    float maxSpeed;
    float jitter;
    float drift;
    float swimSpeed;
    float turnRate;
    float threshold;
    private int targetCount;
    int aliveCount;
    private float sunLimit;

    public Shoal(String[] aStrings, BlendTile sprite) {
        super(aStrings, sprite);
        particles = new Array();
        pool = new ShoalPool(this);
    }

    @Override
    public final void update(ParallaxState state, SolarState solarState) {
        super.update(state, solarState);
        float alphaFactor = WallpaperConfig.alphaFactor;

        if (alphaFactor > 0.0f) {
            // threshold is the horizontal drift every fish adds per second, scaled by its size. It
            // moves toward flowFactor times the wave value at the current scroll position with a
            // step of 50 rather than jumping.
            threshold = WallpaperUtils.stepToward(threshold, flowFactor * WaveField.getWaveValue(state.revertOffsetX(0.0f, 1.0f)), 50.0f);

            float actualWidth = (float) WallpaperConfig.cameraWidth;
            float originalWidth = (float) WallpaperConfig.imageWidth;
            // Count scales with how much of the image the camera shows: alphaFactor 1, baseCount
            // 40, cameraWidth 540 and imageWidth 1080 give 20. The cast truncates.
            targetCount = (int) (alphaFactor * baseCount * actualWidth / originalWidth);

            if (solarState.sunProgress > sunLimit || solarState.condition != 0) targetCount = 0;

            // Too many fish: mark the surplus for removal.
            if (aliveCount > targetCount) {
                int difference = aliveCount - targetCount;
                // Walks from the front of the list and marks the first not-yet-removed fish,
                // touch-spawned ones included, until difference is used up. Marked fish stay until
                // their own opacity next reaches 0.
                for (int i = 0; i < particles.size; i++) {
                    if (!((ShoalFish) particles.get(i)).removed) {
                        ((ShoalFish) particles.get(i)).removed = true;
                        difference--;
                        if (difference <= 0) break;
                    }
                }
            }
        } else {
            visible = false;
        }
    }

    @Override
    public final void reset(boolean forceUpdate) {
        super.reset(forceUpdate);

        // Each value keeps its current setting as the fallback, and baseCount and the size bounds
        // are truncated to int.
        drift = WallpaperUtils.parseFloatOr(params[4], drift, forceUpdate);
        jitter = WallpaperUtils.parseFloatOr(params[5], jitter, forceUpdate);
        baseCount = (int) WallpaperUtils.parseFloatOr(params[8], baseCount, forceUpdate);
        swimSpeed = WallpaperUtils.parseFloatOr(params[9], swimSpeed, forceUpdate);
        turnRate = WallpaperUtils.parseFloatOr(params[10], turnRate, forceUpdate);
        maxSpeed = WallpaperUtils.parseFloatOr(params[11], maxSpeed, forceUpdate);
        flowFactor = WallpaperUtils.parseFloatOr(params[12], flowFactor, forceUpdate);
        sunLimit = WallpaperUtils.parseFloatOr(params[13], sunLimit, forceUpdate);
        minSize = (int) WallpaperUtils.parseFloatOr(params[18], minSize, forceUpdate);
        maxSize = (int) WallpaperUtils.parseFloatOr(params[19], maxSize, forceUpdate);
    }

    @Override
    public final void onUpdate(ParallaxState state, SolarState solarState) {
        if (targetCount > 0) {
            // At most one fish per call, so a shoal fills up gradually rather than all at once.
            if (aliveCount < targetCount) emit(state, solarState, 1);

            if (state.isPressed() && !WallpaperConfig.detailVisible) {
                com.badlogic.gdx.math.Vector2 point = state.getTouchPoint();

                // A held touch adds 7 * alphaFactor fish at the touch point, truncated (3 at
                // alphaFactor 0.5). These are touch-spawned and so are not counted in aliveCount.
                if (point != null) emitAt(state, solarState, point.x, point.y, (int) (7.0F * WallpaperConfig.alphaFactor));
            }
        }

        // Cleared here so ShoalFish.postUpdate can recount from zero.
        aliveCount = 0;
    }
}
