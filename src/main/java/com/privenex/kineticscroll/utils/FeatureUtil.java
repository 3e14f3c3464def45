package com.privenex.kineticscroll.utils;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.server.ServerManager;
import com.privenex.tafshell.helpers.RootHelper;

/**
 * What this build offers and what the device must provide for the server to run.
 */
public class FeatureUtil {

    /** This build shows ads to users who are not pro. */
    static final boolean HAS_ADS = true;

    public static boolean hasAds() {
        return HAS_ADS;
    }

    /**
     * The server can run: on a rooted device with root mode on it scrolls through the native
     * engine; otherwise it needs the accessibility service enabled.
     */
    public static boolean hasStartConditions() {
        if (App.settings().getUseRoot() && RootHelper.isRooted()) return true;
        return ServerManager.i().isAccessibilityServiceEnabled();
    }

    /** Activation needs a server that can start. */
    public static boolean hasActivationConditions() {
        return hasStartConditions();
    }
}
