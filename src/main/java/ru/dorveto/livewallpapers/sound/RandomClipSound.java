/*
 * Base class for one-shot ambient clips. While the scaled volume is positive, it keeps one
 * randomly chosen clip playing and replaces it once that clip has run longer than maxAge
 * milliseconds. It stops the clip as soon as the volume is no longer positive. All paths are
 * queued on the shared AssetManager together, and a clip is fetched only when the index drawn for
 * it is still unloaded.
 */
package ru.dorveto.livewallpapers.sound;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

public abstract class RandomClipSound implements SoundLayer {
    private float volume;
    private String[] paths;
    private com.badlogic.gdx.audio.Sound[] clips;
    private boolean added;
    private float maxAge;
    private long currentClipId;
    private boolean playing;
    private com.badlogic.gdx.audio.Sound currentClip;
    private long clipStartTime;

    public RandomClipSound(String[] paths, long maxAge) {
        this.paths = paths;
        this.clips = new com.badlogic.gdx.audio.Sound[paths.length];
        this.added = false;
        this.maxAge = maxAge;

        this.clipStartTime = 0;
        this.currentClipId = -1;
    }

    private void stop() {
        if (currentClip != null && currentClipId != -1) {
            // Stopping, unlike LoopingSound's pause, ends the instance, so the next start plays a
            // fresh clip.
            currentClip.stop(this.currentClipId);
            currentClipId = -1;
            currentClip = null;
            playing = false;
        }
    }

    public abstract float computeVolume(SolarState state);

    @Override
    public final void update(ParallaxState parallax, SolarState solarState) {
        volume = WallpaperUtils.stepToward(volume, computeVolume(solarState), 3.0f);
        float multiplier = WallpaperConfig.detailVisible ? WallpaperConfig.soundVolume : WallpaperConfig.wallpaperSoundVolume;
        float ev = volume * multiplier;
        if (ev > 0) {
            // playing is cleared only by stop, so a clip shorter than maxAge still counts as
            // playing until maxAge passes. With 12000, a new clip starts every 12 seconds while
            // the volume stays positive.
            if (playing && System.currentTimeMillis() - clipStartTime > maxAge) {
                stop();
            }
            if (playing && currentClip != null && currentClipId != -1) {
                currentClip.setVolume(currentClipId, ev);
            }
            else {
                int next = WallpaperUtils.randomInt(0, clips.length - 1);
                if (clips[next] == null) {
                    com.badlogic.gdx.audio.Sound[] ac = clips;
                    String path = paths[next];
                    com.badlogic.gdx.assets.AssetManager am = parallax.getScene().getSharedAssets();
                    if (!added) {
                        for (int i = 0; i < paths.length; i++) {
                            am.load(paths[i], com.badlogic.gdx.audio.Sound.class);
                        }
                        added = true;
                    }

                    // While the queue is unfinished the slot stays null and nothing plays this
                    // frame; the next frame draws another index.
                    ac[next] = am.update() ? (com.badlogic.gdx.audio.Sound) am.get(path, com.badlogic.gdx.audio.Sound.class) : null;
                }
                if (clips[next] != null) {
                    currentClip = clips[next];
                    currentClipId = currentClip.play(ev);
                    clipStartTime = System.currentTimeMillis();
                    playing = true;
                }
            }
        }
        else {
            stop();
        }
    }
}
