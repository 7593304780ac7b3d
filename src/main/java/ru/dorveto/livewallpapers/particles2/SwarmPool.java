/*
 * Pool that makes a SwarmFish for its Swarm when none is free, with a random frame set and the
 * swarm's depth.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Pool;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

final class SwarmPool extends Pool {
    private Swarm emitter;

    SwarmPool(Swarm emitter) { this.emitter = emitter; }
    @Override protected final Object newObject() {
        return new SwarmFish(emitter, emitter.frames[WallpaperUtils.randomInt(0, emitter.frames.length - 1)], 0, 0, emitter.depth);
    }
}
