/*
 * Shows one sprite that can switch among several frames and whose color follows the solar grid.
 * Each frame is an atlas and region pair, or a plain texture name, and collectAssets queues every
 * frame's file up front. setFrame reloads the sprite for a new index. Each update blends four grid
 * cells by switchProgress and frameValue and reports whether the result is visible. The state
 * field caches that answer between recomputes.
 */
package ru.dorveto.livewallpapers.frames;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.Preset;
import ru.dorveto.livewallpapers.render.TintedSprite;

public final class AnimatedTile extends Tile {
    private Color2 color;
    private TintedSprite sprite;
    private String[][] frameNames;
    private int frame;
    /**
     * State -1 forces a recompute on the next update even when solar.enabled is false. 0 means the
     * last result was visible and 1 means hidden.
     */
    private int state;

    public AnimatedTile(String[][] names, Preset[] presets) {
        super(presets);
        this.state = -1;
        this.frameNames = names;
        this.frame = 0;
        this.color = new Color2((byte) 0);
    }

    public final int getFrameCount() {
        return frameNames.length;
    }

    /**
     * A repeated index or one past the last frame is ignored. Otherwise load builds a new sprite
     * and resets state to -1, so the next update recolors it.
     */
    public final void setFrame(int frame, ParallaxState parallax) {
        if (frame != this.frame && frame < frameNames.length) {
            this.frame = frame;
            load(parallax);
        }

    }

    @Override
    public final void collectAssets(AssetManager manager) {
        // Each frame queues its atlas when the first name is set and its texture otherwise. A
        // frame with both names empty queues nothing.
        for (int i = 0; i < frameNames.length; ++i) {
            String assetPath;
            Class loader;

            if (!frameNames[i][0].equals("")) {
                assetPath = SceneLoader.dataPath + frameNames[i][0];
                loader = TextureAtlas.class;
            } else {
                if (frameNames[i][1].equals("")) {
                    continue;
                }

                assetPath = SceneLoader.dataPath + frameNames[i][1];
                loader = Texture.class;
            }

            manager.load(assetPath, loader);
        }

    }

    @Override
    public final void load(ParallaxState parallax) {
        sprite = parallax.getScene().loadSprite(frameNames[frame][0], frameNames[frame][1]);
        // load runs again on every frame change, so the list is cleared first. Without that,
        // Tile.render would still draw earlier frames' sprites.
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
        // The new sprite takes the last blended color right away, so a frame switch keeps the
        // current tint until the next update recomputes it.
        sprite.setColor(color);
        state = -1;
    }

    @Override
    public final boolean update(SolarState solar, ParallaxState parallax) {
        super.update(solar, parallax);
        if (state == -1 || solar.enabled) {
            color.blend4(solar.switchProgress, solar.frameValue, cells[solar.dayMode][solar.upIndex][solar.frameCount].getColor(), cells[solar.dayMode][solar.upIndex][solar.frameCount + (solar.frameFlag ? 1 : 0)].getColor(), cells[solar.dayMode][solar.downIndex][solar.frameCount].getColor(), cells[solar.dayMode][solar.downIndex][solar.frameCount + (solar.frameFlag ? 1 : 0)].getColor());
            // Unlike BlendTile, a zero-alpha result is not pushed, so the sprite keeps its previous
            // color.
            if (color.getAlpha() > 0.0F) {
                sprite.setColor(color);
                state = 0;
            } else {
                state = 1;
            }
        }

        return state == 0;
    }
}
