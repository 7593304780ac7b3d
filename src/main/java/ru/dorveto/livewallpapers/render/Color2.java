/*
 * Holds a colour plus two extra channels, shade and tint, which TintedSprite and Preset read and
 * which lerp and blend4 build from other Color2 values. A locked instance reloads all six channels
 * from WallpaperConfig each time resetToDefaults runs. lerp, blend4, copyFrom and Preset.getColor
 * call resetToDefaults on their sources first, so a locked source gives the config values at the
 * moment it is read. toString scales channels by 255 and truncates, so red 0.5 prints as 127.
 */
package ru.dorveto.livewallpapers.render;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.particles.ClippedSprite;

public final class Color2 {
    /**
     * When true, resetToDefaults overwrites every channel from WallpaperConfig; set by the
     * no-argument constructor and carried over by copyFrom.
     */
    public boolean locked = false;
    private float shade = 0f;
    private float tint = 1f;
    private float red   = 1.0f;
    private float green = 1.0f;
    private float blue  = 1.0f;
    private float alpha = 1.0f;  //alpha == 0 means transparent

    public Color2() {
        this.locked = true;
    }

    /**
     * Leaves every channel at its default, opaque white with shade 0 and tint 1, and unlocked; the
     * byte only selects this overload.
     */
    public Color2(byte dummy) {}

    /**
     * The argument is not read; the result is unlocked white with alpha 0, so it starts
     * transparent.
     */
    public Color2(float a) {
        this.alpha = 0.0f;
    }

    public Color2(float r, float g, float b, float a, float shade, float tinted) {
        this.shade = shade;
        this.tint  = tinted;
        this.red   = r;
        this.green = g;
        this.blue  = b;
        this.alpha = a;
    }

    /**
     * Both sources are refreshed first, then alpha is interpolated by factor a. The other five
     * channels change only when the new alpha is non-zero or ClippedSprite.isClipping is set, so a
     * fully transparent result keeps its previous shade, tint and RGB.
     */
    public final Color2 lerp(float a, Color2 from, Color2 to) {
        from.resetToDefaults();
        to.resetToDefaults();
        this.alpha = WallpaperUtils.lerp(from.alpha, to.alpha, a);
        if (this.alpha != 0 || ClippedSprite.isClipping) {
            this.shade = WallpaperUtils.lerp(from.shade, to.shade, a);
            this.tint  = WallpaperUtils.lerp(from.tint, to.tint, a);
            this.red   = WallpaperUtils.lerp(from.red, to.red, a);
            this.green = WallpaperUtils.lerp(from.green, to.green, a);
            this.blue  = WallpaperUtils.lerp(from.blue, to.blue, a);
        }
        return this;
    }

    /**
     * Unlike lerp, the corners are refreshed only when this colour itself is locked. Corners go to
     * WallpaperUtils.bilerp clockwise from top left, weighted by fx and fy.
     */
    public final Color2 blend4(float fx, float fy, Color2 topLeft, Color2 topRight, Color2 botRight, Color2 botLeft) {
        if (this.locked) {
            topLeft.resetToDefaults();
            topRight.resetToDefaults();
            botRight.resetToDefaults();
            botLeft.resetToDefaults();
        }
        this.alpha = WallpaperUtils.bilerp(topLeft.alpha, topRight.alpha, botRight.alpha, botLeft.alpha, fx, fy);
        if (this.alpha != 0 || ClippedSprite.isClipping) {
            this.shade = WallpaperUtils.bilerp(topLeft.shade, topRight.shade, botRight.shade, botLeft.shade, fx, fy);
            this.tint  = WallpaperUtils.bilerp(topLeft.tint, topRight.tint, botRight.tint, botLeft.tint, fx, fy);
            this.red   = WallpaperUtils.bilerp(topLeft.red, topRight.red, botRight.red, botLeft.red, fx, fy);
            this.green = WallpaperUtils.bilerp(topLeft.green, topRight.green, botRight.green, botLeft.green, fx, fy);
            this.blue  = WallpaperUtils.bilerp(topLeft.blue, topRight.blue, botRight.blue, botLeft.blue, fx, fy);
        }
        return this;
    }

    /**
     * The lock flag is copied too, so a copy of a locked colour keeps following WallpaperConfig.
     */
    public final Color2 copyFrom(Color2 other) {
        other.resetToDefaults();
        this.shade  = other.shade;
        this.tint   = other.tint;
        this.red    = other.red;
        this.green  = other.green;
        this.blue   = other.blue;
        this.alpha  = other.alpha;
        this.locked = other.locked;
        return this;
    }

    public final void resetToDefaults() {
        if (locked) {
            this.red   = WallpaperConfig.brightness;
            this.green = WallpaperConfig.contrast;
            this.blue  = WallpaperConfig.saturation;
            this.alpha = WallpaperConfig.scaleX;
            this.shade = WallpaperConfig.scaleY;
            this.tint  = WallpaperConfig.scaleZ;
        }
    }

    public final void setAlpha(float opacity) {
        this.alpha = opacity;
    }

    public final void setRgb(float r, float g, float b) {
        this.red   = r;
        this.green = g;
        this.blue  = b;
    }

    public final float getShade() {
        return this.shade;
    }

    public final void multiplyAlpha(float factor) {
        this.alpha *= factor;
    }

    public final float getBlue() {
        return this.blue;
    }

    public final float getGreen() {
        return this.green;
    }

    public final float getRed() {
        return this.red;
    }

    public final float getAlpha() {
        return this.alpha;
    }

    public final float getTint() {
        return this.tint;
    }

    @Override
    public final String toString() {
        return "r = " + (int)(red*255) + " g = " + (int)(green*255) + " b = " + (int)(blue*255) + " a = " + (int)(alpha*255);
    }
}
