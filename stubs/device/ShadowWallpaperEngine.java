// Stand-in for the system's side of a live wallpaper engine (the wallpaper manager attaching
// WallpaperService.Engine to its window), which Robolectric lacks: the host attaches the engine as
// the wallpaper that is set, never as a preview. Registered in
// src/test/resources/robolectric.properties.
package device;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    @Implementation
    protected boolean isPreview() {
        // Fixed false, while Android returns true for preview engines.
        return false;
    }
}
