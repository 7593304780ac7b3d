/*
 * Contract that Scene and CompositeLayer drive: load assets once, then each frame update,
 * postUpdate and render, with getDepth as the sort key.
 */
package ru.dorveto.livewallpapers.render;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;

public interface Layer {
    void load(com.badlogic.gdx.assets.AssetManager am);

    void render(ShaderBatch batch);

    void update(ParallaxState parallax, SolarState solarState);

    void postUpdate(ParallaxState parallax, SolarState solarState);

    float getDepth();
}
