/*
 * Holds five boolean runtime states in a lazily created singleton reached through i(). They cover
 * global activation, whether the server is activated or started, and whether it was paused by the
 * keyboard or by an app. Every field starts false, and reset() sets them all back to false.
 */
package com.privenex.kineticscroll.prefs;

public class Flags {
    public static String TAG = Flags.class.getSimpleName();
    private static Flags sInstance;
    private boolean mGlobalActivation;
    private boolean mServerActivated;
    private boolean mServerStarted;
    private boolean mPausedByKeyboard;
    private boolean mPausedByApp;

    /**
     * Synchronized so two threads calling at once cannot each create an instance. The constructor
     * is public, so an instance built directly holds state separate from this one.
     */
    public static synchronized Flags i() {
        if (sInstance == null) {
            sInstance = new Flags();
        }
        return sInstance;
    }

    /**
     * Calls reset so the starting values and the values after any later reset come from one place.
     */
    public Flags() {
        reset();
    }

    public void reset() {
        mServerActivated = false;
        mServerStarted = false;
        mGlobalActivation = false;
        mPausedByKeyboard = false;
        mPausedByApp = false;
    }

    public boolean getGlobalActivation() {
        return mGlobalActivation;
    }

    public void setGlobalActivation(boolean state) {
        mGlobalActivation = state;
    }

    public boolean getServerActivated() {
        return mServerActivated;
    }

    public void setServerActivated(boolean state) {
        mServerActivated = state;
    }

    public boolean getServerStarted() {
        return mServerStarted;
    }

    public void setServerStarted(boolean state) {
        mServerStarted = state;
    }

    public boolean getPausedByKeyboard() {
        return mPausedByKeyboard;
    }

    public void setPausedByKeyboard(boolean state) {
        mPausedByKeyboard = state;
    }

    public boolean getPausedByApp() {
        return mPausedByApp;
    }

    public void setPausedByApp(boolean state) {
        mPausedByApp = state;
    }
}
