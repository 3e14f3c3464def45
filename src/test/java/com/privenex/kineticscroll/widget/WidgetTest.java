/*
 * Checks the floating widget end to end: a ServerRig starts the server, sticky activation is
 * turned on, and the widget is switched on from MainActivity. The test then works the panel views
 * that the widget adds to the window manager. click() presses a panel child, records the action of
 * the intent it sent and delivers that intent to Server through the rig, so each press is matched
 * to a server action. tearDown resets the pro purchase and closes the rig, which ends the services
 * and resets the app's singletons.
 */
package com.privenex.kineticscroll.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.MainActivity;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.prefs.SettingsHelper;
import com.privenex.kineticscroll.pro.ProConfig;
import com.privenex.kineticscroll.server.Server;
import com.privenex.kineticscroll.server.ServerManager;
import com.privenex.kineticscroll.server.ServerRig;
import com.privenex.stubs.billing.BillingStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the floating widget over other apps, switched on from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Null when a test fails before building it; tearDown checks for that.
     */
    ServerRig rig;

    @After
    public void tearDown() throws Exception {
        // The purchase is reset after every test so a paid state does not reach the next one.
        BillingStore.setPurchasedForTest(ProConfig.SKU_PRO, false);
        if (rig != null) rig.close();
    }

    /** The windows the widget added over other apps (the activity's own window left out). */
    List<View> windows() {
        List<View> views = new ArrayList<>();
        // The shadow window manager lists every added view, including the activity's DecorView,
        // which is left out by its class name.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(rig.app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (!v.getClass().getSimpleName().equals("DecorView")) views.add(v);
        return views;
    }

    ViewGroup panel() {
        // Assumes the widget window is the only one: its content view's first child is the panel.
        return (ViewGroup) ((ViewGroup) windows().get(0).findViewById(R.id.content)).getChildAt(0);
    }

    /** Clicks the panel's button at index and returns the action the widget sent to Server. */
    String click(int index) {
        panel().getChildAt(index).performClick();
        // Peeked before deliver(), which takes the intent off the queue.
        String action = shadowOf(rig.app).peekNextStartedService().getAction();
        rig.deliver();
        return action;
    }

    static void touch(View v, int action, float x, float y) {
        // Down and event times and meta state are 0; the event is recycled once it has been
        // dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void widgetShowsWhileActivatedAndDrivesTheServer() {
        rig = new ServerRig();
        App.settings().put(SettingsHelper.KEY_PREF_WIDGET_ORIENTATION, 0); // unknown: vertical
        // The widget shows only while activated, so sticky activation comes first.
        ServerManager.startStickyActivation(rig.app);
        rig.deliver();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.show_widget).performClick();
        rig.deliver();
        assertTrue(App.settings().getShowWidget());
        assertEquals(1, windows().size());
        // The home panel: orientation at 0, to top 1, up 2, handle 3, down 4, to bottom 5, close
        // 6.
        assertEquals(7, panel().getChildCount());

        assertEquals(Server.ACTION_SCROLL_UP, click(2));
        assertEquals(1, panel().getChildCount()); // while scrolling only the handle, as pause
        assertEquals(Server.ACTION_PAUSE_SCROLL, click(0));
        assertEquals(7, panel().getChildCount());
        assertEquals(Server.ACTION_SCROLL_DOWN, click(4));
        assertEquals(Server.ACTION_PAUSE_SCROLL, click(0));
        assertEquals(Server.ACTION_SCROLLTO_TOP, click(1));
        assertEquals(Server.ACTION_SCROLLTO_BOTTOM, click(5));

        // Child 0 on the home panel switches orientation, and the same indexes then send the left
        // and right actions.
        panel().getChildAt(0).performClick(); // orientation
        assertEquals(Widget.WidgetOrientation.HORIZONTAL, App.settings().getWidgetOrientation());
        assertEquals(Server.ACTION_SCROLL_LEFT, click(2));
        assertEquals(Server.ACTION_PAUSE_SCROLL, click(0));
        assertEquals(Server.ACTION_SCROLL_RIGHT, click(4));
        assertEquals(Server.ACTION_PAUSE_SCROLL, click(0));
        assertEquals(Server.ACTION_SCROLLTO_LEFTMOST, click(1));
        assertEquals(Server.ACTION_SCROLLTO_RIGHTMOST, click(5));

        panel().getChildAt(3).performClick(); // handle: settings panel
        panel().getChildAt(0).performClick(); // speed panel
        SeekBar bar = windows().get(0).findViewById(R.id.speed_seekbar);
        assertFalse(bar.isEnabled()); // free user: the speed is a pro feature
        // The bar is disabled, so the touch is ignored and the speed stays 33.
        touch(bar, MotionEvent.ACTION_DOWN, 5, 5);
        touch(bar, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(33, App.settings().getScrollSpeed());
        BillingStore.setPurchasedForTest(ProConfig.SKU_PRO, true);
        activity.upgrader().upgrade();
        panel().getChildAt(0).performClick(); // back to settings
        panel().getChildAt(0).performClick(); // speed panel, now for a paid user
        bar = windows().get(0).findViewById(R.id.speed_seekbar);
        bar.setProgress(10);
        // setProgress alone does not call the listener's stop callback, which is where the speed
        // gets saved.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(10, App.settings().getScrollSpeed());
        panel().getChildAt(0).performClick(); // back to settings
        panel().getChildAt(3).performClick(); // back home
        assertEquals(7, panel().getChildCount());
        click(2);
        assertEquals(2, rig.lastGesture().getStrokeCount()); // speed 10: two fingers
        click(0);

        View handle = panel().getChildAt(3);
        touch(handle, MotionEvent.ACTION_DOWN, 100, 100);
        // Dragging the handle far past the left edge docks the widget as a single image.
        touch(handle, MotionEvent.ACTION_MOVE, -1000, 100);
        touch(handle, MotionEvent.ACTION_UP, -1000, 100);
        View pinned = windows().get(0);
        assertTrue(pinned instanceof ImageView);
        touch(pinned, MotionEvent.ACTION_DOWN, 5, 5);
        // Tapping the docked image brings back the full seven-button panel.
        touch(pinned, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(7, panel().getChildCount());

        // Close stops sticky activation, deactivates the server and removes the widget window.
        assertEquals(Server.ACTION_STOP_STICKY_ACTIVATION, click(6)); // close
        assertFalse(rig.server().isActivated());
        assertTrue(windows().isEmpty());
    }
}
