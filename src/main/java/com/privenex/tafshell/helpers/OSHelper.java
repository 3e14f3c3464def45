/*
 * Answers two platform questions. isFromKitkat compares the SDK level with KITKAT. isCyanogenmod
 * greps /system/build.prop for ro.cm.version through a ShellTask and caches the answer after its
 * first call.
 */
package com.privenex.tafshell.helpers;

import android.os.Build;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.BreakException;

public class OSHelper {
    public static String TAG = OSHelper.class.getSimpleName();


    public static boolean isFromKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Null until isCyanogenmod first finishes. The finally block stores false after any failure,
     * including a missing grep binary, so later calls never retry.
     */
    private static Boolean sIsCyanogenmod = null;


    public static boolean isCyanogenmod() {
        boolean ret = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        try {
            if (sIsCyanogenmod != null) {
                ret = sIsCyanogenmod;
                return ret;
            }

            String binPath = ShellHelper.findBinPath("grep");
            if (binPath == null) throw new BreakException();

            if (!task.runSh("grep ro.cm.version /system/build.prop"))
                throw new Exception("Failed to apply supolicy (" + task.getOutput() + ")");

            task.waitForWithTimeout();
            if (!task.isOk()) return ret;

            if (!task.getOutput().isEmpty()) {
                ret = true;
            }

        } catch (BreakException e) {
        } catch (Exception err) {
            LogHelper.logx(err);
        } finally {
            sIsCyanogenmod = ret;
        }
        return ret;
    }

}
