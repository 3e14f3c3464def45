/*
 * Keeps a lazily created shared instance and turns calls into commands for the Server service.
 * Status queries read persisted flags from SavedFlags and clear any flag left set while
 * FeatureUtil reports the start conditions are missing. Command methods build an Intent aimed at
 * Server with one action string and, for some, an optional EXTRA_ARGS Bundle. Each one sends it
 * through startService, which picks the launch call by platform version.
 */
package com.privenex.kineticscroll.server;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.utils.FeatureUtil;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.LogHelper;

public class ServerManager {

    /**
     * Tag passed to LogHelper by the static command methods that log.
     */
    private static String TAG = ServerManager.class.getSimpleName();


    /**
     * Holds the instance built by i() on first use; it stays null until then.
     */
    static ServerManager sInstance = null;

    public static ServerManager i()
    {
        if (sInstance == null) {
            // Built with the application context rather than a caller's context.
            sInstance = new ServerManager(App.getContext());
        }
        return sInstance;
    }


    /**
     * Context used by the instance methods that send commands: unload and sendServerQuery.
     */
    private   Context mContext;

    public ServerManager(Context context)
    {
        LogHelper.log("ServerManager constructor");
        try {
            mContext = context;
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    public Context getContext()
    {
        return mContext;
    }


    public boolean isAccessibilityServiceEnabled()
    {
        boolean res = false;
        try {
            // If the helper throws, the exception is logged and the method returns false.
            res = AccessibilityHelper.isAccessibilityServiceEnabled(
                    mContext,MainAccessibilityService126.class);
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }

        return res;
    }

    public boolean isActivated() {

        // A stale flag is cleared in storage, not just hidden. With activated stored true and no
        // start conditions, setActivated(false) runs and false is returned, so the flag stays
        // false even after the conditions come back. With start conditions present, the stored
        // value is returned unchanged.
        boolean status =  SavedFlags.i(App.getContext()).activated();
        if (!FeatureUtil.hasStartConditions()) {
            if (SavedFlags.i(App.getContext()).activated()) {
                SavedFlags.i(App.getContext()).setActivated(false);
                status = false;
            }
        }
        return status;
    }


    public boolean isStarted() {
        // Same clear-on-missing-conditions rule as isActivated, applied to the serverStarted flag.
        boolean status = SavedFlags.i(App.getContext()).serverStarted();
        if (!FeatureUtil.hasStartConditions()) {
            if (SavedFlags.i(App.getContext()).serverStarted()) {
                SavedFlags.i(App.getContext()).setServerStarted(false);
                status = false;
            }
        }

        return status;
    }

    public boolean isGloballyActivated() {
        // Same rule again, for the globalActivation flag.
        boolean status = SavedFlags.i(App.getContext()).globalActivation();
        if (!FeatureUtil.hasStartConditions()) {
            if (SavedFlags.i(App.getContext()).globalActivation()) {
                SavedFlags.i(App.getContext()).setGlobalActivation(false);
                status = false;
            }
        }
        return status;
    }

    public static void showWidget(Context context) {
        LogHelper.log(TAG, "showWidget");
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SHOW_WIDGET);
        startService(context, mainService);
    }

    public static void hideWidget(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_HIDE_WIDGET);
        startService(context, mainService);
    }


    public static void recover(Context context) {

        // ACTION_RECOVER is sent only when the start conditions hold. Otherwise nothing is sent,
        // and every saved flag is reset so the status queries above read a cleared state.
        if (FeatureUtil.hasStartConditions()) {
            final Intent mainService = new Intent(context, Server.class);
            mainService.setAction(Server.ACTION_RECOVER);
            startService(context, mainService);
        } else {
            //cleanup
            SavedFlags.i(App.getContext()).reset();
        }
    }

    public static void showSettings(Context context) {

        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SETTINGS);
        startService(context, mainService);
    }


    public static void unload(Context context) {

        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_UNLOAD);
        startService(context, mainService);
    }
    public void unload() {

        // Same command as the static unload, but it uses the stored context instead of one passed
        // in.
        final Intent mainService = new Intent(mContext, Server.class);
        mainService.setAction(Server.ACTION_UNLOAD);
        startService(mContext, mainService);
    }


    public static void stop(Context context) {

        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_STOP);
        startService(context, mainService);
    }

    public static void start(Context context) {
        LogHelper.log(TAG, "start");
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_START);
        startService(context, mainService);
    }

    public static void activate(Context context) {
        // Passes null as the args Bundle, so the intent carries no arguments under EXTRA_ARGS.
        activate(context, null);
    }
    public static void activate(Context context, Bundle args) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.putExtra(Server.EXTRA_ARGS, args);
        mainService.setAction(Server.ACTION_ACTIVATE);
        startService(context, mainService);
    }

    public static void forceActivate(Context context) {
        // Goes through sendAction, which builds the same action-plus-args intent that activate
        // builds inline.
        sendAction(context, Server.ACTION_FORCE_ACTIVATE, null);
    }
    public static void forceActivate(Context context, Bundle args) {
        sendAction(context, Server.ACTION_FORCE_ACTIVATE, args);
    }


    public static void deactivate(Context context) {
        deactivate(context, null);
    }
    public static void deactivate(Context context, Bundle args) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.putExtra(Server.EXTRA_ARGS, args);
        mainService.setAction(Server.ACTION_DEACTIVATE);
        startService(context, mainService);
    }


    public static void pause(Context context) {
        pause(context, null);
    }
    public static void pause(Context context, Bundle args) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.putExtra(Server.EXTRA_ARGS, args);
        mainService.setAction(Server.ACTION_PAUSE);
        startService(context, mainService);
    }

    public static void resume(Context context) {
        resume(context, null);
    }
    public static void resume(Context context, Bundle args) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.putExtra(Server.EXTRA_ARGS, args);
        mainService.setAction(Server.ACTION_RESUME);
        startService(context, mainService);
    }


    public static void startStickyActivation(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_START_STICKY_ACTIVATION);
        startService(context, mainService);
    }

    public static void stopStickyActivation(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_STOP_STICKY_ACTIVATION);
        startService(context, mainService);
    }

    public static void startForeground(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_START_FOREGROUND);
        startService(context, mainService);
    }

    public static void stopForeground(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_STOP_FOREGROUND);
        startService(context, mainService);
    }

    public static void restartActivation(Context context) {
        // The Intent's target component is built from App.getContext(), but the start call uses
        // the caller's context.
        final Intent mainService = new Intent(App.getContext(), Server.class);
        mainService.setAction(Server.ACTION_RESTART_ACTIVATION);
        startService(context, mainService);
    }


    public static void scrollUp(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SCROLL_UP);
        startService(context, mainService);
    }
    public static void scrollDown(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SCROLL_DOWN);
        startService(context, mainService);
    }
    public static void scrollRight(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SCROLL_RIGHT);
        startService(context, mainService);
    }
    public static void scrollLeft(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SCROLL_LEFT);
        startService(context, mainService);
    }

    public static void pauseScroll(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_PAUSE_SCROLL);
        startService(context, mainService);
    }

    public static void leapToTop(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SCROLLTO_TOP);
        startService(context, mainService);
    }
    public static void leapToBottom(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SCROLLTO_BOTTOM);
        startService(context, mainService);
    }
    public static void leapToRightmost(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SCROLLTO_RIGHTMOST);
        startService(context, mainService);
    }
    public static void leapToLeftmost(Context context) {
        final Intent mainService = new Intent(context, Server.class);
        mainService.setAction(Server.ACTION_SCROLLTO_LEFTMOST);
        startService(context, mainService);
    }

    /**
     * Generic path for any action string. Args may be null and are attached under EXTRA_ARGS
     * either way.
     */
    public static void sendAction(Context context, String action, Bundle args) {

        final Intent mainService = new Intent(context, Server.class);
        mainService.putExtra(Server.EXTRA_ARGS, args);
        mainService.setAction(action);
        startService(context, mainService);
    }

    public static void startService(Context context, Intent intent) {
        // From Android 8.0 (API 26) on, startForegroundService lets a background caller start the
        // service. The platform then requires that service to call startForeground shortly after
        // it starts, or the system stops the app. Older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The caller must supply a complete Intent with target and action. It is sent with the stored
     * context through the same version check.
     */
    public void sendServerQuery(Intent intent) {
        startService(mContext, intent);
    }


}
