/*
 * Tests under Robolectric that ScrollAreaSelectorActivity answers its caller through the
 * ResultReceiver given in its intent. Dragging the marker sends no answer; a later tap away sends
 * RESULT_OK with the marker's new point and finishes the activity. Back sends RESULT_CANCELED with
 * no point. The receiver appends each answer to the codes and points lists, so index 0 holds the
 * first answer.
 */
package com.privenex.tafscroll.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.privenex.kineticscroll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrollAreaSelectorTest {
    /**
     * Filled in pairs by the receiver, one entry per answer; they stay empty while no answer has
     * arrived.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Point> points = new ArrayList<>();

    /**
     * The selector started as a caller does: a receiver for the answer and the current point. The
     * screen is in touch mode, as a phone is after the tap that opens the selector.
     */
    private Activity start(Point current) {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollAreaSelectorActivity.class)
                .putExtra(ScrollAreaSelectorActivity.EXTRA_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        codes.add(code);
                        // The cancel answer still carries a Bundle, but without a point, so this
                        // adds null.
                        points.add((Point) data.getParcelable(ScrollAreaSelectorActivity.EXTRA_POSITION));
                    }
                })
                .putExtra(ScrollAreaSelectorActivity.EXTRA_POSITION, current);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can take touches.
        Activity selector = Robolectric.buildActivity(ScrollAreaSelectorActivity.class, intent).setup().get();
        // Runs whatever the activity posted while starting, before the first touch.
        shadowOf(Looper.getMainLooper()).idle();
        return selector;
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time, event time and meta state are all 0; the events are not recycled.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void tapAfterDraggingTheMarkerReturnsItsPoint() {
        Activity selector = start(new Point(100, 200));
        View area = selector.findViewById(R.id.area_selector);

        touch(area, MotionEvent.ACTION_DOWN, 100, 200); // grab the marker and move it
        touch(area, MotionEvent.ACTION_MOVE, 150, 260);
        touch(area, MotionEvent.ACTION_UP, 150, 260);
        shadowOf(Looper.getMainLooper()).idle();
        // The drag alone moves the marker and must not answer.
        assertTrue(codes.isEmpty());

        touch(area, MotionEvent.ACTION_DOWN, 20, 20); // tap elsewhere: done
        touch(area, MotionEvent.ACTION_UP, 20, 20);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one answer, and it is OK.
        assertEquals(java.util.Arrays.asList(Activity.RESULT_OK), codes);
        // The drag's end point, not its start (100, 200) or the tap spot (20, 20).
        assertEquals(new Point(150, 260), points.get(0));
        assertTrue(selector.isFinishing());
    }

    @Test
    public void backReturnsCanceled() {
        Activity selector = start(new Point(100, 200));

        // Down and up are both sent, as a real Back press delivers them.
        selector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        selector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Arrays.asList(Activity.RESULT_CANCELED), codes);
        assertNull(points.get(0));
        assertTrue(selector.isFinishing());
    }
}
