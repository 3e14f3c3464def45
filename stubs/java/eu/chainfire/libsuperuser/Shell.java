/*
 * Stand-in for eu.chainfire:libsuperuser's Shell (not served by any Maven registry). Only the members
 * the app calls: Builder, Interactive, OnCommandResultListener, SU.version, SU.isSELinuxEnforcing.
 * Commands run for real through java.lang.Process with the chosen shell ("sh" or "su"), one
 * command block after the other.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Shell {

    public interface OnCommandResultListener {
        /** Exit code given when the watchdog ended a command that ran too long. */
        int WATCHDOG_EXIT = -1;
        /** Exit code given when the shell could not be started. */
        int SHELL_EXEC_FAILED = -3;

        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    /** Exit code and output lines of one run. */
    static class Result {
        int exitCode;
        List<String> output = Collections.synchronizedList(new ArrayList<String>());
    }

    /**
     * Runs the commands as one script with "shell -c", so the exit code is the last command's.
     * stderr is merged into the output when wanted, else dropped. A timeout of 0 waits forever.
     */
    static Result run(String shell, String[] commands, boolean wantSTDERR, int timeoutSec) {
        final Result result = new Result();
        StringBuilder script = new StringBuilder();
        for (String cmd : commands) script.append(cmd).append('\n');
        try {
            ProcessBuilder builder = new ProcessBuilder(shell, "-c", script.toString());
            if (wantSTDERR) builder.redirectErrorStream(true);
            else builder.redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")));
            final Process process = builder.start();
            process.getOutputStream().close();

            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) result.output.add(line);
                    } catch (Exception e) {
                        // stream closed
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();

            if (timeoutSec > 0 && !process.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                result.exitCode = OnCommandResultListener.WATCHDOG_EXIT;
            } else {
                result.exitCode = process.waitFor();
            }
            // A command left running in the background keeps the pipe open: take what came so far.
            reader.join(500);
        } catch (Exception e) {
            result.exitCode = OnCommandResultListener.SHELL_EXEC_FAILED;
        }
        return result;
    }

    public static class Builder {
        private String shell = "sh";
        private boolean wantSTDERR = false;
        private int watchdogTimeout = 0;

        public Builder setShell(String shell) {
            this.shell = shell;
            return this;
        }

        public Builder setWantSTDERR(boolean wantSTDERR) {
            this.wantSTDERR = wantSTDERR;
            return this;
        }

        /** Seconds a command may run before it is killed; 0 disables the watchdog. */
        public Builder setWatchdogTimeout(int watchdogTimeout) {
            this.watchdogTimeout = watchdogTimeout;
            return this;
        }

        public Builder setMinimalLogging(boolean useMinimal) {
            return this;
        }

        public Interactive open() {
            return new Interactive(shell, wantSTDERR, watchdogTimeout);
        }
    }

    /**
     * Queues command blocks and runs them in order on its own thread. The listener is called on
     * that thread with the block's code, exit code and output lines.
     */
    public static class Interactive {
        private final String shell;
        private final boolean wantSTDERR;
        private final int watchdogTimeout;
        private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Shell.Interactive");
                thread.setDaemon(true);
                return thread;
            }
        });
        private volatile boolean closed = false;

        Interactive(String shell, boolean wantSTDERR, int watchdogTimeout) {
            this.shell = shell;
            this.wantSTDERR = wantSTDERR;
            this.watchdogTimeout = watchdogTimeout;
        }

        public void addCommand(final String[] commands, final int code, final OnCommandResultListener listener) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Result result = Shell.run(shell, commands, wantSTDERR, watchdogTimeout);
                    if (listener != null)
                        listener.onCommandResult(code, result.exitCode, result.output);
                }
            });
        }

        public boolean isRunning() {
            return !closed;
        }

        /** Commands already queued still run; no new ones are taken. */
        public void close() {
            closed = true;
            worker.shutdown();
        }
    }

    public static class SU {
        /**
         * First output line of "su -v" (or "su -V" for the internal version, which must be a
         * number), or null.
         */
        public static String version(boolean internal) {
            Result result = Shell.run("sh", new String[]{internal ? "su -V" : "su -v"}, false, 10);
            for (String line : result.output) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (!internal) return line;
                try {
                    return Integer.toString(Integer.parseInt(line));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        /** True when the kernel reports SELinux in enforcing mode. */
        public static boolean isSELinuxEnforcing() {
            try (BufferedReader in = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"))) {
                return "1".equals(in.readLine());
            } catch (Exception e) {
                return false;
            }
        }
    }
}
