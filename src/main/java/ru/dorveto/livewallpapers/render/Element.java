/*
 * Places one Tile as a parallax layer, built from explicit numbers or from a row of string fields.
 * Scene calls update, which stores whether the tile reports itself visible, then postUpdate, which
 * moves a visible tile to its parallax-shifted position, then render, which draws it and clears
 * the flag. So a tile is drawn at most once per update. baseX, baseY and depth feed the parallax
 * offset, while layerDepth only sets sort order.
 */
package ru.dorveto.livewallpapers.render;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.frames.Tile;

public class Element implements Layer {
    public boolean visible;
    public float baseX;
    public float baseY;
    public float depth;
    protected float layerDepth;
    protected float screenX;
    protected float screenY;
    protected String[] config;
    public Tile model;
    private boolean mirrored = false;
    private boolean randomized = false;

    public Element(Tile s, int anchor, int x0, float x, float y) {
        this.model = s;
        this.baseX = anchor;
        this.baseY = x0;
        this.depth = x;
        this.layerDepth = y;
    }

    public Element(String[] fields, Tile tile) {
        this.model = tile;
        this.config = fields;
        this.applyConfig(true);
        // config is held only for the applyConfig call above.
        this.config = null;
        // Field 20 containing the letter r marks the element as mirrored, which only changes
        // blending at render time.
        this.mirrored = WallpaperUtils.orDefault(fields[20], "").contains("r");
    }


    @Override
    public void load(com.badlogic.gdx.assets.AssetManager manager) {
        model.collectAssets(manager);
    }

    @Override
    public void render(ShaderBatch b) {
        if (this.visible) {
            // Blending is switched per element only when shadows are enabled; otherwise the batch
            // keeps whatever state the previous draw left.
            if (WallpaperConfig.shadowsEnabled) {
                if (this.mirrored) {
                    b.disableBlending();
                } else {
                    b.enableBlending();
                }
            }
            this.model.render(b);
            this.visible = false;
        }
    }

    @Override
    public void update(ParallaxState p, SolarState s) {
        this.visible = model.update(s, p);
    }

    public void applyConfig(boolean first) {
        if (first) {
            this.randomized = WallpaperUtils.hasEditableField(config);
        }
        // Fields 3 to 6 give baseX, baseY, depth and layerDepth, each passing its current value as
        // the fallback to parseFloatOr.
        this.baseX = WallpaperUtils.parseFloatOr(config[3], this.baseX, first);
        this.baseY = WallpaperUtils.parseFloatOr(config[4], this.baseY, first);
        this.depth = WallpaperUtils.parseFloatOr(config[5], this.depth, first);
        this.layerDepth = WallpaperUtils.parseFloatOr(config[6], this.layerDepth, first);
        if (!config[17].equals("")) {
            float s = WallpaperUtils.parseFloatOr(config[17], 1f, first);
            model.setPendingScale(s);
        }
        // An offset is set when either field 18 or 19 is filled, with 0 as the fallback for the
        // other.
        if (!config[18].equals("") || !config[19].equals("")) {
            float pOffX = WallpaperUtils.parseFloatOr(config[18], 0, first);
            float pOffY = WallpaperUtils.parseFloatOr(config[19], 0, first);
            model.setOffset(pOffX, pOffY);
        }
    }

    public void onUpdate(ParallaxState parallax, SolarState solarState) {
    }



    public final Tile getModel() {
        return this.model;
    }

    @Override
    public void postUpdate(ParallaxState parallax, SolarState solarState) {
        if (visible) {
            onUpdate(parallax, solarState);
            this.screenX = parallax.computeOffsetX(this.baseX, this.depth);
            this.screenY = parallax.computeOffsetY(this.baseY, this.depth, this.model.getHeight());
            this.model.setPosition(this.screenX, this.screenY);
        }
    }

    @Override
    public final float getDepth() {
        return this.layerDepth;
    }
}
