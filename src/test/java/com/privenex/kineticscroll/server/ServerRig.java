package com.privenex.kineticscroll.server;

import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.TestProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;


import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's server on the accessibility path, started as the app starts it: use_root off, the
 * accessibility service enabled and connected (its recovery intent delivered), then
 * ServerManager.start delivered to Server. Intents the app sends to Server are delivered as
 * Android would: to the running instance, or to a new one once it stopped itself.
 */
public class ServerRig {
    public final Application app = RuntimeEnvironment.getApplication();
    public MainAccessibilityService126 a11y;
    public ServiceController<Server> server;
    private final ServiceController<MainAccessibilityService126> a11yController;
    private int mStartId;

    public ServerRig() {
        App.settings().setUseRoot(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MainAccessibilityService126.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
        a11yController = Robolectric.buildService(MainAccessibilityService126.class).create();
        a11y = a11yController.get();
        a11y.onServiceConnected();
        deliver();
        ServerManager.start(app);
        deliver();
    }

    public Server server() {
        return server.get();
    }

    /** Delivers the next intent the app started Server with, then lets every looper settle. */
    public Server deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(Server.class.getName(), intent.getComponent().getClassName());
        if (server != null && shadowOf(server.get()).isStoppedBySelf()) {
            server.destroy();
            server = null;
        }
        server = server == null ? Robolectric.buildService(Server.class, intent).create() : server.withIntent(intent);
        server.startCommand(0, ++mStartId);
        settle();
        return server.get();
    }

    /** The foreground window changed to pkg, as the system reports it to the accessibility service. */
    public void window(String pkg) {
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, null);
    }

    /** An event from pkg; a source node with the given screen bounds when bounds is not null. */
    public void event(int type, String pkg, Rect bounds) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".MainActivity");
        if (bounds != null) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setBoundsInScreen(bounds);
            ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        }
        a11y.onAccessibilityEvent(event);
        settle();
    }

    /** The last gesture the accessibility service dispatched. */
    public GestureDescription lastGesture() {
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(a11y).getGesturesDispatched();
        return gestures.get(gestures.size() - 1).description();
    }

    /** Runs what every looper (main, server, accessibility, injector) has due, a few rounds over so
     * that work one looper hands to another is done too. */
    public static void settle() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    if (looper.getThread().isAlive()) shadowOf(looper).idle();
                } catch (IllegalStateException quitting) {
                    // a looper that was quit takes no more work
                }
            }
        }
    }

    /** Ends the services and forgets the app's singletons, which outlive a test in the sandbox. */
    public void close() throws Exception {
        if (server != null && server.get().isStarted()) {
            ServerManager.unload(app);
            deliver();
        }
        if (server != null) server.destroy();
        a11yController.destroy();
        settle();
        TestProcess.reset();
    }
}
