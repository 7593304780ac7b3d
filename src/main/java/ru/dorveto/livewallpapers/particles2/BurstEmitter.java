/*
 * Fires bursts only while glow is enabled, sunProgress is not negative and no particles are alive.
 * Under those conditions it either fires, once the cooldown has dropped below zero, or counts the
 * cooldown down by the frame time. Because the countdown also needs an empty particle list, the
 * wait starts only after the previous burst has fully died out. reset reads the settings from
 * params slots 3 to 13 and 17 and sets the cooldown to 0, so the first eligible frame after a
 * reset only decrements it and the next one fires.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

/**
 * When no particle is alive, emits a burst of two to six particles that
 * share one randomly signed value, then waits a randomised cooldown
 * before the next burst.
 */
public final class BurstEmitter extends ParticleEffect {

    float burstMin, burstMax, burstDelay, burstOffset;
    float burstSpread, burstAlpha, burstScale;
    private float burstAngle, burstSpeed, burstTimer, burstTimeScale, burstCooldown;
    int burstCount;

    public BurstEmitter(String[] config, BlendTile frame) {
        super(config, frame);
        particles = new com.badlogic.gdx.utils.Array();
        pool = new SwimmerPool(this);
    }

    @Override
    public final void reset(boolean initialize) {
        super.reset(initialize);
        burstAlpha = 1;
        burstMax = WallpaperUtils.parseFloatOr(params[3], burstMax, initialize);
        burstAngle = WallpaperUtils.parseFloatOr(params[4], burstAngle, initialize);
        burstMin = WallpaperUtils.parseFloatOr(params[5], burstMin, initialize);
        burstDelay = WallpaperUtils.parseFloatOr(params[6], burstDelay, initialize);
        burstCount = (int) WallpaperUtils.parseFloatOr(params[7], burstCount, initialize);
        burstSpread = WallpaperUtils.parseFloatOr(params[8], burstSpread, initialize);
        burstOffset = WallpaperUtils.parseFloatOr(params[9], burstOffset, initialize);
        burstSpeed = WallpaperUtils.parseFloatOr(params[10], burstSpeed, initialize);
        burstScale = WallpaperUtils.parseFloatOr(params[11], burstScale, initialize);
        burstTimer = WallpaperUtils.parseFloatOr(params[12], burstTimer, initialize);
        // Slot 13 is a percentage that is always parsed with 0 as the fallback, so 50 gives 1.5.
        burstTimeScale = WallpaperUtils.parseFloatOr(params[13], 0, true) / 100 + 1;
        burstAlpha = WallpaperUtils.parseFloatOr(params[17], burstAlpha, initialize);
        burstCooldown = 0;
    }

    @Override
    public final void onUpdate(ParallaxState state, SolarState solar) {
        if (!WallpaperConfig.glowEnabled) return;
        if (solar.sunProgress < 0.0f) return;
        if (particles.size > 0) return;
        if (burstCooldown < 0) {
            // The magnitude is drawn between burstAngle and burstSpeed and its sign is flipped
            // half the time. Every particle in this burst receives the same value.
            float emitAngle = WallpaperUtils.randomRange(burstAngle, burstSpeed);
            if (com.badlogic.gdx.math.MathUtils.randomBoolean()) emitAngle = -emitAngle;
            // Truncation gives 1 for draws below 2 and 6 for draws of 6 or more. Counts 2 to 5 are
            // therefore the common outcomes, and 1 and 6 are rare.
            int count = (int) WallpaperUtils.randomRange(1.9f, 6.1f);

            for (int p = 0; p < count; ++p)
                emitAt(state, solar, p, emitAngle, 1);
            // With burstTimer 10 and burstTimeScale 1.5, the next wait falls between about 6.67
            // and 15.
            burstCooldown = burstTimer * WallpaperUtils.randomRange(1 / burstTimeScale, burstTimeScale);
            return;
        }

        burstCooldown -= state.getDurationSeconds();
    }


}
