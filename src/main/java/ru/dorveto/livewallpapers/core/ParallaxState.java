/*
 * Tracks per-frame parallax and touch state for the wallpaper scene. update is called once per
 * frame with timing, target values and the current touch. It eases tilt, depth and velocity toward
 * their targets, detects short taps and three-finger touches, and derives a horizontal shift. The
 * offset methods read that stored state plus WallpaperConfig sizes to place or un-place a layer at
 * a given depth factor, so they reflect the last update call. Tap and three-finger results are
 * edge events that stay true for only one update.
 */
package ru.dorveto.livewallpapers.core;

import ru.dorveto.livewallpapers.WallpaperConfig;

public final class ParallaxState {
   private boolean active;
   private float depth;
   private float velocity;
   private boolean pressed;
   private float durationSeconds;
   private boolean tapped;
   private float tilt;
   private long touchStartTime;
   private float startY;
   private float shift;
   private float startX;
   private float rate;
   private boolean threeFingers;
   private boolean threeFingerLatched;
   /**
    * Set from the frame a press is first seen until the tap fires, 270 ms pass, or the touch
    * drifts; while set, a new press does not restart the timer or start point.
    */
   private boolean tapPending;
   private float durationMillis;
   private int period;
   private float range;
   private com.badlogic.gdx.math.Vector2 touchPoint;
   private SceneLoader scene;

   public ParallaxState(SceneLoader scene) {
      // Period of the auto-scroll sine sweep in milliseconds, so one full sweep takes a minute.
      this.period = 60000;
      this.tapPending = false;
      this.threeFingerLatched = false;
      this.scene = scene;
   }

   public final boolean isTapped() {
      return this.tapped;
   }

   public final com.badlogic.gdx.math.Vector2 getTouchPoint() {
      // Hides the stored point while the touch is inactive, so callers get null rather than a
      // stale position.
      return this.active ? this.touchPoint : null;
   }

   public final void update(float durationMillis, float rate, float targetTilt, float targetDepth, float targetVelocity, boolean touchActive, boolean touchPressed, com.badlogic.gdx.math.Vector2 touchPoint) {
      // Both flags need a point, and pressed also needs touchActive, so pressed implies active.
      this.active = touchActive && touchPoint != null;
      this.pressed = touchPressed && touchActive && touchPoint != null;
      this.touchPoint = touchPoint;
      if(this.touchPoint == null) {
         this.pressed = false;
         this.active = false;
      }

      this.durationMillis = durationMillis;
      this.durationSeconds = this.durationMillis / 1000.0F;
      this.rate = rate;
      // When screen parallax is off, the caller's targetTilt is ignored and replaced by either the
      // timed sweep or the fixed scenePosition.
      if(!WallpaperConfig.screenParallax) {
         if(WallpaperConfig.autoScroll) {
            // sine sweep from 0 to 1 and back once per period
            targetTilt = (com.badlogic.gdx.math.MathUtils.sin(6.2831855F * (System.currentTimeMillis() % this.period) / this.period) + 1.0F) / 2.0F;
         } else {
            targetTilt = WallpaperConfig.scenePosition;
         }
      }

      // Each call closes 1/frameIntervalMs of the remaining gap, e.g. divisor 4, tilt 0, target 1
      // gives 0.25, then 0.4375; the snap below ends the otherwise endless approach.
      this.tilt = WallpaperUtils.stepToward(this.tilt, targetTilt, (float)WallpaperConfig.frameIntervalMs);
      if(Math.abs(this.tilt - targetTilt) < 0.0001F) {
         this.tilt = targetTilt;
      }

      // Tilt 0.5 is centred; e.g. imageWidth 2000, cameraWidth 1000, scrollVelocity 0, tilt 1
      // gives shift -500, half the overscan, while scrollVelocity 1 cancels the shift.
      this.shift = -(WallpaperConfig.imageWidth - WallpaperConfig.cameraWidth) * (this.tilt - 0.5F) * (1.0F - WallpaperConfig.scrollVelocity);
      this.depth = WallpaperUtils.stepToward(this.depth, targetDepth, (float)WallpaperConfig.fovDegrees);
      this.velocity = WallpaperUtils.stepToward(this.velocity, targetVelocity, (float)WallpaperConfig.fovDegrees);
      // Half the overscan scaled by scrollVelocity, used as the budget for the depth term in the X
      // offset; scrollVelocity 0 makes it zero.
      this.range = (WallpaperConfig.imageWidth - WallpaperConfig.cameraWidth) * 0.5F * WallpaperConfig.scrollVelocity;
      // The factor is 0 at scrollVelocity 0 and rises linearly to 1 at 0.1 and above, e.g. 0.05
      // halves velocity; the scaled value is stored, so the next frame eases from it.
      this.velocity *= WallpaperUtils.mapRange(0.0F, 1.0F, WallpaperConfig.scrollVelocity, 0.0F, 0.1F);
      boolean touchStarted;
      // A fresh press starts a tap candidate with its time and position; touchStarted stops the
      // same call from also completing it below.
      if(!this.tapPending && this.pressed) {
         this.touchStartTime = System.currentTimeMillis();
         this.tapPending = true;
         this.startX = this.touchPoint.x;
         this.startY = this.touchPoint.y;
         touchStarted = true;
      } else {
         touchStarted = false;
      }

      // Candidates older than 270 ms expire whether or not the finger is still down.
      if(System.currentTimeMillis() - this.touchStartTime > 270L) {
         this.tapPending = false;
      }

      // moving away from the start point cancels the tap
      if(this.tapPending && this.active && !this.pressed && WallpaperUtils.distance2D(this.touchPoint.x, this.touchPoint.y, this.startX, this.startY) > 5.0F) {
         this.tapPending = false;
      }

      // A later call with a pending candidate and a press completes it, counting as a tap only
      // after more than 50 ms; the candidate is cleared either way, so tapped is true for one
      // call.
      if(!touchStarted && this.tapPending && this.pressed) {
         if(System.currentTimeMillis() - this.touchStartTime > 50L) {
            this.tapped = true;
         }

         this.tapPending = false;
      } else {
         this.tapped = false;
      }

      byte count = 0;

      // Only pointer indices 0 to 4 are counted.
      for(int pointer = 0; pointer < 5; ++pointer) {
         if(com.badlogic.gdx.Gdx.input.isTouched(pointer)) {
            ++count;
         }
      }

      // reports a three-finger touch once until all fingers are lifted
      boolean detected = false;
      // Exactly 3 fires once; moving to 4 or back to 2 keeps the latch, which resets only at 0.
      if(count == 3 && !this.threeFingerLatched) {
         detected = true;
         this.threeFingerLatched = true;
      } else if(count == 0) {
         this.threeFingerLatched = false;
      }

      this.threeFingers = detected;
   }

   public final float getDurationSeconds() {
      return this.durationSeconds;
   }

   public final float getRate() {
      return this.rate;
   }

   public final float getDurationMillis() {
      return this.durationMillis;
   }

   public final boolean isActive() {
      return this.active && this.touchPoint != null;
   }

   public final boolean isPressed() {
      return this.pressed && this.active && this.touchPoint != null;
   }

   public final SceneLoader getScene() {
      return this.scene;
   }

   public final boolean isThreeFingers() {
      return this.threeFingers;
   }

   public final float getShift() {
      return this.shift;
   }

   /**
    * Flips y against WallpaperConfig.viewportWidth and adds velocity times an offset; with
    * velocity 0 this is just viewportWidth - y. Below zoomMin the offset falls linearly from
    * zoomCurrent at factor 0 to 0 at zoomMin, e.g. zoomMin 0.5, factor 0.25, zoomCurrent 100 gives
    * 50.
    */
   public final float computeBaseY(float y, float layerFactor) {
      float zoomOffset = 0.0F;
      if(this.velocity != 0.0F) {
         float numerator;
         float span;
         if(layerFactor < WallpaperConfig.zoomMin) {
            numerator = WallpaperConfig.zoomCurrent * (WallpaperConfig.zoomMin - layerFactor);
            span = WallpaperConfig.zoomMin;
         } else {
            float zoomTarget = WallpaperConfig.zoomTarget;
            numerator = -0.0F * (layerFactor - WallpaperConfig.zoomMin);
            span = 1.0F - WallpaperConfig.zoomMin;
         }

         zoomOffset = numerator / span;
      }

      return WallpaperConfig.viewportWidth - y + this.velocity * zoomOffset;
   }

   /**
    * Same offset rule as computeBaseY, but also subtracts height so the result refers to the other
    * edge of an item that tall.
    */
   public final float computeOffsetY(float y, float layerFactor, float height) {
      float zoomOffset = 0.0F;
      if(this.velocity != 0.0F) {
         float numerator;
         float span;
         if(layerFactor < WallpaperConfig.zoomMin) {
            numerator = WallpaperConfig.zoomCurrent * (WallpaperConfig.zoomMin - layerFactor);
            span = WallpaperConfig.zoomMin;
         } else {
            float zoomTarget = WallpaperConfig.zoomTarget;
            numerator = -0.0F * (layerFactor - WallpaperConfig.zoomMin);
            span = 1.0F - WallpaperConfig.zoomMin;
         }

         zoomOffset = numerator / span;
      }

      return WallpaperConfig.viewportWidth - height - y + this.velocity * zoomOffset;
   }

   /**
    * Subtracts exactly what computeOffsetX adds for the same state and layerFactor, so the round
    * trip returns x up to float rounding.
    */
   public final float revertOffsetX(float x, float layerFactor) {
      return x - (WallpaperConfig.cameraWidth / 2 - WallpaperConfig.imageWidth / 2 + this.shift * layerFactor + this.depth * this.range * WallpaperUtils.mapRange(0.0F, 1.0F, layerFactor, WallpaperConfig.aspectRatio, 0.0F));
   }

   /**
    * Centres the image on the camera, adds the tilt shift scaled by layerFactor, and adds a depth
    * term weighted by mapRange with start aspectRatio and end 0: for positive aspectRatio, weight
    * 1 at factor 0, falling to 0 at aspectRatio, e.g. aspectRatio 1, factor 0.25 gives 0.75.
    */
   public final float computeOffsetX(float x, float layerFactor) {
      return x + WallpaperConfig.cameraWidth / 2 - WallpaperConfig.imageWidth / 2 + this.shift * layerFactor + this.depth * this.range * WallpaperUtils.mapRange(0.0F, 1.0F, layerFactor, WallpaperConfig.aspectRatio, 0.0F);
   }
}
