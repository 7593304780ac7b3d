package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class BounceTween extends Ticker
{
	private BounceSprite owner;

	BounceTween(BounceSprite owner, float lower_speed, float first, float upper_speed, float second) {
		super(lower_speed, first, upper_speed, second);
		this.owner = owner;
		startOnce(lower_speed, first, upper_speed, second);
	}

	@Override
	protected final void recalc() {
		// Ticker's constructor calls this before owner is set; the constructor starts again.
		if (owner == null) return;
		// The sprite is hidden first, so an early return leaves it hidden and the tween is not
		// restarted.
		owner.hide();

		// No new run starts before a SolarState arrives, at night (sunProgress below 0), with
		// precipitation over 0.1, or while it thunders.
		if (owner.lastSolar == null
				|| owner.lastSolar.sunProgress < 0
				|| owner.lastSolar.precipitation > 0.1f
				|| owner.lastSolar.thunder) {
			return;
		}
		super.recalc();
		owner.baseX = WallpaperUtils.randomRange(owner.minX, owner.maxX);
		owner.offscreenY = -owner.model.getHeight();

		owner.scale = WallpaperUtils.randomRange(owner.minGap, owner.maxGap);
		owner.model.setPendingScale(owner.scale);
		owner.depth = WallpaperUtils.mapRange(owner.minBounce, owner.maxBounce, owner.scale, owner.minGap, owner.maxGap);

		// With maxGap 2 and scale 1, the span doubles.
		this.span *= owner.maxGap / owner.scale; // smaller sprites take longer
	}
}
