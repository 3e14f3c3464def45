package com.privenex.kineticscroll.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.prefs.ThemeValues;

public class UiUtil {

    /**
     * Sets the light or dark theme chosen in the settings; call before super.onCreate. The app's
     * screens set their own Toolbar as action bar, so the NoActionBar variants are used.
     */
    public static void applyTheme(Activity activity) {
        if (ThemeValues.DARK.equals(App.settings().getTheme())) {
            activity.setTheme(R.style.AppTheme_Dark_NoActionBar);
        } else {
            activity.setTheme(R.style.AppTheme_Light_NoActionBar);
        }
    }

    /**
     * The drawable tinted with the theme's accent colour; the shared resource is left untouched.
     */
    public static Drawable tintIcon(Context context, int drawableRes) {
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        DrawableCompat.setTint(icon, accent.data);
        return icon;
    }

    /**
     * Collapses the notification shade, for actions started from the notification. Android 12
     * ignores this broadcast from apps.
     */
    public static void closeNotificationBar(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
