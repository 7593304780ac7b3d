/*
 * Groups several Elements into one Layer: load, render, update and postUpdate go to each element
 * in array order, so earlier elements are drawn first within the group. The group sorts by the
 * depth of its first element only, and an empty array makes getDepth throw
 * ArrayIndexOutOfBoundsException.
 */
package ru.dorveto.livewallpapers.render;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;

public class CompositeLayer implements Layer {
    protected Element[] layers;

    public CompositeLayer(Element[] layers) {
        this.layers = layers;
    }

    @Override
    public final void load(com.badlogic.gdx.assets.AssetManager am) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].load(am);
        }
    }

    @Override
    public final void render(ShaderBatch batch) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].render(batch);
        }
    }

    @Override
    public final void update(ParallaxState parallax, SolarState solarState) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].update(parallax, solarState);
        }
    }

    @Override
    public void postUpdate(ParallaxState parallax, SolarState solarState) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].postUpdate(parallax, solarState);
        }
    }

    @Override
    public final float getDepth() {
        return layers[0].getDepth();
    }
}
