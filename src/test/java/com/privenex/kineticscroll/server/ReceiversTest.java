/*
 * Checks that each outside entry point leads to the right intent for Server: the boot broadcast,
 * the package-replaced broadcast, a system restart that hands Server a null intent, and the
 * accessibility service connecting. Each test sets up the accessibility path and the flags a
 * previous run left through MainRig, sends the trigger, then reads the intent the app sent with
 * MainRig.sent() and delivers it with MainRig.serve. Recovery restores exactly the started and
 * global-activation flags saved in SavedFlags. When they are all false, the service stops itself
 * instead. After every test MainRig.newProcess runs, so saved flags and settings do not carry
 * over.
 */
package com.privenex.kineticscroll.server;

import android.content.Intent;
import android.os.Looper;

import com.privenex.kineticscroll.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3's other entries: boot autostart and the recoveries (package replaced, the system's restart
 * of Server with a null intent, the accessibility service connecting), on the accessibility path.
 * Broadcasts reach the receivers through the manifest's intent filters.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @After
    public void newProcess() throws Exception {
        // Runs after every test, pass or fail, so the next test starts from what
        // MainRig.newProcess sets up.
        MainRig.newProcess();
    }

    @Test
    public void bootStartsServerWhenAutostartIsSet() throws Exception {
        MainRig.accessibilityPath(true, false);
        App.settings().setAutostartServerOnBoot(true);
        // The receiver only queues a start intent, and MainRig.sent() then returns it; nothing has
        // run in Server yet.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Intent sent = MainRig.sent();
        assertEquals(Server.ACTION_START, sent.getAction());
        Server server = MainRig.serve(sent);
        assertTrue(server.isStarted());
        // The started flag is persisted, which is what a later recovery reads back.
        assertTrue(SavedFlags.i(MainRig.app()).serverStarted());
    }

    @Test
    public void bootStartsNothingWithoutAutostartOrStartConditions() {
        // First case: autostart is left at its default, so the boot broadcast must send nothing.
        MainRig.accessibilityPath(true, true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(MainRig.sent());

        App.settings().setAutostartServerOnBoot(true);
        // Second case: autostart on, but accessibilityPath(false, …), the setup these tests treat
        // as lacking start conditions; still nothing is sent.
        MainRig.accessibilityPath(false, true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(MainRig.sent());
    }

    @Test
    public void packageReplacedRecoversSavedState() throws Exception {
        MainRig.accessibilityPath(true, false);
        // Pretends the last run ended while started with global activation, so there is state to
        // recover.
        lastRunLeft(true, true);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        Intent sent = MainRig.sent();
        assertEquals(Server.ACTION_RECOVER, sent.getAction());
        assertRecovered(MainRig.serve(sent));
    }

    @Test
    public void packageReplacedWithoutStartConditionsResetsFlags() {
        MainRig.accessibilityPath(false, true);
        lastRunLeft(true, true);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNull(MainRig.sent());
        // With no start conditions the receiver clears the saved flags rather than sending a
        // recover intent.
        assertFalse(SavedFlags.i(MainRig.app()).serverStarted());
        assertFalse(SavedFlags.i(MainRig.app()).globalActivation());
    }

    @Test
    public void systemRestartWithNullIntentRecovers() throws Exception {
        MainRig.accessibilityPath(true, false);
        lastRunLeft(true, true);
        Server server = Robolectric.buildService(Server.class).create().get();
        // Calls onStartCommand directly with a null intent and the retry flag, as the system does
        // when it recreates a killed service.
        server.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1);
        // Lets the loopers run the work the start command posted before the state is checked.
        MainRig.settle(server);
        assertRecovered(server);
    }

    @Test
    public void accessibilityServiceConnectRecovers() throws Exception {
        MainRig.accessibilityPath(true, false);
        // Global activation was saved as false, so the recovered server must come back started but
        // not globally activated.
        lastRunLeft(true, false);
        Robolectric.setupService(MainAccessibilityService126.class).onServiceConnected();
        Intent sent = MainRig.sent();
        assertEquals(Server.ACTION_RECOVER, sent.getAction());
        Server server = MainRig.serve(sent);
        assertTrue(server.isStarted());
        assertFalse(server.isGlobalActivation());
    }

    /** A recovery after a clean exit leaves nothing running: the service unloads itself. */
    @Test
    public void recoverAfterCleanExitUnloads() throws Exception {
        MainRig.accessibilityPath(true, false);
        // No lastRunLeft call here, so both saved flags are false and the recover intent has
        // nothing to restore.
        Robolectric.setupService(MainAccessibilityService126.class).onServiceConnected();
        Server server = MainRig.serve(MainRig.sent());
        assertFalse(server.isStarted());
        assertTrue(shadowOf(server).isStoppedBySelf());
    }

    private static void lastRunLeft(boolean started, boolean globalActivation) {
        SavedFlags.i(MainRig.app()).setServerStarted(started);
        SavedFlags.i(MainRig.app()).setGlobalActivation(globalActivation);
    }

    private static void assertRecovered(Server server) {
        assertTrue(server.isStarted());
        assertTrue(server.isGlobalActivation());
        assertTrue(SavedFlags.i(MainRig.app()).serverStarted());
        assertTrue(SavedFlags.i(MainRig.app()).globalActivation());
    }

    private static void broadcast(String action) {
        MainRig.app().sendBroadcast(new Intent(action));
        // Idling the main looper is what runs the receiver's onReceive for the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
