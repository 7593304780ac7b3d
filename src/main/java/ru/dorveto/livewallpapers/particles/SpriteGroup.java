package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.render.CompositeLayer;

/*
 * The SpriteGroup updates several layers together; every layer after the first
 * takes over the vertices of the first one.
 */
public final class SpriteGroup extends CompositeLayer {

	public SpriteGroup(final OrbitEmitter[] elements) {
		super(elements);

		((OrbitEmitter) elements[0]).setOrbit(false);
	}

	@Override
	public final void postUpdate(ParallaxState engine, final SolarState solar) {
		// This runs first so that layer 0's vertices are final before the other layers take them
		// over.
		super.postUpdate(engine, solar);
		final float[] vertices = ((OrbitEmitter) this.layers[0]).getVertices();

		for (int i = 1; i < this.layers.length; i++) {
			((OrbitEmitter) this.layers[i]).applyOffsets(vertices);
		}
	}
}
