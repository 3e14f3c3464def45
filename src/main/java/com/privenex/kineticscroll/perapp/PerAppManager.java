/*
 * Tracks which app is in the foreground and drives the scrolling server's state from that app's
 * stored row. onRunningAppChanged is the entry point: it ignores null and the system UI package
 * and acts only when the package differs from the last one seen. It then looks up the row and
 * pauses, resumes, activates, deactivates or just refreshes preferences on the server, depending
 * on global or per-app mode. isAppContext and getApp expose the current row, and release clears
 * the remembered package and row.
 */
package com.privenex.kineticscroll.perapp;

import android.content.Context;
import android.graphics.Rect;

import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.server.Server;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;

public class PerAppManager  {
    public static String TAG = PerAppManager.class.getSimpleName();

    private TargetAppEntity mEntity;
    private Context mContext;
    private Server mServer;
    /**
     * Starts empty so any non-empty package counts as a change on the first call; it is compared
     * with equals, so it must stay non-null.
     */
    private String mLastPackageName = "";
    /**
     * Full-screen rectangle until the first package change supplies the foreground window's
     * bounds.
     */
    private Rect mWindowBounds;

    public PerAppManager(Context context, Server server){
        mContext = context;
        mServer = server;
        Size screenSize = DisplayHelper.getScreenSize(mContext);
        mWindowBounds = new Rect(0,0,screenSize.width,screenSize.height);
    }

    /**
     * True only when the current app has a row and that row asks for its own settings instead of
     * the global ones.
     */
    public boolean isAppContext(){
        return mEntity != null && mEntity.getUseCustomSettings();
    }
    public TargetAppEntity getApp(){
        return mEntity;
    }

    /**
     * Clearing the package name as well as the row means a following onRunningAppChanged for the
     * same app is processed again instead of skipped.
     */
    public void release(){
        mLastPackageName = "";
        mEntity = null;
    }

    public Rect getWindowBounds() { return mWindowBounds;}

    public void onRunningAppChanged(String packageName,Rect windowBounds){


        LogHelper.log(TAG, "onRunningAppChanged " + packageName + " " + windowBounds);
        // The system UI package leaves the remembered app unchanged, so returning from it to the
        // same app is not treated as a switch.
        if(packageName == null || packageName.equals("com.android.systemui")) return;
        LogHelper.log(TAG, "mLastPackageName " + mLastPackageName);

        // Repeated events for the same package do nothing, so the database lookup and server calls
        // run once per switch.
        if (!mLastPackageName.equals(packageName) ) {
            mLastPackageName = packageName;
            mWindowBounds = windowBounds;
            mEntity = TargetAppDB.getOneByPackage(packageName);
            if(mEntity != null) {
                LogHelper.log(TAG, " entity enabled " + mEntity.getEnabled());
            }

            // Global mode: scrolling runs everywhere except excluded apps, and an app without a
            // row resumes a paused server or else takes the global settings again.
            if( mServer.flags().globalActivation()){
                if(mEntity != null) {
                    // Three cases: an excluded app pauses a resumed server, a non-excluded app
                    // resumes a paused one, and otherwise (e.g. moving between two non-excluded
                    // apps while resumed) only preferences are reloaded.
                    if (mEntity.getExcluded() && mServer.isResumed()) {
                        mServer.pauseAction(null);
                    } else if (!mEntity.getExcluded() && mServer.flags().isPaused()) {
                        mServer.resumeAction(null);
                    } else {
                        mServer.updatePrefs();
                    }
                }else if(mServer.flags().isPaused()){
                    mServer.resumeAction(null);
                } else {
                    mServer.updatePrefs();
                }
            }else {
                // Per-app mode: only apps with an enabled row run, and switching to an app without
                // an enabled row deactivates the server.
                if (mEntity != null && mEntity.getEnabled()) {
                    // Activation comes first, then resume if activated but paused; an already
                    // running server just reloads preferences for the new app.
                    if (!mServer.isActivated()) {
                        mServer.activateAction(null);
                    } else if (!mServer.isResumed()) {
                        mServer.resumeAction(null);
                    } else {
                        mServer.updatePrefs();
                    }
                } else if (mServer.isActivated()) {
                    mServer.deactivateAction(null);
                }
            }
        }
    }
}
