package com.dralerio.djremixaw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the theme, and the colours that read well on them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when it is not set.
     */
    public static int getResourceIdAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getColorAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The android:colorBackground of a theme resource.
     */
    public static int getBackgroundColor(final Context context, final int themeResId) {
        final TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorBackground });
        final int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /**
     * White on a dark background, black on a light one.
     */
    public static int getForegroundColor(final int backgroundColor) {
        final int luminance = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor) + 114 * Color.blue(backgroundColor)) / 1000;
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Halfway between the active colour and the background, so an inactive control is dimmed.
     */
    public static int getInactiveColor(final int backgroundColor, final int activeColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(activeColor)) / 2, (Color.green(backgroundColor) + Color.green(activeColor)) / 2, (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }
}
