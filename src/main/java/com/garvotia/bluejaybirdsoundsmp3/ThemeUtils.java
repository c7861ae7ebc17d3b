/*
 * Resolves colours and resource ids from a context's current theme, falling back to a given colour
 * when the theme defines none. Every public colour getter goes through getColor, which reads one
 * attribute through a styled-attribute array and then recycles that array. getThemedContext layers
 * another theme over a context, so colours read from the result reflect both themes.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme.
 */
public final class ThemeUtils {
    /** The colour used when the theme gives none. */
    static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, 0 when it is unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        // With resolveRefs set to true, resolveAttribute follows attribute references to the final
        // value. A false result means the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /** A context with the given theme on top of the context's own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a context's theme. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The secondary text colour of a context's theme, or the fallback. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour value of a theme attribute. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, DEFAULT_COLOR);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The attribute array has a single entry, so the colour sits at index 0 of the returned
        // TypedArray.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});

        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the TypedArray even when getColor throws.
            values.recycle();
        }
    }
}
