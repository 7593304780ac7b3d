package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;
import ru.dorveto.livewallpapers.particles.OrbitEmitter;

/**
 * A {@link ParticleEffect} variant that places one particle at each configured
 * offset. Tracks the touch point so that particles near the finger light up.
 *
 * @see LeafParticle
 */
public final class SpriteEmitter extends ParticleEffect {

    /**
     * Swing source for the leaves. It may be null, in which case the leaves never get a wind
     * offset.
     */
    OrbitEmitter source;
    float leafDepth;
    float scale;
    float spread;
    Vector2 anchor;
    private Vector2 tmpVector;
    private int[] xOffsets;
	private int[] yOffsets;

    public SpriteEmitter(String[] params, BlendTile loader, OrbitEmitter source) {
        super(params, loader);
        this.source = source;
        this.tmpVector = new Vector2();
        this.particles = new Array();
        this.pool = new EmitterPool(this);
    }

    @Override
    public final void update(ParallaxState context, SolarState weather) {
        super.update(context, weather);
        Vector2 pointer = context.getTouchPoint();
        if (pointer != null) {
            // Reuses tmpVector so no Vector2 is allocated per frame. A null anchor tells
            // LeafParticle there is no touch to react to.
            this.anchor = this.tmpVector;
            // The touch is converted at leafDepth, the same depth LeafParticle gives itself, so
            // the falloff distance compares like coordinates.
            this.anchor.x = context.revertOffsetX(pointer.x, this.leafDepth);
            this.anchor.y = context.computeBaseY(pointer.y, this.leafDepth);
        } else {
            this.anchor = null;
        }
    }

    @Override
	public final void reset(boolean full) {
        super.reset(full);
        // Parameter slots: 5 is the depth, 8 the leaf size, 9 the touch spread, 10 and 11 the
        // offset lists.
        this.leafDepth =    WallpaperUtils.parseFloatOr(this.params[5], this.leafDepth, full);
        this.scale =   WallpaperUtils.parseFloatOr(this.params[8], this.scale, full);
        this.spread =  WallpaperUtils.parseFloatOr(this.params[9], this.spread, full);
        // xOffsets and yOffsets are used as parallel arrays. The spawn loop runs over
        // xOffsets.length, so yOffsets must be at least as long.
        this.xOffsets = WallpaperUtils.parseIntArray(this.params[10]);
        this.yOffsets = WallpaperUtils.parseIntArray(this.params[11]);
    }

    @Override
	public final void onUpdate(ParallaxState context, SolarState weather) {
        // Emission happens only while particles.size is 0. LeafParticle.isAlive always returns true,
        // so emitted leaves are never retired here.
        if (this.particles.size == 0) {
            int i = 0;
            while (i < this.xOffsets.length) {
                // Each offset pair is shifted by +8 in X and +10 in Y before use.
                this.emitAt(context, weather, this.xOffsets[i] + 8, this.yOffsets[i] + 10, 1);
                ++i;
            }
        }
    }
}
