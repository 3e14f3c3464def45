/*
 * Locates an executable by name, trying three sources in turn: the directories in the PATH
 * environment variable, a fixed list of common Android binary directories, and finally the output
 * of the which command. The first file found that exists wins, and null means none of the three
 * found it. findShPath and findSuPath are shorthands for sh and su.
 */
package com.privenex.tafshell.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class ShellHelper {
        public static String TAG = ShellHelper.class.getSimpleName();

    /**
     * Checked in order after PATH; each entry ends with a slash, because findBinPath appends the
     * name directly.
     */
    static String[] BIN_PATHS = new String[]{
            "/sbin/",
            "/system/bin/",
            "/system/xbin/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/",
            "/bin/",
            "/xbin/",
            "/sbin/"
    };


    public static String findInPath(String path) {
        for (String dir : System.getenv("PATH").split(":")) {
            File f = new File(dir, path);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    public static String findShPath() {
        return ShellHelper.findBinPath("sh");
    }

    public static String findSuPath() {
        return ShellHelper.findBinPath("su");
    }

    public static String findBinPath(String path) {
        Process process = null;
        String res = null;
        try {
            res = findInPath(path);
            if (res != null)
                return res;

            for (String it : BIN_PATHS) {
                res = it + path;
                if ((new File(res)).exists()) {
                    return res;
                }
            }

            // fall back to asking the shell
            process = Runtime.getRuntime().exec(new String[]{"which", path});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            res = in.readLine();
            if (res != null) {
                res = res.trim();
                // which output is accepted only when it looks like an absolute path ending in the
                // name, for example /system/bin/su when looking for su.
                if (res.startsWith("/") && res.endsWith(path)) {
                    return res;
                }
            }
            return null;
        } catch (Throwable e) {
            // Any error, including which not being available, gives null.
            return null;
        } finally {
            if (process != null) {
                // Destroys the which process after its first line is read or on error.
                process.destroy();
            }
        }
    }


}
