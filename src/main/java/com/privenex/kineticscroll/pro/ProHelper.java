package com.privenex.kineticscroll.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The pro state: stored in the settings (KEY_PREF_APP_UPGRADED) and held in memory by App.
 */
public class ProHelper {
    public static String TAG = ProHelper.class.getSimpleName();

    /** The app name, marked as Pro for pro users. */
    public static String getAppTitle(Context context) {
        String name = context.getString(R.string.app_name);
        return App.isPro() ? context.getString(R.string.uiPro_appTitle, name) : name;
    }

    /** Makes the given state the one App.isPro() reports. */
    public static void applyProState(boolean pro) {
        App.setPro(pro);
    }

    /** Stores a new pro state, as the billing reports it, and applies it. */
    public static void updateProState(boolean pro) {
        LogHelper.log(TAG, "updateProState " + pro);
        App.settings().setIsAppUpgraded(pro);
        applyProState(pro);
    }

    /**
     * Tells a free user that the scroll speed is a pro feature; the upgrade button runs
     * doOnUpgrade.
     */
    public static void alertSpeedRestriction(Activity activity, final Runnable doOnUpgrade) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.uiPro_speedRestriction)
                .setPositiveButton(R.string.uiPro_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doOnUpgrade.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
