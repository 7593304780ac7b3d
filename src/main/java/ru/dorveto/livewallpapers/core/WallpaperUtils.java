/*
 * Static helpers shared by the wallpaper code: clamped interpolation and range mapping, angle and
 * distance math, random values from one shared Random, and small string checks and parsers. Most
 * are pure functions of their arguments. setApplicationSize instead writes surface, camera and UI
 * sizes into WallpaperConfig, and trimAndPad reads its output length from WallpaperConfig. The
 * range mappers clamp outside the input interval and accept it in either direction.
 */
package ru.dorveto.livewallpapers.core;

import java.util.Random;

import ru.dorveto.livewallpapers.WallpaperConfig;

public final class WallpaperUtils {
   private static Random random = new Random();
   private static String logTag = "Utils log";

   /**
    * XORs each byte with the key byte at the same index modulo key length, encoding and decoding
    * with the platform default charset; an empty key with non-empty data throws
    * ArithmeticException from the modulo.
    */
   public static String xorWithKey(byte[] data, String key) {
      byte[] result = new byte[data.length];
      byte[] keyBytes = key.getBytes();

      for(int i = 0; i < data.length; ++i) {
         result[i] = (byte)(data[i] ^ keyBytes[i % keyBytes.length]);
      }

      return new String(result);
   }

   /**
    * Null and empty both yield the fallback.
    */
   public static String orDefault(String value, String fallback) {
      if(value != null) {
         if(value.equals("")) {
            return fallback;
         }

         return value;
      }

      return fallback;
   }

   public static boolean insideRect(float minX, float maxX, float minY, float maxY, float x, float y) {
      return x >= minX && x <= maxX && y >= minY && y <= maxY;
   }

   /**
    * Inclusive at both ends, with bounds given in either order.
    */
   public static boolean isBetween(float bound1, float bound2, float value) {
      return bound1 <= bound2?value >= bound1 && value <= bound2:value >= bound2 && value <= bound1;
   }

   public static boolean isBetweenLong(long bound1, long bound2, long value) {
      return bound1 <= bound2?value >= bound1 && value <= bound2:value >= bound2 && value <= bound1;
   }

   /**
    * Inclusive of both min and max; max below min makes nextInt throw IllegalArgumentException.
    */
   public static int randomInt(int min, int max) {
      return random.nextInt(max - min + 1) + min;
   }

   /**
    * t is clamped to 0..1, so the result never leaves the from..to span.
    */
   public static float lerp(float from, float to, float t) {
      return t >= 1.0F?to:(t <= 0.0F?from:from + t * (to - from));
   }

   /**
    * Maps value from start..end onto from..to, clamping outside, e.g. start 0, end 10, value 2.5,
    * from 0, to 100 gives 25. When end is not greater than start the reversed branch runs, so
    * start == end returns from or to without dividing by zero.
    */
   public static float mapRange(float from, float to, float value, float start, float end) {
      float t;
      if(end > start) {
         if(value <= start) {
            return from;
         }

         if(value >= end) {
            return to;
         }

         t = (value - start) / (end - start);
      } else {
         if(value >= start) {
            return from;
         }

         if(value <= end) {
            return to;
         }

         t = 1.0F - (value - end) / (start - end);
      }

      return (to - from) * t + from;
   }

   /**
    * Same mapping, but t is raised to exponent before blending, e.g. exponent 2 turns t 0.5 into
    * 0.25.
    */
   public static float mapRangeEased(float from, float to, float value, float start, float end, float exponent) {
      float t;
      if(end > start) {
         if(value <= start) {
            return from;
         }

         if(value >= end) {
            return to;
         }

         t = (value - start) / (end - start);
      } else {
         if(value >= start) {
            return from;
         }

         if(value <= end) {
            return to;
         }

         t = 1.0F - (value - end) / (start - end);
      }

      return lerp(from, to, (float)Math.pow(t, exponent));
   }

   /**
    * The amount argument is overwritten by t clamped to 0..1. Angles are in degrees and the result
    * is in 0..360; when the gap is 180 or more, one end is lifted by 360 so the blend takes the
    * short way, e.g. 350 to 10 at t 0.5 gives 0.
    */
   public static float lerpAngle(float from, float to, float amount, float t) {
      if(t > 1.0F) {
         amount = 1.0F;
      } else {
         amount = t;
      }

      if(t < 0.0F) {
         amount = 0.0F;
      }

      if(Math.abs(to - from) < 180.0F) {
         for(from = lerp(from, to, amount); from < 0.0F; from += 360.0F) {
            ;
         }

         return from % 360.0F;
      } else {
         // go the short way round across 0/360
         if(to - from > 0.0F) {
            from += 360.0F;
         } else {
            to += 360.0F;
         }

         for(from = lerp(from, to, amount); from < 0.0F; from += 360.0F) {
            ;
         }

         return from % 360.0F;
      }
   }

   /**
    * Modifies and returns the given array, adding a comma only when both prefix and value are
    * non-empty, e.g. prefix a with b and empty gives a,b and a.
    */
   public static String[] prefixAll(String prefix, String[] values) {
      for(int i = 0; i < values.length; ++i) {
         StringBuilder builder = new StringBuilder();
         values[i] = builder.append(prefix).append(prefix.length() > 0 && values[i].length() > 0?",":"").append(values[i]).toString();
      }

      return values;
   }

   /**
    * Accepts anything Double.parseDouble does, including NaN, Infinity and surrounding whitespace.
    */
   public static boolean isNumeric(String value) {
      try {
         Double.parseDouble(value);
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   /**
    * Records the raw surface size, removes unlockCount from the width, then fits the camera: if
    * the image is at least as wide in aspect as the screen, height is viewportWidth and width is
    * scaled, otherwise width is imageWidth. E.g. 2000 by 1000 on 1080 by 1920 gives cameraWidth
    * 562, cameraHeight 1000; loading records which branch ran, and the UI size is fitted the same
    * way.
    */
   public static void setApplicationSize(int width, int height) {
      WallpaperConfig.surfaceWidth = width;
      WallpaperConfig.surfaceHeight = height;
      width -= WallpaperConfig.unlockCount;
      boolean heightBound;
      if((float)WallpaperConfig.imageWidth / WallpaperConfig.viewportWidth >= (float)width / (float)height) {
         WallpaperConfig.cameraWidth = (int)(WallpaperConfig.viewportWidth * width / (float)height);
         WallpaperConfig.cameraHeight = WallpaperConfig.viewportWidth;
         heightBound = true;
      } else {
         WallpaperConfig.cameraWidth = WallpaperConfig.imageWidth;
         WallpaperConfig.cameraHeight = (int)(WallpaperConfig.imageWidth * height / (float)width);
         heightBound = false;
      }

      WallpaperConfig.loading = heightBound;
      if((float)WallpaperConfig.fullWidth / WallpaperConfig.fullHeight >= (float)width / (float)height) {
         WallpaperConfig.uiWidth = (int)(WallpaperConfig.fullHeight * width / (float)height);
         WallpaperConfig.uiHeight = WallpaperConfig.fullHeight;
      } else {
         WallpaperConfig.uiWidth = WallpaperConfig.fullWidth;
         WallpaperConfig.uiHeight = (int)(WallpaperConfig.fullWidth * height / (float)width);
      }

      com.badlogic.gdx.Gdx.app.log(logTag, "setApplicationSize width = " + width + ", height = " + height);
   }

   /**
    * 1 at the same point, falling linearly to 0 at radius and staying 0 beyond, e.g. distance 3
    * with radius 12 gives 0.75.
    */
   public static float distanceFalloff(float x1, float y1, float x2, float y2, float radius) {
      return 1.0F - clamp01((float)Math.sqrt(Math.pow((double)(x1 - x2), 2.0D) + Math.pow((double)(y1 - y2), 2.0D)) / radius);
   }

   /**
    * Swaps reversed bounds; the result lies in min inclusive to max exclusive.
    */
   public static float randomRange(float min, float max) {
      while(min > max) {
         float swap = max;
         max = min;
         min = swap;
      }

      return random.nextFloat() * (max - min) + min;
   }

   /**
    * Long version of mapRange; t is computed in float, so large values lose precision, and the
    * result is truncated toward zero.
    */
   public static long mapRangeLong(long from, long to, long value, long start, long end) {
      float t;
      if(end > start) {
         if(value <= start) {
            return from;
         }

         if(value >= end) {
            return to;
         }

         t = (float)(value - start) / (float)(end - start);
      } else {
         if(value >= start) {
            return from;
         }

         if(value <= end) {
            return to;
         }

         t = 1.0F - (float)(value - end) / (float)(start - end);
      }

      return from + (long)((float)(to - from) * t);
   }

   /**
    * Parses only when enabled and value is non-empty; malformed text throws NumberFormatException.
    */
   public static float parseFloatOr(String value, float fallback, boolean enabled) {
      boolean adsShown = WallpaperConfig.adsShown;
      if(enabled && !value.equals("")) {
         fallback = Float.parseFloat(value);
      }

      return fallback;
   }

   /**
    * Moves a third of the remaining gap and snaps once within 0.01, e.g. 0 toward 3 gives 1.
    */
   public static float easeTowards(float current, float target, float ignoredFirst, float ignoredSecond) {
      return Math.abs(current - target) <= 0.01F?target:current + (target - current) / 3.0F;
   }

   public static float gaussian(float scale) {
      return (float)random.nextGaussian() * scale;
   }

   /**
    * tx blends along each row and ty between the two rows; note ty comes before tx in the
    * parameters.
    */
   public static float bilerp(float topLeft, float topRight, float bottomLeft, float bottomRight, float ty, float tx) {
      return lerp(lerp(topLeft, topRight, tx), lerp(bottomLeft, bottomRight, tx), ty);
   }

   /**
    * Same clamped mapping as mapRange, with long time bounds.
    */
   public static float mapRangeTime(float from, float to, long time, long start, long end) {
      float t;
      if(end > start) {
         if(time <= start) {
            return from;
         }

         if(time >= end) {
            return to;
         }

         t = (float)(time - start) / (float)(end - start);
      } else {
         if(time >= start) {
            return from;
         }

         if(time <= end) {
            return to;
         }

         t = 1.0F - (float)(time - end) / (float)(start - end);
      }

      return from + (to - from) * t;
   }

   /**
    * Checks only indices 2 through 20, so the array must have at least 21 entries.
    */
   public static boolean hasEditableField(String[] fields) {
      for(int i = 2; i < 21; ++i) {
         if(fields[i].contains("editable")) {
            return true;
         }
      }

      return false;
   }

   /**
    * Moves 1/divisor of the gap per call; divisor 1 jumps straight to target, and divisor 4 from 0
    * toward 8 gives 2.
    */
   public static float stepToward(float current, float target, float divisor) {
      return current + (target - current) / divisor;
   }

   /**
    * t is not clamped; cosine shaping slows the blend near both ends while t 0.5 still gives the
    * midpoint.
    */
   public static float cosineInterpolate(float from, float to, float t) {
      t = (1.0F - com.badlogic.gdx.math.MathUtils.cos(t * 3.1415927F)) * 0.5F;
      return from * (1.0F - t) + to * t;
   }

   public static float clamp(float value, float min, float max) {
      return value > max?max:(value < min?min:value);
   }

   /**
    * Adds (to - from)/divisor to from, e.g. 10 to 20 with divisor 2 gives 15.
    */
   public static long lerpLong(long from, long to, float divisor) {
      return (long)((float)(to - from) / divisor) + from;
   }

   /**
    * Fractional part in 0..1 measured upward from the floor, e.g. -1.25 gives 0.75.
    */
   public static double fraction(double value) {
      return value - Math.floor(value) < 0.0D?value - Math.floor(value) + 1.0D:value - Math.floor(value);
   }

   /**
    * Output length is the product of three config values; entries are trimmed values read from
    * offset onward, padded with empty strings past the end of the input.
    */
   public static String[] trimAndPad(String[] values, int offset) {
      String[] result = new String[WallpaperConfig.sampleCount * WallpaperConfig.scrollOffsetX * WallpaperConfig.touchSensitivity];

      for(int i = 0; i < result.length; ++i) {
         int index = i + offset;
         String value;
         if(index < values.length) {
            value = values[index].trim();
         } else {
            value = "";
         }

         result[i] = value;
      }

      return result;
   }

   /**
    * Only spaces are removed; split drops trailing empty parts, and an empty inner part throws
    * NumberFormatException.
    */
   public static int[] parseIntArray(String text) {
      String[] parts = text.replace(" ", "").split(",");
      int[] result = new int[parts.length];

      for(int i = 0; i < parts.length; ++i) {
         result[i] = Integer.parseInt(parts[i]);
      }

      return result;
   }

   public static float distance2D(float x1, float y1, float x2, float y2) {
      return (float)Math.pow((double)((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)), 0.5D);
   }

   public static float clamp01(float value) {
      return value > 1.0F?1.0F:(value < 0.0F?0.0F:value);
   }

   /**
    * Inputs are degrees of latitude and longitude; the result is a great-circle distance in
    * metres.
    */
   public static float haversine(float lat1, float lon1, float lat2, float lon2) {
      double dLat = Math.toRadians((double)(lat2 - lat1));
      double dLon = Math.toRadians((double)(lon2 - lon1));
      double h = Math.sin(dLat / 2.0D) * Math.sin(dLat / 2.0D) + Math.cos(Math.toRadians((double)lat1)) * Math.cos(Math.toRadians((double)lat2)) * Math.sin(dLon / 2.0D) * Math.sin(dLon / 2.0D);
      // mean Earth radius in metres
      return (float)(2.0D * Math.atan2(Math.sqrt(h), Math.sqrt(1.0D - h)) * 6.371E06D);
   }

   /**
    * Inclusive window from end - window up to end.
    */
   public static boolean withinWindow(long value, long end, long window) {
      return value <= end && value >= end - window;
   }

   public static boolean containsEditable(String text) {
      return text.contains("editable");
   }

   /**
    * Checks ASCII digits 0 to 9 only.
    */
   public static boolean containsDigit(String text) {
      return text.contains("0") || text.contains("1") || text.contains("2") || text.contains("3") || text.contains("4")
            || text.contains("5") || text.contains("6") || text.contains("7") || text.contains("8") || text.contains("9");
   }
}
