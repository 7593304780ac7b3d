package ru.dorveto.livewallpapers.particles;

import com.badlogic.gdx.utils.Array;

import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.Ticker;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.particles2.FlashEmitter;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.render.TintedSprite;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * Sprite that crosses the screen between random start and end points on a
 * {@link SwingTween}, optionally in reverse, and notifies a
 * {@link FlashEmitter} along its path.
 */
public final class SwingingSprite extends Element {

    /** Tween controlling the pass across the screen. */
    private Ticker tween;
    private FlashEmitter listener;
    /** Start Y of the path. */
    float topY;
    /** End Y of the path. */
    float bottomY;
    /** Start X of the path. */
    float leftX;
    /** End X of the path. */
    float rightX;
    /** Whether the current pass runs in reverse. */
    boolean reversed;
    /** Whether scale and tilt are to be applied on the next update. */
    boolean pendingFlip;
    /** Scale picked for the current pass. */
    float scale;
    /** Configured bounds for the random start and end Y. */
    float minStartY;
    private float maxStartY;
    float minEndY;
    float maxEndY;
    /** Configured tween parameters. */
    private float minWidth;
    private float maxWidth;
    private float speed;
    /** Configured range for the scale of a pass. */
    float minScale;
    float maxScale;
    /** Whether a pass may run in reverse. */
    boolean loop;
    /** Internal timer for the flash effect interval. */
    private float elapsed;

    public SwingingSprite(String[] config, Tile renderer) {
        super(config, renderer);
    }

    /**
     * Attaches a FlashEmitter to trigger flash effects.
     *
     * @param listener the FlashEmitter to notify
     */
    public final void setListener(FlashEmitter listener) {
        this.listener = listener;
    }

    /**
     * Applies configuration and creates the tween.
     *
     * @param setAll passed to the value parsing
     */
    @Override
    public final void applyConfig(boolean setAll) {
        super.applyConfig(setAll);
        minStartY = WallpaperUtils.parseFloatOr(config[7], minStartY, setAll);
        maxStartY = WallpaperUtils.parseFloatOr(config[8], maxStartY, setAll);
        minEndY = WallpaperUtils.parseFloatOr(config[9], minEndY, setAll);
        maxEndY = WallpaperUtils.parseFloatOr(config[10], maxEndY, setAll);
        minWidth = WallpaperUtils.parseFloatOr(config[11], minWidth, setAll);
        maxWidth = WallpaperUtils.parseFloatOr(config[12], maxWidth, setAll);
        // This value is always parsed as if setAll were true. It is a percentage turned into a
        // factor: 20 gives 1.2.
        speed = WallpaperUtils.parseFloatOr(config[13], speed, true) / 100.0f + 1f;
        minScale = WallpaperUtils.parseFloatOr(config[14], minScale, setAll);
        maxScale = WallpaperUtils.parseFloatOr(config[15], maxScale, setAll);
        // Any value other than "true" (ignoring case) gives false.
        loop = Boolean.parseBoolean(config[16]);

        // A new tween is built on every configuration, so any pass in progress is dropped.
        tween = new SwingTween(this, maxWidth, speed, minWidth, 1f);
    }

    /**
     * Advances the tween, positions and flips the sprite, and triggers the
     * FlashEmitter when enough time has elapsed.
     *
     * @param parallax parallax state
     * @param solar solar state
     */
    @Override
    public final void onUpdate(ParallaxState parallax, SolarState solar) {

        // Until applyConfig has run there is no tween, and the sprite stays hidden.
        if (tween == null) {
            visible = false;
            return;
        }

        // A negative value means no pass is running, and the sprite is hidden.
        float value = tween.advance(parallax.getDurationSeconds());
        if (value >= 0) {
            // Compute position and orientation
            if (!reversed) {
                baseX = WallpaperUtils.lerp(leftX, rightX, value);
                baseY = WallpaperUtils.lerp(topY, bottomY, value);
            } else {
                baseX = WallpaperUtils.lerp(rightX, leftX, value);
                baseY = WallpaperUtils.lerp(bottomY, topY, value);
            }

            // Flip
            Array<TintedSprite> sprites = model.getSprites();
            // Every sprite of the model is flipped, so all layers face the direction of travel.
            for (int i = 0; i < sprites.size; i++) {
                sprites.get(i).flipHorizontal(reversed);
            }

            // Apply pending scale and tilt
            if (pendingFlip) {
                // pendingFlip is set by SwingTween.recalc, so scale and tilt are applied once per
                // pass, not every frame.
                model.setPendingScale(scale);
                // The sprite tilts only when the path descends in its direction of travel. For
                // example, a drop of 100 over a width of 1000 gives about -5.7 degrees.
                model.setRotation(topY < bottomY && reversed || bottomY < topY && !reversed
                        ? (float) -Math.toDegrees(Math.atan(Math.abs((bottomY - topY) / (rightX - leftX)))) : 0);
                pendingFlip = false;
            }

            // Flash
            elapsed += parallax.getDurationSeconds() * 20f;
            // elapsed grows by 20 per second of frame time. At 60 fps each frame adds about 0.33,
            // so a trigger fires roughly every third frame.
            if (elapsed >= 1 && listener != null) {
                listener.trigger(baseX, baseY, depth);
            }
            // Only the fractional part is kept, so at most one trigger fires per update, however
            // long the frame was.
            elapsed -= (int) elapsed;
        } else {
            visible = false;
        }
    }
}
