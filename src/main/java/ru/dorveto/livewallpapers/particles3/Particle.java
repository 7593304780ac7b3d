/*
 * Abstract pooled particle: a single image tile or a frame set is placed at a base position and
 * depth. ParticleEffect positions it with start or setPosition, applies its definition each update
 * and frees it to the pool once isAlive returns false.
 */
package ru.dorveto.livewallpapers.particles3;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.FrameSetTile;
import ru.dorveto.livewallpapers.frames.StaticTile;
import ru.dorveto.livewallpapers.render.Element;

public abstract class Particle extends Element {
	public Particle(String[] params, int xBase, int yBase, float depth) {
		// The first two entries of params name the image, and depth is passed to Element for both
		// of its depth arguments.
		super(new StaticTile(params[0], params[1]), xBase, yBase, depth, depth);
	}

	public Particle(String[][] frames, int xBase, int yBase, float depth) {
		super(new FrameSetTile(frames), xBase, yBase, depth, depth);
	}
	
	public abstract void setPosition(ParallaxState state, SolarState solar, float xPos, float yPos);

	public abstract void applyDefinition(ParallaxState state, SolarState solar, BlendTile def);
	
	/**
	 * Checked after each postUpdate, and a false result returns this particle to the pool.
	 */
	public abstract boolean isAlive();
	
	public abstract void start(ParallaxState state, SolarState solar);
}
