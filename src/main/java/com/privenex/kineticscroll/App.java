package com.privenex.kineticscroll;

import android.app.Application;
import android.content.Context;

import com.privenex.kineticscroll.db.DbHelper;
import com.privenex.kineticscroll.prefs.SettingsHelper;
import com.privenex.kineticscroll.pro.ProHelper;
import com.privenex.kineticscroll.server.ServerManager;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Application class: static access to the application context, the settings, the database and the
 * server manager, and the in-memory pro state.
 */
public class App extends Application {
    public static String TAG = App.class.getSimpleName();

    /** Treats the app as pro whatever was purchased. */
    public static final boolean FORCE_PRO = false;
    /** Test builds skip the signature check. */
    public static final boolean IS_TEST = false;

    private static Context sContext;
    private static boolean sPro;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        LogHelper.log(TAG, "onCreate");

        // First run: the defaults are written once.
        if (settings().getFirstTime()) {
            settings().loadDefaultPrefs();
        }
        ProHelper.applyProState(settings().getIsAppUpgraded());
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The one SettingsHelper of the process; getSettingsHelper returns the same object.
     */
    public static SettingsHelper settings() {
        return SettingsHelper.i(sContext);
    }

    public static SettingsHelper getSettingsHelper() {
        return settings();
    }

    public static DbHelper getDbHelper() {
        return DbHelper.i(sContext);
    }

    public static ServerManager serverManager() {
        return ServerManager.i();
    }

    public static boolean isPro() {
        return FORCE_PRO || sPro;
    }

    /**
     * Sets the in-memory pro state; ProHelper keeps it in line with the stored one.
     */
    public static void setPro(boolean pro) {
        sPro = pro;
    }
}
