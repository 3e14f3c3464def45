package com.privenex.taflib.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BasePrefsHelper whose file is shared by the app's processes. Reads go through
 * MODE_MULTI_PROCESS, so they pick up what another process wrote. A put is committed, told at
 * once to this instance's listeners (on the putting thread), then announced to the other
 * processes by an app-internal broadcast ACTION_PREFS_CHANGED carrying EXTRA_PREFS_NAME,
 * EXTRA_KEY and EXTRA_PID. Each instance registers a receiver for it (on the application
 * context, in the constructor); a receiver ignores notices from its own process and for other
 * files, re-reads the file and tells its listeners the key on the main thread.
 */
public abstract class BasePrefsHelperMultiProcess extends BasePrefsHelper {
    static String TAG = BasePrefsHelperMultiProcess.class.getSimpleName();

    public static final String ACTION_PREFS_CHANGED = "com.privenex.taflib.action.PREFS_CHANGED";
    public static final String EXTRA_PREFS_NAME = "prefsName";
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_PID = "pid";

    /**
     * Told the key of every value put, in this process or another one.
     */
    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    private final List<PrefsListener> mListeners = new CopyOnWriteArrayList<>();

    public BasePrefsHelperMultiProcess(Context context) {
        super(context);
        IntentFilter filter = new IntentFilter(ACTION_PREFS_CHANGED);
        BroadcastReceiver receiver = new ChangeReceiver();
        if (Build.VERSION.SDK_INT >= 33)
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(receiver, filter);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_MULTI_PROCESS);
    }

    public void addPrefsListener(PrefsListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Commits (so the file is on disk before the other process reads it), notifies, announces.
     */
    @Override
    protected void onPut(String key, SharedPreferences.Editor editor) {
        editor.commit();
        notifyPrefChanged(key);

        Intent intent = new Intent(ACTION_PREFS_CHANGED);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_PREFS_NAME, getSharedPreferencesName());
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PID, Process.myPid());
        mContext.sendBroadcast(intent);
    }

    @Override
    protected void notifyPrefChanged(String key) {
        super.notifyPrefChanged(key);
        for (PrefsListener listener : mListeners) {
            listener.onPrefChanged(key);
        }
    }

    private class ChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_PID, 0) == Process.myPid()) return;
            if (!getSharedPreferencesName().equals(intent.getStringExtra(EXTRA_PREFS_NAME))) return;
            String key = intent.getStringExtra(EXTRA_KEY);
            LogHelper.log(TAG, "changed in another process: " + key);
            // MODE_MULTI_PROCESS reloads the file when it changed on disk.
            getSharedPreferences();
            notifyPrefChanged(key);
        }
    }
}
