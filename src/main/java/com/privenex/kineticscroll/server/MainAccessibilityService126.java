/*
 * Accessibility service that tracks the foreground app and pauses or resumes Server around
 * keyboard text entry. Setup happens in onServiceConnected, which publishes the static instance,
 * starts a background HandlerThread and sets which events the service receives. The event mask
 * depends on Server's started and activated state, so onServerStateChanged and reset rebuild it.
 * Each event is reduced to plain values on the calling thread and handled on the background
 * thread. Unbinding or destroying the service stops that thread and clears the instance.
 */
package com.privenex.kineticscroll.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.kineticscroll.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.managers.RunningAppsManager;

public class MainAccessibilityService126 extends AccessibilityService {

    public static String TAG = MainAccessibilityService126.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared by release. The static methods treat null as meaning
     * no connected service.
     */
    private static MainAccessibilityService126 sInstance = null;
    /**
     * Runs on mThread. It stays null until init, so events can only be queued after
     * onServiceConnected.
     */
    protected volatile Handler mAsyncHandler;
    private Context mContext;
    /**
     * Bound to the looper of the thread that calls init. It is only cleared in release, never
     * posted to here.
     */
    protected volatile Handler mUiHandler;
    protected volatile HandlerThread mThread;


    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");
        mContext = getApplicationContext();
    }

    private void init() {
        mThread = new HandlerThread("");
        mThread.start();

        // The handler gets the background thread's looper, so posted work runs off the calling
        // thread.
        mAsyncHandler = new Handler(mThread.getLooper());
        mUiHandler = new Handler();

        // Applies the event mask as soon as the service connects, before any state-change callback
        // arrives.
        updateServiceInfo();
    }

    public static MainAccessibilityService126 i() {
        return sInstance;
    }

    /**
     * Called when Server changes state, so the event mask follows the started and activated flags.
     */
    public synchronized static void onServerStateChanged() {
        LogHelper.log(TAG, "onServerStateChanged");
        if (sInstance != null)
            sInstance.updateServiceInfo();
    }

    public synchronized static void reset() {
        if (sInstance != null)
            sInstance.resetImpl();

    }

    private void resetImpl() {
        updateServiceInfo();

    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log(TAG, "onServiceConnected");

        // Published before init and recover, so the static accessors can reach the service while
        // they run.
        sInstance = this;
        init();

        ServerManager.recover(mContext);
    }

    //=================================
    // override AccessibilityService
    //=================================

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        LogHelper.log(TAG, "onAccessibilityEvent " + event.getEventType());
        try {
            // Events are dropped unless Server exists, is ready and is started.
            if (event != null && Server.ready() && Server.i() != null && Server.i().isStarted()) {

                final int eventType = event.getEventType();
                final CharSequence packageName = event.getPackageName();
                // The event and its source node may be reused after this callback returns, so
                // every needed value is copied now. Bounds stay all zero when there is no source
                // node.
                final Rect bounds = new Rect();
                AccessibilityNodeInfo nodeInfo = event.getSource();
                if (nodeInfo != null) {
                    nodeInfo.getBoundsInScreen(bounds);
                    // The node is recycled right after its bounds are read; only the copied Rect
                    // is used later.
                    nodeInfo.recycle();
                }
                final CharSequence className = event.getClassName();

                // process off the main thread
                mAsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processAccessibilityEvent(eventType, packageName, className, bounds);
                    }
                });

            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");
        // The thread is stopped before the framework unbinds.
        release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();

        // Skipped when onUnbind already released, because release clears sInstance.
        if (sInstance != null)
            release();
    }

    //=================================
    // private methods
    //=================================
    private void updateServiceInfo() {
        LogHelper.log(TAG, "updateServiceInfo ");
        AccessibilityServiceInfo serviceInfo = getServiceInfo();

        if (serviceInfo != null && Server.i() != null) {
            // The mask is rebuilt from zero each time. When Server is not started, eventTypes
            // stays 0 and no events arrive. When it is started, activated and keyboard
            // deactivation is on, the mask is TYPE_WINDOW_STATE_CHANGED | TYPE_VIEW_TEXT_CHANGED.
            serviceInfo.eventTypes = 0;
            serviceInfo.flags = 0;

            if (Server.i().isStarted()) {
                serviceInfo.eventTypes = serviceInfo.eventTypes | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

                if (Server.i().isActivated() && App.settings().getKeyboardDeactivation())
                    serviceInfo.eventTypes = serviceInfo.eventTypes | AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED;

            }

            setServiceInfo(serviceInfo);
        }
    }

    private void processAccessibilityEvent(int eventType, CharSequence packageName, CharSequence className, Rect bounds) {

        LogHelper.log(TAG, "processAccessibilityEvent " + eventType);

        // handle keyboard
        if (Server.i() != null && App.settings().getKeyboardDeactivation()) {
            // A window change resumes Server only when the current pause was set by the keyboard
            // branch below. Pauses from other sources are left alone.
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && Server.i().flags().pausedByKeyboard()
                    &&  Server.i().isPaused() && Server.i().isActivated()  ) {
                Server.i().flags().setPausedByKeyboard(false);
                Server.i().resumeAction(null);

            }

            // Text entry while Server is activated and resumed pauses it. The keyboard mark lets
            // the branch above undo exactly this pause.
            if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED && Server.i().isActivated() && Server.i().isResumed()) {
                Server.i().flags().setPausedByKeyboard(true);
                Server.i().pauseAction(null);

            }
        }

        // The foreground app is reported only on window changes that carry both a package and a
        // class name.
        if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && packageName != null && className != null) {
            RunningAppsManager.i().updateCurrentRunningApp(packageName.toString(), className.toString(), bounds);

        }

    }

    private void release() {
        // The guard makes repeat calls do nothing, because the first call nulls sInstance.
        if (sInstance != null) {
            mUiHandler.removeCallbacksAndMessages(null);
            mAsyncHandler.removeCallbacksAndMessages(null);
            // Quitting the looper ends mThread; anything posted to mAsyncHandler afterwards is not
            // run.
            mThread.getLooper().quit();

            sInstance = null;
        }
    }

}
