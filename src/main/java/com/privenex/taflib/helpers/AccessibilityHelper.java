package com.privenex.taflib.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class AccessibilityHelper {

    /**
     * True when the app's accessibility service class is in the system's list of enabled
     * services (Settings.Secure ENABLED_ACCESSIBILITY_SERVICES, "pkg/cls" entries split by ':').
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> service) {
        ComponentName expected = new ComponentName(context, service);
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String entry : splitter) {
            if (expected.equals(ComponentName.unflattenFromString(entry))) return true;
        }
        return false;
    }
}
