/*
 * Manages a pooled group of particles drawn as one layer, with its frame paths derived from a
 * BlendTile definition. The constructor builds one path pair per frame, and load queues each pair
 * with the asset manager. On each frame, update asks the definition whether the layer is visible
 * and refreshes every particle and the shared color, and postUpdate runs the subclass onUpdate and
 * then retires dead particles. While the layer is hidden, both steps and render do nothing. The
 * emit methods, postUpdate and reset all pool and release particles, and the first three lock the
 * particles array while doing so.
 */
package ru.dorveto.livewallpapers.particles3;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

import java.util.Iterator;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.Layer;

public abstract class ParticleEffect implements Layer {
	protected Array particles;

	protected Pool pool;

	public Color2 color;

	protected boolean visible = true;

	private boolean looping = false;

	protected BlendTile definition;

	public float depth;

	public String[][] frames;

	protected String[] params;
	
	public ParticleEffect(String[] params, BlendTile blend) {
		this.definition = blend;
		// Entry 6 of params gives the layer depth and entry 7 gives the frame count.
		this.depth = Float.parseFloat(params[6]);
		int count = Integer.parseInt(params[7]);
		this.frames = new String[count][2];
		
		String name = blend.getName();
		String altName = blend.getAltName();
		
		// Derive one frame path per index by replacing the last character of the base name with the index
		for (int i = 0; i < frames.length; i++) {
			frames[i][0] = name;
			frames[i][1] = altName;
			
			if (!name.equals("")) {
				frames[i][1] = frames[i][1].substring(0, frames[i][1].length() - 1) + i;
			} else {
				// With no atlas name, the character just before the extension is replaced, so
				// "snow0.png" at index 2 gives "snow2.png".
				frames[i][1] = frames[i][1].substring(0, frames[i][1].lastIndexOf(".") - 1) + i + frames[i][1].substring(frames[i][1].lastIndexOf("."));
			}
		}
		
		// Params are only kept while the initial reset reads them
		this.params = params;
		// The particles field is still null at this point, so this call only sets looping.
		reset(true);
		this.params = null;
	}

	@Override
	public final void load(AssetManager manager) {
		for (int i = 0; i < frames.length; i++) {
			String path = null;
			Class type;
			
			// An atlas name takes precedence over a plain texture, and a pair with both names
			// empty is skipped.
			if (!frames[i][0].equals("")) {
				path = SceneLoader.dataPath + frames[i][0];
				type = TextureAtlas.class;
			} else if (!frames[i][1].equals("")) {
				path = SceneLoader.dataPath + frames[i][1];
				type = Texture.class;
			} else {
				continue;
			}
			
			manager.load(path, type);
		}
	}

	@Override
	public void render(ShaderBatch batch) {
		if (visible) {
			batch.setBrightness(color.getShade(), color.getTint());
			batch.setColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());

			for (Particle particle : (Iterable<Particle>) particles) {
				particle.render(batch);
			}
		}
	}

	public abstract void onUpdate(ParallaxState state, SolarState solar);

	@Override
	public void update(ParallaxState state, SolarState solar) {
		// When hidden, particles are not updated and color keeps its last value.
		visible = definition.update(solar, state);
		
		if (visible) {
			for (Particle particle : (Iterable<Particle>) particles) {
				particle.applyDefinition(state, solar, definition);
			}
			this.color = definition.getSpriteColor();
		}
	}
	
	@Override
	public final void postUpdate(ParallaxState state, SolarState solar) {
		if (visible) {
			onUpdate(state, solar);
			
			// The emit methods hold the same lock, so particles are not added while this loop
			// removes dead ones.
			synchronized (particles) {
				Iterator<Particle> iterator = particles.iterator();
				while (iterator.hasNext()) {
					Particle particle = iterator.next();
					particle.postUpdate(state, solar);
					
					if (!particle.isAlive()) {
						// The particle goes back to the pool before it leaves the array, so it can
						// be reused by the next emit.
						pool.free(particle);
						iterator.remove();
					}
				}
			}
		}
	}

	public final void emitAt(ParallaxState state, SolarState solar, float xPos, float yPos, int count) {
		synchronized (particles) {
			for (int i = 0; i < count; i++) {
				// The only difference from emit is the placement: setPosition uses the given
				// coordinates, whereas start lets the particle choose its own.
				Particle particle = (Particle) pool.obtain();
				particle.update(state, solar);
				particle.setPosition(state, solar, xPos, yPos);
				particles.add(particle);
			}
		}
	}
	
	public final void emit(ParallaxState state, SolarState solar, int count) {
		synchronized (particles) {
			for (int i = 0; i < count; i++) {
				Particle particle = (Particle) pool.obtain();
				particle.update(state, solar);
				particle.start(state, solar);
				particles.add(particle);
			}
		}
	}

	/**
	 * Returns every live particle to the pool and empties the array, and a full reset also
	 * recomputes looping from params.
	 */
	public void reset(boolean full) {
		if (full) {
			looping = WallpaperUtils.hasEditableField(params);
		}
		
		if (particles != null) {
			Iterator<Particle> iterator = particles.iterator();
			while (iterator.hasNext()) {
				Particle particle = iterator.next();
				pool.free(particle);
				iterator.remove();
			}
		}
	}

	@Override
	public final float getDepth() {
		return depth;
	}
}
