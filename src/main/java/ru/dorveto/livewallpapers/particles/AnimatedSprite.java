package ru.dorveto.livewallpapers.particles;

import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.badlogic.gdx.graphics.Color;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Color2;
import ru.dorveto.livewallpapers.frames.BlendTile;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * Variation of {@link OrbitEmitter} that can draw a skeleton animation instead
 * of the base sprite. Turns the base emitter off.
 */
public final class AnimatedSprite extends OrbitEmitter {

    /** Skeleton instance. */
    private Skeleton sprite;
    /** Animation state of the skeleton. */
    private com.esotericsoftware.spine.AnimationState animation;
    /** Track entry of the looping animation. */
    private com.esotericsoftware.spine.AnimationState.TrackEntry animationState;

    private float delta;
    private float duration;
    private float scaleX, scaleY, offsetY;
    /** Skeleton file name. */
    private String animationName;
    /** True after the skeleton has been loaded and configured. */
    private boolean initialized;
    private Color tint;
    private float elapsed;

    public AnimatedSprite(String[] config, Tile renderer, boolean randomizeOffset) {
        super(config, renderer, false);

        // Properties
        animationName = config[13];

        // Turning this off disables the base emitter in favour of the skeleton.
        enabled = false;
        initialized = false;
        tint = new Color();
        elapsed = 0;
    }

    /**
     * Renders the skeleton tinted with the tile's color, skipping it when it
     * is outside the camera.
     *
     * @param batch batch to render into
     */
    @Override
    public final void render(ShaderBatch batch) {
        if (visible) {
            // Toggle effect
            if (WallpaperConfig.wavesEnabled) {
                // Drawing is skipped when getX() and getY() fall outside the camera bounds, with
                // scaleY and offsetY as margins.
                if (sprite.getX() + scaleY < 0 || sprite.getX() > WallpaperConfig.cameraWidth || sprite.getY() > WallpaperConfig.cameraHeight) {
                    return;
                }
                if (sprite.getY() + offsetY < 0) {
                    return;
                }

                animation.update(0f);
                animation.apply(sprite);

                // swayAngle, taken over scaleX..-scaleX, is mapped onto a time in
                // 0..duration-0.01.
                float time = WallpaperUtils.mapRange(0f, duration - 0.01f, swayAngle, scaleX, -scaleX);
                animationState.setTrackTime(time);
                sprite.updateWorldTransform();

                Color2 filter = ((BlendTile) model).getSpriteColor();
                // The first three components are multiplied by globalScale; the fourth is passed
                // unscaled.
                tint.set(filter.getRed() * WallpaperConfig.globalScale, filter.getGreen() * WallpaperConfig.globalScale, filter.getBlue() * WallpaperConfig.globalScale, filter.getAlpha());
                sprite.setColor(tint);
                batch.setBrightness(filter.getShade(), filter.getTint());
                batch.render(sprite);
            } else {
                super.render(batch);
            }
        }
    }

    /**
     * Applies configuration with additional fields for the skeleton offset and scale values.
     *
     * @param setAll passed to the value parsing
     */
    @Override
    public final void applyConfig(boolean setAll) {
        super.applyConfig(setAll);

        // Override
        scaleX = WallpaperUtils.parseFloatOr(config[14], scaleX, setAll);
        scaleY = WallpaperUtils.parseFloatOr(config[18], scaleY, setAll);
        offsetY = WallpaperUtils.parseFloatOr(config[19], offsetY, setAll);
    }

    @Override
    public final void postUpdate(ParallaxState parallax, SolarState solar) {
        super.postUpdate(parallax, solar);

        if (visible && WallpaperConfig.wavesEnabled) {

            // Lazy initialization
            if (!initialized) {
                SceneLoader scene = parallax.getScene();

                SkeletonData data = new SkeletonJson(scene.loadAtlas(((BlendTile) model).getName())).readSkeletonData(scene.openFileCurrent(scene.basePath + animationName));
                com.esotericsoftware.spine.AnimationStateData reader = new com.esotericsoftware.spine.AnimationStateData(data);

                sprite = new Skeleton(data);
                animation = new com.esotericsoftware.spine.AnimationState(reader);
                animation.setAnimation(0, "animation", true);
                animationState = animation.setAnimation(0, "animation", true);
                // duration is read once at load and bounds the time computed in draw.
                duration = animationState.getAnimationEnd();

                initialized = true;
            }

            // Update
            delta = parallax.getDurationSeconds();
            elapsed += delta;

            // The skeleton is repositioned to the screen coordinates on every update.
            sprite.setPosition(screenX, screenY);
        }
    }
}
