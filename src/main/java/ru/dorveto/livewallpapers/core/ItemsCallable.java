/*
 * Wraps SceneLoader.parseObjects on a fixed item list as a Callable, so the parse can be run
 * anywhere a Callable is accepted and its result returned from call().
 */
package ru.dorveto.livewallpapers.core;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class ItemsCallable
        implements Callable {
    private SceneLoader owner;
    private final ArrayList items;

    public ItemsCallable(SceneLoader loader, ArrayList itemsList) {
        owner = loader;

        items = itemsList;
    }

    @Override
    public final Object call() {
        return owner.parseObjects(items);
    }
}
