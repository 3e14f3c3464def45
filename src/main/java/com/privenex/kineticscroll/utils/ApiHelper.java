/*
 * Answers Android platform-version questions for the app by comparing Build.VERSION.SDK_INT with
 * fixed API levels, plus a reflection check for preview builds.
 */
package com.privenex.kineticscroll.utils;

import android.os.Build;

import java.lang.reflect.Field;

public class ApiHelper {
    public static boolean appsWatcherNeedsAccessibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean appsWatcherMayNeedAccessibility() {
        return  (Build.VERSION.SDK_INT == Build.VERSION_CODES.M);
    }

    /**
     * True from API level 20 (KITKAT_WATCH) upward, one level below Lollipop itself.
     */
    public static boolean isFromLollipop(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH);
    }

    public static boolean isFromMarshmallow(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || isMPreview();
    }


    private static boolean isMPreview() {
        boolean isMPreview = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // PREVIEW_SDK_INT is read by reflection; a positive value marks a preview build,
                // and a missing field or access failure leaves the result false.
                Field previewSdkIntField = Build.VERSION.class.getField("PREVIEW_SDK_INT");
                int previewSdkInt = previewSdkIntField.getInt(null);
                isMPreview = previewSdkInt > 0;
            } catch (NoSuchFieldException|IllegalAccessException e) {
                // ignore
            }
        }
        return isMPreview;
    }
}
