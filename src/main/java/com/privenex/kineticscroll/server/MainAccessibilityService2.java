/*
 * Accessibility service that acts on window changes and, when enabled, text edits, but only while
 * ServerManager reports the server started. When FeatureUtil says the app watcher needs
 * accessibility, a window event from a new package is passed to RunningAppsManager on a background
 * HandlerThread. With keyboard deactivation on, a text change pauses an active server and marks
 * the pause as keyboard-caused. The next window state change then resumes it. The connected
 * instance sits in a static field so updateServiceInfo can change the subscription, and init and
 * release build and tear down the handlers around each connection.
 */
package com.privenex.kineticscroll.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.utils.FeatureUtil;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.managers.RunningAppsManager;

public class MainAccessibilityService2 extends AccessibilityService {
    public static String TAG = MainAccessibilityService2.class.getSimpleName();

    /**
     * Static so other classes can ask whether the service is bound without holding a reference. It
     * is true from onServiceConnected until release.
     */
    public static boolean sIsEnabled = false;
    protected volatile Handler mAsyncHandler;
    protected volatile Handler mUiHandler;
    protected volatile HandlerThread mThread;
    private static MainAccessibilityService2 sInstance = null;
    String dummy = "lj5465465lkj";

    private Context mContext;
    private String mCurrentRunningPackage;

    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");
        mContext = getApplicationContext();
    }

    /**
     * Called from onServiceConnected rather than onCreate, so the thread and handlers exist only
     * while connected. release dereferences all three of them.
     */
    private void init() {
        mCurrentRunningPackage = "";
        mThread = new HandlerThread("");
        mThread.start();
        mAsyncHandler = new Handler(mThread.getLooper());
        // With no looper argument this binds to the calling thread's looper, which is the main
        // thread for service callbacks.
        mUiHandler = new Handler();
    }

    public static boolean isEnabled() {
        return sIsEnabled;
    }

    /**
     * Requests text-changed events only when keyboard deactivation is on, so
     * processAccessibilityEvent never receives them otherwise. Does nothing while sInstance is
     * null, that is, before connection or after release.
     */
    public static void updateServiceInfo() {

        if (sInstance != null) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.flags = AccessibilityServiceInfo.DEFAULT;

            if (App.getSettingsHelper().getKeyboardDeactivation()) {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED |
                        AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED |
                        AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED;
            } else {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED |
                        AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
            }
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            // Limits delivery to at most one event of each type per 100 ms.
            info.notificationTimeout = 100;
            sInstance.setServiceInfo(info);

        }
    }


    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log(TAG, "onServiceConnected");
        // Must be set before updateServiceInfo runs, because that method does nothing while
        // sInstance is null.
        sInstance = this;
        sIsEnabled = true;

        init();
        updateServiceInfo();

        if(dummy != null)
            dummy = null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Exceptions are logged here rather than thrown, so one bad event does not escape the
        // service callback.
        try {

            // catch the keyboard state changes
            if (ServerManager.isStarted()) {
                processAccessibilityEvent(event);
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
        release();

        return super.onUnbind(intent);

    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();

        // onUnbind normally runs release first and clears sInstance, so this check keeps release
        // from running a second time.
        if (sInstance != null) {
            release();
        }
    }

    private void processAccessibilityEvent(AccessibilityEvent event) {
        if(event == null)
            return;


        // use window state changes if the app watcher feature is on
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {

            if ( FeatureUtil.appsWatcherNeedsAccessibility() && event.getPackageName() != null) {

                String pkg = event.getPackageName().toString();
                // Comparing with the last package means a burst of content changes from one app
                // posts only one update. Because the field starts as "", the first non-null
                // package always posts.
                if (!mCurrentRunningPackage.equals(pkg)) {
                    mCurrentRunningPackage = pkg;
                    mAsyncHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the field when the runnable runs, not when it was posted. If
                            // another switch happens first, the newer package is reported,
                            // possibly twice.
                            RunningAppsManager.i().updateCurrentRunningApp(mCurrentRunningPackage);
                        }
                    });
                }
            }
        }


        if (App.getSettingsHelper().getKeyboardDeactivation()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
                // Pauses only an active server that is not already paused. A pause made for
                // another reason is therefore never marked as keyboard-caused.
                if (ServerManager.isActivated() && !ServerManager.isPaused()) {
                    App.getFlags().setPausedByKeyboard(true);
                    ServerManager.pause(mContext);

                }
            } else {
                // A window change after typing is taken as the end of keyboard input.
                if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    // Acts only on a pause this service made. It clears the mark first, then
                    // resumes only if the server is still paused.
                    if (App.getFlags().getPausedByKeyboard()) {
                        App.getFlags().setPausedByKeyboard(false);

                        if (ServerManager.isPaused())
                            ServerManager.resume(mContext);
                    }

                }
            }
        }


    }

    private void release() {
        sIsEnabled = false;

        mUiHandler.removeCallbacksAndMessages(null);
        mAsyncHandler.removeCallbacksAndMessages(null);
        // Quitting the looper ends the HandlerThread; the next connection creates a new one
        // through init.
        mThread.getLooper().quit();


        sInstance = null;

    }
}
