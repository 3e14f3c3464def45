/*
 * Java side of the native scroll engine. Loading the class loads the native library, and
 * construction registers this object as the native listener and then initializes the native side.
 * Scroll commands go to native code as integer action codes. App-level Eventor enums are
 * translated into the small integer constants declared here before they are passed to native
 * calls. Static preferences describe paths, screen size and SDK level. Dynamic preferences are
 * pushed with setEventorDynamicPrefs, and a separate call, applyEventorDynamicPrefs, invokes the
 * native update.
 */
package com.privenex.kineticscroll.jni;

import android.content.Context;
import android.os.Build;

import com.privenex.kineticscroll.eventor.NativeServerHelper;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.tafscroll.eventor.Eventor;

public class JniProxy {

    private static String TAG = JniProxy.class.getSimpleName();

    static {
        // Runs when the class is first initialized, before any native method below can be called;
        // if the library is missing, an UnsatisfiedLinkError is thrown here.
        System.loadLibrary("automaticscroll");
    }

    private Context mContext;

    /**
     * Codes passed as-is to jniSendEventorAction, so the native side sees exactly these numbers.
     */
    public interface EventorAction {
        int PREPARE_EVENTOR = 1;
        int START_EVENTOR = 2;
        int STOP_EVENTOR = 3;
        int ENABLE_SCROLL = 4;
        int DISABLE_SCROLL = 5;

        int IS_STARTED = 6;
        int IS_ACTIVATED = 7;

        int PAUSE = 8;
        int RESUME = 9;
        int IS_PAUSED = 10;
        int PAUSE_SCROLL = 11;

        int SCROLL_DOWN = 12;
        int SCROLL_UP = 13;
        int SCROLL_LEFT = 14;
        int SCROLL_RIGHT = 15;
        int SCROLLTO_BOTTOM = 16;
        int SCROLLTO_TOP = 17;
        int SCROLLTO_LEFTMOST = 18;
        int SCROLLTO_RIGHTMOST = 19;


    }

    /**
     * Native codes that the Eventor enums are mapped to in setEventorDynamicPrefs and
     * toggleScrollMode.
     */
    public interface ScrollOrientation {
        int VERTICAL = 1;
        int HORIZONTAL = 2;
        int ALL = 3;
    }

    /**
     * These direction values are not mapped in this class; setEventorDynamicPrefs takes the
     * direction as a plain int and narrows it to a byte.
     */
    public interface ScrollDirection {
        int DOWN = 1;
        int LEFT = 2;
        int UP = 3;
        int RIGHT = 4;
        int ANY = 5;
    }


    public interface ScrollType {
        int SMOOTH = 1;
        int RECYCLED = 2;
    }

    public interface PagingMode {
        int NONE = 1;
        int QUARTER = 2;
        int HALF = 3;
        int PAGE = 4;
    }

    public interface SwipeMode {
        int STATIC = 1;
        int KINETIC = 2;
        int LEAPING = 3;
    }

    public JniProxy(Context context){
        mContext = context;
        init();
    }

    /**
     * Registers this instance as the native listener before calling jniInit.
     */
    private void init() {
        LogHelper.log(TAG, "init");
        jniSetListener(this);
        jniInit();
    }



    /**
     * Each action wrapper returns the native boolean result unchanged.
     */
    public boolean prepareEventor() {
        return jniSendEventorAction(EventorAction.PREPARE_EVENTOR);
    }

    public boolean startEventor() {
        return jniSendEventorAction(EventorAction.START_EVENTOR);
    }

    public boolean stopEventor() {
        return jniSendEventorAction(EventorAction.STOP_EVENTOR);
    }

    public boolean enableScroll() {
        return jniSendEventorAction(EventorAction.ENABLE_SCROLL);
    }

    public boolean disableScroll() {
        return jniSendEventorAction(EventorAction.DISABLE_SCROLL);
    }


    /**
     * Sends fixed environment values: the server path, the temp and data directories, the native
     * screen size, pixels per 1 dp, a hard-coded 3 in the orientation slot, and the SDK level.
     */
    public void setEventorStaticPrefs(){
        jniSetEventorStaticPrefs(
                NativeServerHelper.getServerPath(mContext),
                PackageHelper.getTmpDir(mContext),
                PackageHelper.getDataDir(mContext),
                Gtaf.getScreenNativeWidth(mContext),
                Gtaf.getScreenNativeHeight(mContext),
                DisplayHelper.dpToPx(mContext, 1.0f),
                3,
                Build.VERSION.SDK_INT);

    }

    public void setEventorDynamicPrefs(int scrollDirection,
                                  Eventor.ScrollOrientation orientation, Eventor.ScrollType type,
                                  int rscrollSpeed, int rflingSpeed, Eventor.PagingMode pagingMode, int timeout, boolean reverseScrollDirection){

        // Relative screen rotation angle, passed as the first argument of the native call.
        int screenOrientationAngle = DisplayHelper.getRelativeScreenOrientationAngle(mContext);
        LogHelper.log(TAG ,"screenOrientationAngle " + screenOrientationAngle);
        int jorientation = JniProxy.ScrollOrientation.VERTICAL;
        // Any orientation other than VERTICAL or HORIZONTAL maps to ALL; a null orientation throws
        // NullPointerException at equals.
        if (orientation.equals(Eventor.ScrollOrientation.VERTICAL))
            jorientation = JniProxy.ScrollOrientation.VERTICAL;
        else if (orientation.equals(Eventor.ScrollOrientation.HORIZONTAL))
            jorientation = JniProxy.ScrollOrientation.HORIZONTAL;
        else
            jorientation = JniProxy.ScrollOrientation.ALL;

        // paging
        int jpagingMode = JniProxy.PagingMode.NONE;
        // An unmatched paging mode keeps the NONE default; pagingMode must not be null.
        if (pagingMode.equals(Eventor.PagingMode.NONE))
            jpagingMode = JniProxy.PagingMode.NONE;
        else if (pagingMode.equals(Eventor.PagingMode.QUARTER))
            jpagingMode = JniProxy.PagingMode.QUARTER;
        else if (pagingMode.equals(Eventor.PagingMode.HALF))
            jpagingMode = JniProxy.PagingMode.HALF;
        else if (pagingMode.equals(Eventor.PagingMode.PAGE))
            jpagingMode = JniProxy.PagingMode.PAGE;


        // type

        int jtype = JniProxy.ScrollType.SMOOTH;
        // An unmatched type keeps the SMOOTH default.
        if (type.equals(Eventor.ScrollType.SMOOTH))
            jtype = JniProxy.ScrollType.SMOOTH;
        else if (type.equals(Eventor.ScrollType.RECYCLED))
            jtype = JniProxy.ScrollType.RECYCLED;

        // scrollDirection is cast to byte, so only its low 8 bits reach native code; for example,
        // 257 becomes 1. timeout widens to long.
        jniSetEventorDynamicPrefs(screenOrientationAngle, (byte)scrollDirection, jorientation, jtype, rscrollSpeed, rflingSpeed, jpagingMode, timeout, reverseScrollDirection);

    }

    /**
     * Passes any EventorAction code straight to native code, including codes that have no wrapper
     * method.
     */
    public boolean sendEventorAction(int action){
        return jniSendEventorAction(action);
    }

    public boolean applyEventorDynamicPrefs(){
        return jniUpdatePrefs();
    }

    /**
     * An unmatched mode keeps the KINETIC default.
     */
    public void toggleScrollMode(Eventor.SwipeMode mode, boolean fastMode, int scrollSpeed){
        int jmode = JniProxy.SwipeMode.KINETIC;
        if( mode.equals(Eventor.SwipeMode.STATIC))
            jmode = JniProxy.SwipeMode.STATIC;
        else if( mode.equals(Eventor.SwipeMode.KINETIC))
            jmode = JniProxy.SwipeMode.KINETIC;
        else if( mode.equals(Eventor.SwipeMode.LEAPING))
            jmode = JniProxy.SwipeMode.LEAPING;

        jniToggleSwipeMode(jmode, fastMode, scrollSpeed);
    }


    /**
     * The native boolean result is discarded.
     */
    public void setScrollTimeout(int timeout) {
        jniSetScrollTimeout(timeout);
    }


    /**
     * The native boolean result is discarded here as well.
     */
    public void toggleScrollDirectionReverse(boolean enable){
        LogHelper.log(TAG, "jniToggleScrollDirectionReverse "+ enable);
        jniToggleScrollDirectionReverse(enable);
    }


    /**
     * The natives are static, so native code knows this instance only through jniSetListener.
     */
    private static native void jniInit();
    private static native void jniSetListener(Object listener);
    private static native void jniSetEventorStaticPrefs(String serverScript, String tmpDir,String dataDir,int screenWidth, int screenHeight,
                                                        float dpValue,int orientation, int sdkVersion);
    private static native void jniSetEventorDynamicPrefs(int screenOrientationValue, byte scrollDirectionValue,int orientation, int type, int scrollSpeed,int  flingSpeed, int pagingMode, long timeout, boolean scrollReverse);
    private static native boolean jniSendEventorAction(int action);
    private static native boolean jniUpdatePrefs();
    private static native void jniToggleSwipeMode(int mode, boolean fastMode, int scrollSpeed);
    private static native boolean jniSetScrollTimeout(int timeout);
    private static native boolean jniToggleScrollDirectionReverse(boolean enable);


}
