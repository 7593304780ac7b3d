/*
 * Holds the depth-sorted layers and runs the per-frame update and draw passes over them. The
 * constructor sorts layers ascending by getDepth, so lower depths are drawn first, then passes
 * them to the loader. update recomputes the segment state in SolarState when solar updates are
 * enabled or on the first frame. It then updates WaveField and calls update on every layer before
 * any postUpdate.
 */
package ru.dorveto.livewallpapers.render;

import java.util.Iterator;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.Segment;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.particles.PulseSprite;
import ru.dorveto.livewallpapers.particles.WaveField;

public final class Scene {
    private com.badlogic.gdx.utils.Array layers;
    private Segment[] updaters;
    private boolean dirty;

    public Scene(com.badlogic.gdx.utils.Array layers, Segment[] updaters, SceneLoader loader) {
        this.layers = layers;
        this.updaters = updaters;
        this.layers.sort(new DepthComparator(this));
        loader.loadLayers(this.layers);
        this.dirty = true;
    }

    public final void render(ShaderBatch batch) {
        Iterator i = layers.iterator();
        while (i.hasNext()) {
            ((Layer) i.next()).render(batch);
        }
        PulseSprite.maxLevel = 0;
    }

    public final void update(ParallaxState parallax, SolarState solarState) {
        if ((solarState.enabled) || dirty) {
            // Example: scrollOffsetX 3 and scrollOffsetY 0.5 give segmentSize 1/2.5 = 0.4,
            // holdSize 0.2 and transitionSize 0.2. cloudCover 0.75 then gives frameCount 1 and
            // remainder 0.35, which is past the 0.2 hold, so frameFlag is true and frameValue is
            // (0.35-0.2)/0.2 = 0.75.
            float segmentSize = 1f / (WallpaperConfig.scrollOffsetX - 1 + WallpaperConfig.scrollOffsetY);
            float holdSize = segmentSize * WallpaperConfig.scrollOffsetY;
            float transitionSize = segmentSize-holdSize;
            float mod;
            if (solarState.cloudCover <= 0 || WallpaperConfig.scrollOffsetX < 2) {
                solarState.frameCount = 0;
                solarState.frameFlag = false;
            }
            else {
                mod = solarState.cloudCover;
                // With scrollOffsetX 3 and scrollOffsetY 0, segmentSize is 0.5 and cover 1.0 would
                // give frameCount 2; capping at 0.9999 keeps it at 1.
                if(solarState.cloudCover == 1.0f) mod = 0.9999f;
                solarState.frameCount = (int)(mod/segmentSize);
                mod = mod % segmentSize;
                if (mod <= holdSize) {
                    solarState.frameFlag = false;
                }
                else {
                    solarState.frameFlag = true;
                    solarState.frameValue = (mod - holdSize)/transitionSize;
                }
            }
            Segment.selectSegment(updaters, solarState);
            dirty = false;
        }

        WaveField.update(parallax, solarState);
        Iterator i = layers.iterator();
        while (i.hasNext()) {
            ((Layer) i.next()).update(parallax, solarState);
        }
        Iterator j = layers.iterator();
        while (j.hasNext()) {
            ((Layer) j.next()).postUpdate(parallax, solarState);
        }
    }
}
