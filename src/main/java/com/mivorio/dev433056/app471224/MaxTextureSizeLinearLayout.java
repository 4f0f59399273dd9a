/*
 * Linear layout that, on its first draw, copies a hardware-accelerated canvas's maximum bitmap
 * width and height into static TextureLimits fields.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout normally skips onDraw; without this the limits would never be recorded.
        setWillNotDraw(false); /*Turn off skipping draw */
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false); /*Turn off skipping draw */
    }

    /**
     * Drawing is switched off after the first call, so later frames skip onDraw. If that first
     * canvas is not hardware accelerated, nothing is recorded.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Record the maximum bitmap size of the hardware-accelerated canvas
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Only run once
        setWillNotDraw(true);
    }
}
