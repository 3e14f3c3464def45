package com.privenex.taflib.helpers;

import android.content.Context;
import android.util.TypedValue;

public class ThemeHelper {

    /**
     * The resource id a theme attribute points to in the context's theme, or 0 when the theme
     * does not define it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }
}
