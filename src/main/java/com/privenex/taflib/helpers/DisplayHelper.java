package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.Point;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.types.Size;

/**
 * Screen size, rotation and the mapping between screen coordinates in the current rotation and
 * native coordinates (the display's natural, rotation 0 orientation, which the touch panel uses).
 */
public class DisplayHelper {

    static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * The full screen size in pixels in the current rotation, system bars included.
     */
    public static Size getScreenSize(Context context) {
        Point p = new Point();
        getDisplay(context).getRealSize(p);
        return new Size(p.x, p.y);
    }

    /**
     * The display rotation from its natural orientation in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenOrientationAngle(Context context) {
        return getDisplay(context).getRotation() * 90;
    }

    /**
     * The angle that turns the current screen back to the native orientation:
     * (360 - getScreenOrientationAngle) % 360, so 90 gives 270 and 270 gives 90.
     */
    public static int getRelativeScreenOrientationAngle(Context context) {
        return (360 - getScreenOrientationAngle(context)) % 360;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Screen position in the current rotation to native coordinates. With a native W x H screen
     * turned by 90, (x, y) maps to (W - y, x); by 180 to (W - x, H - y); by 270 to (y, H - x).
     */
    public static Point toNativePos(Context context, Point pos) {
        int w = Gtaf.getScreenNativeWidth(context);
        int h = Gtaf.getScreenNativeHeight(context);
        switch (getScreenOrientationAngle(context)) {
            case 90: return new Point(w - pos.y, pos.x);
            case 180: return new Point(w - pos.x, h - pos.y);
            case 270: return new Point(pos.y, h - pos.x);
            default: return new Point(pos);
        }
    }

    /**
     * The inverse of toNativePos.
     */
    public static Point fromNativePos(Context context, Point pos) {
        int w = Gtaf.getScreenNativeWidth(context);
        int h = Gtaf.getScreenNativeHeight(context);
        switch (getScreenOrientationAngle(context)) {
            case 90: return new Point(pos.y, w - pos.x);
            case 180: return new Point(w - pos.x, h - pos.y);
            case 270: return new Point(h - pos.y, pos.x);
            default: return new Point(pos);
        }
    }
}
