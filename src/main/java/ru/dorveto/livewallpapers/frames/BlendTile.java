/*
 * Shows one sprite whose color is blended each update from four cells of the preset grid. The
 * cells are chosen by dayMode, upIndex, downIndex and frameCount, and weighted by switchProgress
 * and frameValue. Visibility is cached in state, so an update with solar.enabled false reports the
 * previous answer. copy rebuilds the flat preset list from the grid, which yields an unloaded
 * duplicate with the same names.
 */
package ru.dorveto.livewallpapers.frames;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.Preset;
import ru.dorveto.livewallpapers.render.TintedSprite;

public final class BlendTile extends Tile {
    private Color2 color;
    private TintedSprite sprite;
    private String name;
    private String altName;
    /**
     * -1 means recompute on the next update, 0 means visible, and 1 means the blended alpha was
     * zero or below.
     */
    private int state;

    public BlendTile(String one, String two, Preset[] presets) {
        super(presets);
        this.state = -1;
        this.name = one;
        this.altName = two;
        this.color = new Color2((byte) 0);
    }

    /**
     * The names come from the first non-null preset. Those names are what collectAssets and load
     * use.
     */
    public BlendTile(Preset[] presets) {
        super(presets);
        this.state = -1;
        this.color = new Color2((byte) 0);

        for (int i = 0; i < presets.length; ++i) {
            if (presets[i] != null) {
                this.name = presets[i].getName();
                this.altName = presets[i].getDescription();
                break;
            }
        }
    }

    /**
     * Reads the name from the grid's first cell, not from the name field given to the constructor.
     */
    public final String getName() {
        return cells[0][0][0].getName();
    }

    @Override
    public final void collectAssets(AssetManager manager) {
        if (!name.equals("")) {
            manager.load(SceneLoader.dataPath + name, TextureAtlas.class);
        } else if (!altName.equals("")) {
            manager.load(SceneLoader.dataPath + altName, Texture.class);
        }

    }

    @Override
    public final void load(ParallaxState parallax) {
        sprite = parallax.getScene().loadSprite(name, altName);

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
        sprites.add(sprite);
        loaded = true;
        // Resetting state makes the first update after a load compute and push a color whatever
        // solar.enabled says.
        state = -1;
    }

    /**
     * sprite is used without a null check, so load must run first. The next recomputing update
     * overwrites this color.
     */
    public final void setColor(Color2 c) {
        color.copyFrom(c);
        sprite.setColor(color);
    }

    @Override
    public final boolean update(SolarState solar, ParallaxState parallax) {
        super.update(solar, parallax);
        // The color is recomputed on the first update after load or when enabled is set; otherwise
        // the last visibility is reported again.
        if (state == -1 || solar.enabled) {
            // Without frameFlag both columns are frameCount, so the same cell is read twice per
            // row. With frameFlag, frameCount + 1 must lie within the third grid dimension.
            color.blend4(solar.switchProgress, solar.frameValue, cells[solar.dayMode][solar.upIndex][solar.frameCount].getColor(), cells[solar.dayMode][solar.upIndex][solar.frameCount + (solar.frameFlag ? 1 : 0)].getColor(), cells[solar.dayMode][solar.downIndex][solar.frameCount].getColor(), cells[solar.dayMode][solar.downIndex][solar.frameCount + (solar.frameFlag ? 1 : 0)].getColor());
            // Alpha above 0 means visible. The color is pushed in both branches, so the sprite always carries the latest result.
            if (color.getAlpha() > 0.0F) {
                sprite.setColor(color);
                state = 0;
            } else {
                sprite.setColor(color);
                state = 1;
            }
        }

        return state == 0;
    }

    public final String getAltName() {
        return cells[0][0][0].getDescription();
    }

    /**
     * Returns 0 before load has created the sprite.
     */
    public final float getEffectiveAlpha() {
        return sprite != null ? sprite.getEffectiveAlpha() : 0.0F;
    }

    @Override
    public final Object clone() {
        // The result comes from copy, so it starts unloaded and is loaded by its first update.
        return copy();
    }

    public final Color2 getSpriteColor() {
        // Reads the sprite's color field directly and needs load to have run.
        return sprite.color;
    }

    public final BlendTile copy() {
        // The grid is walked by the first index, then the third, then the second. That is the
        // order the Tile constructor reads a flat list, so the new tile gets the same cells, each
        // from Preset.copy.
        Preset[] newPresets = new Preset[WallpaperConfig.sampleCount * WallpaperConfig.scrollOffsetX * WallpaperConfig.touchSensitivity];
        int i = 0;

        for (int y = 0; y < WallpaperConfig.sampleCount; ++y) {
            for (int z = 0; z < WallpaperConfig.scrollOffsetX; ++z) {
                for (int x = 0; x < WallpaperConfig.touchSensitivity; ++x) {
                    newPresets[i] = cells[y][x][z].copy();
                    ++i;
                }
            }
        }

        return new BlendTile(name, altName, newPresets);
    }
}
