/*
 * Lazily created singleton that owns the native bridge object and a private background handler
 * thread for delivering callbacks. Incoming state codes and volume-key notifications are turned
 * into one Runnable per listener and posted to that thread, so listeners run off the caller's
 * thread and in posting order. Listeners are held in a weak list and registered without
 * duplicates. Creating the manager also creates JniProxy, which loads the native library.
 */
package com.privenex.kineticscroll.jni;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.kineticscroll.App;
import com.privenex.taflib.types.WeakArrayList;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class JniManager {

    private static String TAG = JniManager.class.getSimpleName();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized JniManager i() {
        if (sInstance == null) {
            sInstance = new JniManager(App.getContext());
        }
        return sInstance;
    }

    private Context mContext;
    private static  JniManager sInstance = null;
    private JniProxy mJniProxy;
    private WeakArrayList<ControllerListener> mControllerActionListeners;
    private volatile HandlerThread mThread;
    private volatile Handler mHandler;

    public JniManager(Context context){
        mContext = context;
        init();
    }

    /**
     * The thread must be started before its looper is used; getLooper waits until the looper is
     * ready, so the handler is never built on a null looper.
     */
    private void init() {
        mThread = new HandlerThread("");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mControllerActionListeners = new WeakArrayList<ControllerListener>();
        mJniProxy = new JniProxy(mContext);
    }

    /**
     * Forces creation of the singleton, which loads the native library through JniProxy class
     * initialization.
     */
    public static void load(){
        JniManager.i();
    }

    public JniProxy getJniProxy(){
        return mJniProxy;
    }


    public void addControllerListener(ControllerListener listener){
        mControllerActionListeners.addUnique(listener);
    }


    public void removeControllerListener(ControllerListener listener){
        mControllerActionListeners.remove(listener);
    }

    public void notifyOnEventorStateChangedListeners(final int state){

        // Each listener gets its own posted runnable, so a listener added after this loop receives
        // nothing for this state.
        for(final ControllerListener listener: mControllerActionListeners){

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // parse returns null for any code outside 1 to 4, and that null is passed to
                    // the listener.
                    listener.onEventorStateChanged(EventorState.parse(state));
                }
            };

            mHandler.post(runnable);
        }
    }

    public void notifyOnVolkeysPressedListeners(){

        for(final ControllerListener listener: mControllerActionListeners){

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    listener.onVolkeysPressed();
                }
            };

            mHandler.post(runnable);
        }
    }


    /**
     * Base class with empty defaults, so a listener overrides only the callbacks it needs.
     */
    public static class ControllerListener{
        public void onVolkeysPressed(){}
        public void onEventorStateChanged(EventorState state){}
    }



    public enum EventorState {
        STOPPED(1),
        DEACTIVATED(2),
        SCROLL_STARTED(3),
        SCROLL_STOPPED(4);

        private int value;
        private EventorState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Filled once in the static block, mapping each numeric value to its constant; for
         * example, 3 maps to SCROLL_STARTED.
         */
        private static final Map<Integer, EventorState> lookup = new HashMap<Integer, EventorState>();

        static {
            for (EventorState s : EnumSet.allOf(EventorState.class))
                lookup.put(s.getValue(), s);
        }

        public static EventorState parse(int code) {
            return lookup.get(code);
        }
    }


}
