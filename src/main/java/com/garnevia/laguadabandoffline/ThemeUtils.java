/*
 * Reads colours and resources from a context's theme, and recycles each TypedArray once its single
 * value has been taken.
 */
package com.garnevia.laguadabandoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references down to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An attribute the theme does not set gives 0, which is fully transparent black.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour faded by the theme's disabledAlpha.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // The colour's own alpha is scaled by disabledAlpha, or by 0.5 when it is missing: an
            // opaque colour, alpha 255, at 0.5 gets round(127.5) = 128.
            return ColorUtils.setAlphaComponent(activeColor, Math.round(Color.alpha(activeColor) * values.getFloat(0, 0.5f)));
        } finally {
            values.recycle();
        }
    }
}
