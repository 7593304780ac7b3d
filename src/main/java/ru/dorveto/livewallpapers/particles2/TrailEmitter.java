/*
 * Runs PendulumPool particles only while shadows are enabled. render skips drawing entirely when
 * shadows are off, and onUpdate emits nothing. The first enabled onUpdate emits initialDelay (300)
 * particles at once and returns. Later frames build up three emissions per second in accumulator.
 * update refreshes scale from wind speed.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

/**
 * While shadows are enabled, emits an initial batch of particles and then
 * about three per second; drawing is wrapped in the batch's mask calls.
 */
public final class TrailEmitter extends ParticleEffect {

    float trailSpeed, trailDecay, scale;
    boolean started;
    private float accumulator;
    private int initialDelay;

    public TrailEmitter(String[] config, BlendTile frame) {
        super(config, frame);
        trailSpeed = 0.31f;
        trailDecay = 0.7f;
        started = false;
        scale = 0;
        accumulator = 0;
        initialDelay = 300;
        particles = new com.badlogic.gdx.utils.Array();
        pool = new PendulumPool(this);
    }

    @Override
    public final void render(ShaderBatch shadowMap) {
        if (WallpaperConfig.shadowsEnabled) {
            shadowMap.beginMask();
            super.render(shadowMap);
            shadowMap.endMask();
        }
    }

    @Override
    public final void update(ParallaxState state, SolarState solar) {
        super.update(state, solar);
        // scale is recomputed from windSpeed on every update.
        scale = WallpaperUtils.mapRange(0.8f, 1.7f, solar.windSpeed, 0, 20);
    }

    @Override
    public final void onUpdate(ParallaxState state, SolarState solar) {
        if (WallpaperConfig.shadowsEnabled) {
            if (!started) {
                emit(state, solar, initialDelay);
                started = true;
                return;
            }

            // A 0.4 s frame adds 1.2, so one particle is emitted and 0.2 is carried over.
            accumulator += state.getDurationSeconds() * 3;
            if (accumulator >= 1) {
                emit(state, solar, (int) accumulator);
            }
            // Only the whole part is removed, so fractions carry over and the rate averages three
            // per second.
            accumulator -= (int) (accumulator);
        }
    }


}
