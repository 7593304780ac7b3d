/*
 * Shows one sprite with no preset grid and no per-update color logic. Tile.create picks it when
 * every preset was neutral, opaque and unlocked. Tint and color change only through setTint and
 * setColor. update is Tile's default, so the first call loads the sprite and every call reports
 * visible.
 */
package ru.dorveto.livewallpapers.frames;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.TintedSprite;

public final class StaticTile extends Tile {
    private TintedSprite sprite;
    private String name;
    private String altName;

    public StaticTile(String one, String two) {
        super(null);
        this.name = one;
        this.altName = two;
    }

    public final void setTint(float red, float green, float blue) {
        // Ignored until the first update has loaded the sprite.
        if (sprite != null) {
            sprite.setRgb(red, green, blue);
        }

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
        // The sprite is listed before the overrides are applied, and the calls below act on that
        // same object.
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
        if (sprite != null) {
            sprite.setColor(c);
        }

    }
}
