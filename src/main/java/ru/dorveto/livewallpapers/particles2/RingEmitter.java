/*
 * Keeps a field of OrbitParticles topped up to spawnLimit, adding at most one per frame, and adds
 * more where the user touches. update stores the definition's effective alpha, which the particles
 * copy as their opacity. It exposes the touch point as target only while that alpha is positive,
 * and the particles read target and targetRadius to grow near the finger. reset reads the ring and
 * spawn settings from params slots 3 to 5, 8 to 11, 18 and 19.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.particles.ParallaxLayer;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

/**
 * Keeps up to a configured number of particles alive. While the screen is
 * touched inside the spawn band, about once a second it adds a particle at
 * the touch point unless another particle lies within 20 units or the
 * point falls inside the saved layer rectangle.
 */
public final class RingEmitter extends ParticleEffect {

    float ringMinSize, ringMaxSize, ringMinAngle, spawnRange, ringMinSpeed, ringMaxSpeed;
    com.badlogic.gdx.math.Vector2 target;
    float opacity;

    float targetRadius = 220;
    private int spawnLimit;
    float spawnMin, spawnMax;
    private long idleTime = 0;

    public RingEmitter(String[] config, BlendTile particleFrame) {
        super(config, particleFrame);
        particles = new com.badlogic.gdx.utils.Array();
        pool = new OrbitParticlePool(this);
    }

    @Override
    public final void update(ParallaxState parallax, SolarState style) {
        super.update(parallax, style);
        opacity = definition.getEffectiveAlpha();
        target = opacity > 0 ? parallax.getTouchPoint() : null;
    }

    @Override
    public final void reset(boolean initialize) {
        super.reset(initialize);
        spawnLimit = (int) WallpaperUtils.parseFloatOr(params[8], spawnLimit, initialize);
        ringMinSize = WallpaperUtils.parseFloatOr(params[3], ringMinSize, initialize);
        ringMinAngle = WallpaperUtils.parseFloatOr(params[4], ringMinAngle, initialize);
        ringMinSpeed = WallpaperUtils.parseFloatOr(params[5], ringMinSpeed, initialize);
        ringMaxSize = WallpaperUtils.parseFloatOr(params[9], ringMaxSize, initialize);
        spawnRange = WallpaperUtils.parseFloatOr(params[10], spawnRange, initialize);
        ringMaxSpeed = WallpaperUtils.parseFloatOr(params[11], ringMaxSpeed, initialize);
        spawnMin = WallpaperUtils.parseFloatOr(params[18], spawnMin, initialize);
        spawnMax = WallpaperUtils.parseFloatOr(params[19], spawnMax, initialize);
    }

    @Override
    public final void onUpdate(ParallaxState state, SolarState solar) {
        int particleCount = particles.size;
        boolean idle = true;

        if (particleCount < spawnLimit) {
            // Only one particle is requested per frame, so a field below spawnLimit fills
            // gradually.
            emit(state, solar, 1);
        }
        // Touch spawning needs fewer than 200 particles, an active state, and the touch y, offset
        // at depth ringMaxSpeed, below spawnRange. When these conditions fail, idleTime is
        // cleared, so the one-second wait restarts.
        if (particles.size < 200 && state.isActive() && state.computeOffsetY(state.getTouchPoint().y, ringMaxSpeed, 0) < spawnRange) {
            // With 16 ms frames, the check below runs on the 63rd frame, when 1008 first exceeds
            // 1000.
            idleTime += state.getDurationMillis();
            com.badlogic.gdx.math.Vector2 touchVector = state.getTouchPoint();
            // The touch is turned back into base coordinates at depth ringMaxSpeed, the same space
            // in which particles store startX and startY.
            float baseX = state.revertOffsetX(touchVector.x, ringMaxSpeed);
            float baseY = state.computeBaseY(touchVector.y, ringMaxSpeed);
            if (idleTime > 1000) {
                for (int p = 0; p < particles.size; ++p) {
                    // Here idle means that no existing particle starts within 20 units of the
                    // touch. The first close one clears it and ends the scan.
                    if (WallpaperUtils.distance2D(((OrbitParticle) (particles.get(p))).startX, ((OrbitParticle) (particles.get(p))).startY, baseX, baseY) < 20) {
                        idle = false;
                        break;
                    }
                }
                if (idle && !WallpaperUtils.insideRect(ParallaxLayer.savedX, ParallaxLayer.savedX+ParallaxLayer.savedWidth, ParallaxLayer.savedY, ParallaxLayer.savedY+ParallaxLayer.savedWidth, baseX, baseY)) {
                    emitAt(state, solar, baseX, baseY, 1);
                }
                // idleTime is cleared whether or not a particle was added, so the next attempt
                // comes after more than another second.
                idleTime = 0;
            }
        } else {
            idleTime = 0;
        }
    }

}
