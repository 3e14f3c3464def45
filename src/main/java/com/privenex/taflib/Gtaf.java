package com.privenex.taflib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.types.Size;

/**
 * Library-wide facts: debug build and the screen size in the display's natural (rotation 0)
 * orientation, the coordinate space of the touch panel.
 */
public class Gtaf {

    private static Boolean sDebug;

    /**
     * The running application, found without a caller's context; null if it cannot be reached.
     */
    public static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the application is built debuggable. Read once and cached.
     */
    public static boolean isDebug() {
        if (sDebug == null) {
            Context context = getAppContext();
            if (context == null) return false;
            sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return sDebug;
    }

    public static int getScreenNativeWidth(Context context) {
        return getScreenNativeSize(context).width;
    }

    public static int getScreenNativeHeight(Context context) {
        return getScreenNativeSize(context).height;
    }

    /**
     * The current screen size with the sides swapped when the display is turned by 90 or 270.
     */
    static Size getScreenNativeSize(Context context) {
        Size size = DisplayHelper.getScreenSize(context);
        if (DisplayHelper.getScreenOrientationAngle(context) % 180 != 0)
            return new Size(size.height, size.width);
        return size;
    }
}
