package com.privenex.taflib.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {
    static String TAG = IntentHelper.class.getSimpleName();

    /**
     * Opens the URL in a browser, in a new task. A URL without a scheme gets "http://".
     */
    public static void openURL(Context context, String url) {
        if (Uri.parse(url).getScheme() == null)
            url = "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logx(TAG, e);
        }
    }
}
