/*
 * Runs shell commands through libsuperuser interactive shells on one background HandlerThread, and
 * lets callers block until each result arrives. A ShellTask joins its commands with "&&" and posts
 * a job to the singleton manager. On the handler thread that job gets a cached sh or su shell and
 * adds the command. The result listener stores the exit code and output, marks completion and
 * notifies waiters on the task's mutex. getInstance creates the HandlerThread whenever the manager
 * is not initialized, so after release the next getInstance starts a new one. Callers start a task
 * with runSu or runSh, wait with waitFor, then read isOk, the exit code and the output.
 */
package com.privenex.tafshell.helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.StrException;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;

public class ShellManager {
    public static String TAG = ShellManager.class.getSimpleName();


    Handler mHandler;
    HandlerThread mHandlerThread;
    private boolean mIsInitialized;
    private Shell.Interactive mShell;
    private Shell.Interactive mRootShell;

    public interface ShellContexts {
        public final static String INIT = "init";
        public final static String INIT_SHELL = "init_shell";
        public final static String SYSTEM_APP = "system_app";

    }

    /**
     * Serves as the millisecond wait for waitForWithTimeout and, divided by 1000, as the shell
     * watchdog in seconds: 9000 gives 9 seconds, and integer division turns any value under 1000
     * into 0.
     */
    public static int SHELL_TASK_TIMEOUT = 9000;

    /**
     * Runs one command at a time and can be reused, because runCmd resets its state before each
     * run. Its flags are volatile because the handler thread and the result callback write them
     * while the caller's thread reads them.
     */
    public static class ShellTask {
        String TAG = "ShellTask";
        private String[] mCommand;
        private Shell.Interactive mShell;
        private List<String> mOutput;
        private int mExitCode;
        private volatile boolean mIsCompleted;
        private volatile boolean mIsPreparing;
        private String mRestoreMountCmd = null;
        private volatile boolean mIsExecuting;
        private long mStartTime;
        private volatile boolean mIsError;
        private volatile boolean mIsTimedOut;
        /**
         * Monitor shared by the waitFor methods and onCommandExit for wait and notify.
         */
        private Object mRunningMutex;
        private int mWaitForTimeoutMs;
        private ShellManager mShellManager;

        public ShellTask() {
            mOutput = new ArrayList<>();
            mIsCompleted = false;
            mIsExecuting = false;
            mRunningMutex = new Object();
            // Obtaining the manager here also creates its handler thread if needed, so later posts
            // from this task are queued.
            mShellManager = ShellManager.i();
        }

        public void reset() {
            mIsTimedOut = false;
            mWaitForTimeoutMs = 0;
            mIsCompleted = false;
            mIsPreparing = false;
            mIsExecuting = false;
            if (mOutput != null) mOutput.clear();
            mRestoreMountCmd = null;
            mIsError = false;
            mCommand = null;
        }

        public boolean runSu(List<String> cmd) {
            return runCmd(true, cmd.toArray(new String[cmd.size()]));
        }

        public boolean runSu( String cmd) {
            return runCmd(true, cmd);
        }

        /**
         * Edits the caller's list in place, so it must be mutable. For example, ["cp a b"] becomes
         * [mount-rw, "sleep 0.1", "cp a b", "sleep 0.1", restore]. Once joined with &&, a failed
         * step skips the rest, including the restore, which is why the restore command is also
         * kept for restoreMount.
         */
        public boolean runSu(List<String> cmd, String file) {
            try {
                // mount path for write access
                String mountCmd = IOHelper.getMountCmd(file, IOHelper.MOUNT_RW);

                // get original mount mode so we can restore it later
                String originalMode = IOHelper.getMountMode(file);
                if (originalMode != null) {
                    // get original mount cmd
                    String restoreCmd = IOHelper.getMountCmd(file, originalMode);
                    cmd.add(0, mountCmd);
                    cmd.add(1, "sleep 0.1");
                    cmd.add("sleep 0.1");
                    cmd.add(restoreCmd);

                    mRestoreMountCmd = restoreCmd;

                    // A false result here means the task was already running or posting threw.
                    // True only means the job was queued, not that it ran.
                    boolean ok = runSu(cmd);
                    if (!ok) throw new StrException("Failed to get path original mount mode");
                    return true;

                } else {
                    throw new StrException("Failed to get path original mount mode");
                }
            } catch (StrException e) {
                LogHelper.logx(e);
                return false;
            }
        }

        public boolean runSu(String cmd, String file) {
            return runSu(cmd, file, false);
        }

        public boolean runSu(String cmd, String file, boolean deleteOldSuFile) {
            List<String> cmds = new ArrayList<String>();
            cmds.add(cmd);
            return runSu(cmds, file);
        }


        public boolean runSh(List<String> cmd) {
            return runCmd(false, cmd.toArray(new String[cmd.size()]));
        }

        public boolean runSh( String cmd) {
            return runCmd(false, cmd);
        }

        /**
         * Fixes the single wait at SHELL_TASK_TIMEOUT, which is 9000 ms by default.
         */
        public void waitForWithTimeout() {
            mWaitForTimeoutMs = SHELL_TASK_TIMEOUT;
            waitFor(mWaitForTimeoutMs);
        }

        /**
         * A single wait, skipped when the task has already completed. If it returns before the result callback, the task counts as timed out. A
         * timeout of 0 waits with no limit, as Object.wait does.
         */
        public void waitFor(int timeoutMs) {
            mWaitForTimeoutMs = timeoutMs;

            synchronized (mRunningMutex) {
                try {
                    // The completion flag is checked under the monitor, so a result that arrived
                    // before this call causes no wait at all.
                    if (!mIsCompleted) mRunningMutex.wait(mWaitForTimeoutMs);
                    if (!mIsCompleted) {
                        mIsTimedOut = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Has no time limit and loops while isRunning is true, so it also covers the preparing
         * phase before mCommand is set. A spurious wake-up simply waits again.
         */
        public void waitFor() {
            synchronized (mRunningMutex) {
                while (isRunning()) {
                    try {
                        mRunningMutex.wait();
                        if (!mIsCompleted) {
                            mIsTimedOut = true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns true when the job is queued, not when it has finished. mIsPreparing is set
         * before posting, so isRunning is true at once and a second call is refused until the
         * result has come in.
         */
        public boolean runCmd(boolean isRoot, String... cmds) {
            boolean ok = true;
            if (isRunning()) {
                LogHelper.log(TAG, "runSu", "It 's already running");
                ok = false;
            } else {
                reset();
                mStartTime = System.currentTimeMillis();
                mIsPreparing = true;
                try {

                    // Runs on the manager's HandlerThread, so opening the shell and adding the
                    // command never block the caller's thread.
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            if (setupShell(isRoot)) {
                                setupCommand(cmds);
                                runCmdTask();
                            } else {
                                // No shell: the task ends as failed instead of preparing forever.
                                mIsError = true;
                                mIsPreparing = false;
                                onCommandExit();
                            }

                        }
                    };
                    mShellManager.post(task);
                } catch (Exception e) {
                    LogHelper.logx(e);
                    mIsError = true;
                    ok = false;
                }
            }

            return ok;
        }

        /**
         * Runs as a new su task, so it is refused while this task is still running; the restore
         * command is then kept for a later call.
         */
        public void restoreMount() {
            if (runSu(mRestoreMountCmd)) mRestoreMountCmd = null;
        }

        public void release() {
        }

        /**
         * A nonzero exit code also makes this false after completion, because onCommandExit then
         * sets mIsError. isError, by contrast, reads the exit code directly.
         */
        public boolean isOk() {
            LogHelper.log("mIsError : " + mIsError);
            LogHelper.log("mIsTimedOut : " + mIsTimedOut);
            return !mIsError && !mIsTimedOut;
        }

        public boolean isError() {
            return mIsError || (mExitCode != 0);
        }

        public boolean isRunning() {
            // mIsPreparing covers the gap between runCmd and the handler thread setting mCommand.
            // After that, the task counts as running until onCommandExit marks it completed.
            return mIsPreparing || (mCommand != null && !mIsCompleted);
        }

        public boolean isExecuting() {
            return mIsExecuting;
        }

        public boolean isCompleted() {
            return mIsCompleted;
        }

        public void terminate() {
        }


        public int getExitCode() {
            return mExitCode;
        }

        /**
         * Returns the field itself, which after a run is the list handed over by the result
         * callback.
         */
        public List<String> getOutputLines() {
            return mOutput;
        }

        public void printOutput() {
            if (mOutput != null)
                for (String line : mOutput) {
                    LogHelper.log(line);
                }
        }

        /**
         * Ends every line with a newline, so ["a", "b"] gives "a\nb\n" and an empty list gives "".
         */
        public String getOutput() {
            String output = "";
            if (mOutput != null)
                for (String line : mOutput) {
                    output += line + "\n";
                }
            return output;
        }

        /**
         * On failure this returns false, and the posted job then ends the task as an error.
         */
        boolean setupShell(boolean isRoot) {
            try {
                mShell = mShellManager.getShell(isRoot);
                if (mShell == null) throw new Exception("Failed to get shell instance");

            } catch (Exception e) {
                LogHelper.logx(e);
                return false;
            }
            return true;
        }

        /**
         * Joins the commands with " && " into one command line. For example, {"mount", "sleep
         * 0.1", "cp"} becomes "mount && sleep 0.1 && cp". A single command stays unchanged, and an
         * empty array yields {null}.
         */
        void setupCommand(String[] cmds) {
            String compiledCmd = null;
            for (String cmd : cmds) {
                LogHelper.log(TAG, "setupCommand", cmd);

                if (compiledCmd != null) {

                    cmd = compiledCmd + " && " + cmd;
                }
                compiledCmd = cmd;
            }
            LogHelper.log(TAG, "setupCommand", "Joined cmds : " + compiledCmd);

            mCommand = new String[]{compiledCmd};
        }

        /**
         * Every command is added with code 0. The listener fills in the exit code and output, then
         * finishes the task. The finally block clears mIsPreparing whether or not addCommand
         * throws, so isRunning then depends only on mIsCompleted.
         */
        void runCmdTask() {
            try {
                // start new command
                Shell.OnCommandResultListener resultListener =
                        new Shell.OnCommandResultListener() {
                            @Override
                            public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                                mExitCode = exitCode;
                                mOutput = output;
                                onCommandExit();
                            }
                        };

                mShell.addCommand(mCommand, 0, resultListener);
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                mIsPreparing = false;
            }
        }

        /**
         * mIsCompleted is set before the notify, so both a woken waiter and a later waitFor see
         * completion. notify wakes a single waiting thread.
         */
        private void onCommandExit() {

            if (mExitCode != 0) {
                LogHelper.log("mExitCode : " + mExitCode);
                if (Gtaf.isDebug())
                    printOutput();
                mIsError = true;
            }
            mIsCompleted = true;
            synchronized (mRunningMutex) {
                LogHelper.log("Notifying");
                mRunningMutex.notify();
            }
        }


    }

    public static ShellManager i() {
        return getInstance();
    }

    /**
     * The holder class builds the instance on first access. This method is synchronized, so the
     * initialized check and initialize happen together.
     */
    public static synchronized ShellManager getInstance() {
        if (!Loader.INSTANCE.isInitialized()) Loader.INSTANCE.initialize();
        return Loader.INSTANCE;
    }

    private static class Loader {
        private static final ShellManager INSTANCE = new ShellManager();
    }

    private ShellManager() {
    }

    /**
     * Calling this again while initialized does nothing, so only one handler thread exists at a
     * time.
     */
    public synchronized void initialize() {
        if (!mIsInitialized) {
            mHandlerThread = new HandlerThread("Shell HandlerThread");
            mHandlerThread.start();
            Looper looper = mHandlerThread.getLooper();
            mHandler = new Handler(looper);
            mIsInitialized = true;
        }
    }

    public synchronized boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Drops queued jobs before quitting the looper, then closes and clears both cached shells so
     * that getShell opens new ones after re-initialization.
     */
    public synchronized void release() {
        LogHelper.log(TAG, "release start");
        if (!mIsInitialized) return;

        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quit();
        if (mShell != null) mShell.close();
        if (mRootShell != null) mRootShell.close();

        mRootShell = null;
        mShell = null;

        mIsInitialized = false;
        LogHelper.log(TAG, "release end");

    }


    /**
     * While uninitialized, the job is logged and dropped rather than queued.
     */
    public synchronized void post(Runnable cmd) {
        if (!mIsInitialized) {
            LogHelper.logx(new Exception("ShellManager not initialized"));
            return;
        }

        mHandler.post(cmd);
    }


    /**
     * Reuses the cached shell of the requested kind only while it is still running; otherwise it
     * opens a new one and caches it. It returns null if the manager is not initialized or opening
     * throws. Being synchronized with release keeps a shell from being opened while the shells are
     * being closed.
     */
    private synchronized Shell.Interactive getShell(boolean root) {

        if (!mIsInitialized) return null;

        Shell.Interactive shell = null;
        if (root) {
            if (mRootShell != null && mRootShell.isRunning())
                shell = mRootShell;

        } else {
            if (mShell != null && mShell.isRunning())
                shell = mShell;
        }

        if (shell == null) {
            try {
                // With setWantSTDERR(true), stderr lines are gathered together with stdout into
                // the result output.
                Shell.Builder shellBuilder = new Shell.Builder()
                        .setWantSTDERR(true)
                        .setWatchdogTimeout(SHELL_TASK_TIMEOUT / 1000)
                        .setMinimalLogging(true);


                if (root) {
                    shellBuilder.setShell("su");

                    mRootShell = shellBuilder.open();
                    shell = mRootShell;
                } else {
                    shellBuilder.setShell("sh");
                    mShell = shellBuilder.open();
                    shell = mShell;
                }
            } catch (Exception e) {
                LogHelper.logx(e);
            }

        }
        return shell;

    }


}
