/*
 * Each frame, update eases the sprite's opacity toward the product of three mapped solar factors
 * and hides the sprite once the eased value is zero or less. postUpdate then places a visible
 * sprite from parallax offsets, pushed away from the centre that RotatingSprite publishes, and
 * centres the model on that point. applyConfig reads four floats from config slots 7 to 10, and
 * postUpdate and depth both use the values it stores.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * A sprite element whose opacity eases toward a value derived from the
 * solar state and whose position is pushed away from the anchor point
 * by a configurable factor.
 */
public final class InertialSprite extends Element {

    private float stiffnessX;
    private float stiffnessY;
    private float amplitude;
    private float dampingFactor;
    private float smoothedScale = 0;
    private float previousValue = 0;

    public InertialSprite(String[] config, Tile model) {
        super(config, model);
    }

    @Override
    public final void update(ParallaxState state, SolarState solar) {
        float delta = Math.abs(previousValue - state.getShift());
        boolean moving = WallpaperConfig.debugMode;

        // Fog at 0 maps to 1 and fog at 0.1 maps to 0, so more fog lowers this factor.
        float sunAlpha = WallpaperUtils.mapRange(1, 0,
                solar.fog, 0, 0.1f) * 1;
        // With fog 0.05, sunProgress 5 and cloudCover 0.07, the three factors are 0.5, 0.5 and 1,
        // so the target is 0.25.
        float revealAlt = WallpaperUtils.mapRange(0, 1,
                solar.sunProgress, 3, 7);
        float cloudAlpha = WallpaperUtils.mapRange(1, 0,
                solar.cloudCover, 0.07f, 0.14f);

        float target = sunAlpha * revealAlt * cloudAlpha;
        // The third argument of stepToward sets how fast smoothedScale moves toward target, so
        // opacity changes gradually rather than jumping.
        smoothedScale = WallpaperUtils.stepToward(smoothedScale, target,
                moving ? 10f : 10f);

        previousValue = state.getShift();

        // Only a positive eased value runs the base update and sets opacity. At zero or below, the
        // base update is skipped for that frame and the sprite is hidden, which also stops
        // postUpdate from moving it.
        if (smoothedScale > 0) {
            super.update(state, solar);
            model.setOpacity(smoothedScale);
        } else {
            visible = false;
        }
    }

    @Override
    public final void applyConfig(boolean initial) {
        super.applyConfig(initial);
        stiffnessX = WallpaperUtils.parseFloatOr(config[7], stiffnessX, initial);
        stiffnessY = WallpaperUtils.parseFloatOr(config[8], stiffnessY, initial);
        amplitude = WallpaperUtils.parseFloatOr(config[9], amplitude, initial);
        dampingFactor = WallpaperUtils.parseFloatOr(config[10], dampingFactor, initial);
        // Recomputed on every config apply from the anchor at that moment. For example, amplitude
        // 10, a sun depth of 4 and dampingFactor 0.5 give 10 + 6 * 0.5 = 13.
        depth = amplitude + (amplitude - RotatingSprite.baseline) * dampingFactor;
    }

    @Override
    public final void postUpdate(ParallaxState state, SolarState solar) {
        if (visible) {
            // stiffnessX and stiffnessY go in as base coordinates and amplitude as the parallax
            // depth, the same argument order OrbitParticle uses for startX, startY and depth.
            screenX = state.computeOffsetX(stiffnessX, amplitude);
            screenY = state.computeOffsetY(stiffnessY, amplitude, 0);

            // With dampingFactor 0.5 and the anchor at (100, 100), a point at (140, 100) becomes
            // (160, 100).
            float anchorX = RotatingSprite.centerX;
            float anchorY = RotatingSprite.centerY;

            // push the position away from the anchor point
            screenX += (screenX - anchorX) * dampingFactor;
            screenY += (screenY - anchorY) * dampingFactor;

            // Half the model's width and height are subtracted, so the computed point lies at the
            // middle of the model rather than at the position passed to setPosition.
            screenX -= model.getWidth() / 2;
            screenY -= model.getHeight() / 2;

            model.setPosition(screenX, screenY);
        }
    }
}
