/*
 * Builds a wallpaper Scene from a tab-separated text description and manages the assets its layers
 * need. attachObjects reads the file, cuts it into config, timing, objects, styles and sources
 * sections by marker words, stores the config numbers in static WallpaperConfig fields, then
 * parses timing segments, the style and source tables and finally the object lines. Object lines
 * are parsed in batches on a thread pool, and each line becomes a layer whose type is chosen by
 * its second column and whose presets come from parseCells. The number of presets per object is
 * sampleCount * scrollOffsetX * touchSensitivity, and touchSensitivity is set by parseSkyPoints,
 * so the timing section must be parsed before any object. After the Scene exists, loadLayers
 * queues the layer assets, isLoaded and getLoadProgress poll them, and loadAtlas and loadSprite
 * fetch them from the current AssetManager.
 */
package ru.dorveto.livewallpapers.core;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.render.Layer;
import ru.dorveto.livewallpapers.render.Preset;
import ru.dorveto.livewallpapers.render.Scene;
import ru.dorveto.livewallpapers.render.TintedSprite;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.Tile;
import ru.dorveto.livewallpapers.particles.ScrollingLayer;
import ru.dorveto.livewallpapers.particles.BounceSprite;
import ru.dorveto.livewallpapers.particles.RotatingSprite;
import ru.dorveto.livewallpapers.particles.SpinSprite;
import ru.dorveto.livewallpapers.particles.PulsingSprite;
import ru.dorveto.livewallpapers.particles.SpriteGroup;
import ru.dorveto.livewallpapers.particles.SlideSprite;
import ru.dorveto.livewallpapers.particles.TrailSprite;
import ru.dorveto.livewallpapers.particles.ClippedSprite;
import ru.dorveto.livewallpapers.particles.ToggleSprite;
import ru.dorveto.livewallpapers.particles.PulseSprite;
import ru.dorveto.livewallpapers.particles.ParallaxLayer;
import ru.dorveto.livewallpapers.particles.PulseSprite2;
import ru.dorveto.livewallpapers.particles.SwingingSprite;
import ru.dorveto.livewallpapers.particles.FadeSprite;
import ru.dorveto.livewallpapers.particles.SpineActor;
import ru.dorveto.livewallpapers.particles.CloudTintedSprite;
import ru.dorveto.livewallpapers.particles.AnimatedSprite;
import ru.dorveto.livewallpapers.particles.InertialSprite;
import ru.dorveto.livewallpapers.particles.OrbitEmitter;
import ru.dorveto.livewallpapers.particles2.BurstEmitter;
import ru.dorveto.livewallpapers.particles2.Shoal;
import ru.dorveto.livewallpapers.particles2.Swarm;
import ru.dorveto.livewallpapers.particles2.SpriteEmitter;
import ru.dorveto.livewallpapers.particles2.BubbleEmitter;
import ru.dorveto.livewallpapers.particles2.FlashEmitter;
import ru.dorveto.livewallpapers.particles2.SwarmEmitter;
import ru.dorveto.livewallpapers.particles2.ParticleEmitter;
import ru.dorveto.livewallpapers.particles2.SparkEmitter;
import ru.dorveto.livewallpapers.particles2.RingEmitter;
import ru.dorveto.livewallpapers.particles2.TrailEmitter;

public final class SceneLoader
{
    /**
     * Prefix for every asset key used by loadAtlas and loadSprite. It is static, so attachObjects
     * overwrites it with the scene's base path for all instances at once.
     */
    public static String dataPath = "data/";
    public String basePath;
    /**
     * Style name to per-cell suffix array, filled by loadStyles and read by applyStyle.
     */
    private Map styles = new HashMap();
    /**
     * Source name to a complete cell array, filled by loadSources and copied by parseCells when an
     * object's base reference names a source.
     */
    private Map sources = new HashMap();
    /**
     * loadObjects closes a batch only once it already holds more than this many lines and the next
     * line is not a tree, garland or plane-trail line, so every batch but the last holds at least
     * 51 lines.
     */
    private int maxGroupSize = 50;
    /**
     * Chooses internal (true) or external (false) file storage for openFile and the AssetManager
     * resolver; attachObjects sets it to true.
     */
    private boolean fromArchive;
    /**
     * Per-scene manager, disposed and replaced on each attachObjects call; sharedAssets is created
     * once and kept until release.
     */
    private com.badlogic.gdx.assets.AssetManager assetManager;
    private com.badlogic.gdx.assets.AssetManager sharedAssets;

    private static com.badlogic.gdx.files.FileHandle openFile(String path, boolean fromArchive)
    {
        if (fromArchive)
            return com.badlogic.gdx.Gdx.files.internal(path);
        else
            return com.badlogic.gdx.Gdx.files.external(path);
    }

    public SceneLoader()
    {
        sharedAssets = new com.badlogic.gdx.assets.AssetManager();
    }

    public final com.badlogic.gdx.assets.AssetManager getSharedAssets()
    {
        return sharedAssets;
    }

    /**
     * The atlas must already be loaded under dataPath + name, because AssetManager.get does not
     * load on demand.
     */
    public final TextureAtlas loadAtlas(String name)
    {
        return (TextureAtlas)assetManager.get((new StringBuilder()).append(dataPath).append(name).toString(), TextureAtlas.class);
    }

    /**
     * An empty path means name is a standalone texture file; otherwise path is an atlas file and
     * name a region in it.
     */
    public final TintedSprite loadSprite(String path, String name)
    {
        if (!path.equals(""))
        {
            AtlasRegion prize = ((TextureAtlas)assetManager.get((new StringBuilder()).append(dataPath).append(path).toString(), TextureAtlas.class)).findRegion(name);
            Object region;
            // Equal packed and original sizes mean the region was not whitespace-stripped, so the
            // plain TextureRegion constructor is picked by the cast.
            if (prize.packedWidth == prize.originalWidth && prize.packedHeight == prize.originalHeight)
            {
                // A rotated region is stored turned in the atlas; the bounds are set with width
                // and height swapped and rotate90(true) turns the sprite back upright.
                if (prize.rotate)
                {
                    region = new TintedSprite((TextureRegion)prize, path, name);
                    ((TintedSprite) (region)).setBounds(0.0F, 0.0F, prize.getRegionHeight(), prize.getRegionWidth());
                    ((TintedSprite) (region)).rotate90(true);
                } else
                {
                    region = new TintedSprite((TextureRegion)prize, path, name);
                }
            } else
            {
                // Stripped regions go through the AtlasRegion overload instead, which receives the
                // packing offsets.
                region = new TintedSprite(prize, path, name);
            }
            ((TintedSprite) (region)).getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
            return ((TintedSprite) (region));
        } else
        {
            // Loaded with the Texture type under dataPath + name, so the file must have been
            // queued as a Texture, not as an atlas.
            com.badlogic.gdx.graphics.Texture texture = (com.badlogic.gdx.graphics.Texture)assetManager.get((new StringBuilder()).append(dataPath).append(name).toString(), com.badlogic.gdx.graphics.Texture.class);
            TintedSprite tintedsprite = new TintedSprite(texture, path, name);
            tintedsprite.getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
            return tintedsprite;
        }
    }

    public final com.badlogic.gdx.files.FileHandle openFileCurrent(String path)
    {
        return openFile(path, fromArchive);
    }

    /**
     * Turns tab-separated object lines into layers in file order, reading the type from column 1
     * and the presets from column 21 on. Any exception in any line makes the whole batch return
     * null, which loadObjects then leaves out.
     */
    com.badlogic.gdx.utils.Array parseObjects(ArrayList lines)
    {
        com.badlogic.gdx.utils.Array objects = new com.badlogic.gdx.utils.Array();
        int i = 0;
        try
        {
            for (; i < lines.size(); i++)
            {
                String parts[] = ((String)lines.get(i)).split("\t");
                // short lines and lines marked with "!" are skipped
                if (parts.length < 22 || parts[0].equals("!"))
                    continue;
                // Column 21 holds the base reference, column 22 an optional style name and the
                // cells start at column 23.
                Preset presets[] = parseCells(parts, 21);
                String type = parts[1];
                Object object;
                // A type not listed below reaches the final else and the line is skipped.
                if (type.equals("ImageObject"))
                    object = new Element(parts, Tile.create(presets));
                else if (type.equals(""))
                    object = new RotatingSprite(parts, Tile.create(presets));
                else if (type.equals("Cloud"))
                    object = new PulsingSprite(parts, Tile.create(presets));
                else if (type.equals(""))
                    object = new CloudTintedSprite(parts, Tile.create(presets));
                else if (type.equals("Lightning"))
                    object = new PulseSprite(parts, Tile.create(presets));
                else if (type.equals("Ground"))
                    object = new TrailSprite(parts, Tile.create(presets));
                else if (type.equals("Rainbow"))
                    object = new FadeSprite(parts, Tile.create(presets));
                else if (type.equals("SunGlare"))
                    object = new InertialSprite(parts, Tile.create(presets));
                else if (type.equals("Blade"))
                    object = new SpinSprite(parts, Tile.create(presets));
                else if (type.equals("Moon"))
                    object = new ParallaxLayer(parts, Tile.createFrameTile(presets, Integer.parseInt(parts[7]), 0));
                else if (type.equals("MoonShine"))
                    object = new PulseSprite2(parts, Tile.create(presets));
                else if (type.equals("FallingStar"))
                    object = new SlideSprite(parts, Tile.create(presets));
                else if (type.equals("Baloon"))
                    object = new BounceSprite(parts, Tile.create(presets));
                else if (type.equals("Animation"))
                    object = new ScrollingLayer(parts, Tile.createFrameTile(presets, Integer.parseInt(parts[7]), 0));
                else if (type.equals("Haze"))
                {
                    // the second preset set of a haze is read from the columns behind the first one
                    int extra = WallpaperConfig.sampleCount * WallpaperConfig.scrollOffsetX * WallpaperConfig.touchSensitivity + 23;
                    // Example: with sampleCount 2, scrollOffsetX 3 and touchSensitivity 4 there
                    // are 24 cells at columns 23 to 46, so extra is 47; copying column 21 there
                    // gives the second set the same base reference, its style is column 48 and its
                    // cells start at 49. A line too short for index 47 throws and loses the batch.
                    parts[extra] = parts[21];
                    Preset extraPresets[] = parseCells(parts, extra);
                    objects.add(new ClippedSprite(parts, new BlendTile(presets), new BlendTile(extraPresets)));
                    continue;
                } else if (type.equals("CombinedTree"))
                {
                    // the following lines hold the trees of the combined tree
                    int count = Integer.parseInt(parts[7]);
                    // The child lines are not checked for length or the "!" marker; if fewer than
                    // count lines follow, lines.get throws and the batch is returned as null.
                    OrbitEmitter trees[] = new OrbitEmitter[count];
                    for (int j = 0; j < count; j++)
                    {
                        // Advancing i here makes the outer loop skip the child lines after this
                        // branch.
                        i++;
                        String treeParts[] = ((String)lines.get(i)).split("\t");
                        Preset treePresets[] = parseCells(treeParts, 21);
                        trees[j] = new OrbitEmitter(treeParts, Tile.create(treePresets), true);
                    }
                    objects.add(new SpriteGroup(trees));
                    continue;
                } else if (type.equals("Tree"))
                    object = new OrbitEmitter(parts, Tile.create(presets), false);
                else if (type.equals("SkeletonTree"))
                {
                    Preset normalized[] = Tile.fillEmpty(presets);
                    objects.add(new AnimatedSprite(parts, new BlendTile(normalized), false));
                    continue;
                } else if (type.equals("Snow"))
                {
                    Preset normalized[] = Tile.fillEmpty(presets);
                    objects.add(new SparkEmitter(parts, new BlendTile(normalized)));
                    continue;
                } else if (type.equals("Rain"))
                {
                    Preset normalized[] = Tile.fillEmpty(presets);
                    objects.add(new SwarmEmitter(parts, new BlendTile(normalized)));
                    continue;
                } else if (type.equals("Raindrop"))
                {
                    Preset normalized[] = Tile.fillEmpty(presets);
                    objects.add(new ParticleEmitter(parts, new BlendTile(normalized[0].getName(), normalized[0].getDescription(), normalized)));
                    continue;
                } else if (type.equals("Stars"))
                    object = new RingEmitter(parts, new BlendTile(presets));
                else if (type.equals("Birds"))
                {
                    Preset normalized[] = Tile.fillEmpty(presets);
                    objects.add(new BurstEmitter(parts, new BlendTile(normalized)));
                    continue;
                } else if (type.equals("Leaves"))
                    object = new BubbleEmitter(parts, new BlendTile(presets));
                else if (type.equals("Garland"))
                {
                    // a garland hangs on the tree loaded right before it
                    Layer last = (Layer)objects.get(objects.size - 1);
                    // loadObjects never opens a new batch at a Garland line, so the preceding tree
                    // stays in the same batch; a garland after anything other than an OrbitEmitter
                    // is dropped.
                    if (!(last instanceof OrbitEmitter))
                        continue;
                    objects.add(new SpriteEmitter(parts, new BlendTile(presets), (OrbitEmitter)last));
                    continue;
                } else if (type.equals("Santa"))
                    object = new SpineActor(parts, null);
                else if (type.equals("Fireflies"))
                    object = new Shoal(parts, new BlendTile(presets));
                else if (type.equals("Fluff"))
                    object = new Swarm(parts, new BlendTile(presets));
                else if (type.equals("Waves"))
                    object = new TrailEmitter(parts, new BlendTile(presets));
                else if (type.equals("Plane"))
                {
                    // The plane is added before its trail so the trail follows it in the layer
                    // order.
                    SwingingSprite plane = new SwingingSprite(parts, Tile.create(presets));
                    objects.add(plane);
                    // the trail of a plane is expected on the next line
                    int next = i + 1;
                    // At the last line there is no next line, an empty array fails the length test
                    // and i becomes lines.size(), ending the loop.
                    String trailParts[] = next < lines.size() ? ((String)lines.get(next)).split("\t") : new String[0];
                    // A short or "!"-marked next line is still consumed by i = next, which only
                    // skips a line that would be skipped anyway.
                    if (trailParts.length >= 22 && !trailParts[0].equals("!"))
                    {
                        // A full line of another type is not consumed: continue leaves i
                        // unchanged, so that line is parsed normally in the next pass.
                        if (!trailParts[1].equals("PlaneTrail"))
                            continue;
                        Preset trailPresets[] = parseCells(trailParts, 21);
                        FlashEmitter trail = new FlashEmitter(trailParts, new BlendTile(trailPresets));
                        plane.setListener(trail);
                        objects.add(trail);
                    }
                    // Consumes the PlaneTrail line so it is not met again on its own, where it
                    // would fall to the final else and be ignored.
                    i = next;
                    continue;
                } else if (type.equals("Light"))
                    object = new ToggleSprite(parts, Tile.create(presets));
                else
                    continue;
                objects.add(object);
            }

            return objects;
        }
        catch (Exception e)
        {
            // The objects already built for this batch are dropped together with the failing line.
            com.badlogic.gdx.Gdx.app.log("WP Resources", "Error in load objects");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends each style entry to the cell with the same index, adding a comma only when both are
     * non-empty; for example "sky,cloud" and "128" give "sky,cloud,128", and "" and "128" give
     * "128". The array is changed in place, and an unknown style name leaves style null so the
     * loop throws.
     */
    private String[] applyStyle(String source[], String styleName)
    {
        String style[] = (String[])styles.get(styleName);
        for (int j = 0; j < source.length; j++)
            source[j] = (new StringBuilder()).append(source[j]).append(source[j].length() <= 0 || style[j].length() <= 0 ? "" : ",").append(style[j]).toString();

        return source;
    }

    /**
     * Parses the scene file named by assetLocation into a Scene; any exception during reading or
     * parsing is printed and null is returned.
     */
    public final Scene attachObjects(AssetLocation assetLocation)
    {
        try
        {
            fromArchive = true;
            basePath = assetLocation.getBasePath();
            // Asset keys built later by loadAtlas and loadSprite now start with this scene's base
            // path.
            dataPath = basePath;
            // Disposing the old manager unloads the previous scene's assets before the new manager
            // is built.
            if (assetManager != null)
                assetManager.dispose();
            assetManager = fromArchive ? new com.badlogic.gdx.assets.AssetManager() : new com.badlogic.gdx.assets.AssetManager(new com.badlogic.gdx.assets.loaders.resolvers.ExternalFileHandleResolver());
            String id;
            String scene_config;
            int s1;
            int e1;
            String sky_timing;
            int s2;
            int e2;
            String sky_objects;
            int s3;
            int e3;
            String sky_styles;
            int s4;
            int e4;
            String sky_sources;
            int s5;
            int e5;
            String[] parts;
            long lastTimestamp;
            long thisTimestamp;
            Segment timings[];
            if (WallpaperConfig.soundEnabled)
                id = WallpaperUtils.orDefault(openFile(assetLocation.getDataPath(), fromArchive).readString(), (new StringBuilder()).append(assetLocation.getFolder()).append("").toString());
            else
                id = openFile(assetLocation.getDataPath(), fromArchive).readString(null);
            // The config line is the line after the first "config". If the word is missing,
            // indexOf starts from -1, treated as 0, so the second line of the file is taken.
            s1 = id.indexOf("config");
            s1 = id.indexOf("\n", s1) + 1;
            e1 = id.indexOf("\n", s1 + 1);
            scene_config = e1 <= s1 ? "" : id.substring(s1, e1);
            // Each section starts after the newline that follows its start marker and ends two
            // characters before the last end marker, cutting the CRLF ending of its last line; a
            // missing end marker gives an end of -3, so the section is empty.
            s2 = id.indexOf("\n", id.indexOf("start_timing")) + 1;
            e2 = id.lastIndexOf("end_timing") - 2;
            sky_timing = e2 <= s2 ? "" : id.substring(s2, e2);
            s3 = id.indexOf("\n", id.indexOf("start_objects")) + 1;
            e3 = id.lastIndexOf("end_objects") - 2;
            sky_objects = e3 <= s3 ? "" : id.substring(s3, e3);
            s4 = id.indexOf("\n", id.indexOf("start_styles")) + 1;
            e4 = id.lastIndexOf("end_styles") - 2;
            sky_styles = e4 <= s4 ? "" : id.substring(s4, e4);
            s5 = id.indexOf("\n", id.indexOf("start_sources")) + 1;
            e5 = id.lastIndexOf("end_sources") - 2;
            sky_sources = e5 <= s5 ? "" : id.substring(s5, e5);
            // Column 0 is ignored; sampleCount and scrollOffsetX read here are two of the three
            // factors of the per-object preset count.
            parts = scene_config.split("\t");
            WallpaperConfig.imageWidth = Integer.parseInt(parts[1]);
            WallpaperConfig.viewportWidth = Integer.parseInt(parts[2]);
            WallpaperConfig.sampleCount = Integer.parseInt(parts[3]);
            WallpaperConfig.scrollOffsetX = Integer.parseInt(parts[4]);
            WallpaperConfig.scrollOffsetY = Float.parseFloat(parts[5]);
            // Timings must be parsed first because they set touchSensitivity, and styles and
            // sources must be filled before loadObjects, since parseCells reads both maps.
            timings = parseSkyPoints(sky_timing);
            loadStyles(sky_styles);
            loadSources(sky_sources);
            lastTimestamp = System.currentTimeMillis();
            com.badlogic.gdx.utils.Array layers = loadObjects(sky_objects);
            thisTimestamp = System.currentTimeMillis();
            com.badlogic.gdx.Gdx.app.log("WP Resources", (new StringBuilder()).append("load resources time = ").append(thisTimestamp - lastTimestamp).toString());
            WallpaperConfig.launchFrom = assetLocation.getLabel();
            // The layers have not been loaded yet; their assets are queued later through
            // loadLayers.
            return new Scene(layers, timings, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each timing line gives two floats from columns 1 and 2 and a kind from column 3: "day" maps
     * to 3, "down" to 2, "night" to 4 and any other word to 1. An empty section still splits into
     * one empty line, whose parts[1] throws, so attachObjects returns null.
     */
    private static Segment[] parseSkyPoints(String sky_timing)
    {
        String lines[] = sky_timing.split("\n");
        Segment timings[] = new Segment[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
            String parts[] = lines[i].split("\t");
            timings[i] = new Segment(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), parts[3].equals("day") ? 3 : ((parts[3].equals("down") ? 2 : parts[3].equals("night") ? 4 : 1)));
        }

        // The segment count becomes the third factor of the preset count used by parseCells.
        WallpaperConfig.touchSensitivity = timings.length;
        return timings;
    }

    /**
     * clear unloads everything in the current manager before each layer queues its assets; the
     * loading itself advances only through update calls in isLoaded.
     */
    public final void loadLayers(com.badlogic.gdx.utils.Array layers)
    {
        assetManager.clear();
        for (int i = 0; i < layers.size; i++)
            ((Layer)layers.get(i)).load(assetManager);

    }

    /**
     * Each line maps column 1 to the columns from 2 on after trimAndPad; a repeated name keeps the
     * later line.
     */
    private void loadStyles(String sky_styles)
    {
        clearStyles();
        // Fewer than two characters counts as no styles, which also avoids splitting an empty
        // section into one blank line.
        if (sky_styles.length() < 2)
            return;
        String lines[] = sky_styles.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            String parts[] = lines[i].split("\t");
            String name = parts[1];
            String style[] = WallpaperUtils.trimAndPad(parts, 2);
            styles.put(name, style);
        }

    }

    private void clearStyles()
    {
        styles.clear();
    }

    /**
     * Same layout as loadStyles: column 1 names a source, and the remaining columns are the cells
     * that parseCells copies.
     */
    private void loadSources(String sky_sources)
    {
        clearSources();
        if (sky_sources.length() < 2)
            return;
        String lines[] = sky_sources.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            String parts[] = lines[i].split("\t");
            String name = parts[1];
            String source[] = WallpaperUtils.trimAndPad(parts, 2);
            sources.put(name, source);
        }

    }

    /**
     * Splits the lines into batches, parses them on a pool of 16 threads through ItemsCallable and
     * joins the results in submission order, so layers keep the file order.
     */
    private com.badlogic.gdx.utils.Array loadObjects(String sky_objects)
    {
        String lines[] = sky_objects.split("\n");
        ArrayList groups = new ArrayList();
        ArrayList group = new ArrayList();
        int groupSize = 0;
        for (int i = 0; i < lines.length; i++)
        {
            // A substring check, so any line containing "Tree" (including CombinedTree and its
            // children), "Garland" or "PlaneTrail" stays in the current batch and keeps its links
            // to the lines before it.
            boolean breakGroup = lines[i].contains("Tree") || lines[i].contains("Garland") || lines[i].contains("PlaneTrail");
            if (!breakGroup && groupSize > maxGroupSize)
            {
                groups.add(group);
                group = new ArrayList();
                groupSize = 0;
            }
            group.add(lines[i]);
            groupSize++;
        }

        if (group.size() > 0)
            groups.add(group);
        ExecutorService executor = Executors.newFixedThreadPool(16);
        com.badlogic.gdx.utils.Array results = new com.badlogic.gdx.utils.Array();
        for (int j = 0; j < groups.size(); j++)
            results.add(executor.submit(new ItemsCallable(this, (ArrayList)groups.get(j))));
        // shutdown lets the submitted tasks finish but accepts no new ones.
        executor.shutdown();

        com.badlogic.gdx.utils.Array all = null;
        try
        {
            // a batch with a faulty line gives null and is left out; the other batches stay
            all = new com.badlogic.gdx.utils.Array();
            // Future.get blocks until each batch is done; a batch that returned null is skipped.
            for (int k = 0; k < results.size; k++)
            {
                com.badlogic.gdx.utils.Array some = (com.badlogic.gdx.utils.Array)((Future)results.get(k)).get();
                if (some != null)
                    all.addAll(some);
            }

        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        // After an interruption or a task exception the batches gathered before it are still
        // returned.
        return all;
    }

    private void clearSources()
    {
        sources.clear();
    }

    /**
     * AssetManager.update loads a further step on each call and returns true only when the queue
     * is empty, so this must be polled repeatedly; false before any scene is attached.
     */
    public final boolean isLoaded()
    {
        if (assetManager == null)
            return false;
        else
            return assetManager.update();
    }

    /**
     * -1 signals that no scene has been attached yet.
     */
    public final float getLoadProgress()
    {
        if (assetManager == null)
            return -1F;
        else
            return assetManager.getProgress();
    }

    /**
     * sharedAssets is not recreated, so the manager returned by getSharedAssets must not be used
     * after this call.
     */
    public final void release()
    {
        clearStyles();
        clearSources();
        if (assetManager != null)
            assetManager.dispose();
        sharedAssets.dispose();
    }

    /**
     * Returns {file, name} from a comma-separated reference. Examples: "atlas,cloud,255" gives
     * file "atlas" and name "cloud"; "cloud" or "cloud,255" gives name "cloud" and an empty file;
     * "128" gives both empty.
     */
    private static String[] parseRef(String reference)
    {
        String ref = reference.trim();
        String file;
        String name;
        String parts[];
        file = "";
        name = "";
        parts = ref.split(",");
        // A single part, or a numeric part among the first two, means there is no file part.
        if (parts.length <= 1 || WallpaperUtils.isNumeric(parts[0]) || WallpaperUtils.isNumeric(parts[1]))
        {
            if (parts.length > 0 && !WallpaperUtils.isNumeric(parts[0]) && !parts[0].contains("editable"))
                name = parts[0];
        } else
        if (parts[0].contains("editable") || parts[1].contains("editable"))
        {
            name = parts[0].contains("editable") ? "" : parts[0];
        } else
        {
            name = parts[1];
            file = parts[0];
        }
        return (new String[] {
            file.trim(), name.trim()
        });
    }

    /**
     * Builds the preset array for one object from its base reference at obj[idx], an optional
     * style at obj[idx + 1] and the cells after them. Its length is sampleCount * scrollOffsetX *
     * touchSensitivity, for example 2 * 3 * 4 = 24.
     */
    private Preset[] parseCells(String obj[], int idx)
    {
        Preset cell;
        String cells[] = WallpaperUtils.trimAndPad(obj, idx + 2);
        String styleParts[] = parseRef(obj[idx].trim());
        String file = styleParts[0];
        // A bare name without a dot and without a file names a source table entry, whose cells
        // replace the object's own; an unknown source name leaves style null and throws.
        if (file.equals("") && !styleParts[1].equals("") && !styleParts[1].contains("."))
        {
            String styleName = styleParts[1];
            String style[] = (String[])sources.get(styleName);
            cells = new String[style.length];
            for (int j = 0; j < style.length; j++)
                cells[j] = style[j];

        } else
        if (!file.equals("") || !styleParts[1].equals(""))
        {
            // Otherwise a non-empty reference, such as a file name with a dot, is passed to
            // prefixAll as a prefix for every cell.
            String prefix = (new StringBuilder()).append(file).append(file.equals("") ? "" : ",").append(styleParts[1]).toString();
            WallpaperUtils.prefixAll(prefix, cells);
        }
        // The style is applied after the source or prefix step, so its suffixes follow the full
        // cell text.
        if (idx + 1 < obj.length && !obj[idx + 1].trim().equals(""))
        {
            String styleName = obj[idx + 1].trim();
            cells = applyStyle(cells, styleName);
        }
        Preset[] presets = new Preset[WallpaperConfig.sampleCount * WallpaperConfig.scrollOffsetX * WallpaperConfig.touchSensitivity];
        for (int i = 0; i < presets.length; i++)
        {
            String ref = cells[i];
            String refParts[] = parseRef(ref);
            String f = refParts[0];
            String n = refParts[1];
            cell = null;
            // A cell without file or name gives a null preset at that index.
            if (f.equals("") && n.equals(""))
            {
                presets[i] = cell;
                continue;
            }
            // With no numeric run, a cell that has a name gets a preset with Color2((byte)0); a
            // cell without a name stays null.
            Color2 color = parseColor(ref);
            if (color == null)
            {
                if (!n.equals(""))
                {
                    Color2 defaultColor = new Color2((byte)0);
                    cell = new Preset(f, n, defaultColor);
                }
            } else
            {
                cell = new Preset(f, n, color);
            }
            presets[i] = cell;
        }

        return presets;
    }

    /**
     * Reads a colour from the first run of consecutive numeric parts of a reference. An "editable"
     * reference sets the static pendingUpdate flag and returns a default Color2.
     */
    private static Color2 parseColor(String c)
    {
        Color2 color = null;
        if (c.contains("editable"))
        {
            WallpaperConfig.pendingUpdate = true;
            return new Color2();
        }
        String parts[] = c.split(",");
        int start = -1;
        int end = -1;
        // Only the first run counts: in "a,10,b,20" the run stops at "b", so count is 1.
        for (int j = 0; j < parts.length; j++)
            if (WallpaperUtils.isNumeric(parts[j]))
            {
                if (start == -1)
                    start = j;
                end = j;
            } else
            if (start != -1)
                break;

        // No numeric part at all means the reference carries no colour.
        if (start == -1)
            return null;
        // One number gives a fourth value of n/255 with 1s before it and 0 and 1 after; two
        // numbers fill the last two slots unscaled; three or four are scaled by 255 into the first
        // slots; five and six add two unscaled values. Example: "atlas,cloud,255,128,0" gives 1.0,
        // about 0.502 and 0.0, then 1, 0 and 1. Seven or more return null.
        int count = (end - start) + 1;
        if (count == 1)
            return new Color2(1.0F, 1.0F, 1.0F, Float.parseFloat(parts[start]) / 255F, 0.0F, 1.0F);
        if (count == 2)
            return new Color2(1.0F, 1.0F, 1.0F, 1.0F, Float.parseFloat(parts[start]), Float.parseFloat(parts[start + 1]));
        if (count == 3)
            return new Color2((Float.parseFloat(parts[start]) / 255F), (Float.parseFloat(parts[start + 1]) / 255F), (Float.parseFloat(parts[start + 2]) / 255F), 1.0F, 0.0F, 1.0F);
        if (count == 4) {
            return new Color2((Float.parseFloat(parts[start]) / 255F), (Float.parseFloat(parts[start + 1]) / 255F), (Float.parseFloat(parts[start + 2]) / 255F), (Float.parseFloat(parts[start + 3]) / 255F), 0.0F, 1.0F);
        } else if (count == 5) {
            return new Color2((Float.parseFloat(parts[start]) / 255F), (Float.parseFloat(parts[start + 1]) / 255F), (Float.parseFloat(parts[start + 2]) / 255F), 1.0F, Float.parseFloat(parts[start + 3]), Float.parseFloat(parts[start + 4]));
        } else if (count == 6) {
            return new Color2(
                    (Float.parseFloat(parts[start]) / 255F),
                    (Float.parseFloat(parts[start + 1]) / 255F),
                    (Float.parseFloat(parts[start + 2]) / 255F),
                    (Float.parseFloat(parts[start + 3]) / 255F),
                    Float.parseFloat(parts[start + 4]),
                    Float.parseFloat(parts[start + 5]));
        } else {
            return color;
        }
    }
}
