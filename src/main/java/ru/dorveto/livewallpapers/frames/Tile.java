/*
 * Base of every scene tile. It holds the preset grid that subclasses blend from, the sprite list
 * that render draws, and the size, rotation, opacity and offset settings that subclasses reapply
 * in load. collectAssets queues files with the AssetManager, and load asks the scene's SceneLoader
 * for sprites. update loads lazily on its first call and applies a pending scale once a base size
 * exists. create inspects the presets to choose a subclass, and createFrameTile builds per-frame
 * names for AnimatedTile.
 */
package ru.dorveto.livewallpapers.frames;

import com.badlogic.gdx.assets.AssetManager;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.Preset;
import ru.dorveto.livewallpapers.render.TintedSprite;

public abstract class Tile {
    /**
     * Set by each subclass's load. While false, update calls load first.
     */
    protected boolean loaded;
    protected float baseWidth, baseHeight;
    /**
     * Zero means no override. Positive values from setSize win in getWidth and getHeight and are
     * applied again by load.
     */
    protected float overrideWidth, overrideHeight;
    protected float rotation;
    /**
     * Indexed [dayMode][upIndex or downIndex][frameCount] by the subclasses. It stays null for
     * tiles built with null presets.
     */
    protected Preset[][][] cells;
    protected com.badlogic.gdx.utils.Array<TintedSprite> sprites;
    /**
     * A scale factor waiting for a known base size. 1 means nothing is pending.
     */
    private float pendingScale;
    protected float opacity;
    private float offsetX, offsetY;

    public Tile(Preset[] presets) {
        if (presets != null) {
            // The list must hold the product of the three sizes. With sizes 2, 3 and 4, flat index
            // 6 is a=0, b=1, c=2 and lands in cells[0][2][1].
            cells = new Preset[WallpaperConfig.sampleCount][WallpaperConfig.touchSensitivity][WallpaperConfig.scrollOffsetX];
            int i = 0;

            // The flat preset list is ordered by the first and third index, then the second.
            for (int a = 0; a < WallpaperConfig.sampleCount; a++) {
                for (int b = 0; b < WallpaperConfig.scrollOffsetX; b++) {
                    for (int c = 0; c < WallpaperConfig.touchSensitivity; c++, i++) {
                        cells[a][c][b] = presets[i];
                    }
                }
            }
        }

        sprites = new com.badlogic.gdx.utils.Array<>();
        pendingScale = 1.0F;
        opacity = 1.0F;

    }

    /**
     * For example, region "tree0" with size 3 becomes tree0, tree1 and tree2, and texture
     * "bg1.png" becomes bg0.png, bg1.png and so on. From index 10 on, two digits replace the one
     * character.
     */
    public static AnimatedTile createFrameTile(Preset[] presets, int size, int offset) {
        String spriteFile = null;
        String textureFile = null;

        for (int i = 0; i < presets.length; i++) {
            if (presets[i] != null) {
                spriteFile = presets[i].getName();
                textureFile = presets[i].getDescription();
                break;
            }
        }

        String[][] filePaths = new String[size][2];

        // Each frame name replaces the last character of the region name, or the one before the file extension, with the frame index.
        for (int i = 0; i < filePaths.length; i++) {
            filePaths[i][0] = spriteFile;
            filePaths[i][1] = textureFile;

            if (!spriteFile.equals("")) {
                filePaths[i][1] = filePaths[i][1].substring(0, filePaths[i][1].length() - 1) + i;
            } else {
                filePaths[i][1] = filePaths[i][1].substring(0, filePaths[i][1].lastIndexOf(".") - 1) + i + filePaths[i][1].substring(filePaths[i][1].lastIndexOf("."));
            }
        }

        return new AnimatedTile(filePaths, presets);
    }

    /**
     * Picks a subclass. More than one sprite hash gives MixedTile. All colors neutral, alpha 1,
     * none locked and no null entry gives StaticTile. Neutral and unlocked, but with nulls or
     * another alpha, gives ScaledTile. Anything else gives BlendTile.
     */
    public static Tile create(Preset[] presets) {
        boolean hasOneSprite = true;
        boolean solidColor = true;
        boolean allOpaque = true;
        boolean doLerp = false;
        String spriteFile = null;
        String textureFile = null;
        // -1 marks that no hash has been seen yet. The loop stops at the second distinct hash,
        // because MixedTile does not use the color flags.
        int hashCode = -1;

        for (int i = 0; i < presets.length; i++) {
            if (presets[i] == null) {
                allOpaque = false;
                continue;
            }

            if (hashCode == -1) {
                hashCode = presets[i].getHash();
                spriteFile = presets[i].getName();
                textureFile = presets[i].getDescription();
            } else if (hashCode != presets[i].getHash()) {
                hasOneSprite = false;
                break;
            }

            if (presets[i].getColor().locked) {
                doLerp = true;
            }

            if (presets[i].getColor().getAlpha() != 1.0F) {
                allOpaque = false;
            }

            Color2 c = presets[i].getColor();

            if (c.getRed() != 1.0F || c.getGreen() != 1.0F || c.getBlue() != 1.0F || c.getShade() != 0.0F || c.getTint() != 1.0F) {
                solidColor = false;
            }
        }

        if (!hasOneSprite) {
            return new MixedTile(presets);
        }

        if (solidColor && allOpaque && !doLerp) {
            return new StaticTile(spriteFile, textureFile);
        }

        // ScaledTile and BlendTile read every grid cell without null checks, so empty slots are
        // filled first. MixedTile handles null cells in fillBlend, and StaticTile keeps no grid.
        presets = fillEmpty(presets);

        if (solidColor && !doLerp) {
            return new ScaledTile(spriteFile, textureFile, presets);
        }

        return new BlendTile(spriteFile, textureFile, presets);
    }

    /**
     * Fills the array in place and returns it. Each null slot gets the first non-null preset's
     * names with a Color2 built from 0.0F.
     */
    public static Preset[] fillEmpty(Preset[] presets) {
        String one = "";
        String two = "";

        for (int i = 0; i < presets.length; i++) {
            if (presets[i] != null) {
                one = presets[i].getName();
                two = presets[i].getDescription();
                break;
            }
        }

        for (int i = 0; i < presets.length; i++) {
            if (presets[i] == null) {
                presets[i] = new Preset(one, two, new Color2(0.0F));
            }
        }

        return presets;
    }

    public abstract void collectAssets(AssetManager manager);

    public abstract void load(ParallaxState parallax);

    /**
     * Stored so that load, and MixedTile's update, apply the same rotation to sprites created
     * later.
     */
    public final void setRotation(float rotationValue) {
        this.rotation = rotationValue;

        for (int i = 0; i < sprites.size; ++i) {
            TintedSprite sprite = sprites.get(i);
            sprite.setRotation(rotationValue);
        }

    }

    /**
     * Not stored, so sprites created by a later load or by MixedTile's update do not carry this
     * scale.
     */
    public final void setScale(float scaleX, float scaleY) {
        for (int i = 0; i < sprites.size; ++i) {
            TintedSprite sprite = sprites.get(i);
            sprite.setScale(scaleX, scaleY);
        }

    }

    public final void setPosition(float x, float y) {
        for (int i = 0; i < sprites.size; ++i) {
            // The offset is added on every call. With offset (5, -3), setPosition(100, 50) places
            // sprites at (105, 47).
            sprites.get(i).setPosition(x + offsetX, y + offsetY);
        }
    }

    /**
     * Shifts every later setPosition by x and y.
     */
    public final void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    public final void setOpacity(float opacity) {
        // Stored so that sprites created by a later load get the same opacity.
        this.opacity = opacity;

        for (TintedSprite sprite : sprites) {
            sprite.setOpacity(opacity);
        }

    }

    public final Tile setSize(float width, float height) {
        // Non-positive sizes are ignored. Accepted ones are stored for later loads and returned as
        // this for chaining.
        if (width > 0.0F && height > 0.0F) {
            overrideWidth = width;
            overrideHeight = height;
            for (TintedSprite sprite : sprites) {
                sprite.setSize(overrideWidth, overrideHeight);
                sprite.refresh();
            }
        }

        return this;
    }

    /**
     * Applied by the next update once the base size is known, then reset to 1.
     */
    public final Tile setPendingScale(float scaleValue) {
        pendingScale = scaleValue;
        return this;
    }

    public final void render(ShaderBatch batch) {
        for (int i = 0; i < sprites.size; ++i) {
            TintedSprite sprite = sprites.get(i);
            sprite.render(batch);
        }
    }

    /**
     * With a base size of 200 by 100 and a pending scale of 0.5, this calls setSize(100, 50). The
     * base version returns true, and subclasses that override it return their own visibility.
     */
    public boolean update(SolarState solarState, ParallaxState parallaxState) {
        if (!loaded) {
            load(parallaxState);
        }

        if (pendingScale != 1.0F && baseHeight != 0.0F && baseWidth != 0.0F) {
            setSize(baseWidth * pendingScale, baseHeight * pendingScale);
            pendingScale = 1.0F;
        }

        return true;
    }

    public final float getHeight() {
        // The override wins when set, otherwise the size measured at load.
        return overrideHeight > 0.0F ? overrideHeight : baseHeight;
    }

    public final float getWidth() {
        return overrideWidth > 0.0F ? overrideWidth : baseWidth;
    }

    public final float getBaseWidth() {
        return baseWidth;
    }

    public final float getBaseHeight() {
        return baseHeight;
    }

    public final com.badlogic.gdx.utils.Array<TintedSprite> getSprites() {
        return sprites;
    }
}
