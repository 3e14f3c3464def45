/*
 * Accessibility service that watches window and text changes for the scroll server. Once
 * connected, it publishes itself in sInstance, starts a background HandlerThread and narrows the
 * events it receives to what the server's state needs; the static onServerStateChanged and reset
 * re-apply that event mask. Each event is reduced to its type, package, class and source bounds
 * and handed to the background thread. There, processAccessibilityEvent pauses the server while
 * text is typed, resumes it on the next window change and reports the foreground app to
 * RunningAppsManager. Unbinding or destruction stops the thread and clears sInstance.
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

public class MainAccessibilityService extends AccessibilityService {
  public static String TAG = MainAccessibilityService.class.getSimpleName();

  private Context mContext;
  /**
   * Null until onServiceConnected, and null again after release(); the static entry points check
   * it before use.
   */
  private static MainAccessibilityService sInstance = null;


  protected volatile HandlerThread mThread;
  protected volatile Handler mAsyncHandler;
  protected volatile Handler mUiHandler;


  @Override
  public void onCreate() {
    LogHelper.log(TAG, "onCreate");
    // Only the context is stored here; the thread and handlers are created later, in init() at
    // connection time.
    mContext = this.getApplicationContext();
  }

  private void init() {
    mThread = new HandlerThread("");
    mThread.start();
    mAsyncHandler = new Handler(mThread.getLooper());
    // The no-argument Handler binds to the looper of the calling thread, here the thread running
    // onServiceConnected.
    mUiHandler = new Handler();

    updateServiceInfo();
  }

  public static MainAccessibilityService i() {
    return sInstance;
  }

  public static synchronized void onServerStateChanged() {
    LogHelper.log(TAG, "onServerStateChanged");
    if (sInstance != null) {
      sInstance.updateServiceInfo();
    }
  }


  public static synchronized void reset() {
    if (sInstance != null) {
      sInstance.resetImpl();
    }
  }

  private void resetImpl() {
    updateServiceInfo();
  }

  @Override
  public void onServiceConnected() {
    super.onServiceConnected();
    LogHelper.log(TAG, "onServiceConnected");
    sInstance = this;


    // init() runs after sInstance is set, so its updateServiceInfo call sees the current server
    // state.
    init();

    // recover server if needed
    ServerManager.recover(mContext);


  }


  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    LogHelper.log(TAG, "onAccessibilityEvent " + event.getEventType());



    if (event != null) {
      try {
        // Events are ignored unless the server exists and is started, even if the event mask still
        // delivers them.
        if (Server.ready() && Server.i() != null && Server.i().isStarted()) {
          final int eventType = event.getEventType();
          final CharSequence packageName = event.getPackageName();

          // The needed fields are copied out here so the posted runnable holds no reference to the
          // event or its source node; the node is recycled right after its bounds are read.
          final Rect bounds = new Rect();
          AccessibilityNodeInfo rootNode = event.getSource();
          if (rootNode != null) {
            rootNode.getBoundsInScreen(bounds);
            rootNode.recycle();
          }

          final CharSequence className = event.getClassName();


          mAsyncHandler.post(new Runnable() {
            public void run() {
              processAccessibilityEvent(eventType, packageName, className, bounds);
            }
          });
        }

      } catch (Exception e) {
        LogHelper.logx(e);
      }
    }
  }


  @Override
  public void onInterrupt() {
    LogHelper.log(TAG, "onInterrupt");
  }

  public boolean onUnbind(android.content.Intent intent) {
    LogHelper.log(TAG, "onUnbind");
    release();
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    LogHelper.log(TAG, "onDestroy");
    super.onDestroy();
    // onUnbind already releases and nulls sInstance, so this guard keeps a later onDestroy from
    // releasing twice.
    if (sInstance != null) {
      release();
    }
  }

  private void updateServiceInfo() {
    LogHelper.log(TAG, "updateServiceInfo ");

    AccessibilityServiceInfo accessibilityServiceInfo = this.getServiceInfo();

    if (accessibilityServiceInfo != null) {
      if (Server.i() != null) {
        // Both fields are reset to zero first, so event types requested under an earlier server
        // state are dropped.
        accessibilityServiceInfo.eventTypes = 0;
        accessibilityServiceInfo.flags = 0;

        if (Server.i().isStarted()) {
          accessibilityServiceInfo.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
          // Text-change events are requested only while the server is activated and keyboard
          // deactivation is enabled, so typing is not reported otherwise.
          if (Server.i().isActivated() && App.settings().getKeyboardDeactivation())
            accessibilityServiceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED;
        }


        // When Server.i() is null nothing is applied, and the previous mask stays in effect.
        this.setServiceInfo(accessibilityServiceInfo);
      }
    }
  }

  private void processAccessibilityEvent(int eventType, CharSequence packageName, CharSequence className, Rect bounds) {
    LogHelper.log(TAG, "processAccessibilityEvent " + eventType);

    if (Server.i() != null && App.settings().getKeyboardDeactivation()) {
      // resume a keyboard pause when the window changes
      if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
        // Only a pause that typing caused is undone here; the flag keeps a window change from
        // resuming a pause made for any other reason.
        if (Server.i().flags().pausedByKeyboard()) {
          if (Server.i().isPaused() && Server.i().isActivated()) {
            Server.i().flags().setPausedByKeyboard(false);
            Server.i().resumeAction(null);
          }
        }
      }

      // pause while text is being typed
      if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
        // The isResumed check keeps an already paused server from being marked as paused by the
        // keyboard.
        if (Server.i().isActivated() && Server.i().isResumed()) {
          Server.i().flags().setPausedByKeyboard(true);
          Server.i().pauseAction(null);
        }
      }
    }

    // Foreground app tracking runs for every window change, whether or not keyboard deactivation
    // is enabled.
    if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
      if (packageName != null && className != null) {
        RunningAppsManager.i().updateCurrentRunningApp(packageName.toString(), className.toString(), bounds);
      }
    }
  }

  private void release() {
    mUiHandler.removeCallbacksAndMessages(null);
    mAsyncHandler.removeCallbacksAndMessages(null);

    // Pending work is removed first, then quitting the looper ends the background thread.
    mThread.getLooper().quit();
    sInstance = null;

  }
}
