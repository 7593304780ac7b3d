/*
 * Unlike the other particle pools, every Swimmer receives the emitter's whole frames value rather
 * than one entry, plus position 0, 0 and the emitter's depth at creation.
 */
package ru.dorveto.livewallpapers.particles2;

import com.badlogic.gdx.utils.Pool;

/**
 * Pool that builds a new Swimmer from the burst emitter's frames and depth whenever no free
 * instance exists.
 */
final class SwimmerPool extends Pool {
    private BurstEmitter emitter;

    SwimmerPool(BurstEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    protected final Object newObject() {
        return new Swimmer(emitter, emitter.frames, 0, 0, emitter.depth);
    }
}
