/*
 * A particle owned by a SparkEmitter that moves across the camera at a random speed, wobbles in x
 * and y on sine curves, and fades in and out. start seeds it at a random spot in the field, or at
 * drift -speedScale when the emitter's pending count is high. setPosition seeds it from a given
 * point, with a speed range narrowed by that point's y. Both derive depth from speedScale and then
 * call reset to draw the wobble. Only particles seeded by start wrap horizontally and add to
 * emitter.pending. isAlive retires a particle that leaves the vertical range or has settled and
 * faded out.
 */
package ru.dorveto.livewallpapers.particles2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.StaticTile;
import ru.dorveto.livewallpapers.particles3.Particle;

final class SwayParticle extends Particle {

    private float phase, drift;
    private boolean firstFrame;
    private float speedScale;
    private float elapsed;
    private float swayScale, swayPhase, swayDecay;
    private float swayAmplitude, swayFrequency;
    public boolean settled;
    private float opacity;
    private SparkEmitter emitter;

    public SwayParticle(SparkEmitter emitterRef, String[] frames, int minSize, int maxSize, float startOpacity) {
        super(frames, 0, 0, startOpacity);
        emitter = emitterRef;
    }

    /**
     * Both callers pass speedScale, which scales the vertical rate and the horizontal wobble and
     * also sets the model size. Each value is drawn within 30 percent of an emitter setting. For
     * example, lifetime 2 with speedScale 3 gives a swayScale between 5.2 and 8.8.
     */
    private void reset(float existingOpacity) {
        this.baseX = phase;
        this.baseY = drift;
        this.swayScale = WallpaperUtils.randomRange(
                emitter.lifetime * 0.7f, emitter.lifetime * 1.3f) * existingOpacity + 1;
        this.swayPhase = WallpaperUtils.randomRange(
                emitter.gravity * 0.7f, emitter.gravity * 1.3f);
        this.swayDecay = WallpaperUtils.randomRange(
                emitter.fadeRate * 0.7f, emitter.fadeRate * 1.3f);
        // signum turns the first draw into a random sign of -1 or 1.
        this.swayAmplitude = (float) Math.signum(WallpaperUtils.randomRange(-1, 1))*
                WallpaperUtils.randomRange(
                emitter.maxSize * 0.7f, emitter.maxSize * 1.3f) * existingOpacity;
        this.swayFrequency = WallpaperUtils.randomRange(
                emitter.spread * 0.7f, emitter.spread * 1.3f);
        elapsed = 0;
        settled = false;
        // The opacity field is applied here, so callers set it before calling reset.
        model.setOpacity(opacity);
        model.setSize(existingOpacity, existingOpacity);
        model.setRotation(WallpaperUtils.randomRange(0, 360));
    }

    @Override
    public final void setPosition(ParallaxState parallax, SolarState solar, float startX, float startY) {
        // The second bound varies with startY. It equals sparkLevels at startY = 0.16 ×
        // viewportWidth and the inner mapped value at startY = 0. Drawing the reciprocal and
        // inverting it keeps the result between the two bounds. For example, burstCount 4 and a
        // bound of 2 give 1/random(0.25, 0.5), which is between 2 and 4.
        this.speedScale = 1 / WallpaperUtils.randomRange(
                1 / (float) emitter.burstCount,
                1 / WallpaperUtils.mapRange(emitter.sparkLevels, WallpaperUtils.mapRange(emitter.sparkLevels, (float) emitter.burstCount, 1, emitter.damping, emitter.minSize), startY, WallpaperConfig.viewportWidth * 0.16f, 0));
        // The same mapping as in start converts speed into depth: speedScale from sparkLevels to
        // burstCount becomes depth from damping to minSize.
        this.depth = WallpaperUtils.mapRange(emitter.damping, emitter.minSize, speedScale, emitter.sparkLevels, emitter.burstCount);
        // phase and drift are the base coordinates of the start point at that depth, and
        // postUpdate advances both of them.
        this.phase = parallax.revertOffsetX(startX, this.depth);
        this.drift = parallax.computeBaseY(startY, this.depth);
        this.opacity = 1;
        this.firstFrame = true;
        this.reset(speedScale);
        // The particle stays hidden until applyDefinition sets visibility from the model.
        visible = false;
    }

    @Override
    public final void applyDefinition(ParallaxState parallax, SolarState style, BlendTile frame) {
        visible = model.update(style, parallax);
        ((StaticTile) model).setColor(emitter.color);
    }

    @Override
    public final boolean isAlive() {
        if (baseY > WallpaperConfig.viewportWidth + WallpaperConfig.zoomTarget || (baseY < -WallpaperConfig.viewportWidth) || (settled && opacity <= 0.01)) {
            return false;
        }
        return true;
    }

    @Override
    public final void postUpdate(ParallaxState state, SolarState solar) {
        elapsed += state.getDurationSeconds();
        phase += state.getDurationSeconds() * emitter.swirl * speedScale;
        // Vertical drift runs at a tenth of the horizontal rate. swayScale then adds a steady
        // climb per second, with a sine wobble on top.
        drift += state.getDurationSeconds() * emitter.swirl / 10 * speedScale;
        baseY = drift + (swayDecay * com.badlogic.gdx.math.MathUtils.sin(swayPhase * elapsed) + swayScale * elapsed);
        baseX = phase + swayAmplitude * com.badlogic.gdx.math.MathUtils.sin(elapsed * swayFrequency);
        screenX = state.computeOffsetX(baseX, depth);
        // wrap horizontally around the camera width
        if (!firstFrame && screenX < -speedScale) {
            baseX = baseX + (float) WallpaperConfig.cameraWidth;
            phase = phase + (float) WallpaperConfig.cameraWidth;
            screenX+= (float) WallpaperConfig.cameraWidth;
        }
        if (!firstFrame && screenX > WallpaperConfig.cameraWidth) {
            baseX = baseX - (float) WallpaperConfig.cameraWidth;
            phase = phase - (float) WallpaperConfig.cameraWidth;
            screenX-= (float) WallpaperConfig.cameraWidth;
        }
        // fade in until fully opaque, fade out once settled
        if (!settled && opacity != 1) {
            // Starting from 0.01, opacity reaches 1 after 20 frames, since 1.01 is clamped to 1.
            opacity+= 0.05f;
            opacity = opacity > 1 ? 1 : opacity;
            model.setOpacity(opacity);
        } else if (settled) {
            // Once settled, opacity falls by 0.05 per frame with no clamp, and isAlive retires the
            // particle at 0.01 or below.
            opacity = (float) (opacity - 0.05);
            model.setOpacity(opacity);
        }
        if (!firstFrame) {
            // Each started particle adds one to emitter.pending every frame. start compares that
            // count against particleLimit × intensity × 0.7.
            emitter.pending++;
        }
        screenY = state.computeOffsetY(baseY, depth, speedScale);
        model.setPosition(screenX, screenY);
    }

    @Override
    public final void start(ParallaxState parallax, SolarState style) {
        this.speedScale = 1 / WallpaperUtils.randomRange(
                1 / (float) emitter.burstCount,
                1 / (float) emitter.sparkLevels);
        this.depth = WallpaperUtils.mapRange(emitter.damping, emitter.minSize, speedScale, emitter.sparkLevels, emitter.burstCount);
        this.phase = parallax.revertOffsetX(WallpaperUtils.randomRange(-speedScale, WallpaperConfig.cameraWidth), depth);
        // Above the threshold, a new particle begins at drift -speedScale and fully opaque.
        // Otherwise it is placed at a random y in view and fades in from 0.01.
        if (emitter.pending > emitter.particleLimit * emitter.intensity * 0.7f) {
            this.drift = -speedScale;
            this.opacity = 1;
        } else {
            this.drift = WallpaperUtils.randomRange(-speedScale, WallpaperConfig.viewportWidth);
            this.opacity = 0.01f;
        }
        this.firstFrame = false;
        this.reset(speedScale);
    }
}
