/*
 * Owns the seven ambient sound layers and forwards each frame's parallax and solar state to them
 * in the order they were added. Each layer loads its own file lazily through the scene's shared
 * AssetManager and sets its own volume, so the mixer keeps no audio state of its own. Thunder is
 * the only layer that chooses among several clips.
 */
package ru.dorveto.livewallpapers.sound;

import java.util.ArrayList;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;

public final class AmbientMixer {
    private ArrayList layers;
    private SoundLayer birds;
    private SoundLayer night;
    private SoundLayer night2;
    private SoundLayer rain;
    private SoundLayer thunder;
    private SoundLayer wind;
    private SoundLayer lake;

    public AmbientMixer() {
        this.layers = new ArrayList();
        this.birds = new BirdsSound(this, "sounds/birds.ogg");
        this.night = new NightSound(this, "sounds/night.ogg");
        this.night2 = new DeepNightSound(this, "sounds/night2.ogg");
        this.rain = new RainSound(this, "sounds/rain.ogg");
        this.thunder = new ThunderSound(this, new String[] {"sounds/thunder.ogg", "sounds/thunder2.ogg"}, 12000);
        this.wind = new WindSound(this, "sounds/wind.ogg");
        this.lake = new LakeSound(this,  "sounds/lake.ogg");

        layers.add(birds);
        layers.add(night);
        layers.add(night2);
        layers.add(rain);
        layers.add(thunder);
        layers.add(wind);
        layers.add(lake);
    }

    public final void update(ParallaxState parallax, SolarState solarState) {
        for (int i = 0; i < layers.size(); i++) {
            ((SoundLayer)layers.get(i)).update(parallax, solarState);
        }
    }
}
