/*
 * Gathers static file helpers for an Android app. One set uses java.io directly (copy, read,
 * write, delete, existence checks, folder creation). A second set builds a command string such as
 * ls, mkdir, chmod, chown, chcon, cat or rm and runs it through a new ShellManager.ShellTask, with
 * runSh or runSu. Most of the shell helpers follow the same order: run, waitForWithTimeout, read
 * isOk, then release the task in finally. Mount data comes from parsing /proc/mounts:
 * getMountPoint picks the nearest mount holding a path, and getMountEntry returns that mount's
 * fields for getMountMode, getPathDevice and the remount helpers. Failures are logged through
 * LogHelper and reported as false or null rather than thrown.
 */
package com.privenex.tafshell.helpers;

import android.content.Context;
import android.os.Environment;

import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.StrException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class IOHelper {
    /**
     * Log tag passed to LogHelper by copyFile(String, String) and shRemount.
     */
    static String TAG = "IOHelper";

    public static String SYSTEM_DIR = "/system";
    /**
     * getMountCmd and shRemount compare against MOUNT_RW with equals, and getMountMode returns one
     * of these two values; any mode string other than MOUNT_RW is treated as read-only.
     */
    public static String MOUNT_RW = "rw";
    public static String MOUNT_RO = "ro";

    /**
     * Copies with a single FileChannel.transferTo call over the source's whole size. Returns true
     * only when opening, the transfer and the first pair of closes all succeed; any exception is
     * logged rather than thrown.
     */
    public static boolean copyFile(File src, File dst) {

        boolean ret = false;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            // Closing inside the try lets a close failure count as a failed copy; the second close
            // in finally has no further effect on a stream that is already closed.
            inStream.close();
            outStream.close();
            ret = true;
        } catch (Exception err) {
            LogHelper.logx(err);
        } finally {
            // Still closes the streams when opening or transferring threw.
            try {
                if (inStream != null) inStream.close();
                if (outStream != null) outStream.close();
            } catch (IOException err) {
                LogHelper.logx(err);
            }
        }

        return ret;
    }


    /**
     * Returns the regular file in dirPath with the greatest lastModified, skipping subdirectories.
     * Returns null when the path cannot be listed or holds no files. Because the comparison is
     * strict, the first of several equal times wins.
     */
    public static File getLatestFilefromDir(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });

        if (files == null || files.length == 0) {
            return null;
        }
        File lastModifiedFile = null;
        // Starting below every possible time means a file whose lastModified is 0, as File reports
        // on an I/O error, can still be chosen.
        long lastModifiedTime = Long.MIN_VALUE;
        for (File file : files) {
            if (file.lastModified() > lastModifiedTime) {
                lastModifiedFile = file;
                lastModifiedTime = file.lastModified();
            }
        }
        return lastModifiedFile;
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories. No delete result is checked, so a caller gets no signal when part of the tree
     * remains.
     */
    public static void deletePathRecursive(File path) {
        // listFiles is null for a directory that cannot be listed; its delete then fails.
        File[] children = path.listFiles();
        if (path.isDirectory() && children != null) {
            for (File child : children) {
                deletePathRecursive(child);
            }
        }

        path.delete();
    }


    public static String readFile(String filepath) {
        return readFile(new File(filepath));
    }

    /**
     * Reads one byte at a time and casts each byte to the char with the same code. Multi-byte
     * UTF-8 text is therefore not decoded: the two bytes of é come back as two separate chars.
     */
    public static String readFile(File file) {
        String res = null;
        StringBuffer buffer = new StringBuffer("");
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int data;
            while ((data = in.read()) != -1) {
                buffer.append((char) data);
            }
            in.close();
            // An empty file yields null, the same result as a failed read, so callers cannot tell
            // the two cases apart.
            if (buffer.length() > 0)
                res = buffer.toString();
        } catch (Exception err) {
            LogHelper.logx(err);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return res;
    }


    public static void writeToFile(String filepath, String data) {
        writeToFile(new File(filepath), data);
    }

    /**
     * FileWriter without an append flag truncates any existing content and writes in the platform
     * default charset. Errors are only logged, so the method gives no sign of failure.
     */
    public static void writeToFile(File file, String data) {
        FileWriter out = null;
        try {
            out = new FileWriter(file);
            out.write(data);
            out.close();
        } catch (IOException err) {
            LogHelper.logx(err);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException err) {
                LogHelper.logx(err);
            }
        }
    }

    /**
     * fileExists is also true for a directory; folderExists additionally requires that the path be
     * a directory.
     */
    public static boolean fileExists(String path) {
        File file = new File(path);
        return (file.exists());
    }

    public static boolean folderExists(String path) {
        File folder = new File(path);
        return (folder.exists() && folder.isDirectory());
    }

    public static boolean isFile(String path) {
        return new File(path).isFile();
    }

    public static boolean isFolder(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Either failure becomes the result of err.ret() on the thrown StrException. Only the
     * not-found case is built with the extra true argument. File.delete only removes files and
     * empty directories.
     */
    public static boolean deletePath(String path) {
        boolean ok = true;
        try {
            File file = new File(path);
            if (!file.exists()) throw new StrException("Path not found", true);

            if (!file.delete()) throw new StrException("Failed to remove the path");

        } catch (StrException err) {
            LogHelper.logx(err);
            ok = err.ret();
        }
        return ok;
    }


    /**
     * Ends with a slash, unlike SYSTEM_DIR.
     */
    public static String getSystemPath() {
        return "/system/";
    }

    /**
     * Gives the external storage root with a trailing slash only in state MEDIA_MOUNTED; read-only
     * or absent storage gives null. getExtoragePath below also accepts MEDIA_MOUNTED_READ_ONLY.
     */
    public static String getWritableExtoragePath() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                : null;
    }


    public static String getExtoragePath() {

        String state = Environment.getExternalStorageState();
        return (state.equals(Environment.MEDIA_MOUNTED)
                || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                : null;
    }


    /**
     * Builds external root + AppHelper.getAppName + "/" and reuses the folder if it already
     * exists. A single mkdir suffices because the root is known to be mounted. Returns null when
     * storage is not writable or the folder cannot be created.
     */
    public static String getExtorageAppDir(Context context) {
        String dir = null;
        try {

            String rootDir = getWritableExtoragePath();
            if (rootDir == null) throw new StrException("Writable external storage not found");

            File appDir = new File(rootDir + AppHelper.getAppName(context));
            if (!appDir.exists()) {
                if (!appDir.mkdir())
                    throw new StrException("Failed to create app folder on external storage");
            }

            dir = appDir.getAbsolutePath() + "/";

        } catch (StrException err) {
            LogHelper.logx(err);
        }
        return dir;
    }


    /**
     * MOUNT_RW or MOUNT_RO for the mount that holds path, or null when none is found.
     */
    public static String getMountMode(String path) {
        String mode = null;
        String[] mount = getMountEntry(getMountPoint(path));
        // Field 3 is the comma-separated option list. For example, "ro,seclabel,relatime" gives
        // MOUNT_RO; only a list that starts with rw counts as writable.
        if (mount != null)
            mode = mount[3].startsWith("rw") ? MOUNT_RW : MOUNT_RO;
        return mode;
    }

    /**
     * Returns field 0 of the entry for the mount holding path. Returns null when getMountPoint or
     * getMountEntry finds nothing.
     */
    public static String getPathDevice(String path) {
        String device = null;
        String[] mount = getMountEntry(getMountPoint(path));
        if (mount != null)
            device = mount[0];
        return device;
    }

    /**
     * The /proc/mounts fields (device, mount point, type, options) of the last mount on
     * mountPoint, which is the one in effect; null when there is none.
     */
    private static String[] getMountEntry(String mountPoint) {
        String[] entry = null;
        // readFile returns null when /proc/mounts cannot be read, and the check below then leaves
        // the result null.
        String mounts = readFile("/proc/mounts");
        if (mountPoint != null && mounts != null) {
            for (String line : mounts.split("\n")) {
                String[] fields = line.split(" ");
                // The length check guards the fields[3] read in getMountMode. The loop has no
                // break, so a later line for the same mount point replaces an earlier one.
                if (fields.length > 3 && fields[1].equals(mountPoint)) entry = fields;
            }
        }
        return entry;
    }


    /**
     * Only builds the remount command text and does not run it. For example, /system on device D
     * with MOUNT_RW gives "mount -o remount,rw D /system". Returns null when no device is found.
     */
    public static String getMountCmd(String path, String mode) {
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        // Any value other than MOUNT_RW becomes ro. A null mode throws NullPointerException here,
        // before the try.
        mode = mode.equals(MOUNT_RW) ? "rw" : "ro";

        String cmd = null;
        try {
            String pathDevice = getPathDevice(path);
            if (pathDevice == null)
                throw new StrException("Failed to get path device");

            cmd = "mount -o remount," + mode + " " + pathDevice + " " + path;

        } catch (Exception err) {
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return cmd;
    }

    /**
     * Remounts through su, naming only the mount point in the command. The device lookup succeeds
     * whenever some mount holds path, so path need not be a mount point itself. Waits with
     * waitFor(3000) instead of waitForWithTimeout, then returns the task's isOk.
     */
    public static boolean shRemount(String path, String mode) {
        boolean ok = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        mode = mode.equals(MOUNT_RW) ? "rw" : "ro";

        try {
            if (getPathDevice(path) == null) {
                throw new StrException("Failed to get path device");
            }
            String cmd = "mount -o remount," + mode + " " + path;
            LogHelper.log(TAG, "shRemount", "cmd : " + cmd);

            if (!task.runSu(cmd))
                throw new StrException("Failed to remount path");
            task.waitFor(3000);

            ok = task.isOk();

        } catch (StrException err) {
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }


    /**
     * Matches path against field 1 of each /proc/mounts line. With mounts / and /system, the path
     * /system/bin/sh matches both, and /system wins as the longer. Any exception, including a null
     * readFile result, is logged and gives null, as does finding no match.
     */
    public static String getMountPoint(String path) {
        String mountPoint = null;
        List<String> mountPoints = new ArrayList<>();
        try {
            // Every mount point that holds path; the longest is the nearest.
            for (String line : readFile("/proc/mounts").split("\n")) {
                String mPoint = line.split(" ")[1];
                // Comparing with the mount point plus "/" keeps /sys from matching /system. The
                // root "/" already ends in a slash, so it matches every absolute path.
                if (path.equals(mPoint) || path.startsWith(mPoint.endsWith("/") ? mPoint : mPoint + "/"))
                    mountPoints.add(mPoint);
            }
            int maxLength = 0;
            for (String mPoint : mountPoints) {
                if (mPoint.length() > maxLength) {
                    maxLength = mPoint.length();
                    mountPoint = mPoint;
                }
            }
        } catch (Exception err) {
            LogHelper.logx(err);
            mountPoint = null;
        }
        return mountPoint;
    }


    /**
     * The su variant with remount: the mount point holding path is handed to runSu along with the
     * commands.
     */
    public static boolean suMkdir(String path) {
        return shMkdir(path, true, true);
    }

    public static boolean shMkdir(String path) {
        return shMkdir(path, false, false);
    }

    /**
     * Walks path one component at a time from the root until folderExists reports a level missing.
     * It then queues one plain mkdir per remaining level. For example, /data/a/b with only /data
     * present gives "mkdir /data/a/" and then "mkdir /data/a/b/". When every level exists, no
     * shell runs and the method returns true.
     */
    public static boolean shMkdir(String path, boolean useSu, boolean remount) {
        boolean ok = true;
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        String[] chunks = path.split("/");
        String runPath = "";
        List<String> cmds = new ArrayList<>();
        for (int i = 0; i < chunks.length; i++) {
            // Empty chunks come from the leading slash or doubled slashes; they add only a
            // separator, so an absolute path keeps its root.
            if (chunks[i].equals("")) {
                runPath += "/";
            } else {
                runPath += chunks[i] + "/";
                boolean exists = folderExists(runPath);
                LogHelper.log("Folder : " + runPath + " = " + exists);
                if (!exists) {
                    //start to create folders from here on
                    cmds.add("mkdir " + runPath);
                    LogHelper.log("cmd : mkdir " + runPath);
                    // Once one level is missing, no deeper level can exist, so the rest are queued
                    // without checking.
                    for (int ii = i + 1; ii < chunks.length; ii++) {
                        runPath += chunks[ii] + "/";
                        cmds.add("mkdir " + runPath);
                        LogHelper.log("cmd : mkdir " + runPath);
                    }
                    break;
                }
            }
        }

        if (cmds.size() != 0) {
            try {
                boolean res = true;
                if (useSu) {
                    if (remount)
                        res = task.runSu(cmds, getMountPoint(path));
                    else
                        res = task.runSu(cmds);
                } else {
                    res = task.runSh(cmds);
                }
                if (!res) throw new StrException("Failed to run mkdir command");

                // The commands must finish before isOk is read; release in finally runs on every
                // path, including failures.
                task.waitForWithTimeout();
                ok = task.isOk();

                if (!ok) {
                    throw new StrException("mkdir command failed");
                }

            } catch (StrException err) {
                ok = false;
                LogHelper.logx(err);
            } finally {
                task.release();
            }
        }
        return ok;
    }


    /**
     * File variants strip one trailing slash and folder variants add one, because shPathExists
     * switches to ls -d when the path ends in a slash.
     */
    public static boolean suFileExists(String path) {
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return shPathExists(path, true);
    }

    public static boolean shFileExists(String path) {
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return shPathExists(path, false);
    }

    public static boolean suFolderExists(String path) {
        if (!path.endsWith("/")) path += "/";
        return shPathExists(path, true);
    }

    public static boolean shFolderExists(String path) {
        if (!path.endsWith("/")) path += "/";
        return shPathExists(path, false);
    }


    public static boolean shPathExists(String path, boolean useSu) {

        LogHelper.log("shPathExists path : " + path);
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        boolean ok = false;
        // ls -d reports the directory itself rather than its contents, so an empty folder still
        // counts. Only task.isOk decides the result; the output is never inspected.
        String cmd = path.endsWith("/") ? "ls -d " : "ls ";
        cmd += path;


        try {
            boolean res = true;
            if (useSu) {
                res = task.runSu(cmd);
            } else {
                res = task.runSh(cmd);
            }
            if (!res) throw new StrException("Failed to run ls command");

            task.waitForWithTimeout();
            ok = task.isOk();

            if (!ok) {
                throw new StrException("ls command failed");
            }

        } catch (StrException err) {
            ok = false;
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }

    public static boolean suChmod(String path, int mode) {
        return shChmod(path, mode, true, true);
    }

    public static boolean shChmod(String path, int mode) {
        return shChmod(path, mode, false, false);
    }

    public static boolean shChmod(String path, int mode,
                           boolean useSu, boolean remount) {
        boolean ok = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        try {
            // The mode is written in decimal, so pass the digits as they should appear: 755 gives
            // "chmod 755 path". A Java literal 0755 is octal and would print as 493. Paths are
            // inserted unquoted in every shell helper, so they must not contain spaces or shell
            // metacharacters.
            String cmd = "chmod " + mode + " " + path;
            boolean res = true;
            if (useSu) {
                if (remount)
                    res = task.runSu(cmd, getMountPoint(path));
                else
                    res = task.runSu(cmd);
            } else {
                res = task.runSh(cmd);
            }

            if (!res) throw new StrException("Failed to run chmod command");

            task.waitForWithTimeout();
            ok = task.isOk();

        } catch (StrException err) {
            ok = false;
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }


    /**
     * Unlike suChmod and suMkdir, this su variant passes remount false, so no mount point reaches
     * runSu; suChcon does the same.
     */
    public static boolean suChown(String path, String owner) {
        return shChown(path, owner, true, false);
    }

    public static boolean shChown(String path, String owner) {
        return shChown(path, owner, false, false);
    }


    public static boolean shChown(String path, String owner,
                           boolean useSu, boolean remount) {
        boolean ok = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        try {
            String cmd = "chown " + owner + " " + path;
            boolean res = true;
            if (useSu) {
                if (remount)
                    res = task.runSu(cmd, getMountPoint(path));
                else
                    res = task.runSu(cmd);
            } else {
                res = task.runSh(cmd);
            }

            if (!res) throw new StrException("Failed to run chown command");

            task.waitForWithTimeout();
            ok = task.isOk();
        } catch (StrException err) {
            ok = false;
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }

    /**
     * The label comes first, as chcon takes it: chcon label path.
     */
    public static boolean suChcon(String label, String path) {
        return shChcon(label, path, true, false);
    }

    public static boolean shChcon(String label, String path) {
        return shChcon(label, path, false, false);
    }

    public static boolean shChcon(String label, String path, boolean useSu, boolean remount) {
        boolean ok = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        try {
            String cmd = "chcon " + label + " " + path;
            boolean res = true;
            if (useSu) {
                if (remount)
                    res = task.runSu(cmd, getMountPoint(path));
                else
                    res = task.runSu(cmd);
            } else {
                res = task.runSh(cmd);
            }

            if (!res) throw new StrException("Failed to run chcon command");

            task.waitForWithTimeout();
            ok = task.isOk();

        } catch (StrException err) {
            ok = false;
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }


    public static boolean suChownGrp(String path, String owner, String group) {
        return shChownGrp(path, owner, group, true, true);
    }

    public static boolean shChownGrp(String path, String owner, String group) {
        return shChownGrp(path, owner, group, false, false);
    }

    public static boolean shChownGrp(String path, String owner, String group,
                              boolean useSu, boolean remount) {
        boolean ok = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        try {
            // Owner and group are joined with a dot: owner system and group shell give "chown
            // system.shell path".
            String cmd = "chown " + owner + "." + group + " " + path;
            boolean res = true;
            if (useSu) {
                if (remount)
                    res = task.runSu(cmd, getMountPoint(path));
                else
                    res = task.runSu(cmd);
            } else {
                res = task.runSh(cmd);
            }

            if (!res) throw new StrException("Failed to run chown command");

            task.waitForWithTimeout();
            ok = task.isOk();

        } catch (StrException err) {
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }


    /**
     * dstDir is concatenated directly, so it must end with a slash: "/sdcard/out/" plus a.txt
     * gives /sdcard/out/a.txt. The same holds for shCopyFileToDir and copyFileToDir.
     */
    public static boolean suCopyFileToDir(String src, String dstDir) {
        return suCopyFile(src, dstDir + getFilename(src));
    }

    public static boolean suCopyFile(String src, String dst) {
        return shCopyFile(src, dst, true, false);
    }

    public static boolean shCopyFileToDir(String src, String dstDir) {
        return shCopyFile(src, dstDir + getFilename(src));
    }

    public static boolean shCopyFile(String src, String dst) {
        return shCopyFile(src, dst, false, false);
    }


    public static boolean shCopyFile(String src, String dst, boolean useSu, boolean remount) {
        boolean ok = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        try {
            // The shell performs the > redirection, so under su the target is opened with su's
            // rights. The remount variant uses the mount point of dst, the side being written.
            String cmd = "cat " + src + ">" + dst;
            boolean res = true;
            if (useSu) {
                if (remount)
                    res = task.runSu(cmd, getMountPoint(dst));
                else
                    res = task.runSu(cmd);
            } else {
                res = task.runSh(cmd);
            }

            if (!res) throw new StrException("Failed to run cat command");

            task.waitForWithTimeout();
            ok = task.isOk();

        } catch (StrException err) {
            ok = false;
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }


    public static boolean suRemoveFile(String path) {
        return shRemoveFile(path, true, false);
    }

    public static boolean shRemoveFile(String path) {
        return shRemoveFile(path, false, false);
    }

    public static boolean shRemoveFile(String path, boolean useSu, boolean remount) {
        boolean ok = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        try {
            String cmd = "rm " + path;
            boolean res = true;
            if (useSu) {
                if (remount)
                    res = task.runSu(cmd, getMountPoint(path));
                else
                    res = task.runSu(cmd);
            } else {
                res = task.runSh(cmd);
            }

            if (!res) throw new StrException("Failed to run rm command");

            task.waitForWithTimeout();
            ok = task.isOk();

        } catch (StrException err) {
            ok = false;
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }


    public static boolean suRemoveFolder(String path) {
        return shRemoveFolder(path, true, true);
    }

    public static boolean shRemoveFolder(String path) {
        return shRemoveFolder(path, false, false);
    }

    public static boolean shRemoveFolder(String path, boolean useSu, boolean remount) {
        boolean ok = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        try {
            // rm -R removes the whole tree. suRemoveFolder uses remount, so the mount point of
            // path is handed to runSu.
            String cmd = "rm -R " + path;
            boolean res = true;
            if (useSu) {
                if (remount)
                    res = task.runSu(cmd, getMountPoint(path));
                else
                    res = task.runSu(cmd);
            } else {
                res = task.runSh(cmd);
            }

            // The task output is put into the message so the log shows why the command could not
            // start.
            if (!res) throw new StrException("Failed to run rm command("
                    + task.getOutput() + ")");

            task.waitForWithTimeout();
            ok = task.isOk();

        } catch (StrException err) {
            ok = false;
            LogHelper.logx(err);
        } finally {
            task.release();
        }
        return ok;
    }


    /**
     * path and name are joined directly, so path needs a trailing slash. mkdir creates only the
     * last level, so a missing parent gives false. An existing entry returns true even if it is a
     * file.
     */
    public static boolean createFolder(String name, String path) {
        boolean ret = true;
        File folder = new File(path + name);
        try {

            if (!folder.exists() && !folder.mkdir())
                throw new StrException("Failed to create folder " + folder.getAbsolutePath());

        } catch (StrException err) {

            LogHelper.logx(err);
            ret = false;
        }
        return ret;
    }

    public static boolean createFolder(String path) {
        boolean ret = true;
        File folder = new File(path);
        try {

            if (!folder.exists() && !folder.mkdir())
                throw new StrException("Failed to create folder " + path);

        } catch (StrException err) {

            LogHelper.logx(err);
            ret = false;
        }
        return ret;
    }


    public static String getFilename(String path) {
        File file = new File(path);
        return file.getName();
    }

    public static boolean copyFileToDir(String src, String dstDir) {
        return copyFile(src, dstDir + getFilename(src));
    }


    /**
     * Unlike the File overload, this one creates missing destination folders with mkdirs, deletes
     * any existing target first, and streams the data through copyStream. StrException failures
     * are logged and other exceptions print a stack trace; either returns false.
     */
    public static boolean copyFile(String src, String des) {

        LogHelper.log(TAG, "copyFile", "src: " + src + " , des : " + des);
        boolean ret = false;
        InputStream inStream = null;
        OutputStream outStream = null;

        try {

            File srcFile = new File(src);
            if (!srcFile.exists())
                throw new StrException("Source file not found");

            File desFile = new File(des);

            // A destination given as a bare file name has no parent, so desDir is null. The
            // NullPointerException that follows is caught below and yields false.
            File desDir = desFile.getParentFile();
            if (!desDir.exists() && !desDir.mkdirs())
                throw new StrException("Failed to create destination folder");

            if (desFile.exists() && !desFile.delete())
                throw new StrException("Failed to replace target file");
            if (!desFile.createNewFile())
                throw new StrException("Failed to create target file");

            inStream = new FileInputStream(srcFile);
            outStream = new FileOutputStream(desFile);

            copyStream(inStream, outStream);

            ret = true;
        } catch (StrException err) {
            LogHelper.logx(err);
            ret = false;
        } catch (Exception err) {
            err.printStackTrace();
            ret = false;
        } finally {
            // The result is already fixed in ret; any exception from closing, including one from a
            // stream never opened, is swallowed here.
            try {
                inStream.close();
                outStream.flush();
                outStream.close();
            } catch (Exception ignore) {

            }
        }

        return ret;
    }


    /**
     * Copies in 16384-byte chunks until read returns -1, writing only the len bytes actually read.
     * A 20000-byte file typically arrives as 16384 and then 3616 bytes. Neither stream is closed
     * here; the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int len;

        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }


}
