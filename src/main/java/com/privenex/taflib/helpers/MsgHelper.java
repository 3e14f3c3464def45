/*
 * Every public method settles the text and duration, then hands both to show, which posts the
 * toast to the main looper.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread; they are posted to the main thread.
 */
public class MsgHelper {

    public static void toast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * The string resource is resolved on the calling thread, before posting.
     */
    public static void toastFast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void toastSlow(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void toastSlow(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String msg, final int duration) {
        // A fresh main-looper Handler per call, so the method returns before the toast appears.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used instead of the one passed in.
                Toast.makeText(context.getApplicationContext(), msg, duration).show();
            }
        });
    }
}
