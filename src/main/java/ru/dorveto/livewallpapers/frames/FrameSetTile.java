/*
 * Shows one of several frames without a preset grid, since the constructor passes null presets.
 * Color comes only from outside through setColor. Because update is Tile's default, the first
 * update loads frame 0 and every update reports visible. setFrame swaps frames by reloading.
 */
package ru.dorveto.livewallpapers.frames;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.TintedSprite;

public final class FrameSetTile extends Tile {
    private TintedSprite sprite;
    private String[][] frameNames;
    private int frame;

    public FrameSetTile(String[][] filePaths) {
        super(null);
        this.frameNames = filePaths;
        this.frame = 0;
    }

    public final void setFrame(int frame, ParallaxState parallax) {
        // Both bounds are checked, and a repeated index is ignored. A valid change rebuilds the
        // sprite for that frame.
        if (frame != this.frame && frame < frameNames.length && frame >= 0) {
            this.frame = frame;
            load(parallax);
        }

    }

    @Override
    public final void collectAssets(AssetManager manager) {
        for (int i = 0; i < frameNames.length; ++i) {
            String value;
            Class clazz;
            if (!frameNames[i][0].equals("")) {
                value = SceneLoader.dataPath + frameNames[i][0];
                clazz = TextureAtlas.class;
            } else {
                if (frameNames[i][1].equals("")) {
                    continue;
                }

                value = SceneLoader.dataPath + frameNames[i][1];
                clazz = Texture.class;
            }

            manager.load(value, clazz);
        }

    }

    @Override
    public final void load(ParallaxState parallax) {
        SceneLoader proxy = parallax.getScene();
        sprite = proxy.loadSprite(frameNames[frame][0], frameNames[frame][1]);
        // Each frame change reloads, so clearing keeps only the current frame's sprite in the
        // render list.
        sprites.clear();
        sprites.add(sprite);

        if (overrideWidth > 0.0F && overrideHeight > 0.0F) {
            sprite.setSize(overrideWidth, overrideHeight);
        }

        if (rotation != 0.0F) {
            sprite.setRotation(rotation);
        }

        if (opacity != 1.0F) {
            sprite.setOpacity(opacity);
        }

        sprite.refresh();
        baseWidth = sprite.getWidth();
        baseHeight = sprite.getHeight();
        loaded = true;
    }

    public final void setColor(Color2 c) {
        // Calls made before the first update has loaded the sprite are ignored.
        if (sprite != null) {
            sprite.setColor(c);
        }

    }
}
