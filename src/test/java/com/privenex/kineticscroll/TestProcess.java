package com.privenex.kineticscroll;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps one class loader for the test methods of a class, so the app's singletons
 * (and the EventBus) would carry the last test's application context, files and subscribers into
 * the next one. reset() drops them after a test, so each test starts as a new process would.
 */
public final class TestProcess {
    private static final String[][] SINGLETONS = {
            {"com.privenex.kineticscroll.prefs.SettingsHelper", "sInstance"},
            {"com.privenex.kineticscroll.perapp.PerAppSettingsHelper", "sInstance"},
            {"com.privenex.kineticscroll.server.SavedFlags", "sInstance"},
            {"com.privenex.kineticscroll.server.ServerManager", "sInstance"},
            {"com.privenex.kineticscroll.server.Server", "sInstance"},
            {"com.privenex.kineticscroll.server.MainAccessibilityService126", "sInstance"},
            {"com.privenex.kineticscroll.db.DbHelper", "sInstance"},
            {"com.privenex.kineticscroll.widget.Widget", "sInstance"},
            {"com.privenex.taflib.managers.RunningAppsManager", "sInstance"},
            {"de.greenrobot.event.EventBus", "defaultInstance"},
    };

    public static void reset() throws Exception {
        for (String[] s : SINGLETONS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Runs the main looper, its clock moving on 10 ms a turn, until the condition holds (work on
     * other threads posts back to it); 10 s of real time at most.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
            if (System.nanoTime() > end) fail("condition not reached in 10 s");
            Thread.sleep(5);
        }
    }
}
