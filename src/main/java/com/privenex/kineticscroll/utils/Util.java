/*
 * Reports whether the device runs Android 6.0 (API 23) or later.
 */
package com.privenex.kineticscroll.utils;

import android.os.Build;

public class Util {

    public static boolean isFromMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
