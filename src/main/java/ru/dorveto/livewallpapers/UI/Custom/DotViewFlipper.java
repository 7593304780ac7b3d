/*
 * ViewFlipper that paints one dot per child along its bottom edge after drawing the children, with
 * the displayed child's dot in the active color.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * View flipper that draws navigation dots to display the active child.
 */
public class DotViewFlipper extends ViewFlipper {
    private Paint dotPaint = new Paint();

    private int activeColor = Color.argb(220, 255, 255, 255);
    private int inactiveColor = Color.argb(150, 60, 89, 176);

    public DotViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        float dotRadius = 5f;
        float dotDistance = 22f;
        float margin = 1f;

        // With width 200 and 3 children this gives 100 − 33 = 67, so dots sit at 67, 89 and 111
        // pixels.
        float firstDotX = (float) (getWidth() / 2) - getChildCount() * dotDistance / 2;
        // Places dot centers so the dots end one margin unit above the bottom edge.
        float dotY = getHeight() - dotRadius - margin;

        canvas.save();

        for (int i = 0; i < getChildCount(); i++) {
            dotPaint.setColor(i == getDisplayedChild() ? activeColor : inactiveColor);
            canvas.drawCircle(firstDotX, dotY, dotRadius, dotPaint);
            firstDotX += dotDistance;
        }

        canvas.restore();
    }
}
