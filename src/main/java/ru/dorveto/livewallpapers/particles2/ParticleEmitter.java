/*
 * Drives a weather-dependent stream of DriftParticle objects. update animates the existing
 * particles and eases the horizontal drift toward a value from WaveField and the camera offset. It
 * also turns SolarState precipitation into an emission level, and releases every particle on the
 * frame that level drops to zero. onUpdate turns that level into whole particle counts through a
 * fractional accumulator. reset reloads the shared size, rate and wobble settings from the column
 * array.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.particles.WaveField;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

public final class ParticleEmitter
        extends ParticleEffect {

    /**
     * Static, so a reset on any emitter changes the sizes used by every DriftParticle.
     */
    static float maxSize = 15.0f;
    static float minSize = 4.0f;

    private static float pulseRate = 4.0f;
    private static float wobbleAmount = 3.0f;

    private float previousLevel;
    /**
     * Read by DriftParticle to scale its fall speed, so speed goes up with precipitation.
     */
    float level;
    float drift;
    private float accumulator = 0.0f;

    public ParticleEmitter(String[] imageNames, BlendTile sprite) {
        super(imageNames, sprite);

        particles = new com.badlogic.gdx.utils.Array();
        pool = new ParticlePool(this);
    }

    @Override
    public final void update(ParallaxState state, SolarState solar) {

        // если отключено, ничего не делаем
        if (!WallpaperConfig.particlesEnabled) {
            visible = false;
            return;
        }

        // анимируем все частицы
        super.update(state, solar);

        // обновляем наклон на основе движения камеры
        float computedDrift = wobbleAmount * WaveField.getWaveValue(state.revertOffsetX(0.0f, 1.0f));
        // Eases toward the target in steps bounded by 30 rather than jumping, so a fast camera
        // swipe tilts the particles gradually.
        drift = WallpaperUtils.stepToward(drift, computedDrift, 30.0f);

        // обеспечиваем переходные условия
        previousLevel = level;

        // определяем, должны ли мы создавать частицы
        if (solar.condition == SolarState.kindRising && solar.precipitation > 0.0f) {
            level = WallpaperUtils.clamp(solar.precipitation, 0.1f, 1.5f);
        } else if (solar.condition == SolarState.kindSteady && solar.precipitation > 0.0f) {
            level = WallpaperUtils.clamp(solar.precipitation / 2, 0.1f, 1.5f);
        } else {
            level = 0.0f;
        }

        // запускаем затухание частиц, когда уровень падает до нуля
        if (previousLevel > 0.0f && level == 0.0f) {
            for (int i = 0; i < particles.size; i++) {
                ((DriftParticle) particles.get(i)).release();
            }
        }
    }

    @Override
    public final void reset(boolean isNew) {
        super.reset(isNew);
        // Indexes 8, 13, 18 and 19 of the column array; the current values act as fallbacks.
        pulseRate = WallpaperUtils.parseFloatOr(params[8], pulseRate, isNew);
        wobbleAmount = WallpaperUtils.parseFloatOr(params[13], wobbleAmount, isNew);
        minSize = WallpaperUtils.parseFloatOr(params[18], minSize, isNew);
        maxSize = WallpaperUtils.parseFloatOr(params[19], maxSize, isNew);
        drift = 0.0f;
    }

    @Override
    public final void onUpdate(ParallaxState state, SolarState solar) {

        // выходим, если в настоящее время не генерируем
        if (level <= 0.0f) {
            return;
        }

        // получаем количество необходимых для создания частиц
        accumulator += state.getDurationSeconds() * pulseRate * level * WallpaperConfig.cameraWidth / WallpaperConfig.imageWidth;
        // Example: 0.05 s × pulseRate 4 × level 1 × width ratio 1 adds 0.2 per frame, so one
        // particle appears every fifth frame. The fraction is kept by the subtraction below, so
        // 1.3 emits 1 and leaves 0.3.
        if (accumulator >= 1.0f) {
            emit(state, solar, (int) accumulator);
        }
        accumulator -= (int) accumulator;
    }
}
