package com.privenex.kineticscroll.server;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.TestProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the Main* and Receiver* tests: the accessibility path's start conditions, the
 * Server run from the intent the app sent, and a fresh process between tests.
 */
public final class MainRig {

    /** As a new process starts: no singleton left from the last test. Call it in @After. */
    public static void newProcess() throws Exception {
        TestProcess.reset();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The accessibility path: use_root off through the app's settings, the service on or off. */
    public static void accessibilityPath(boolean serviceEnabled, boolean canDrawOverlays) {
        App.settings().setUseRoot(false);
        String service = new ComponentName(app(), MainAccessibilityService126.class).flattenToString();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                serviceEnabled ? service : "");
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
    }

    /** The next service intent the app sent, or null. */
    public static Intent sent() {
        return shadowOf(app()).getNextStartedService();
    }

    /** Creates Server from the intent the app sent and runs its action to the end. */
    public static Server serve(Intent sent) throws InterruptedException {
        Server server = Robolectric.buildService(Server.class, sent).create().startCommand(0, 1).get();
        settle(server);
        return server;
    }

    /** Delivers a further intent to the running Server and runs its action to the end. */
    public static void deliver(Server server, Intent sent) throws InterruptedException {
        server.onStartCommand(sent, 0, 2);
        settle(server);
    }

    /** Waits until the Server's action thread has run what was queued, then runs the UI posts. */
    public static void settle(Server server) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        server.mAsyncHandler.post(done::countDown);
        assertTrue("server actions finished", done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
