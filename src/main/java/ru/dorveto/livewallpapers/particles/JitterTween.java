package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

/**
 * Tween for {@link PulseSprite}. Re-randomizes the owning sprite's parameters
 * in its {@link #recalc()} override.
 */
final class JitterTween extends Ticker {

    /** The owning sprite whose properties are updated on recalculation. */
    private PulseSprite owner;

    /**
     * Constructs a new {@link JitterTween}.
     *
     * @param owner PulseSprite that owns this tween
     */
    JitterTween(PulseSprite owner, float min, float max, float factor, float initialValue) {
        super(min, max, factor, initialValue);
        this.owner = owner;
        startOnce(min, max, factor, initialValue);
    }

    @Override
    protected final void recalc() {
        // Ticker's constructor calls this before owner is set; the constructor starts again.
        if (owner == null) return;
        // Recalc general parameters
        super.recalc();

        // Recalc sprite parameters
        owner.frequency = (int) WallpaperUtils.randomRange(1.2f, 3.4f);
        // Truncation leaves frequency at 1, 2 or 3. This step must follow super.recalc(), which
        // sets span, so a frequency of 3 triples this cycle's span.
        span *= owner.frequency;
        owner.ratio = WallpaperUtils.randomRange(0.6f, 1.0f);
        // A new base X is drawn from the owner's minX..maxX range on every cycle.
        owner.baseX = WallpaperUtils.randomRange(owner.minX, owner.maxX);
        owner.visible = false;
    }
}
