/*
 * Draws a tile whose grid cells refer to more than one sprite, told apart by Preset hash. load
 * creates one sprite per distinct hash. Each recomputing update picks at most two cells per row
 * with fillBlend, scales their alphas or lerps their colors into scratch slots, and fills the
 * sprite list from those slots. The result is that one sprite fades out while another fades in.
 * state caches whether any sprite was produced.
 */
package ru.dorveto.livewallpapers.frames;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.util.HashMap;
import java.util.Map;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.Preset;
import ru.dorveto.livewallpapers.render.TintedSprite;

public final class MixedTile extends Tile {
    /**
     * Used as the inner bound of the mapRange calls that scale alpha when two different sprites
     * cross-fade.
     */
    private static float blendFactor = 0.98F;
    /**
     * Maps each distinct preset hash to its sprite. It is rebuilt by every load and read in
     * update.
     */
    private Map spriteMap;
    /**
     * Each fillBlend call uses at most two slots and an update calls it at most twice, so four
     * slots cover the worst case.
     */
    private Preset[] scratch;
    /**
     * Number of scratch slots filled in the current recompute. topCount and bottomCount record how
     * many came from the upIndex and downIndex rows.
     */
    private int usedCount;
    private int topCount;
    private int bottomCount;
    private int state;

    public MixedTile(Preset[] presets) {
        super(presets);
        this.state = -1;
        new Color2((byte) 0);
        this.scratch = new Preset[4];

        for (int i = 0; i < this.scratch.length; ++i) {
            this.scratch[i] = new Preset("", "", new Color2((byte) 0));
        }

    }

    // Writes the blend of two presets into the scratch slots and returns how many slots it used.
    private int fillBlend(Preset p1, Preset p2, float blend) {
        // Four cases. With both presets null, nothing is written. With one null, the other is kept
        // and faded. With different hashes, both are kept with opposite fades. With equal hashes,
        // one slot gets the two colors lerped by blend. For example, with p2 null and blend 0.25,
        // p1's alpha is multiplied by 0.75.
        if (p1 == null && p2 == null) {
            return 0;
        } else if (p2 == null) {
            scratch[usedCount].copyFrom(p1);
            scratch[usedCount].getColor().multiplyAlpha(1.0F - blend);
            ++usedCount;
            return 1;
        } else if (p1 == null) {
            scratch[usedCount].copyFrom(p2);
            scratch[usedCount].getColor().multiplyAlpha(WallpaperUtils.mapRange(0.0F, 1.0F, blend, 0.0F, blendFactor));
            ++usedCount;
            return 1;
        } else if (p1.getHash() != p2.getHash()) {
            scratch[usedCount].copyFrom(p1);
            scratch[usedCount].getColor().multiplyAlpha(WallpaperUtils.mapRange(1.0F, 0.0F, blend, blendFactor, 1.0F));
            ++usedCount;
            scratch[usedCount].copyFrom(p2);
            scratch[usedCount].getColor().multiplyAlpha(WallpaperUtils.mapRange(0.0F, 1.0F, blend, 0.0F, blendFactor));
            ++usedCount;
            return 2;
        } else {
            scratch[usedCount].copyFrom(p1);
            scratch[usedCount].getColor().lerp(blend, p1.getColor(), p2.getColor());
            ++usedCount;
            return 1;
        }
    }

    @Override
    public final void collectAssets(AssetManager manager) {

        for (int i = 0; i < cells.length; ++i) {
            for (int j = 0; j < cells[i].length; ++j) {
                for (int k = 0; k < cells[i][j].length; ++k) {
                    // Null cells are skipped. A cell with both names empty queues nothing.
                    if (cells[i][j][k] != null) {
                        String spriteName;
                        Class loaderType;
                        if (!cells[i][j][k].getName().equals("")) {
                            spriteName = SceneLoader.dataPath + cells[i][j][k].getName();
                            loaderType = TextureAtlas.class;
                        } else {
                            if (cells[i][j][k].getDescription().equals("")) {
                                continue;
                            }

                            spriteName = SceneLoader.dataPath + cells[i][j][k].getDescription();
                            loaderType = Texture.class;
                        }

                        manager.load(spriteName, loaderType);
                    }
                }
            }
        }

    }

    @Override
    public final void load(ParallaxState parallax) {
        // A fresh map on every load. Cells with the same hash share one sprite, and the base size
        // is taken from whichever sprite loads last.
        spriteMap = new HashMap();

        for (int i = 0; i < cells.length; ++i) {
            for (int j = 0; j < cells[i].length; ++j) {
                for (int k = 0; k < cells[i][j].length; ++k) {
                    if (cells[i][j][k] != null && !spriteMap.containsKey(cells[i][j][k].getHash())) {
                        TintedSprite sprite = parallax.getScene().loadSprite(cells[i][j][k].getName(), cells[i][j][k].getDescription());
                        baseWidth = sprite.getWidth();
                        baseHeight = sprite.getHeight();
                        spriteMap.put(cells[i][j][k].getHash(), sprite);
                    }
                }
            }
        }

        loaded = true;
        state = -1;
    }

    @Override
    public final boolean update(SolarState solar, ParallaxState parallax) {
        super.update(solar, parallax);
        if (state == -1 || solar.enabled) {
            // Restarting at zero lets every recompute refill the slots from the first one.
            usedCount = 0;
            // Four cases by switching and frameFlag. With neither, the single current cell is used
            // as is, and a null cell leaves the tile empty.
            if (!solar.switching && !solar.frameFlag) {
                if (cells[solar.dayMode][solar.upIndex][solar.frameCount] != null) {
                    scratch[usedCount].copyFrom(cells[solar.dayMode][solar.upIndex][solar.frameCount]);
                    ++usedCount;
                }
            } else if (!solar.switching && solar.frameFlag) {
                // Blend along the third index with frameValue.
                fillBlend(cells[solar.dayMode][solar.upIndex][solar.frameCount], cells[solar.dayMode][solar.upIndex][solar.frameCount + 1], solar.frameValue);
            } else if (solar.switching && !solar.frameFlag) {
                // Switching without frameFlag blends the up and down rows at the same column by
                // switchProgress.
                fillBlend(cells[solar.dayMode][solar.upIndex][solar.frameCount], cells[solar.dayMode][solar.downIndex][solar.frameCount], solar.switchProgress);
            } else {
                // With both flags, each row is first blended along the third index by frameValue.
                // The slot counts are kept so the loop below can tell top slots from bottom slots.
                topCount = fillBlend(cells[solar.dayMode][solar.upIndex][solar.frameCount], cells[solar.dayMode][solar.upIndex][solar.frameCount + 1], solar.frameValue);
                bottomCount = fillBlend(cells[solar.dayMode][solar.downIndex][solar.frameCount], cells[solar.dayMode][solar.downIndex][solar.frameCount + 1], solar.frameValue);
                int topCount = this.topCount;
                int bottomCount = this.bottomCount;
                float switchProgress = solar.switchProgress;
                float blendFactorStart;
                float blendFactorEnd;
                float startAlpha;
                float targetAlpha;
                // Each row gave one slot of the same sprite, so slot 0 (top) and slot 1 (bottom)
                // are merged. Slot 0 takes their colors lerped by switchProgress, and usedCount
                // drops to 1 so slot 1 is not drawn.
                if (topCount == bottomCount && bottomCount == 1 && scratch[0].getHash() == scratch[1].getHash()) {
                    --usedCount;
                    scratch[0].getColor().lerp(switchProgress, scratch[0].getColor(), scratch[1].getColor());
                } else {
                    for (int i = 0; i < usedCount; ++i) {
                        Color2 color;
                        // Top slots come first in scratch and fade out as switchProgress rises.
                        // Their lower bound is blendFactor only when the bottom row produced
                        // something.
                        if (i < topCount) {
                            color = scratch[i].getColor();
                            blendFactorStart = bottomCount > 0 ? blendFactor : 0.0F;
                            blendFactorEnd = 1.0F;
                            startAlpha = 1.0F;
                            targetAlpha = 0.0F;
                        } else {
                            color = scratch[i].getColor();
                            // Bottom slots fade in. Their upper bound stops at blendFactor only
                            // when the top row also produced something, and is 1 otherwise.
                            if (topCount > 0) {
                                blendFactorEnd = blendFactor;
                                blendFactorStart = 0.0F;
                                targetAlpha = 1.0F;
                            } else {
                                targetAlpha = 1.0F;
                                blendFactorEnd = 1.0F;
                                blendFactorStart = 0.0F;
                            }
                            startAlpha = 0.0F;
                        }

                        color.multiplyAlpha(WallpaperUtils.mapRange(startAlpha, targetAlpha, switchProgress, blendFactorStart, blendFactorEnd));
                    }
                }
            }

            // Sprites are shared through the map and the set can change on each recompute. So the
            // list is rebuilt and size, rotation and opacity are applied again to each sprite
            // used.
            sprites.clear();

            for (int i = 0; i < usedCount; ++i) {
                // Every scratch hash comes from a non-null cell, and load mapped every such hash,
                // so the lookup finds a sprite.
                TintedSprite sprite = (TintedSprite) spriteMap.get(scratch[i].getHash());
                sprite.setColor(scratch[i].getColor());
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
                sprites.add(sprite);
            }

            // Visible means at least one slot was produced. The resulting alpha values are not
            // examined here.
            if (sprites.size > 0) {
                state = 0;
            } else {
                state = 1;
            }
        }

        return state == 0;
    }
}
