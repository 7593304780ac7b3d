package ru.dorveto.livewallpapers.core;

import com.badlogic.gdx.graphics.g2d.aa;
import com.badlogic.gdx.graphics.g2d.ac;
import com.badlogic.gdx.graphics.g2d.ah;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.model.ImageObject;
import ru.dorveto.livewallpapers.render.Layer;
import ru.dorveto.livewallpapers.render.Preset;
import ru.dorveto.livewallpapers.render.Scene;
import ru.dorveto.livewallpapers.model.TintedSprite;
import ru.dorveto.livewallpapers.model.util.PresetGroup;
import ru.dorveto.livewallpapers.model.util.PresetGroups;
import ru.dorveto.livewallpapers.objects.AnimationObject;
import ru.dorveto.livewallpapers.objects.Balloon;
import ru.dorveto.livewallpapers.objects.BasicObject;
import ru.dorveto.livewallpapers.objects.Blade;
import ru.dorveto.livewallpapers.objects.Cloud;
import ru.dorveto.livewallpapers.objects.CombinedTree;
import ru.dorveto.livewallpapers.objects.FallingStar;
import ru.dorveto.livewallpapers.objects.Ground;
import ru.dorveto.livewallpapers.objects.Haze;
import ru.dorveto.livewallpapers.objects.Light;
import ru.dorveto.livewallpapers.objects.Lightning;
import ru.dorveto.livewallpapers.objects.Moon;
import ru.dorveto.livewallpapers.objects.MoonShine;
import ru.dorveto.livewallpapers.objects.Plane;
import ru.dorveto.livewallpapers.objects.Rainbow;
import ru.dorveto.livewallpapers.objects.Santa;
import ru.dorveto.livewallpapers.objects.SimpleObject;
import ru.dorveto.livewallpapers.objects.SkeletonTree;
import ru.dorveto.livewallpapers.objects.SunGlare;
import ru.dorveto.livewallpapers.objects.Tree;
import ru.dorveto.livewallpapers.objects.effects.Birds;
import ru.dorveto.livewallpapers.objects.effects.Fireflies;
import ru.dorveto.livewallpapers.objects.effects.Fluff;
import ru.dorveto.livewallpapers.objects.effects.Garland;
import ru.dorveto.livewallpapers.objects.effects.Leaves;
import ru.dorveto.livewallpapers.objects.effects.PlaneTrail;
import ru.dorveto.livewallpapers.objects.effects.Rain;
import ru.dorveto.livewallpapers.objects.effects.Raindrop;
import ru.dorveto.livewallpapers.objects.effects.Snow;
import ru.dorveto.livewallpapers.objects.effects.Stars;
import ru.dorveto.livewallpapers.objects.effects.Waves;

public final class SceneLoader
{
    public static String dataPath = "data/";
    public String basePath;
    private Map styles = new HashMap();
    private Map sources = new HashMap();
    private int maxGroupSize = 50;
    private boolean fromArchive;
    private com.badlogic.gdx.a.d assetManager;
    private com.badlogic.gdx.a.d sharedAssets;

    private static com.badlogic.gdx.c.a_2 openFile(String path, boolean fromArchive)
    {
        if (fromArchive)
            return android.support.b.a.g.Q.b(path);
        else
            return android.support.b.a.g.Q.c(path);
    }

    public SceneLoader()
    {
        sharedAssets = new com.badlogic.gdx.a.d();
    }

    public final com.badlogic.gdx.a.d getSharedAssets()
    {
        return sharedAssets;
    }

    public final aa loadAtlas(String name)
    {
        return (aa)assetManager.a((new StringBuilder()).append(dataPath).append(name).toString(), aa.class);
    }

    public final TintedSprite loadSprite(String path, String name)
    {
        if (!path.equals(""))
        {
            ac prize = ((aa)assetManager.a((new StringBuilder()).append(dataPath).append(path).toString(), aa.class)).a(name);
            Object region;
            if (prize.e == prize.g && prize.f == prize.h)
            {
                if (prize.i)
                {
                    region = new TintedSprite((ah)prize, path, name);
                    ((TintedSprite) (region)).setBounds(0.0F, 0.0F, prize.o(), prize.n());
                    ((TintedSprite) (region)).setRotated(true);
                } else
                {
                    region = new TintedSprite((ah)prize, path, name);
                }
            } else
            {
                region = new TintedSprite(prize, path, name);
            }
            ((TintedSprite) (region)).getTexture().a(com.badlogic.gdx.graphics.s.Linear, com.badlogic.gdx.graphics.s.Linear);
            return ((TintedSprite) (region));
        } else
        {
            com.badlogic.gdx.graphics.r texture = (com.badlogic.gdx.graphics.r)assetManager.a((new StringBuilder()).append(dataPath).append(name).toString(), com.badlogic.gdx.graphics.r.class);
            TintedSprite tintedsprite = new TintedSprite(texture, path, name);
            tintedsprite.getTexture().a(com.badlogic.gdx.graphics.s.Linear, com.badlogic.gdx.graphics.s.Linear);
            return tintedsprite;
        }
    }

    public final com.badlogic.gdx.c.a_2 openFileCurrent(String path)
    {
        return openFile(path, fromArchive);
    }

    com.badlogic.gdx.utils.a_2 parseObjects(ArrayList lines)
    {
        com.badlogic.gdx.utils.a_2 objects = new com.badlogic.gdx.utils.a_2();
        int i = 0;
        try
        {
            for (; i < lines.size(); i++)
            {
                String parts[] = ((String)lines.get(i)).split("\t");
                // short lines and lines marked with "!" are skipped
                if (parts.length < 22 || parts[0].equals("!"))
                    continue;
                Preset presets[] = parseCells(parts, 21);
                String type = parts[1];
                Object object;
                if (type.equals("ImageObject"))
                    object = new ImageObject(parts, PresetGroups.create(presets));
                else if (type.equals(""))
                    object = new BasicObject(parts, PresetGroups.create(presets));
                else if (type.equals("Cloud"))
                    object = new Cloud(parts, PresetGroups.create(presets));
                else if (type.equals(""))
                    object = new SimpleObject(parts, PresetGroups.create(presets));
                else if (type.equals("Lightning"))
                    object = new Lightning(parts, PresetGroups.create(presets));
                else if (type.equals("Ground"))
                    object = new Ground(parts, PresetGroups.create(presets));
                else if (type.equals("Rainbow"))
                    object = new Rainbow(parts, PresetGroups.create(presets));
                else if (type.equals("SunGlare"))
                    object = new SunGlare(parts, PresetGroups.create(presets));
                else if (type.equals("Blade"))
                    object = new Blade(parts, PresetGroups.create(presets));
                else if (type.equals("Moon"))
                    object = new Moon(parts, PresetGroups.create(presets, Integer.parseInt(parts[7]), 0));
                else if (type.equals("MoonShine"))
                    object = new MoonShine(parts, PresetGroups.create(presets));
                else if (type.equals("FallingStar"))
                    object = new FallingStar(parts, PresetGroups.create(presets));
                else if (type.equals("Baloon"))
                    object = new Balloon(parts, PresetGroups.create(presets));
                else if (type.equals("Animation"))
                    object = new AnimationObject(parts, PresetGroups.create(presets, Integer.parseInt(parts[7]), 0));
                else if (type.equals("Haze"))
                {
                    // the second preset set of a haze is read from the columns behind the first one
                    int extra = WallpaperConfig.sampleCount * WallpaperConfig.scrollOffsetX * WallpaperConfig.touchSensitivity + 23;
                    parts[extra] = parts[21];
                    Preset extraPresets[] = parseCells(parts, extra);
                    objects.a(new Haze(parts, new PresetGroup(presets), new PresetGroup(extraPresets)));
                    continue;
                } else if (type.equals("CombinedTree"))
                {
                    // the following lines hold the trees of the combined tree
                    int count = Integer.parseInt(parts[7]);
                    Tree trees[] = new Tree[count];
                    for (int j = 0; j < count; j++)
                    {
                        i++;
                        String treeParts[] = ((String)lines.get(i)).split("\t");
                        Preset treePresets[] = parseCells(treeParts, 21);
                        trees[j] = new Tree(treeParts, PresetGroups.create(treePresets), true);
                    }
                    objects.a(new CombinedTree(trees));
                    continue;
                } else if (type.equals("Tree"))
                    object = new Tree(parts, PresetGroups.create(presets), false);
                else if (type.equals("SkeletonTree"))
                {
                    Preset normalized[] = PresetGroups.normalize(presets);
                    objects.a(new SkeletonTree(parts, new PresetGroup(normalized), false));
                    continue;
                } else if (type.equals("Snow"))
                {
                    Preset normalized[] = PresetGroups.normalize(presets);
                    objects.a(new Snow(parts, new PresetGroup(normalized)));
                    continue;
                } else if (type.equals("Rain"))
                {
                    Preset normalized[] = PresetGroups.normalize(presets);
                    objects.a(new Rain(parts, new PresetGroup(normalized)));
                    continue;
                } else if (type.equals("Raindrop"))
                {
                    Preset normalized[] = PresetGroups.normalize(presets);
                    objects.a(new Raindrop(parts, new PresetGroup(normalized[0].getFile(), normalized[0].getName(), normalized)));
                    continue;
                } else if (type.equals("Stars"))
                    object = new Stars(parts, new PresetGroup(presets));
                else if (type.equals("Birds"))
                {
                    Preset normalized[] = PresetGroups.normalize(presets);
                    objects.a(new Birds(parts, new PresetGroup(normalized)));
                    continue;
                } else if (type.equals("Leaves"))
                    object = new Leaves(parts, new PresetGroup(presets));
                else if (type.equals("Garland"))
                {
                    // a garland hangs on the tree loaded right before it
                    Layer last = (Layer)objects.a(objects.b - 1);
                    if (!(last instanceof Tree))
                        continue;
                    objects.a(new Garland(parts, new PresetGroup(presets), (Tree)last));
                    continue;
                } else if (type.equals("Santa"))
                    object = new Santa(parts, null);
                else if (type.equals("Fireflies"))
                    object = new Fireflies(parts, new PresetGroup(presets));
                else if (type.equals("Fluff"))
                    object = new Fluff(parts, new PresetGroup(presets));
                else if (type.equals("Waves"))
                    object = new Waves(parts, new PresetGroup(presets));
                else if (type.equals("Plane"))
                {
                    Plane plane = new Plane(parts, PresetGroups.create(presets));
                    objects.a(plane);
                    // the trail of a plane is expected on the next line
                    int next = i + 1;
                    String trailParts[] = ((String)lines.get(next)).split("\t");
                    if (trailParts.length >= 22 && !trailParts[0].equals("!"))
                    {
                        if (!trailParts[1].equals("PlaneTrail"))
                            continue;
                        Preset trailPresets[] = parseCells(trailParts, 21);
                        PlaneTrail trail = new PlaneTrail(trailParts, new PresetGroup(trailPresets));
                        plane.setTrail(trail);
                        objects.a(trail);
                    }
                    i = next;
                    continue;
                } else if (type.equals("Light"))
                    object = new Light(parts, PresetGroups.create(presets));
                else
                    continue;
                objects.a(object);
            }

            return objects;
        }
        catch (Exception e)
        {
            android.support.b.a.g.M.a("WP Resources", "Error in load objects");
            e.printStackTrace();
            return null;
        }
    }

    private String[] applyStyle(String source[], String styleName)
    {
        String style[] = (String[])styles.get(styleName);
        for (int j = 0; j < source.length; j++)
            source[j] = (new StringBuilder()).append(source[j]).append(source[j].length() <= 0 || style[j].length() <= 0 ? "" : ",").append(style[j]).toString();

        return source;
    }

    public final Scene attachObjects(AssetLocation assetLocation)
    {
        try
        {
            fromArchive = true;
            basePath = assetLocation.getBasePath();
            dataPath = basePath;
            if (assetManager != null)
                assetManager.c();
            assetManager = fromArchive ? new com.badlogic.gdx.a.d() : new com.badlogic.gdx.a.d(new com.c.a.a_2());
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
                id = WallpaperUtils.nonEmptyOr(openFile(assetLocation.getDataPath(), fromArchive).m(), (new StringBuilder()).append(assetLocation.getFolder()).append("").toString());
            else
                id = openFile(assetLocation.getDataPath(), fromArchive).d(null);
            s1 = id.indexOf("config");
            s1 = id.indexOf("\n", s1) + 1;
            e1 = id.indexOf("\n", s1 + 1);
            scene_config = e1 <= s1 ? "" : id.substring(s1, e1);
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
            parts = scene_config.split("\t");
            WallpaperConfig.imageWidth = Integer.parseInt(parts[1]);
            WallpaperConfig.viewportWidth = Integer.parseInt(parts[2]);
            WallpaperConfig.sampleCount = Integer.parseInt(parts[3]);
            WallpaperConfig.scrollOffsetX = Integer.parseInt(parts[4]);
            WallpaperConfig.scrollOffsetY = Float.parseFloat(parts[5]);
            timings = parseSkyPoints(sky_timing);
            loadStyles(sky_styles);
            loadSources(sky_sources);
            lastTimestamp = System.currentTimeMillis();
            com.badlogic.gdx.utils.a_2 layers = loadObjects(sky_objects);
            thisTimestamp = System.currentTimeMillis();
            android.support.b.a.g.M.a("WP Resources", (new StringBuilder()).append("load resources time = ").append(thisTimestamp - lastTimestamp).toString());
            WallpaperConfig.launchFrom = assetLocation.getLabel();
            return new Scene(layers, timings, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static Segment[] parseSkyPoints(String sky_timing)
    {
        String lines[] = sky_timing.split("\n");
        Segment timings[] = new Segment[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
            String parts[] = lines[i].split("\t");
            timings[i] = new Segment(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), parts[3].equals("day") ? 3 : ((parts[3].equals("down") ? 2 : parts[3].equals("night") ? 4 : 1)));
        }

        WallpaperConfig.touchSensitivity = timings.length;
        return timings;
    }

    public final void loadLayers(com.badlogic.gdx.utils.a_2 layers)
    {
        assetManager.d();
        for (int i = 0; i < layers.b; i++)
            ((Layer)layers.a(i)).load(assetManager);

    }

    private void loadStyles(String sky_styles)
    {
        clearStyles();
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

    private com.badlogic.gdx.utils.a_2 loadObjects(String sky_objects)
    {
        String lines[] = sky_objects.split("\n");
        ArrayList groups = new ArrayList();
        ArrayList group = new ArrayList();
        int groupSize = 0;
        for (int i = 0; i < lines.length; i++)
        {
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
        com.badlogic.gdx.utils.a_2 results = new com.badlogic.gdx.utils.a_2();
        for (int j = 0; j < groups.size(); j++)
            results.a(executor.submit(new ItemsCallable(this, (ArrayList)groups.get(j))));
        executor.shutdown();

        com.badlogic.gdx.utils.a_2 all = null;
        try
        {
            all = (com.badlogic.gdx.utils.a_2)((Future)results.a(0)).get();
            for (int k = 1; k < results.b; k++)
            {
                com.badlogic.gdx.utils.a_2 some = (com.badlogic.gdx.utils.a_2)((Future)results.a(k)).get();
                all.a(some);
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
        return all;
    }

    private void clearSources()
    {
        sources.clear();
    }

    public final boolean isLoaded()
    {
        if (assetManager == null)
            return false;
        else
            return assetManager.a();
    }

    public final float getLoadProgress()
    {
        if (assetManager == null)
            return -1F;
        else
            return assetManager.b();
    }

    public final void release()
    {
        clearStyles();
        clearSources();
        if (assetManager != null)
            assetManager.c();
        sharedAssets.c();
    }

    private static String[] parseRef(String reference)
    {
        String ref = reference.trim();
        String file;
        String name;
        String parts[];
        file = "";
        name = "";
        parts = ref.split(",");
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

    private Preset[] parseCells(String obj[], int idx)
    {
        Preset cell;
        String cells[] = WallpaperUtils.trimAndPad(obj, idx + 2);
        String styleParts[] = parseRef(obj[idx].trim());
        String file = styleParts[0];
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
            String prefix = (new StringBuilder()).append(file).append(file.equals("") ? "" : ",").append(styleParts[1]).toString();
            WallpaperUtils.prefixAll(prefix, cells);
        }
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
            if (f.equals("") && n.equals(""))
            {
                presets[i] = cell;
                continue;
            }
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
        for (int j = 0; j < parts.length; j++)
            if (WallpaperUtils.isNumeric(parts[j]))
            {
                if (start == -1)
                    start = j;
                end = j;
            } else
            if (start != -1)
                break;

        if (start == -1)
            return null;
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
