/*
 * Stores four boolean server flags in the SavedFlags preferences through a multi-process
 * preferences base class. All flags default to false when absent. A lazily created shared instance
 * serves callers, and reset writes false to every flag.
 */
package com.privenex.kineticscroll.server;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;

public class SavedFlags extends BasePrefsHelperMultiProcess {

    public static String TAG = SavedFlags.class.getSimpleName();

    public static String SHARED_PREFERENCES_NAME = "SavedFlags";

    public static String KEY_FLAG_SERVER_GLOBAL_ACTIVATION = "flagServerGlobalActivation";
    public static String KEY_FLAG_SERVER_STARTED = "flagServerStarted";
    public static String KEY_FLAG_ACTIVATED = "flagServerActivated";
    public static String KEY_FLAG_SCROLLING = "flagServerScrolling";




    private static SavedFlags sInstance;
    /**
     * The first caller's context creates the instance; the context argument is ignored on every
     * later call.
     */
    public synchronized static SavedFlags i(Context context){
        if(sInstance == null)
            sInstance = new SavedFlags(context);

        return sInstance;
    }

    /**
     * The constructor is public, so instances other than the shared one can be made over the same
     * preferences.
     */
    public SavedFlags(Context context) {
        super(context);

    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }


    /**
     * Writes false to each key explicitly. Readers then see the same value as the absent-key
     * default.
     */
    public void reset() {
        setGlobalActivation(false);
        setActivated(false);
        setServerStarted(false);
        setScrolling(false);
    }

    public boolean globalActivation() {
        return getBoolean(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, false);
    }

    public void setGlobalActivation(boolean value) {
        put(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, value);
    }

    public  boolean serverStarted() {
        return getBoolean(KEY_FLAG_SERVER_STARTED, false);
    }

    public  void setServerStarted(boolean value) {
        put(KEY_FLAG_SERVER_STARTED, value);
    }

    public boolean activated() {
        return getBoolean(KEY_FLAG_ACTIVATED, false);
    }

    public  void setActivated(boolean value) {
        put(KEY_FLAG_ACTIVATED, value);
    }

    public  boolean scrolling() {
        return getBoolean(KEY_FLAG_SCROLLING, false);
    }

    public  void setScrolling(boolean value) {
        put(KEY_FLAG_SCROLLING, value);
    }

}
