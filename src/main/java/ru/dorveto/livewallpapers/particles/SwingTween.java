package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

/**
 * Tween for {@link SwingingSprite}. Picks a new path for the owning sprite in
 * its {@link #recalc()} override.
 */
final class SwingTween extends Ticker {

    private SwingingSprite owner;

    /**
     * Constructs a new {@link SwingTween}.
     *
     * @param owner SwingingSprite that owns this tween
     */
    SwingTween(SwingingSprite owner, float min, float max, float factor, float initialValue) {
        // The initialValue argument is not used; the tween always starts at 1.
        super(min, max, factor, 1f);
        this.owner = owner;
        startOnce(min, max, factor, 1f);
    }

    @Override
    protected final void recalc() {
        // Ticker's constructor calls this before owner is set; the constructor starts again.
        if (owner == null) return;
        // Recalc general parameters
        super.recalc();

        // Recalc sprite parameters
        owner.topY = WallpaperUtils.randomRange(owner.minStartY, owner.minEndY);
        owner.bottomY = WallpaperUtils.randomRange(owner.minEndY, owner.maxEndY);
        // The path always starts 200 left of zero and ends at the image width.
        owner.leftX = -200.0f;
        owner.rightX = WallpaperConfig.imageWidth;
        if (owner.loop) {
            // The pass is reversed only when randomInt returns a value above 0.5.
            owner.reversed = WallpaperUtils.randomInt(0, 1) > 0.5f;
        } else {
            owner.reversed = false;
        }
        owner.scale = WallpaperUtils.randomRange(owner.minScale, owner.maxScale);
        // The span is divided by the scale's ratio to the midpoint of the range. With a range of
        // 1..3, a scale of 3 divides the span by 1.5.
        span /= (owner.scale / ((owner.minScale + owner.maxScale) / 2));

        // This flag tells SwingingSprite to apply the new scale and tilt on its next update.
        owner.pendingFlip = true;
        owner.visible = false;
    }
}
