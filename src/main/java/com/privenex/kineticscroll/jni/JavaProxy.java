/*
 * Singleton receiver for state codes: it logs each integer code and forwards it to JniManager,
 * which hands it to the registered controller listeners.
 */
package com.privenex.kineticscroll.jni;

import android.content.Context;

import com.privenex.kineticscroll.App;
import com.privenex.taflib.helpers.LogHelper;

public class JavaProxy {
    static String TAG = JavaProxy.class.getSimpleName();
    Context mContext;
    public static String nativeLog = "";

    private static class Loader {
        private static final JavaProxy INSTANCE = new JavaProxy();
    }

    public static JavaProxy getInstance() {
        return Loader.INSTANCE;
    }

    public JavaProxy() {
       // The context is captured when the holder class first initializes the singleton.
       mContext = App.getContext();
    }

    /**
     * The code is passed on raw; JniManager converts it with EventorState.parse on its handler
     * thread, so an unknown code reaches listeners as null.
     */
    public void onEventorStateChanged(int state){
        LogHelper.log(TAG, "onEventorStateChanged " +state);
        JniManager.i().notifyOnEventorStateChangedListeners(state);
    }

}
