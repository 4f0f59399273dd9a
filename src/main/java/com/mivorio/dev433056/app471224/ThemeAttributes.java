/*
 * Each lookup wraps one attribute in a TypedArray, reads index 0 and recycles the array in
 * finally, so it returns to the pool even if the read throws.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    // 0 when the theme does not set the attribute.
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    // 0 when the theme does not set the attribute.
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The result layers themeRes over the context's theme. Pass it to getPrimaryColor or
     * getSecondaryColor to read that theme's colours.
     */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryColor(Context themed) {
        // textColorPrimary is often a colour state list. getColor then returns that list's default
        // colour.
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * Unlike getColor, the caller chooses the value returned when the theme leaves the attribute
     * unset.
     */
    static int getSecondaryColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
