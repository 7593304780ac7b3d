/*
 * A libGDX Sprite whose colour lives in a Color2; the shade and tint of that Color2 go to
 * ShaderBatch before each draw. Vertex colour is copied from the Color2 only by setColor, setRgb,
 * setAlpha and setOpacity. Direct edits to the shared Color2 therefore reach shade and tint at
 * once, but reach the vertex colour only after one of these runs.
 */
package ru.dorveto.livewallpapers.render;

import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.Texture;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ShaderBatch;

public final class TintedSprite extends Sprite {
    public Color2 color = new Color2((byte)0);
    private float opacity = 1;
    private float width;
    private float height;

    /**
     * Width and height come from the original size. When the region is rotated, its region width
     * and height are passed swapped.
     */
    public TintedSprite(AtlasRegion sprite, String name, String Texture) {
        setRegion(sprite);
        setOrigin(sprite.originalWidth/2f, sprite.originalHeight/2f);
        int sw, sh;
        sw = sprite.getRegionWidth();
        sh = sprite.getRegionHeight();
        this.width = sprite.originalWidth;
        this.height = sprite.originalHeight;
        if(sprite.rotate ) {
            super.rotate90(true);
            super.setBounds(sprite.offsetX,sprite.offsetY,sh,sw);
        } else {
            super.setBounds(sprite.offsetX,sprite.offsetY,sw,sh);
        }
        // Uses Sprite's float overload, so the vertices become opaque white while the Color2 field
        // keeps its own values.
        setColor(1,1, 1, 1);
    }

    public TintedSprite(TextureRegion region, String Texture, String group) {
        super(region);
        this.width = region.getRegionWidth();
        this.height = region.getRegionHeight();
    }

    public TintedSprite(Texture texture, String Textures, String group) {
        super(texture);
        this.width = texture.getWidth();
        this.height = texture.getHeight();
    }

    @Override
    public final void setAlpha(float transparency) {
        this.color.setAlpha(transparency);
        super.setAlpha(transparency);
    }

    public final void setRgb(float r, float g, float b) {
        if (this.color != null) {
            this.color.setRgb(r, g, b);
            this.setColor(this.color);
        }
    }
    /**
     * Mirrors vertices in the sprite's vertex array.
     * @param Flip a flag determining the flip status.
     */
    public final void flipHorizontal(boolean Flip) {
        float[] sv = getVertices();
        // Returns early when nothing would change: flipping goes ahead only if Flip is true and
        // the first vertex's x is left of the last, or Flip is false and it is right of it, so
        // repeated calls do not toggle.
        if (!Flip || sv[0] >= sv[15])
        {
            if (Flip || sv[0] <= sv[15])
            {
                return;
            }
        }

        float temp;

        // Each vertex takes five floats: x, y, colour, u, v. This swaps x and y of the first and
        // last vertices and of the middle two while keeping u and v, which mirrors the image along
        // x.
        temp = sv[ 0];
        sv[ 0] = sv[15];
        sv[15] = temp;

        temp = sv[ 1];
        sv[ 1] = sv[16];
        sv[16] = temp;

        temp = sv[ 5];
        sv[ 5] = sv[10];
        sv[10] = temp;

        temp = sv[ 6];
        sv[ 6] = sv[11];
        sv[11] = temp;
    }

    public final void setOpacity(float Opacity) {
        this.opacity = Opacity;
        // Opacity scales the Color2 alpha: alpha 0.5 and opacity 0.5 give vertex alpha 0.25. A
        // later setAlpha overwrites this without the opacity factor.
        super.setAlpha(this.color.getAlpha() * Opacity);
    }

    public final void setColor(Color2 color) {
        this.color = color;
        // RGB is multiplied by WallpaperConfig.globalScale but alpha is not; with globalScale 0.8,
        // a red of 1 becomes 0.8.
        super.setColor(color.getRed() * WallpaperConfig.globalScale, color.getGreen() * WallpaperConfig.globalScale, color.getBlue() * WallpaperConfig.globalScale, color.getAlpha());
    }
    /**
     * Draws this sprite using the supplied renderer.
     * @param renderer The renderer to use for the draw call.
     */
    public final void render(ShaderBatch renderer) {
        renderer.setBrightness(this.color.getShade(), this.color.getTint());
        super.draw(renderer);
    }

    public final float getOriginalWidth() {
        return width;
    }

    public final float getOriginalHeight() {
        return height;
    }

    /**
     * Brings the vertices up to date now, so later direct edits of them are not overwritten.
     */
    public final void refresh() {
        getVertices();
    }

    public final float getEffectiveAlpha() {
        return this.color.getAlpha() * this.opacity;
    }
}
