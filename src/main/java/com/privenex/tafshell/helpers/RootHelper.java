package com.privenex.tafshell.helpers;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.StrException;

import java.io.File;

public class RootHelper {
    public static String TAG = RootHelper.class.getSimpleName();

    private static volatile boolean sIsRootAccessGiven = false;

    /**
     * True when an su binary exists in PATH or one of the usual bin folders. Only file checks, no
     * process, so it is safe to call at class load.
     */
    public static boolean isRooted() {
        if (System.getenv("PATH") != null && ShellHelper.findInPath("su") != null)
            return true;

        for (String dir : ShellHelper.BIN_PATHS) {
            if (new File(dir + "su").exists())
                return true;
        }
        return false;
    }

    /**
     * Asks su for a root shell and checks that it really runs as uid 0. The answer is kept for
     * isRootAccessGiven.
     */
    public static boolean getRootAccess() {
        boolean res = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        try {
            if (!task.runSu("id -u"))
                throw new StrException("Failed to run su");

            task.waitForWithTimeout();
            res = task.isOk() && !task.isError() && task.getOutputLines().contains("0");
        } catch (StrException e) {
            LogHelper.logx(e);
        }

        LogHelper.log(TAG, "getRootAccess " + res);
        sIsRootAccessGiven = res;
        return res;
    }

    public static boolean isRootAccessGiven() {
        return sIsRootAccessGiven;
    }
}
