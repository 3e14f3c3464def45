/*
 * Checks that scroll, leap and pause actions sent through ServerManager reach Server and become
 * gestures dispatched by the accessibility service. send calls a ServerManager action with the app
 * context, has the rig deliver it, and counts the new entries in the shadow's gesture list. stroke
 * reads the start, end and duration of the last gesture's first finger with PathMeasure; swipe and
 * move reduce this to one stroke or a displacement and pause any scroll left running. Native
 * graphics mode lets PathMeasure read the real gesture paths. Settings and TargetAppDB rows are
 * prepared before each test builds its rig, and @After closes the rig.
 */
package com.privenex.kineticscroll.server;

import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.PathMeasure;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.tafscroll.eventor.Eventor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: ServerManager's scroll actions become gestures the accessibility service dispatches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessibilityScrollTest {
    /**
     * Built inside each test after its settings and rows are in place; tearDown skips it when a
     * test fails before creating it.
     */
    ServerRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    List<ShadowAccessibilityService.GestureDispatch> gestures() {
        // The shadow keeps every gesture dispatched so far, so callers compare sizes instead of
        // reading absolute counts.
        return shadowOf(rig.a11y).getGesturesDispatched();
    }

    /** Sends action to Server as the app does; returns how many gestures it dispatched. */
    int send(Consumer<Context> action) {
        // Counting from the size before the call isolates this action: with 3 gestures before and
        // 4 after, send returns 1, and 0 means the action dispatched nothing.
        int before = gestures().size();
        action.accept(rig.app);
        rig.deliver();
        return gestures().size() - before;
    }

    /** The first finger's stroke of the last gesture: {x0, y0, x1, y1, duration}. */
    float[] stroke() {
        // Only stroke 0 is read; any further finger of a multi-finger gesture is ignored.
        GestureDescription.StrokeDescription s = rig.lastGesture().getStroke(0);
        // The path is measured unclosed, so position 0 is where the finger starts and position
        // getLength() is where it lifts.
        PathMeasure pm = new PathMeasure(s.getPath(), false);
        float[] a = new float[2], b = new float[2];
        pm.getPosTan(0, a, null);
        pm.getPosTan(pm.getLength(), b, null);
        return new float[]{a[0], a[1], b[0], b[1], s.getDuration()};
    }

    /** Sends action and returns the stroke of its one swipe; pauses a continuous scroll. */
    float[] swipe(Consumer<Context> action) {
        assertEquals(1, send(action));
        float[] s = stroke();
        // A continuous scroll would make the next scroll action in the same direction dispatch
        // nothing, so it is paused here with its one cancelling gesture.
        if (rig.server().flags().isScrolling()) assertEquals(1, send(ServerManager::pauseScroll));
        return s;
    }

    /** {dx, dy, duration} of a swipe. */
    float[] move(Consumer<Context> action) {
        float[] s = swipe(action);
        // For a start of (540, 900) and an end of (540, 1400) this gives dx 0 and dy +500: the
        // finger moves down, which the tests read as scrolling up.
        return new float[]{s[2] - s[0], s[3] - s[1], s[4]};
    }

    @Test
    public void scrollLeapAndPauseActionsDispatchGesturesInTheirDirection() {
        rig = new ServerRig();
        // Sticky activation activates the server without any foreground window event, so the
        // actions below are acted on.
        ServerManager.startStickyActivation(rig.app);
        rig.deliver();

        assertEquals(1, send(ServerManager::scrollUp));
        assertTrue(rig.server().flags().isScrolling());
        assertEquals(0, send(ServerManager::scrollUp)); // already scrolling up
        assertEquals(1, send(ServerManager::pauseScroll)); // the tap that cancels the swipe
        assertFalse(rig.server().flags().isScrolling());

        // Each move pauses any scroll it starts, so the eight calls do not affect one another.
        float[] up = move(ServerManager::scrollUp), down = move(ServerManager::scrollDown);
        float[] left = move(ServerManager::scrollLeft), right = move(ServerManager::scrollRight);
        float[] top = move(ServerManager::leapToTop), bottom = move(ServerManager::leapToBottom);
        float[] leftmost = move(ServerManager::leapToLeftmost), rightmost = move(ServerManager::leapToRightmost);
        // fingers move down to scroll up, right to scroll left
        assertTrue(up[1] > 0 && up[0] == 0 && top[1] > 0 && top[0] == 0);
        assertTrue(down[1] < 0 && down[0] == 0 && bottom[1] < 0 && bottom[0] == 0);
        assertTrue(left[0] > 0 && left[1] == 0 && leftmost[0] > 0 && leftmost[1] == 0);
        assertTrue(right[0] < 0 && right[1] == 0 && rightmost[0] < 0 && rightmost[1] == 0);
        // a leap is a fling, far quicker than a scroll swipe
        assertTrue(top[2] < up[2] && bottom[2] < down[2] && leftmost[2] < left[2] && rightmost[2] < right[2]);
    }

    @Test
    public void reverseDirectionAndInfinitePagingRules() {
        // All three settings are set before the rig exists, so they are in place when it starts
        // the server.
        App.settings().setReverseScrollDirection(true);
        App.settings().setPagingMode(Eventor.PagingMode.HALF);
        App.settings().setInfinitePaging(true);
        rig = new ServerRig();
        ServerManager.startStickyActivation(rig.app);
        rig.deliver();

        assertEquals(1, send(ServerManager::scrollUp));
        // Both calls read the same last gesture; y1 < y0 means the finger moved up, which without
        // the reversal would scroll down.
        assertTrue(stroke()[3] < stroke()[1]); // reversed: up swipes like down
        // With infinite paging the scroll keeps running after its first swipe until paused.
        assertTrue(rig.server().flags().isScrolling()); // infinite paging scrolls until paused
        assertEquals(1, send(ServerManager::pauseScroll));
        assertFalse(rig.server().flags().isScrolling());
    }

    @Test
    public void swipesFollowTheForegroundWindowBounds() {
        // An enabled activation row, so the window event alone activates the server.
        TargetAppDB.add(new TargetAppEntity("com.example.reader", TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        rig = new ServerRig();
        DisplayMetrics dm = rig.app.getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;

        // With h = 1920 the first window spans y 0 to 1280, and the upward scroll's end point must
        // lie inside it; the second spans 640 to 1920, and the end must lie below 1280.
        rig.event(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.reader",
                new Rect(0, 0, w, h * 2 / 3));
        assertTrue(rig.server().isActivated());
        assertTrue(swipe(ServerManager::scrollUp)[3] < h * 2 / 3);
        rig.event(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.reader",
                new Rect(0, h / 3, w, h));
        assertTrue(swipe(ServerManager::scrollUp)[3] > h * 2 / 3);
    }

    @Test
    public void swipeThatCannotBeBuiltEndsTheScroll() {
        TargetAppDB.add(new TargetAppEntity("com.example.reader", TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        rig = new ServerRig();
        DisplayMetrics dm = rig.app.getResources().getDisplayMetrics();
        // the window ends above the start point (the screen's centre): no room to swipe up
        rig.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.reader",
                new Rect(0, 0, dm.widthPixels, dm.heightPixels / 3));
        assertTrue(rig.server().isActivated());

        // No gesture is dispatched, and the scrolling flag is cleared instead of being left set.
        assertEquals(0, send(ServerManager::scrollUp));
        assertFalse(rig.server().flags().isScrolling());
    }

    @Test
    public void serverRepliesWithEachActionsOwnCode() {
        rig = new ServerRig();
        List<Integer> codes = new ArrayList<>();
        // With a null handler, results are delivered on the sending thread, so codes fill in the
        // order the actions run.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                codes.add(code);
            }
        };
        for (String action : new String[]{Server.ACTION_IS_STARTED, Server.ACTION_IS_ACTIVATED,
                Server.ACTION_IS_PAUSED, Server.ACTION_HIDE_WIDGET}) {
            // Each action goes in its own start intent and is delivered before the next, so the
            // list compare checks both the codes and their order.
            rig.app.startService(new Intent(rig.app, Server.class).setAction(action).putExtra(Server.KEY_RECEIVER, receiver));
            rig.deliver();
        }
        assertEquals(Arrays.asList(Server.ACTION_CODE_IS_STARTED, Server.ACTION_CODE_IS_ACTIVATED,
                Server.ACTION_CODE_IS_PAUSED, Server.ACTION_CODE_HIDE_WIDGET), codes);
    }
}
