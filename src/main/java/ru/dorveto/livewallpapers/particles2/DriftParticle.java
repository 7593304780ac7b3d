package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.StaticTile;
import ru.dorveto.livewallpapers.particles3.Particle;

final class DriftParticle
        extends Particle {

    private float fade;
    private float size;
    private float fallSpeed;
    private float period;
    private long elapsedTime;

    private boolean released;

    private ParticleEmitter emitter;

    public DriftParticle(ParticleEmitter owner, String[] imageNames, int xOffset, int yOffset, float timeSpan) {

        super(imageNames, 0, 0, timeSpan);

        emitter = owner;
    }

    /**
     * The model must be a StaticTile, otherwise the cast throws.
     */
    @Override
    public final void applyDefinition(ParallaxState state, SolarState solar, BlendTile sprite) {

        // обновляем фоновые данные
        visible = model.update(solar, state);

        // передаём спрайт эмиттера отображению частицы
        ((StaticTile) model).setColor(emitter.color);
    }

    /**
     * A released particle shrinks 0.01 per postUpdate and, below size 3, fades 0.01 per call. From
     * size 4, fading starts after 100 calls and fade reaches 0 after 100 more, at a size of about
     * 2.
     */
    @Override
    public final boolean isAlive() {
        // жива, пока не ушла за экран, видима и не уменьшилась до конца
        return (baseY <= WallpaperConfig.viewportWidth && fade > 0.0f && size > 1.0f);
    }

    /**
     * The position is chosen in start, so the coordinates passed here are ignored.
     */
    @Override
    public final void setPosition(ParallaxState state, SolarState solar, float x, float y) {
    }

    @Override
    public final void start(ParallaxState state, SolarState solar) {

        // задаем размер частицы
        size = 1.0f / WallpaperUtils.randomRange(1.0f / ParticleEmitter.maxSize, 1.0f / ParticleEmitter.minSize);

        // выбираем случайную позицию
        // The left bound is minus the size, so a particle can start partly off the left edge.
        baseX = WallpaperUtils.randomRange(-size, WallpaperConfig.cameraWidth);
        baseY = WallpaperUtils.randomRange(0.0f, WallpaperConfig.viewportWidth);

        // случайная скорость падения
        fallSpeed = 15.0f + WallpaperUtils.randomRange(0.0f, 15.0f);

        // период покачивания и начальная фаза
        period = WallpaperUtils.randomRange(2000.0f, 7000.0f);
        // A random starting phase spreads the particles out. It also shortens the 7000 ms
        // auto-release: starting at 5000 means release after about 2000 ms.
        elapsedTime = (long) WallpaperUtils.randomRange(0.0f, period);

        // устанавливаем размер частицы
        model.setSize(size, size);

        // частица ещё не отпущена
        released = false;

        // полная непрозрачность
        fade = 1.0f;
        model.setOpacity(fade);
    }

    /**
     * This takes effect on the next postUpdate, when shrinking and fading begin.
     */
    public final void release() {
        released = true;
    }

    @Override
    public final void postUpdate(ParallaxState state, SolarState solar) {

        // фаза покачивания
        elapsedTime += state.getDurationMillis();
        // The phase wraps every period milliseconds into 0..2π.
        float angle = elapsedTime % period * (float) Math.PI * 2 / period;
        float orbitOffset = WallpaperUtils.clamp01(com.badlogic.gdx.math.MathUtils.sin(angle));
        // When the clamped value is zero the particle does not move this call. Positive values get
        // a ripple a fifth their size at ten times the phase.
        if (orbitOffset > 0.0f) {
            orbitOffset += (orbitOffset / 5) * com.badlogic.gdx.math.MathUtils.sin(10 * angle);
        }

        // вычисляем новое положение
        baseY += state.getDurationSeconds() * fallSpeed * (emitter.level + 1) * orbitOffset;
        // Sideways speed also scales with emitter.drift, so with zero drift the particle moves
        // straight down.
        baseX += state.getDurationSeconds() * fallSpeed * (1 + emitter.level) * orbitOffset * emitter.drift;

        // если еще не завершено падение
        if (!released) {
            // отпускаем частицу по истечении 7 секунд
            if (elapsedTime > 7000) {
                released = true;
            }
        }

        // если частица освобождается
        if (released) {
            // уменьшаем размер
            size -= 0.010f;

            // размер и затухание
            if (size > 0.0f) {
                model.setSize(size, size);

                baseX += 0.005f;
                baseY += 0.005f;

                // маленькую частицу постепенно гасим
                if (size < 3.0f) {
                    // These steps are per call and not scaled by frame time, so shrinking and
                    // fading speed follow the frame rate.
                    fade -= 0.010f;
                    model.setOpacity(fade);
                }
            }
        }

        // обновляем положение на экране
        model.setPosition(baseX, WallpaperConfig.viewportWidth - size - baseY);
    }
}
