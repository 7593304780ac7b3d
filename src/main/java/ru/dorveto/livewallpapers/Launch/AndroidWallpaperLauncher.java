package ru.dorveto.livewallpapers.Launch;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.backends.android.w;
import com.badlogic.gdx.d_2;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.WallpaperListener;

/**
 * Wallpaper entry point; it configures the renderer and marks the wallpaper as needing redraw,
 * which the service checks before animating listener changes.
 */
public class AndroidWallpaperLauncher extends w {

    private d_2 listener;

    @Override
    public final void a() {
        super.a();

        b_2 configuration = new b_2();
        configuration.j = false;
        configuration.n = false;
        configuration.h = true;
        configuration.r = true;
        configuration.o = false;
        configuration.a = 8;
        configuration.b = 8;
        configuration.c = 8;
        configuration.d = 8;

        // Set before the listener is created; setListener in the service starts transitions only
        // while this is true.
        WallpaperConfig.needsRedraw = true;
        WallpaperConfig.firstFrame  = true;
        WallpaperConfig.wallpaperKey    = getFilesDir().getAbsolutePath();

        listener = new WallpaperListener(getApplicationContext());
        a(listener, configuration);
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown so the service stops scheduling listener transitions for a
        // wallpaper that is going away.
        WallpaperConfig.needsRedraw = false;

        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
