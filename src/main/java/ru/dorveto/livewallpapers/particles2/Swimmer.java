/*
 * Animated swimmer of a BurstEmitter that crosses horizontally between burstOffset and burstMax,
 * bobbing and cycling through its frames. setPosition does all the per-swimmer setup: the sign of
 * offsetY chooses the direction and offsetX spaces the members of a group. applyDefinition
 * advances the animation clock, which both the frame choice and onUpdate's bob read. isAlive ends
 * the swimmer once it passes the far bound.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Array;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.FrameSetTile;
import ru.dorveto.livewallpapers.particles3.Particle;
import ru.dorveto.livewallpapers.render.TintedSprite;

final class Swimmer extends Particle {
    private FrameSetTile animation;
    private BurstEmitter emitter;
    private float spreadFactor = 0.9f;

    private float speedX;
    private float startY;
    private float animationTime;
    private float spriteScale;
    private float cyclePeriod;
    private boolean forward;

    public Swimmer(BurstEmitter emitter, String[][] aStrings, int aOffsetX, int aOffsetY, float aDuration) {
        super(aStrings, 0, 0, aDuration);
        animation = (FrameSetTile) model;
        this.emitter = emitter;
    }

    @Override
    public final void setPosition(ParallaxState state, SolarState solarState, float offsetX, float offsetY) {
        // The sign of offsetY selects the side the swimmer enters from.
        if (offsetY < 0) {
            forward = false;
            offsetY = -offsetY;
        } else {
            forward = true;
        }

        // offsetX spaces group members 60 units apart, scaled by burstAlpha, with ±20 jitter:
        // forward, offsetX 2 and burstAlpha 1 give burstOffset + 120 ± 20.
        baseX = forward ? emitter.burstOffset + emitter.burstAlpha * (WallpaperUtils.randomRange(-20.0F, 20.0F) + offsetX * 60.0F) : emitter.burstMax - emitter.burstAlpha * (WallpaperUtils.randomRange(-20.0F, 20.0F) - offsetX * 60.0F);
        // A crossing takes burstScale seconds: burstOffset -100, burstMax 1180 and burstScale 20
        // give 64 units per second, positive when forward.
        speedX = (emitter.burstOffset - emitter.burstMax) / emitter.burstScale;
        if (forward) speedX = -speedX;

        baseY = offsetY + WallpaperUtils.randomRange(-60.0F, 60.0F) * emitter.burstAlpha;
        startY = baseY;

        depth = emitter.burstMin;
        layerDepth = emitter.burstDelay;
        // Random start so group members are out of step in their bob and frames.
        animationTime = WallpaperUtils.randomRange(0.0F, 10.0F * emitter.burstSpread);

        spriteScale = emitter.burstAlpha * WallpaperUtils.randomRange(spreadFactor, 1.0F / spreadFactor);
        model.setPendingScale(spriteScale);

        // Cycle length within 0.9x to 1/0.9x of burstSpread, the same spread the scale above uses.
        cyclePeriod = WallpaperUtils.randomRange(spreadFactor * emitter.burstSpread, emitter.burstSpread / spreadFactor);
    }

    @Override
    public final void applyDefinition(ParallaxState state, SolarState solarState, BlendTile sprite) {
        FrameSetTile sprite2D = animation;

        float delta = state.getDurationSeconds();

        animationTime += delta;
        // Keeps the clock from going below 0 if a frame reports a negative duration.
        if (animationTime < 0.0f) animationTime = 0.0f;

        // Fraction of the current cycle times the frame count: cyclePeriod 2, burstCount 8 and
        // animationTime 5.3 give 1.3 / 2 * 8 = 5.2, so frame 5.
        int index = (int) ((animationTime % cyclePeriod) / cyclePeriod * emitter.burstCount);
        sprite2D.setFrame(index, state);

        visible = model.update(solarState, state);

        ((FrameSetTile) model).setColor(emitter.color);
    }

    @Override
    public final boolean isAlive() {
        // Alive until it passes the bound it heads for, whichever of the two bounds is the larger.
        return (baseX - (forward ? emitter.burstMax : emitter.burstOffset)) * speedX < 0;
    }

    @Override
    public final void onUpdate(ParallaxState state, SolarState solarState) {
        baseX += speedX * state.getDurationSeconds();
        // Bob of 8 units times burstAlpha at 5 radians per second (one cycle about every 1.26
        // seconds) around the fixed startY.
        baseY = startY + 8.0F * com.badlogic.gdx.math.MathUtils.sin(animationTime * 5.0F) * emitter.burstAlpha;

        Array sprites = model.getSprites();

        // Every sprite is mirrored each frame when the swimmer moves backward.
        for (int i = 0; i < sprites.size; i++) {
            ((TintedSprite) sprites.get(i)).flipHorizontal(!forward);
        }
    }

    /**
     * Nothing to do here, since setPosition sets the motion and animation state.
     */
    @Override
    public final void start(ParallaxState state, SolarState solarState) {
    }
}
