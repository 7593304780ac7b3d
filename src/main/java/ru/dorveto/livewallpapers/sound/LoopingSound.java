/*
 * Base class for continuous ambient tracks. A subclass supplies a target volume; update eases
 * toward it, scales it by the user volume, and then starts, resumes, adjusts or pauses one looping
 * instance. The instance is started once with loop and afterwards only paused and resumed by its
 * id.
 */
package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

public abstract class LoopingSound implements SoundLayer {
    private float volume;
    private boolean playing;
    private com.badlogic.gdx.audio.Sound layer;
    private String path;
    private boolean added;
    private long currentSoundId;
    private float lastVolume;

    public LoopingSound(String path) {
        this.path = path;
        this.added = false;
        this.currentSoundId = -1;
        this.lastVolume = -1;
    }

    public abstract float computeVolume(SolarState state);

    @Override
    public final void update(ParallaxState parallax, SolarState solarState) {
        volume = WallpaperUtils.easeTowards(volume, computeVolume(solarState), 3.0f, 0.01f);
        // detailVisible selects which of the two user volume settings applies.
        float multiplier = WallpaperConfig.detailVisible ? WallpaperConfig.soundVolume : WallpaperConfig.wallpaperSoundVolume;
        float ev = volume * multiplier;
        if (ev > 0) {
            // The layer stays null until am.update() returns true. The check repeats every frame
            // while the volume is positive.
            if (layer == null) {
                com.badlogic.gdx.assets.AssetManager am = parallax.getScene().getSharedAssets();
                if (!added) {
                    am.load(path, com.badlogic.gdx.audio.Sound.class);
                    added = true;
                    com.badlogic.gdx.Gdx.app.log("BS7 MySound", "addedToAssetManager");
                }
                // The shared AssetManager's update returns true only when its whole queue is
                // finished, so this sound may wait on other queued assets.
                if (am.update()) {
                    layer = (com.badlogic.gdx.audio.Sound) am.get(this.path, com.badlogic.gdx.audio.Sound.class);
                    com.badlogic.gdx.Gdx.app.log("BS7 MySound", "music download");
                }
            }
            if (layer != null) {
                if (playing == true && currentSoundId != -1) {
                    long soundId = currentSoundId;
                    // lastVolume caches the value last sent, so setVolume runs only when the level
                    // changes; the -1 set on pause forces a send after resuming.
                    if (lastVolume != ev) {
                        layer.setVolume(soundId, ev);
                        lastVolume = ev;
                    }
                }
                else if (currentSoundId == -1) {
                    // Sound.loop returns -1 on failure, which leaves currentSoundId at -1, so the
                    // next frame calls loop again.
                    currentSoundId = layer.loop(ev);

                }
                else {
                    layer.resume(currentSoundId);
                }
                playing = true;
            }
        }
        else if (layer != null && playing == true) {
            layer.pause(currentSoundId);
            playing = false;
            lastVolume = -1;

        }
    }
}
