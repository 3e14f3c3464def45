package com.privenex.taflib.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.taflib.Gtaf;

import java.util.List;

/**
 * Polls the top task's package every refresh delay and reports it to RunningAppsManager. For
 * systems that still list other apps' tasks (before API 22); later ones use the accessibility
 * service instead.
 */
public class RunningAppsWatcher {

    private static RunningAppsWatcher sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mRefreshDelay = 1000L;
    private boolean mRunning;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) return;
            Context context = Gtaf.getAppContext();
            if (context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null)
                    RunningAppsManager.i().updateCurrentRunningApp(tasks.get(0).topActivity.getPackageName());
            }
            mHandler.postDelayed(this, mRefreshDelay);
        }
    };

    public static synchronized RunningAppsWatcher i() {
        if (sInstance == null) sInstance = new RunningAppsWatcher();
        return sInstance;
    }

    public void setWatcherRefreshDelay(long delayMs) {
        mRefreshDelay = delayMs;
    }

    public void start() {
        if (mRunning) return;
        mRunning = true;
        mHandler.post(mPoll);
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mPoll);
    }

    /**
     * Stops and drops the shared instance.
     */
    public void release() {
        stop();
        synchronized (RunningAppsWatcher.class) {
            if (sInstance == this) sInstance = null;
        }
    }
}
