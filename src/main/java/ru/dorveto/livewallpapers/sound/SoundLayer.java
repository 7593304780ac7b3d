package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;

/** Common interface for ambient sound layers. */
public interface SoundLayer {
    /**
     * AmbientMixer.update calls this on every layer with the same parallax and solar state.
     */
    void update(ParallaxState parallax, SolarState solarState);
}
