/*
 * Runs the shell helpers in this package against the host's real sh and su, so the su case expects
 * su to grant uid 0. A ShellTask is used in a fixed order: start one command with runSh or runSu,
 * wait, then read its state, exit code and output lines. While a task is still running it refuses
 * another command. Further cases check that PipeProcess copies raw bytes while draining stderr,
 * and cover IOHelper's remount and chmod and ProcessHelper's kill by process name.
 */
package com.privenex.tafshell.helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The shell tasks the root path runs through (su check, kill, chmod), on this machine's sh and su.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellManagerTest {

    @Test
    public void taskReportsOutputAndExitCode() {
        ShellManager.ShellTask root = new ShellManager.ShellTask();
        // True only says the command started; its result is read after the wait.
        assertTrue(root.runSu("id -u"));
        root.waitForWithTimeout();
        assertTrue(root.isOk());
        assertFalse(root.isError());
        assertEquals(Collections.singletonList("0"), root.getOutputLines());

        ShellManager.ShellTask failing = new ShellManager.ShellTask();
        assertTrue(failing.runSh("echo partial; exit 3"));
        failing.waitForWithTimeout();
        assertFalse(failing.isOk());
        // Any nonzero exit counts as an error, and output printed before the exit is still kept.
        assertTrue(failing.isError());
        assertEquals(3, failing.getExitCode());
        assertEquals(Collections.singletonList("partial"), failing.getOutputLines());

        ShellManager.ShellTask chained = new ShellManager.ShellTask(); // a list runs as one chain
        // The chain stops at the first failing command: "false" ends it, so "echo after" prints
        // nothing.
        assertTrue(chained.runSh(Arrays.asList("echo first", "false", "echo after")));
        chained.waitForWithTimeout();
        assertTrue(chained.isError());
        assertEquals(Collections.singletonList("first"), chained.getOutputLines());
    }

    @Test
    public void pipeProcessPassesBytesAsTheyAreWhileStderrIsDrained() throws Exception {
        byte[] data = new byte[4096];
        // Bytes 0 to 255 repeated 16 times.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i; // not valid text in any charset
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CountDownLatch finished = new CountDownLatch(1);
        PipeProcess.ProcessListener listener = result -> finished.countDown();
        PipeProcess process = new PipeProcess();
        process.addListener(listener);
        process.redirectInput(new ByteArrayInputStream(data));
        process.redirectOutput(out);
        // far more stderr than a pipe buffers: the process only ends if it is read
        assertTrue(process.exec(Arrays.asList("sh", "-c", "cat; head -c 300000 /dev/zero >&2; sleep 0.2")));
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        // Byte for byte, with no decoding or line handling in between.
        assertArrayEquals(data, out.toByteArray());
        process.removeListener(listener);
    }

    @Test
    public void remountTakesTheMountFromTheMountTable() {
        assertTrue(IOHelper.shRemount("/proc", IOHelper.MOUNT_RW)); // mounted rw here already
    }

    @Test
    public void waitReturnsAtOnceForTaskAlreadyCompleted() throws Exception {
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        assertTrue(task.runSh("true"));
        // Polls for up to 10 s so the wait below begins with the task already done.
        long end = System.currentTimeMillis() + 10000;
        while (!task.isCompleted()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        long start = System.currentTimeMillis();
        task.waitForWithTimeout();
        assertTrue(System.currentTimeMillis() - start < ShellManager.SHELL_TASK_TIMEOUT / 3);
        assertTrue(task.isOk());
    }

    @Test
    public void timedOutWaitLeavesTaskRunningAndRefusingAnotherCommand() {
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        assertTrue(task.runSh("sleep 2"));
        // Ends long before the 2 s sleep does.
        task.waitFor(50);
        assertFalse(task.isOk());
        assertTrue(task.isRunning());
        assertFalse(task.runSh("true"));
        // Lets the sleep finish; exit code 0 shows the timed-out wait did not kill it.
        task.waitFor(20000);
        assertTrue(task.isCompleted());
        assertEquals(0, task.getExitCode());
    }

    @Test
    public void suKillProcessKillsProcessesNamedInPs() throws Exception {
        // The JVM's pid in the name keeps it unique, so ps can only match this copy.
        String name = "slp" + ProcessHandle.current().pid();
        File copy = new File("target", name);
        Files.copy(new File("/bin/sleep").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(copy.setExecutable(true));
        Process process = new ProcessBuilder(copy.getAbsolutePath(), "60").start();
        try {
            assertTrue(ProcessHelper.suKillProcess(name));
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
            // 128 + 9 is the exit value Java reports for a process ended by signal 9, SIGKILL.
            assertEquals(128 + 9, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    public void chmodTakesModeDigitsAsOctal() throws Exception {
        File file = File.createTempFile("server", null);
        try {
            // The decimal int 770 is read digit by digit as octal 0770, which gives rwxrwx---.
            assertTrue(IOHelper.shChmod(file.getPath(), 770));
            assertEquals("rwxrwx---", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        } finally {
            file.delete();
        }
    }
}
