/*
 * Starts each SlideSprite run by picking a random start and end x and scaling the run's span by
 * the path length. It also rotates the model along the path and hides the sprite.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class SlideTween extends Ticker
{
	private SlideSprite owner;

	SlideTween(SlideSprite owner, float lower_speed, float first, float upper_speed, float second) {
		super(lower_speed, first, upper_speed, second);
		this.owner = owner;
		startOnce(lower_speed, first, upper_speed, second);
	}

	@Override
	protected final void recalc() {
		// Ticker's constructor calls this before owner is set; the constructor starts again.
		if (owner == null) return;
		super.recalc();		

		owner.minY = -owner.model.getHeight();
		owner.fromX = WallpaperUtils.randomRange(owner.minX, owner.maxX);
		owner.toX = WallpaperUtils.randomRange(owner.minX, owner.maxX);

		float v = (float) Math.sqrt((owner.fromX - owner.toX) * (owner.fromX - owner.toX)
				+ (owner.minY - owner.startY) * (owner.minY - owner.startY));
		// A vertical distance of 300 and a horizontal one of 400 give length 500, which stretches
		// span by 1+500/300, about 2.67.
		this.span *= 1.0f + v / (owner.startY - owner.minY);

		// atan2 returns radians, and multiplying by 57.295776 gives degrees.
		owner.model.setRotation(com.badlogic.gdx.math.MathUtils.atan2((owner.fromX - owner.toX), (owner.minY - owner.startY)) * 57.295776f - 180);

		owner.hide();
	}
}
