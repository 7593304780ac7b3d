/*
 * Holds a folder name, a label, a ready flag and two paths built from the folder when the object
 * is constructed. The data path ends in positions.txt when WallpaperConfig.soundEnabled is false
 * and in data otherwise. The flag is read only once, so changing it later does not change the path
 * of an existing instance.
 */
package ru.dorveto.livewallpapers.core;

import ru.dorveto.livewallpapers.WallpaperConfig;

public final class AssetLocation {

    private String label;

    private boolean ready;

    private String folder;

    private String basePath;

    private String dataPath;

    public AssetLocation(String filename, String dataFile, int[] dependencies, boolean local, String[] configFiles, boolean positionRequired) {
        this.folder = filename;
        this.label = dataFile;
        this.ready = false;
        // For a folder "sky", basePath is "sky/" and dataPath is "sky/positions.txt" or
        // "sky/data", depending on the flag.
        this.basePath = filename + "/";
        // файл данных выбирается по флагу конфигурации
        this.dataPath = !WallpaperConfig.soundEnabled ? basePath + "positions.txt" : basePath + "data";
    }

    //  Аксессоры и мутаторы

    public final String getLabel() {
        return this.label;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * Returns the same field as isReady, so setReady controls both methods.
     */
    public final boolean isActive() {
        return ready;
    }

    public final String getDataPath() {
        return this.dataPath;
    }

    public final String getFolder() {
        return this.folder;
    }

    public final String getBasePath() {
        return this.basePath;
    }
}
