package ru.dorveto.livewallpapers.particles;

import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * Skeleton-animated actor that moves across the screen on a tween. Loads two
 * skeletons (atlas plus skeleton file each) from the scene on first use.
 */
public final class SpineActor extends Element {

    /** Atlas and skeleton file names from the configuration. */
    private String skinPath;
    private String jsonPath;
    private String atlasPath;
    private String animName;
    private Skeleton headSprite;
    private com.esotericsoftware.spine.AnimationState headAnim;
    private Skeleton bodySprite;
    private Skeleton armSprite;
    private Skeleton legSprite;
    private com.esotericsoftware.spine.AnimationState bodyAnim;
    private Ticker moveTween;
    /** Current starting and ending X positions for the path. */
    int startX;
    int endX;
    /** Whether the skeletons have been loaded. */
    private boolean loaded = false;
    /** Uniform scale applied to all skeletons. */
    private float actorScale = 0.67f;
    /** Animation speed multiplier. */
    private float actorSpeed = 1.25f;

    public SpineActor(String[] config, Tile renderer) {
        // These start and end values are used until moveTween first recalculates.
        super(config, null);
        startX = -200;
        endX = 1660;
    }

    /**
     * Queues the atlases for loading.
     *
     * @param assets asset manager
     */
    @Override
    public final void load(AssetManager assets) {
        // skinPath and atlasPath are set in applyConfig, so applyConfig must run before load.
        assets.load(SceneLoader.dataPath + skinPath, TextureAtlas.class);
        assets.load(SceneLoader.dataPath + atlasPath, TextureAtlas.class);
    }

    /**
     * Renders the four skeleton instances, offset from the actor position.
     *
     * @param batch batch to render into
     */
    @Override
    public final void render(ShaderBatch batch) {
        if (visible) {
            batch.setBrightness(0, 1);
            // At scale 0.67 the head is offset by about (44.6, 19.8), the arm by (73.7, 30.2) and
            // the leg by (147.4, 60.3).
            headSprite.setPosition(screenX + 135 * (1.0f - actorScale), screenY + 60 * (1.0f - actorScale));
            batch.render(headSprite);
            bodySprite.setPosition(screenX, screenY);
            batch.render(bodySprite);
            armSprite.setPosition(screenX + 110 * actorScale, screenY + 45 * actorScale);
            batch.render(armSprite);
            legSprite.setPosition(screenX + 220 * actorScale, screenY + 90 * actorScale);
            batch.render(legSprite);
        }
    }

    /**
     * Per-frame update: manages visibility based on sun progress and the
     * enabled flag.
     *
     * @param parallax parallax state
     * @param solar solar state
     */
    @Override
    public final void update(ParallaxState parallax, SolarState solar) {
        // The actor is visible only when sunProgress is at most -10 and hapticEnabled is set.
        visible = solar.sunProgress > -10f || !WallpaperConfig.hapticEnabled ? false : true;
    }

    /**
     * Applies configuration and creates the movement tween.
     *
     * @param setAll passed to the base configuration
     */
    @Override
    public final void applyConfig(boolean setAll) {
        super.applyConfig(setAll);
        skinPath = config[7];
        jsonPath = config[8];
        atlasPath = config[9];
        animName = config[10];

        // A new tween is built on every configuration, which resets the movement.
        moveTween = new MoveTween(this, 40.0f, 2.0f, 12.f, 1.2f);
    }

    @Override
    public final void postUpdate(ParallaxState parallax, SolarState solar) {
        // Skeletons are loaded once, on the first update in which the actor is visible. The three
        // body layers share one skeleton data and one animation state.
        if (visible && WallpaperConfig.hapticEnabled) {
            // Lazy initialization
            if (!loaded) {
                SceneLoader scene = parallax.getScene();

                // Create body layers
                SkeletonData bodyData = new SkeletonJson(scene.loadAtlas(atlasPath)).readSkeletonData(scene.openFileCurrent(scene.basePath + animName));
                com.esotericsoftware.spine.AnimationStateData bodyStateData = new com.esotericsoftware.spine.AnimationStateData(bodyData);
                bodySprite = new Skeleton(bodyData);
                armSprite = new Skeleton(bodyData);
                legSprite = new Skeleton(bodyData);
                bodyAnim = new com.esotericsoftware.spine.AnimationState(bodyStateData);
                bodyAnim.setAnimation(0, "animation", true);

                // Create head layer
                SkeletonData headData = new SkeletonJson(scene.loadAtlas(skinPath)).readSkeletonData(scene.openFileCurrent(scene.basePath + jsonPath));
                com.esotericsoftware.spine.AnimationStateData headStateData = new com.esotericsoftware.spine.AnimationStateData(headData);
                headSprite = new Skeleton(headData);
                headAnim = new com.esotericsoftware.spine.AnimationState(headStateData);
                headAnim.setAnimation(0, "animation", true);

                // Adjust overall dimensions
                bodySprite.getRootBone().setScale(actorScale);
                armSprite.getRootBone().setScale(actorScale);
                legSprite.getRootBone().setScale(actorScale);
                headSprite.getRootBone().setScale(actorScale);

                loaded = true;
            }

            // Advance movement tween
            float progress = moveTween.advance(parallax.getDurationSeconds());
            // Negative progress means no movement is running, and the actor is hidden.
            if (progress >= 0) {
                baseX = WallpaperUtils.lerp((float) startX, (float) endX, progress);
                // The actor descends from 650 to -50. At progress 0.5, baseY is 300 and baseX is
                // midway between startX and endX.
                baseY = WallpaperUtils.lerp(650.0f, -50.0f, progress);
                screenX = parallax.computeOffsetX(baseX, depth);
                screenY = parallax.computeOffsetY(baseY, depth, 0);

                // The head and body states each advance once per frame. The body state is then
                // applied to all three body layers, so they stay in step.
                headAnim.update(parallax.getDurationSeconds() * actorSpeed);
                headAnim.apply(headSprite);
                headSprite.updateWorldTransform();
                bodyAnim.update(parallax.getDurationSeconds() * actorSpeed);
                bodyAnim.apply(bodySprite);
                bodySprite.updateWorldTransform();
                bodyAnim.apply(armSprite);
                armSprite.updateWorldTransform();
                bodyAnim.apply(legSprite);
                legSprite.updateWorldTransform();

                visible = true;
            } else {
                visible = false;
            }
        } else {
            visible = false;
        }
    }
}
