package com.privenex.kineticscroll.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

public class NotifyUtil {

    /**
     * Lightness (0-255) of the notification background, read from the system's notification title
     * colour: dark title text means a light background.
     */
    public static int getStatusBarBackgroundLightValue(Context context) {
        TypedArray a = context.obtainStyledAttributes(
                android.R.style.TextAppearance_Material_Notification_Title,
                new int[]{android.R.attr.textColor});
        int textColor = a.getColor(0, Color.BLACK);
        a.recycle();

        int r = Color.red(textColor), g = Color.green(textColor), b = Color.blue(textColor);
        int textLightness = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2;
        return 255 - textLightness;
    }
}
