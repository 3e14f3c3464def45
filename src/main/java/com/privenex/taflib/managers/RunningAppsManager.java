package com.privenex.taflib.managers;

import android.graphics.Rect;

import com.privenex.taflib.helpers.LogHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the app in the foreground, as reported by updateCurrentRunningApp (fed by the
 * accessibility service). While started, a report of another package tells
 * the listeners onRunningAppChanged; a report of the same package with other window bounds tells
 * them onWindowBoundsChanged. Listeners are called on the reporting thread and held strongly.
 */
public class RunningAppsManager {
    static String TAG = RunningAppsManager.class.getSimpleName();

    public interface RunningAppsListener {
        default void onRunningAppChanged(String pkg, Rect bounds) {}

        default void onRunningAppChanged(String pkg) {}

        default void onWindowBoundsChanged(Rect bounds) {}
    }

    private static RunningAppsManager sInstance;

    private final List<RunningAppsListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mStarted;
    private String mCurrentPackage;
    private Rect mCurrentBounds;

    public static synchronized RunningAppsManager i() {
        if (sInstance == null) sInstance = new RunningAppsManager();
        return sInstance;
    }

    public void addListener(RunningAppsListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(RunningAppsListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    /**
     * Forgets the current app, so the next report counts as a change.
     */
    public synchronized void reset() {
        mCurrentPackage = null;
        mCurrentBounds = null;
    }

    /**
     * Reports the foreground window. Ignored while stopped or without a package; null bounds
     * mean unknown.
     */
    public void updateCurrentRunningApp(String pkg, String className, Rect bounds) {
        if (!mStarted || pkg == null) return;
        boolean appChanged;
        boolean boundsChanged;
        synchronized (this) {
            appChanged = !pkg.equals(mCurrentPackage);
            boundsChanged = bounds != null && !bounds.equals(mCurrentBounds);
            mCurrentPackage = pkg;
            if (bounds != null) mCurrentBounds = new Rect(bounds);
        }

        if (appChanged) {
            LogHelper.log(TAG, "running app " + pkg + " (" + className + ")");
            for (RunningAppsListener listener : mListeners) {
                listener.onRunningAppChanged(pkg, bounds);
                listener.onRunningAppChanged(pkg);
            }
        } else if (boundsChanged) {
            for (RunningAppsListener listener : mListeners) {
                listener.onWindowBoundsChanged(bounds);
            }
        }
    }
}
