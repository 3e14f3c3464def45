package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages and the app's private folders. Folder paths end in "/": files/ lies in the
 * data dir, bin/ and tmp/ in files/. They are only named here; callers create them.
 */
public class PackageHelper {
    static String TAG = PackageHelper.class.getSimpleName();

    public static final String FILES_FOLDER = "files";
    public static final String BIN_FOLDER = "bin";
    public static final String TMP_FOLDER = "tmp";

    /**
     * The app label, or "" when the package is not installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The app icon, or the system's default icon when the package is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return pm.getDefaultActivityIcon();
        }
    }

    /**
     * Package names of installed apps that are not system apps; this app only if includeSelf.
     */
    public static List<String> getUserApps(Context context, boolean includeSelf) {
        List<String> list = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            if (!includeSelf && info.packageName.equals(context.getPackageName())) continue;
            list.add(info.packageName);
        }
        return list;
    }

    /**
     * Package names of installed system apps, updated ones included.
     */
    public static List<String> getSystemApps(Context context) {
        List<String> list = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) list.add(info.packageName);
        }
        return list;
    }

    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir + "/";
    }

    public static String getFilesDir(Context context) {
        return getDataDir(context) + FILES_FOLDER + "/";
    }

    public static String getBinDir(Context context) {
        return getFilesDir(context) + BIN_FOLDER + "/";
    }

    public static String getTmpDir(Context context) {
        return getFilesDir(context) + TMP_FOLDER + "/";
    }

    public static String getApkPath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }

    /**
     * Copies the file libName from the app's native library dir to destDir/destName and makes
     * the copy readable and executable by all. Returns false and logs on failure.
     */
    public static boolean copyBinaryFromLibDir(Context context, String libName, String destDir, String destName) {
        File src = new File(context.getApplicationInfo().nativeLibraryDir, libName);
        File dst = new File(destDir, destName);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            LogHelper.logx(TAG, e);
            return false;
        }
        return dst.setReadable(true, false) && dst.setExecutable(true, false);
    }
}
