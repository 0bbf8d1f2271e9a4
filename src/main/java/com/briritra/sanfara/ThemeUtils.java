/*
 * Resolves attributes against a context's theme: colours are read through obtainStyledAttributes
 * with a fallback, and resource ids through resolveAttribute.
 */
package com.briritra.sanfara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values and colours out of the theme, e.g. the toolbar theme's text colours. */
public class ThemeUtils {

    /** The resource id a theme attribute holds, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value before its resourceId
        // is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context under the style, e.g. a toolbar theme overlay. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, black when it has none. */
    public static int getPrimaryTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour; without one, the primary colour at half opacity. */
    public static int getSecondaryTextColor(Context themed, int primaryColor) {
        // Keeps the RGB bits and halves the alpha: 0xDE000000 (alpha 222) gives alpha 111, that is
        // 0x6F000000. The halved alpha is at most 127, so the sign bit stays clear.
        int halfPrimary = (primaryColor & 0x00ffffff) | ((Color.alpha(primaryColor) / 2) << 24);
        return readColor(themed, android.R.attr.textColorSecondary, halfPrimary);
    }

    /** The colour of a theme attribute, e.g. colorPrimary; 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int defaultColor) {
        // A one-element attribute array puts the colour at index 0; recycle returns the array to
        // the framework, and it must not be used after that.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
