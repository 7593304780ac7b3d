/*
 * A particle owned by a RingEmitter that never reports itself dead. It sits at a random parallax
 * depth, turns slowly, and pulses in size along a sine wave with a random phase and period. start
 * picks a base point outside the saved layer rectangle, and setPosition uses a given point. Both
 * then call randomize, which draws depth, timing and spin and records the base as startX/startY,
 * the coordinates RingEmitter checks for spacing. While the emitter has a touch target, postUpdate
 * can advance the phase so that particles near it swell.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.particles.ParallaxLayer;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.Particle;

final class OrbitParticle extends Particle {

    float startX, startY;
    private float phase, period, sine;
    private float angularSpeed, angle;

    private RingEmitter emitter;

    public OrbitParticle(RingEmitter emitterRef, String[] frames, int size, int variance, float duration) {
        super(frames, 0, 0, duration);
        emitter = emitterRef;
    }

    private void randomize() {
        // Depth is drawn between the emitter's ringMinSpeed and ringMaxSpeed.
        depth = WallpaperUtils.randomRange(emitter.ringMinSpeed, emitter.ringMaxSpeed);
        phase = WallpaperUtils.randomInt(0, 5000);
        // Phase and period are in the units of getDurationMillis, which postUpdate adds to phase
        // every frame.
        period = WallpaperUtils.randomRange(5000, 10000);
        startX = baseX;
        startY = baseY;
        // Spin is up to 7 units per second in either direction, starting from an angle between 0
        // and 180.
        angularSpeed = WallpaperUtils.randomRange(-7, 7);
        angle = WallpaperUtils.randomRange(0, 180);
    }

    @Override
    public final void setPosition(ParallaxState parallax, SolarState style, float startX, float startY) {
        this.baseX = startX;
        this.baseY = startY;
        randomize();
    }

    @Override
    public final void applyDefinition(ParallaxState parallax, SolarState style, BlendTile particleFrame) {
        visible = model.update(style, parallax);
    }

    @Override
    public final boolean isAlive() {
        return true;
    }

    @Override
    public final void postUpdate(ParallaxState state, SolarState solar) {
        phase += state.getDurationMillis();
        // Wrapping by period keeps the sine argument between 0 and 2 pi.
        phase %= period;
        model.setOpacity(emitter.opacity);
        angle += angularSpeed * state.getDurationSeconds();
        model.setRotation(angle);
        sine = com.badlogic.gdx.math.MathUtils.sin(phase * 6.2831855f / period);
        screenX = state.computeOffsetX(startX, depth);
        screenY = state.computeOffsetY(startY, depth, 0);
        if (emitter.target != null) {
            // near the touch point, move the phase forward so the particle grows
            float closenessThreshold = WallpaperUtils.distanceFalloff(emitter.target.x, emitter.target.y, screenX, screenY, emitter.targetRadius) * 2 - 1;
            if (closenessThreshold > sine) {
                // This sets the phase so that the sine equals the threshold. For a threshold of
                // 0.5 and a period of 6000, asin gives pi/6 and the phase becomes 500.
                phase = (float) (period * Math.asin(closenessThreshold) / 6.2831854820251465);
                sine = com.badlogic.gdx.math.MathUtils.sin(6.2831855f * phase / period);
            }
        }
        // The sine from -1 to 1 is mapped onto spawnMin to spawnMax, with a floor of 1. With
        // spawnMin 4, spawnMax 12 and sine 0.5, the size is 10.
        float scale = Math.max(1, WallpaperUtils.mapRange(emitter.spawnMin, emitter.spawnMax, sine, -1, 1));
        model.setSize(scale, scale);
        // Half the size is subtracted so the particle stays centred on its offset point as it
        // grows.
        screenX -= scale / 2;
        screenY -= scale / 2;
        model.setPosition(screenX, screenY);
    }

    @Override
    public final void start(ParallaxState state, SolarState solar) {
        // Draws repeat until the point falls outside the saved layer rectangle.
        do {
            baseX = WallpaperUtils.randomRange(emitter.ringMinSize, emitter.ringMaxSize);
            baseY = WallpaperUtils.randomRange(emitter.ringMinAngle, emitter.spawnRange);
        } while (WallpaperUtils.insideRect(ParallaxLayer.savedX, ParallaxLayer.savedX + ParallaxLayer.savedWidth, ParallaxLayer.savedY, ParallaxLayer.savedY + ParallaxLayer.savedWidth, baseX, baseY));
        randomize();
    }

}
