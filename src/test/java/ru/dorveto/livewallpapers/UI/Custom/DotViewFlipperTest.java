/*
 * Checks the page dots that DotViewFlipper draws over its children. Three blank pages are laid out
 * at 300 by 100 px and the second is shown, and then the alpha of single pixels on the dot row
 * tells a highlighted dot from a plain one and from empty space.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing write real pixels, so getPixel can read the dots back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DotViewFlipperTest {

    @Test
    public void drawsOneDotPerPageWithTheShownPageHighlighted() {
        DotViewFlipper flipper = new DotViewFlipper(RuntimeEnvironment.getApplication(), null);
        for (int i = 0; i < 3; i++) flipper.addView(new View(RuntimeEnvironment.getApplication()));
        flipper.layout(0, 0, 300, 100);
        // Moving from page 0 to page 1 should make the middle of the three dots the bright one.
        flipper.showNext();

        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        flipper.draw(new Canvas(bitmap));

        // Dots 22 px apart from x = 150 - 3 * 11, 6 px above the bottom edge.
        assertEquals(150, Color.alpha(bitmap.getPixel(117, 94)), 2);
        // Worked: the first centre is 150 - 33 = 117, then 139 and 161; only the shown page, at
        // 139, gets the higher alpha.
        assertEquals(220, Color.alpha(bitmap.getPixel(139, 94)), 2);
        assertEquals(150, Color.alpha(bitmap.getPixel(161, 94)), 2);
        // 183 is where a fourth dot would sit, and with three pages nothing is drawn there.
        assertEquals(0, Color.alpha(bitmap.getPixel(183, 94)));
    }
}
