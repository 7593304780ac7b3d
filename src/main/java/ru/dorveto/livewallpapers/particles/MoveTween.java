package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

/**
 * Tween for {@link SpineActor}. Randomizes the owning actor's start and end
 * positions in its {@link #recalc()} override.
 */
final class MoveTween extends Ticker {

    /** The owning actor whose start/end positions are randomized on recalculation. */
    private SpineActor owner;

    /**
     * Constructs a new {@link MoveTween}. The tween parameters are fixed.
     *
     * @param owner SpineActor that owns this tween
     */
    MoveTween(SpineActor owner, float min, float max, float factor, float initialValue) {
        // The constructor arguments are ignored; the tween always uses these fixed values.
        super(40.0f, 2.0f, 12.f, 1.2f);
        this.owner = owner;
        startOnce(40.0f, 2.0f, 12.f, 1.2f);
    }

    @Override
    protected final void recalc() {
        // Ticker's constructor calls this before owner is set; the constructor starts again.
        if (owner == null) return;
        super.recalc();

        owner.startX = WallpaperUtils.randomInt(-200, 1660);
        // The end is always 1500 to 2000 to the right of the start, so the actor always moves
        // rightward. A start of 1660 can end as far as 3660.
        owner.endX = owner.startX + WallpaperUtils.randomInt(1500, 2000);
    }
}
