/*
 * Pairs a trimmed name and description with a Color2 and a hash of the untrimmed strings.
 */
package ru.dorveto.livewallpapers.render;

public final class Preset {
    private String name;
    private String description;
    private Color2 color;
    private int hash;

    public Preset(String file, String url, Color2 color) {
        this.name = "";
        this.description = "";
        this.name = file.trim();
        this.description = url.trim();
        this.color = color;
        // The hash uses the raw arguments, so copy, which passes the trimmed name and description,
        // gets a different hash when either had surrounding whitespace.
        this.hash = (file + url).hashCode();
    }


    public final String getName() {
        return this.name;
    }

    public final void copyFrom(Preset other) {
        // Any exception is printed and swallowed; fields assigned before it stay changed.
        try {
            this.hash = other.hash;
            this.name = other.name;
            this.description = other.description;
            this.color.copyFrom(other.color);
        }
        catch (Exception e) { e.printStackTrace(); }
    }


    public final String getDescription() {
        return this.description;
    }


    public final Color2 getColor() {
        this.color.resetToDefaults();
        return this.color;
    }


    @Override
    public final Object clone() {
        return copy();
    }


    public final float getAlpha() {
        return this.color.getAlpha();
    }


    public final int getHash() {
        return this.hash;
    }


    public final Preset copy() {
        // The new colour starts unlocked, but copyFrom then takes the source's lock flag.
        return new Preset(this.name, this.description, new Color2((byte)0).copyFrom(this.color));
    }

}
