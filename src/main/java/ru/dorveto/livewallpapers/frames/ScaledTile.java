/*
 * Shows one sprite whose color stays as loaded while its alpha follows the preset grid. Each
 * recomputing update bilinearly blends four cells' alphas by switchProgress and frameValue and
 * sets the result on the sprite. Tile.create picks this class when every preset's color is neutral
 * and unlocked, but some preset is null or not fully opaque.
 */
package ru.dorveto.livewallpapers.frames;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Preset;
import ru.dorveto.livewallpapers.render.TintedSprite;

public final class ScaledTile extends Tile {
    private TintedSprite sprite;
    private String name;
    private String altName;
    /**
     * The last blended alpha. It is kept so the same value stands until the next recompute.
     */
    private float alpha;
    private int state;

    public ScaledTile(String one, String two, Preset[] presets) {
        super(presets);
        this.state = -1;
        this.name = one;
        this.altName = two;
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
        // Resetting state makes the first update after a load compute the alpha whatever
        // solar.enabled says.
        state = -1;
    }

    @Override
    public final boolean update(SolarState solar, ParallaxState parallax) {
        super.update(solar, parallax);
        if (state == -1 || solar.enabled) {
            // Without frameFlag both columns are frameCount, so the same cell is read twice per
            // row. With frameFlag, frameCount + 1 must lie within the third grid dimension.
            alpha = WallpaperUtils.bilerp(cells[solar.dayMode][solar.upIndex][solar.frameCount].getAlpha(), cells[solar.dayMode][solar.upIndex][solar.frameCount + (solar.frameFlag ? 1 : 0)].getAlpha(), cells[solar.dayMode][solar.downIndex][solar.frameCount].getAlpha(), cells[solar.dayMode][solar.downIndex][solar.frameCount + (solar.frameFlag ? 1 : 0)].getAlpha(), solar.switchProgress, solar.frameValue);
            // A zero or negative result is not pushed, so the sprite keeps its previous alpha, and
            // update reports hidden.
            if (alpha > 0.0F) {
                sprite.setAlpha(alpha);
                state = 0;
            } else {
                state = 1;
            }
        }

        return state == 0;
    }
}
