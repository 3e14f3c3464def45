/*
 * Runs the real native server binary under su from the test JVM and drives it through the intents
 * ServerManager sends, which deliver() hands to one shared Server controller. Results are read
 * from several sources: operating-system processes through ProcessHandle, the server's text
 * answers through a callback on JniStdio's output stream, native state changes through a
 * JniManager listener, and the scrolling flag through a SavedFlags listener. Two tests launch a
 * separate JVM whose PATH has an su that refuses, or no su at all, and run a nested test class
 * there. The controller is built on the first deliver and reused, and startId goes up by one for
 * every start command. tearDown stops a started server and kills any leftover su, shell or server
 * process.
 */
package com.privenex.kineticscroll.server;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.MainActivity;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.eventor.NativeServerHelper;
import com.privenex.kineticscroll.jni.JniManager;
import com.privenex.kineticscroll.jni.jio.CallbackOutputStream;
import com.privenex.kineticscroll.jni.jio.JniStdio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: root scrolling through the native engine, on this machine's root user and Debian's su.
 * Every test that loads the JNI library is in this one class (one class loader per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class RootScrollTest {

    private Application app;
    /**
     * Null until the first deliver(); tearDown skips the stop when it was never built.
     */
    private ServiceController<Server> controller;
    /**
     * Incremented before every start command, so each delivery carries a new id as the system
     * would give.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Stands for the device's install: the app's native library folder holds the server binary.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
    }

    @After
    public void tearDown() throws Exception {
        // stop only queues an intent, so deliver() is needed for Server to actually stop the root
        // server.
        if (controller != null && controller.get().isStarted()) {
            ServerManager.stop(app);
            deliver();
        }
        // Kills whatever su, shell or server survived, so the next test's one-process checks and
        // suProcess are not thrown off.
        for (ProcessHandle process : serverProcesses()) process.destroyForcibly();
    }

    @Test
    public void startSwitchRunsRootServerThatScrollsUntilSwitchedOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompoundButton startSwitch = activity.findViewById(R.id.start_server);
        startSwitch.performClick();
        Server server = deliver();
        assertTrue(server.isStarted());
        assertTrue(startSwitch.isChecked());
        String serverPath = NativeServerHelper.getServerPath(app);
        // Exactly one process runs the binary at the server path itself; su and the shell only
        // carry it on their command line.
        assertEquals(1, ProcessHandle.allProcesses()
                .filter(p -> p.info().command().orElse("").equals(serverPath)).count());

        // What the root server answers, and the native states in the order they reach Java.
        StringBuffer answers = new StringBuffer();
        // Collects every chunk the server writes as UTF-8 text. StringBuffer is synchronized, so
        // appends from the native side and reads in await do not interleave.
        CallbackOutputStream.Callback answerCallback = new CallbackOutputStream.Callback() {
            @Override
            public void onWrite(byte[] buffer) {
                answers.append(new String(buffer, StandardCharsets.UTF_8));
            }
        };
        ((CallbackOutputStream) JniStdio.i().getOutputStream()).addCallback(answerCallback);
        CountDownLatch deactivated = new CountDownLatch(1);
        JniManager.ControllerListener deactivation = new JniManager.ControllerListener() {
            @Override
            public void onEventorStateChanged(JniManager.EventorState state) {
                if (state == JniManager.EventorState.DEACTIVATED) deactivated.countDown();
            }
        };
        JniManager.i().addControllerListener(deactivation);
        // A concurrent list, since the prefs listener and the test thread may touch it from
        // different threads.
        List<Boolean> scrolling = new CopyOnWriteArrayList<>();
        SavedFlags flags = SavedFlags.i(app);
        // Adds the scrolling flag's value on each change of that key, giving the sequence of
        // states in the order they were saved.
        flags.addPrefsListener(key -> {
            if (key.equals(SavedFlags.KEY_FLAG_SCROLLING)) scrolling.add(flags.scrolling());
        });

        ServerManager.activate(app);
        deliver();
        assertTrue(server.isActivated());
        // Activation makes the server answer with its prefs asynchronously, so the test polls
        // before matching.
        await(() -> answers.toString().contains("ok prefs"));
        Matcher prefs = Pattern.compile("ok prefs .* direction=(\\d+) .* speed=(\\d+) fling=(\\d+) ")
                .matcher(answers.toString());
        assertTrue(answers.toString(), prefs.find());
        int speed = App.settings().getScrollSpeed();
        // Direction must be 5, and speed and fling must both equal the scroll speed setting: with
        // a setting of 20 the answer has to contain "speed=20 fling=20 ".
        assertEquals(Arrays.asList("5", "" + speed, "" + speed),
                Arrays.asList(prefs.group(1), prefs.group(2), prefs.group(3)));

        // A scroll runs until the server answers it; a leap is not reported as scrolling.
        ServerManager.scrollDown(app);
        deliver();
        // Two entries, true on start and false once the server answers the scroll, show the scroll
        // ran to its end.
        await(() -> scrolling.size() == 2);
        ServerManager.leapToTop(app);
        deliver();
        ServerManager.pauseScroll(app);
        deliver();
        ServerManager.pause(app);
        assertTrue(deliver().isPaused());
        ServerManager.deactivate(app);
        deliver();
        assertTrue(deactivated.await(10, TimeUnit.SECONDS));
        // Only the one scroll left entries; the leap, the pauses and the deactivation added none.
        assertEquals(Arrays.asList(true, false), scrolling);
        // (?s) lets .* span newlines; the answers must include a scroll answer ending in 12 and,
        // later, one ending in 17.
        await(() -> answers.toString().matches("(?s).*ok scroll \\d+ 12\n.*ok scroll \\d+ 17\n.*"));

        startSwitch.performClick();
        deliver();
        assertFalse(server.isStarted());
        await(() -> serverProcesses().isEmpty());
        // Switching off both ends the processes and deletes the server binary from the path it was
        // run from.
        assertFalse(new File(serverPath).exists());
    }

    @Test
    public void serverExitUnloadsTheServiceButRestartDoesNot() throws Exception {
        ServerManager.start(app);
        deliver();
        // suProcess asserts that there is exactly one su child of this JVM, the one the first
        // start launched.
        ProcessHandle first = suProcess();
        ServerManager.start(app);
        Server server = deliver();
        assertTrue(server.isStarted());
        // A second start while running restarts the server, so the first su must exit within 20
        // seconds.
        first.onExit().get(20, TimeUnit.SECONDS);

        ProcessHandle second = suProcess();
        // Kills only the server binary, matched by its exact command, so su and the shell end on
        // their own.
        for (ProcessHandle process : serverProcesses())
            if (process.info().command().orElse("").equals(NativeServerHelper.getServerPath(app)))
                process.destroy();
        second.onExit().get(20, TimeUnit.SECONDS);
        // The exit is noticed off the test thread, so the unload intent is polled for.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent unload = shadowOf(app).getNextStartedService();
        assertEquals(Server.ACTION_UNLOAD, unload.getAction());
        // Exactly one unload: the earlier deliberate restart must not have sent one.
        assertNull("the restart sent an unload too", shadowOf(app).getNextStartedService());
        // Delivered by hand because getNextStartedService above already took this intent, and
        // deliver() would find none.
        controller.withIntent(unload).startCommand(0, ++startId);
        idle(server);
        assertFalse(server.isStarted());
        await(() -> serverProcesses().isEmpty());
    }

    /**
     * An su that refuses can only be put first on the PATH of a new JVM: the JVM starts its
     * processes through the PATH it was started with. RootRefused runs there.
     */
    @Test
    public void refusedRootShowsToastAndTurnsStartSwitchOff() throws Exception {
        File bin = new File("target", "refused-su");
        assertTrue(bin.isDirectory() || bin.mkdirs());
        File su = new File(bin, "su");
        // A shell script named su that prints a denial to stderr and exits 1.
        Files.write(su.toPath(), "#!/bin/sh\necho 'Permission denied' >&2\nexit 1\n".getBytes());
        assertTrue(su.setExecutable(true));
        // The folder goes before the inherited PATH, so the child JVM finds this su first.
        runInNewJvm(RootRefused.class, bin.getAbsolutePath() + ":" + System.getenv("PATH"));
    }

    /** A device with no su: a new JVM whose PATH holds none, with the usual bin folders emptied. */
    @Test
    public void notRootedShowsMessageAndKeepsSwitchesOff() throws Exception {
        File bin = new File("target", "no-su");
        assertTrue(bin.isDirectory() || bin.mkdirs());
        // The PATH is only the empty folder, so no su is found through it.
        runInNewJvm(NotRooted.class, bin.getAbsolutePath());
    }

    private static void runInNewJvm(Class<?> testClass, String path) throws Exception {
        File log = new File("target", testClass.getSimpleName() + ".log");
        // Launches a JVM with the same class path, native library folder and local Maven
        // repository, running JUnitCore on the one class. Robolectric's pre-instrumented jars are
        // turned off there.
        ProcessBuilder builder = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("native.dir"),
                "-Dmaven.repo.local=" + System.getProperty("maven.repo.local"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"),
                JUnitCore.class.getName(), testClass.getName());
        builder.environment().put("PATH", path);
        // stdout and stderr go to target/<class>.log, which the assertion reads back.
        builder.redirectErrorStream(true).redirectOutput(log);
        Process jvm = builder.start();
        try {
            assertTrue(jvm.waitFor(180, TimeUnit.SECONDS));
            String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // The failure message is the log from the last "\nTime: " line on, the summary
            // JUnitCore prints. If that line is missing, lastIndexOf gives -1, Math.max turns it
            // into 0, and the whole log is shown.
            assertEquals(out.substring(Math.max(0, out.lastIndexOf("\nTime: "))), 0, jvm.exitValue());
        } finally {
            // Runs even on a timeout, so a hung child JVM is not left behind.
            jvm.destroyForcibly();
        }
    }

    /** Run only by notRootedShowsMessageAndKeepsSwitchesOff, in a JVM that finds no su. */
    @RunWith(RobolectricTestRunner.class)
    public static class NotRooted {
        @Test
        public void rootSwitchRefused() throws Exception {
            // Reflection replaces ShellHelper's BIN_PATHS with an empty array, so it has no
            // folders of its own to look in either.
            Field binPaths = Class.forName("com.privenex.tafshell.helpers.ShellHelper").getDeclaredField("BIN_PATHS");
            binPaths.setAccessible(true);
            binPaths.set(null, new String[0]);
            // Root starts off, so the click below is an attempt to turn it on.
            App.settings().setUseRoot(false);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CompoundButton rootSwitch = activity.findViewById(R.id.use_root);
            rootSwitch.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(rootSwitch.isChecked());
            assertFalse(App.settings().getUseRoot());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.msg_error_notRooted),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
    }

    /** Run only by refusedRootShowsToastAndTurnsStartSwitchOff, in a JVM whose su refuses. */
    @RunWith(RobolectricTestRunner.class)
    public static class RootRefused {
        @Test
        public void startFails() throws Exception {
            // This class runs under its own runner, so a RootScrollTest is made by hand; setUp
            // points the app at the native folder, and deliver() needs that instance's fields.
            RootScrollTest test = new RootScrollTest();
            test.setUp();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CompoundButton startSwitch = activity.findViewById(R.id.start_server);
            startSwitch.performClick();
            Server server = test.deliver();
            assertFalse(server.isStarted());
            assertFalse(startSwitch.isChecked());
            assertEquals(activity.getString(R.string.msg_error_rootAccessDenied),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    /** Hands the last intent the app sent to the service, as the system does, and waits for it. */
    private Server deliver() throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // The first call builds the service with the intent and creates it; later calls reuse the
        // same instance, as the system does for a running service.
        if (controller == null) controller = Robolectric.buildService(Server.class, intent).create();
        else controller.withIntent(intent);
        controller.startCommand(0, ++startId);
        // Waits until the server's background work for this intent is done before the result is
        // returned.
        idle(controller.get());
        return controller.get();
    }

    private static void idle(Server server) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Handler messages posted without delay run in order, so once this countDown runs,
        // everything queued earlier on mAsyncHandler has run too.
        server.mAsyncHandler.post(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Then runs whatever that work posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** su, the shell it runs and the server itself. */
    private List<ProcessHandle> serverProcesses() {
        String path = NativeServerHelper.getServerPath(app);
        // Matches by the full command line, since su and the shell only carry the server path as
        // an argument.
        return ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(path))
                .collect(Collectors.toList());
    }

    private ProcessHandle suProcess() {
        long jvm = ProcessHandle.current().pid();
        // Of those, su is the only one whose parent is this JVM; a process with no parent gets pid
        // 0 and never matches.
        List<ProcessHandle> su = serverProcesses().stream()
                .filter(p -> p.parent().map(ProcessHandle::pid).orElse(0L) == jvm)
                .collect(Collectors.toList());
        assertEquals(1, su.size());
        return su.get(0);
    }
}
