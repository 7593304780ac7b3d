/*
 * Animates a sprite that stays around a fixed start point. Each postUpdate advances a pulse phase
 * and moves the point along an arc driven by the owner's source angle. It derives alpha from a
 * half-wave sine, which a nearby touch anchor can raise, then sizes, centres and fades the model
 * before the base update. Each time alpha rises from zero, a new tint and size range are drawn.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.math.MathUtils;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.StaticTile;
import ru.dorveto.livewallpapers.particles3.Particle;

/**
 * Particle that stays near its spawn point. Each one has a randomised tint,
 * an alpha that pulses over a random period (so it pops in/out of view) and
 * an offset that follows the swing of the parent {@link SpriteEmitter}'s
 * OrbitEmitter, if any.
 *
 */
final class LeafParticle extends Particle {

    private float red;
    private float green;
    private float blue;
    private float startX;
    private float startY;
    private float size;
    private float phase;
    private float period;
    private float maxSize;
    private float halfSize;
    private float alpha;
    private float lastAlpha;
    private float windAngle;
    private float windAmount;
    private float windFactor;
    private float offsetX;
    private float offsetY;
    private SpriteEmitter owner;

    public LeafParticle(SpriteEmitter owner, String[] names, int x, int y, float z) {
        super(names, 0, 0, z);
        this.owner = owner;
    }

    private final void randomizeStyle() {
        this.maxSize = WallpaperUtils.randomRange(this.owner.scale * 0.8F, this.owner.scale * 1.3F);
        this.halfSize = this.maxSize / 2.0F;
        // One of three fixed tints is picked at random; maxSize lies between 0.8 and 1.3 times the
        // owner's scale.
        int hue = WallpaperUtils.randomInt(0, 2);
        if (hue == 0) {
            this.red = 0.874F;
            this.green = 0.568F;
            this.blue = 0.560F;
        } else if (hue == 1) {
            this.red = 0.921F;
            this.green = 0.917F;
            this.blue = 0.564F;
        } else {
            this.red = 0.470F;
            this.blue = 0.882F;
            this.green = 0.882F;
        }
    }

    @Override
    public final void setPosition(ParallaxState context, SolarState weather, float baseX, float baseY) {
        this.baseX = baseX;
        this.baseY = baseY;
        this.depth = this.owner.leafDepth;
        this.startX = baseX;
        this.startY = baseY;
        this.randomizeStyle();
        this.alpha = 0.0F;
        this.lastAlpha = this.alpha;
        this.windAmount = 0.0F;
        this.offsetX = 0.0F;
        this.offsetY = 0.0F;
        this.period = WallpaperUtils.randomRange(3.0F, 7.0F);
        this.phase = (long)(this.period * WallpaperUtils.randomRange(0.0F, 1.0F));
        ((StaticTile) this.model).setTint(this.red, this.green, this.blue);
    }

    @Override
    public final void applyDefinition(ParallaxState context, SolarState weather, BlendTile loader) {
        this.visible = this.model.update(weather, context);
    }

    @Override
    public final boolean isAlive() {
        return true;
    }

    @Override
	public final void postUpdate(ParallaxState context, SolarState weather) {
        this.phase += context.getDurationSeconds();
        this.phase %= this.period;
        // The source's height and this leaf's windFactor are read once, on the first frame a
        // source exists; startY never changes, so they stay valid.
        if (this.owner.source != null && this.windAmount == 0.0F) {
            this.windAmount = this.owner.source.getModel().getHeight();
            // windFactor is 1 at the source's baseY and falls to 0 at baseY plus its height, so
            // leaves higher up sway less.
            this.windFactor = WallpaperUtils.mapRange(1.0F, 0.0F, this.startY, this.owner.source.baseY, this.owner.source.baseY + this.windAmount);
        }
        if (this.owner.source != null) {
            this.windAngle = this.owner.source.getAngle();
        }
        // The leaf moves on an arc: at angle 0 both offsets are 0; for angle 0.5 rad, windAmount
        // 100 and windFactor 1, offsetX is about 47.9 and offsetY about 12.2.
        this.offsetX = this.windAmount * MathUtils.sin(this.windAngle) * this.windFactor;
        this.offsetY = -this.windAmount * (MathUtils.cos(this.windAngle) - 1.0F) * this.windFactor;
        this.baseX = this.startX + this.offsetX;
        this.baseY = this.startY + this.offsetY;
        // Alpha follows the positive half of a sine and is 0 for the second half of each period,
        // so a leaf with period 4 s shows for 2 s and hides for 2 s.
        this.alpha = WallpaperUtils.clamp01(MathUtils.sin(this.phase * 2.0F * 3.1415927F / this.period));
        if (this.owner.anchor != null) {
            float dist = WallpaperUtils.distanceFalloff(this.owner.anchor.x, this.owner.anchor.y, this.baseX, this.baseY, this.owner.spread);
            if (dist > this.alpha) {
                // Setting phase so that the sine equals dist lifts alpha to the touch falloff;
                // with dist 0.5 and period 6 the phase becomes 0.5 s and alpha 0.5.
                this.phase = (float)((double)this.period * Math.asin(dist) / 6.28318548202514648D);
                this.alpha = WallpaperUtils.clamp01(MathUtils.sin(this.phase * 2.0F * 3.1415927F / this.period));
            }
        }
        if (this.lastAlpha == 0.0F && this.alpha > 0.0F) {
            this.randomizeStyle();
            ((StaticTile) this.model).setTint(this.red, this.green, this.blue);
        }
        // Size runs from halfSize at alpha 0 to maxSize at alpha 1, and the base point is then
        // shifted by half the size so the sprite stays centred; baseX and baseY are rebuilt from
        // startX and startY each frame, so the shift does not build up.
        this.size = WallpaperUtils.mapRange(this.halfSize, this.maxSize, this.alpha, 0.0F, 1.0F);
        this.model.setSize(this.size, this.size);
        this.baseX -= this.size / 2.0F;
        this.baseY -= this.size / 2.0F;
        this.model.setOpacity(this.alpha);
        this.lastAlpha = this.alpha;
        super.postUpdate(context, weather);
    }

	@Override
	public final void start(ParallaxState context, SolarState weather) {
	}
}
