package ru.dorveto.livewallpapers.Launch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.backends.android.h;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.WallpaperListener;

public final class WallpaperFragment extends h {

    private WallpaperListener listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        b_2 configuration = new b_2();
        configuration.j = false;
        configuration.n = false;
        configuration.h = true;
        configuration.o = false;
        configuration.a = 8;
        configuration.b = 8;
        configuration.c = 8;
        configuration.d = 8;

        // needsRedraw is left unchanged here, unlike in the launcher, so attaching this view alone
        // does not enable service transitions.
        WallpaperConfig.firstFrame  = true;
        // Same value the launcher and the service use for wallpaperKey.
        WallpaperConfig.wallpaperKey = getContext().getFilesDir().getAbsolutePath();

        listener = new WallpaperListener(getContext());
        return a(listener, configuration);
    }

    @Override
    public final void onDestroy() {
        // Exceptions from the superclass teardown are printed and swallowed rather than
        // propagated.
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
