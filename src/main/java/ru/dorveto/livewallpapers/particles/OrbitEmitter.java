/*
 * Builds a swaying element from config slots 7 to 12. Unless orbit mode is on, it keeps an
 * OrbitRange ticker whose time drives a cosine oscillation. Each onUpdate eases an offset toward
 * the wave field value at the element's horizontal centre and adds the oscillation. It then
 * rewrites the two top vertices of the first sprite (array indices 5 and 6 for the top-left x and
 * y, 10 and 11 for the top-right) so the top edge swings about the bottom centre, and copies those
 * values to the other sprites. setOrbit creates, restarts or drops the ticker, which switches all
 * of this on or off.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.render.TintedSprite;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * Element whose sprites sway: an oscillation driven by a ticker is added
 * to an offset that eases toward the wave field, and the top vertices of
 * every sprite are rotated by the resulting angle. With orbit mode set
 * the ticker is dropped and the sprites stay still.
 */
public class OrbitEmitter extends Element {

    protected float swayAngle;
    private float orbitRadius;
    private float speedMultiplier;
    private float baseOffsetX, baseOffsetY;
    private float swayAmount;
    private float swayLimit;
    private float smoothedOffset;
    private float swayRadius;
    private Ticker range;
    private float[] vertices;
    private float angle;
    protected boolean enabled = true;
    private boolean justReset = false;
    private boolean orbit;

    public OrbitEmitter(String[] config, Tile model, boolean isOrbit) {
        super(config, model);
        this.orbit = isOrbit;
    }

    @Override
    public void applyConfig(boolean initial) {
        super.applyConfig(initial);
        orbitRadius = WallpaperUtils.parseFloatOr(config[7], orbitRadius, initial);
        // Slot 8 is a percentage that is always parsed with 0 as the fallback, so 20 gives 1.2 and
        // a missing value gives 1.
        speedMultiplier = 1 + WallpaperUtils.parseFloatOr(config[8], 0, true) / 100;
        baseOffsetX = WallpaperUtils.parseFloatOr(config[9], baseOffsetX, initial);
        // Like speedMultiplier, this is 1 plus a percentage. It becomes the range argument of the
        // ticker, while baseOffsetX becomes its speed.
        baseOffsetY = 1 + WallpaperUtils.parseFloatOr(config[10], 0, true) / 100;
        swayAmount = WallpaperUtils.parseFloatOr(config[11], swayAmount, initial);
        swayLimit = WallpaperUtils.parseFloatOr(config[12], swayLimit, initial);

        // Resetting the eased offset makes the wave sway build up again from rest after each
        // apply.
        smoothedOffset = 0;

        // With speedMultiplier 1.2, a radius of 10 is redrawn anywhere between about 8.33 and 12.
        // This happens on the initial apply, or when containsEditable reports slot 7 or 8.
        if (initial || WallpaperUtils.containsEditable(config[7]) || WallpaperUtils.containsEditable(config[8]))
            orbitRadius = WallpaperUtils.randomRange(orbitRadius / speedMultiplier, orbitRadius * speedMultiplier);

        // On a reapply, the next onUpdate forces swayAngle to 0 for one frame.
        if (!initial) justReset = true;

        // Passing the current mode rebuilds or restarts the ticker with the speed and range just
        // parsed.
        setOrbit(orbit);
    }

    /**
     * Copies only the four top-vertex coordinates into every sprite, leaving the bottom vertices
     * and the colour and texture entries alone. offsets needs at least 12 entries.
     */
    public final void applyOffsets(float[] offsets) {
        com.badlogic.gdx.utils.Array sprites = model.getSprites();
        for (int p = 0; p < sprites.size; ++p) {
            float[] vertices = ((TintedSprite) sprites.get(p)).getVertices();
            vertices[5] = offsets[5];
            vertices[10] = offsets[10];
            vertices[6] = offsets[6];
            vertices[11] = offsets[11];
        }
    }

    /**
     * Returns the first sprite's vertex array as it was at the last rotation. It stays null until
     * onUpdate has rotated at least one sprite.
     */
    public final float[] getVertices() {
        return vertices;
    }

    public final float getAngle() {
        return angle;
    }

    @Override
    public final void onUpdate(ParallaxState state, SolarState solar) {
        // In orbit mode there is no ticker, so nothing here runs, and angle and vertices keep
        // their last values.
        if (range != null) {
            float time = range.advance(state.getDurationSeconds());
            smoothedOffset = WallpaperUtils.stepToward(smoothedOffset,
                    swayAmount * WaveField.getWaveValue(baseX + model.getWidth() / 2), swayLimit);
            // The ticker time counts in whole cycles. Time 0 gives the full orbitRadius, and time
            // 0.25 gives cos(pi/2) = 0.
            swayRadius = orbitRadius * com.badlogic.gdx.math.MathUtils.cos(time * 6.2831855f);
            // swayAngle is the eased wave offset plus the oscillation, and it becomes the rotation
            // angle below.
            swayAngle = smoothedOffset + swayRadius;
            if (justReset) {
                swayAngle = 0;
                justReset = false;
            }

            // Vertices are rewritten while enabled is set. When waves are globally off, they are
            // rewritten regardless of enabled.
            if (enabled || !WallpaperConfig.wavesEnabled) {
                angle = swayAngle;
                com.badlogic.gdx.utils.Array sprites = model.getSprites();
                if (sprites.size > 0) {
                    TintedSprite sub = (TintedSprite) sprites.get(0);
                    // oX is the sprite height and oY is half its width, which are the offsets from
                    // the bottom-centre pivot to the top corners.
                    float oX = sub.getHeight();
                    float oY = sub.getWidth() / 2;
                    vertices = sub.getVertices();
                    // rotate the two top vertices of the first sprite, then copy them to the others
                    vertices[5] = sub.getX() + oY + com.badlogic.gdx.math.MathUtils.sin(angle) * oX - com.badlogic.gdx.math.MathUtils.cos(angle) * oY;
                    vertices[10] = sub.getX() + oY + com.badlogic.gdx.math.MathUtils.sin(angle) * oX + com.badlogic.gdx.math.MathUtils.cos(angle) * oY;
                    vertices[6] = sub.getY() + com.badlogic.gdx.math.MathUtils.cos(angle) * oX + com.badlogic.gdx.math.MathUtils.sin(angle) * oY;
                    vertices[11] = sub.getY() + oX * com.badlogic.gdx.math.MathUtils.cos(angle) - oY * com.badlogic.gdx.math.MathUtils.sin(angle);
                    // The loop starts at 1 because sprite 0 already holds the rotated values.
                    for (int p = 1; p < sprites.size; ++p) {
                        float[] source = ((TintedSprite) sprites.get(p)).getVertices();
                        source[5] = vertices[5];
                        source[10] = vertices[10];
                        source[6] = vertices[6];
                        source[11] = vertices[11];
                    }
                }
            }
        }
    }

    /**
     * Outside orbit mode, an existing ticker is restarted with the current speed and range, or a
     * new one is created. Orbit mode discards the ticker, which stops onUpdate from doing
     * anything.
     */
    public final void setOrbit(boolean isOrbit) {
        orbit = isOrbit;
        if (!isOrbit) {
            if (range != null) range.startLoop(baseOffsetX, baseOffsetY);
            else range = new OrbitRange(this, baseOffsetX, baseOffsetY);
        } else range = null;
    }

}
