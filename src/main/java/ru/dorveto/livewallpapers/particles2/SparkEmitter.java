/*
 * Drives a precipitation-dependent spray of SwayParticle objects. update animates the particles,
 * eases swirl toward a wave value from the camera offset, and sets intensity and particleLimit.
 * When too many particles are pending and the screen is not touched, it marks one unsettled
 * particle as settled each frame. onUpdate emits across the screen through fractional
 * accumulators, plus extra particles at the touch point while touching, and then clears pending.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.particles.WaveField;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

public final class SparkEmitter
        extends ParticleEffect {

    /**
     * Cleared at the end of every onUpdate. update compares it against half of intensity ×
     * particleLimit.
     */
    int pending;
    private float burstRate = 120.0f;
    float intensity;
    int burstCount = 24;
    int sparkLevels = 2;
    float minSize = 6.0f;
    float damping = 0.9f;
    float maxSize = 8.0f;
    float spread = 0.5f;
    float lifetime = 18.0f;
    float fadeRate = 6.0f;
    /**
     * Recomputed each update from the camera-to-image width ratio.
     */
    int particleLimit;
    float gravity = 1.5f;
    /**
     * Carry the fractional part of the screen-wide (phaseX) and touch (phaseY) emission counts
     * between frames.
     */
    private float phaseX = 0.0f;
    private float phaseY = 0.0f;
    private float swayRange = 50.0f;
    float swirl;

    public SparkEmitter(String[] imageNames, BlendTile sprite) {
        super(imageNames, sprite);

        particles = new com.badlogic.gdx.utils.Array();
        pool = new SparkPool(this);
        swirl = 0.0f;
        // The field initialisers ran after super() had read the columns, so they are read again.
        params = imageNames;
        reset(true);
        params = null;
    }

    @Override
    public final void update(ParallaxState state, SolarState solar) {

        // анимируем все частицы
        super.update(state, solar);

        // обновляем наклон на основе движения камеры
        float computedDrift = swayRange * WaveField.getWaveValue(state.revertOffsetX(0.0f, 1.0f));
        // Swirl moves toward its target in steps bounded by 50.
        swirl = WallpaperUtils.stepToward(swirl, computedDrift, 50.0f);

        // предел частиц в зависимости от ширины камеры
        particleLimit = (int) ((float) (400 * WallpaperConfig.cameraWidth) / WallpaperConfig.imageWidth);

        // определяем, генерировать ли
        if (solar.condition == SolarState.kindFalling && solar.precipitation > 0.0f) {
            intensity = WallpaperUtils.clamp(solar.precipitation, 0.1f, 1.5f);
        } else if (solar.condition == SolarState.kindSteady && solar.precipitation > 0.0f) {
            intensity = WallpaperUtils.clamp(solar.precipitation / 2, 0.1f, 1.5f);
        } else {
            intensity = 0.0f;
        }

        // при избытке частиц помечаем одну из ещё не помеченных
        if (!state.isActive() && state.getRate() != 0.0f && intensity * particleLimit < pending * 0.5) {
            for (int i = 0; i < particles.size; i++) {
                if (!((SwayParticle) particles.get(i)).settled) {
                    ((SwayParticle) particles.get(i)).settled = true;
                    break;
                }
            }
        }
    }

    @Override
    public final void reset(boolean isNew) {
        super.reset(isNew);

        // помечаем все текущие частицы
        if (particles != null) {
            // A reset marks every live particle settled, so particles made under the old
            // parameters wind down.
            for (int i = 0; i < particles.size; i++) {
                ((SwayParticle) particles.get(i)).settled = true;
            }
        }

        // читаем параметры
        burstRate = WallpaperUtils.parseFloatOr(params[8], burstRate, isNew);
        damping = WallpaperUtils.parseFloatOr(params[9], damping, isNew);
        minSize = WallpaperUtils.parseFloatOr(params[10], minSize, isNew);
        maxSize = WallpaperUtils.parseFloatOr(params[11], maxSize, isNew);
        spread = WallpaperUtils.parseFloatOr(params[12], spread, isNew);
        lifetime = WallpaperUtils.parseFloatOr(params[13], lifetime, isNew);
        fadeRate = WallpaperUtils.parseFloatOr(params[14], fadeRate, isNew);
        gravity = WallpaperUtils.parseFloatOr(params[15], gravity, isNew);
        swayRange = WallpaperUtils.parseFloatOr(params[16], swayRange, isNew);
        // Count columns are truncated to int; column 17 is not read.
        sparkLevels = (int) WallpaperUtils.parseFloatOr(params[18], sparkLevels, isNew);
        burstCount = (int) WallpaperUtils.parseFloatOr(params[19], burstCount, isNew);
        swirl = 0.0f;
    }

    @Override
    public final void onUpdate(ParallaxState state, SolarState solar) {

        // generation
        if (intensity > 0.0f) {
            // get the number of particles to make
            phaseX += state.getDurationSeconds() * burstRate * intensity * WallpaperConfig.cameraWidth / WallpaperConfig.imageWidth;
            // Example: 1/60 s × burstRate 120 × intensity 1 × width ratio 0.5 adds 1.0, so one
            // particle is emitted per frame. The fraction is kept below.
            if (phaseX >= 1.0f) {
                emit(state, solar, (int) phaseX);
            }
            phaseX -= (int) phaseX;

            // if we're touching the screen, spawn some more particles at the point
            if (state.isActive()) {
                // Touch emission is not scaled by camera width. Its rate runs through
                // WallpaperUtils.lerp from 0.5 to 1 by intensity and is multiplied by burstRate.
                phaseY += state.getDurationSeconds() * WallpaperUtils.lerp(0.5f, 1.0f, intensity) * burstRate;
                if (phaseY >= 1.0f) {
                    emitAt(state, solar, state.getTouchPoint().x, state.getTouchPoint().y, (int) phaseY);
                }
                phaseY -= (int) phaseY;
            }
        }

        // clear active
        pending = 0;
    }
}
