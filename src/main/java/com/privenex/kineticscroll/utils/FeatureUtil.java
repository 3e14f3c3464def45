package com.privenex.kineticscroll.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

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

    /** From Lollipop MR1 the foreground app is only known through the accessibility service. */
    public static boolean appsWatcherNeedsAccessibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasAccelerometerSensor(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }
}
