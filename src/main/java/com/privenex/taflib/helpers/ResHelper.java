/*
 * Resolves strings, drawables and dimensions by resource id through the given context, each method
 * a single call to the context's resources or the support library.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Resource lookups through a context.
 */
public class ResHelper {

    public static String getResString(Context context, int resId) {
        // An id with no string resource makes Resources throw NotFoundException rather than return
        // null.
        return context.getResources().getString(resId);
    }

    public static Drawable getResDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * The dimension in pixels.
     */
    public static float getResDimension(Context context, int resId) {
        return context.getResources().getDimension(resId);
    }
}
