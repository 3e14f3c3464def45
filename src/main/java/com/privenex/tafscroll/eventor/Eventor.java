/*
 * Sets out the contract for a scroll driver: lifecycle calls, parameter setters, direction and
 * leap commands, and a listener that receives State changes. It also defines the enums used for
 * settings and the Params holder that an implementation fills in. Each coded enum builds a map
 * from code to constant once, in a static block, and its parse() falls back to the constant coded
 * 1 when a code is unknown, so stored codes must stay as listed.
 */
package com.privenex.tafscroll.eventor;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public interface Eventor {
    public enum SpeedMode {
        CONSTANT(1),
        DYNAMIC(2);

        private int value;
        /**
         * The map is filled in a static block rather than in the constructor, because an enum
         * constructor may not use the enum's non-constant static fields.
         */
        private static final Map<Integer, SpeedMode> lookup = new HashMap<Integer, SpeedMode>();

        static {
            for (SpeedMode s : EnumSet.allOf(SpeedMode.class))
                lookup.put(s.getValue(), s);
        }

        private SpeedMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown code such as 7 finds nothing, and parse(1) returns CONSTANT; the recursion
         * ends because 1 is always mapped.
         */
        public static SpeedMode parse(int iVal) {
            SpeedMode res = lookup.get(iVal);
            if (res == null)
                res = SpeedMode.parse(1);
            return res;
        }
    }

    public enum SwipeMode {
        STATIC(1),
        KINETIC(2),
        LEAPING(3);

        private int value;
        private static final Map<Integer, SwipeMode> lookup = new HashMap<Integer, SwipeMode>();

        static {
            for (SwipeMode s : EnumSet.allOf(SwipeMode.class))
                lookup.put(s.getValue(), s);
        }

        private SwipeMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown code such as 0 resolves to STATIC.
         */
        public static SwipeMode parse(int iVal) {
            SwipeMode res = lookup.get(iVal);
            if (res == null)
                res = SwipeMode.parse(1);
            return res;
        }
    }

    public enum ScrollType {
        SMOOTH(1),
        RECYCLED(2);

        private int value;
        private static final Map<Integer, ScrollType> lookup = new HashMap<Integer, Eventor.ScrollType>();

        static {
            for (ScrollType s : EnumSet.allOf(ScrollType.class))
                lookup.put(s.getValue(), s);
        }

        private ScrollType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown code resolves to SMOOTH.
         */
        public static ScrollType parse(int iVal) {
            ScrollType res = lookup.get(iVal);
            if (res == null)
                res = ScrollType.parse(1);
            return res;
        }
    }

    public enum ScrollOrientation {
        VERTICAL(1),
        HORIZONTAL(2),
        ALL(3);

        private int value;
        private static final Map<Integer, ScrollOrientation> lookup = new HashMap<Integer, Eventor.ScrollOrientation>();

        static {
            for (ScrollOrientation s : EnumSet.allOf(ScrollOrientation.class))
                lookup.put(s.getValue(), s);
        }

        private ScrollOrientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown code resolves to VERTICAL.
         */
        public static ScrollOrientation parse(int iVal) {
            ScrollOrientation res = lookup.get(iVal);
            if (res == null)
                res = ScrollOrientation.parse(1);
            return res;
        }
    }

    /**
     * The codes do not follow page fraction: THREE_QUARTER is 5, after PAGE at 4.
     */
    public enum PagingMode {
        NONE(1),
        QUARTER(2),
        HALF(3),
        PAGE(4),
        THREE_QUARTER(5);

        private int value;
        private static final Map<Integer, PagingMode> lookup = new HashMap<Integer, Eventor.PagingMode>();

        static {
            for (PagingMode s : EnumSet.allOf(PagingMode.class))
                lookup.put(s.getValue(), s);
        }

        private PagingMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown code resolves to NONE, which makes AccessibilityEventor scroll continuously
         * instead of paging.
         */
        public static PagingMode parse(int iVal) {
            PagingMode res = lookup.get(iVal);
            if (res == null)
                res = PagingMode.parse(1);
            return res;
        }
    }

    ;

    /**
     * Directions carry no codes; AccessibilityEventor reverses them in pairs, UP with DOWN and
     * LEFT with RIGHT.
     */
    public enum Direction {
        UP, RIGHT, DOWN, LEFT
    }

    ;

    /**
     * AccessibilityEventor sends only SCROLL_STARTED, SCROLL_STOPPED, LEAP_COMPLETED and
     * PAGING_STARTED.
     */
    public enum State {
        STOPPED, DEACTIVATED, SCROLL_STARTED, SCROLL_STOPPED, LEAP_COMPLETED, PAGING_STARTED
    }

    interface Listener {
        void onEventorStateChanged(State state);
    }

    boolean start();

    boolean stop();

    boolean activate();

    boolean deactivate();

    boolean pause();

    boolean resume();

    boolean isPaused();

    boolean isActivated();

    boolean isScrolling();

    boolean isPaging();

    void addListener(Eventor.Listener l);

    void removeListener(Eventor.Listener l);

    /*
     * Params
     */

    void setScrollStartPosition(Point startp);

    /**
     * AccessibilityEventor treats a null or zero-size rect as the full screen.
     */
    void setWindowBounds(Rect bounds);

    void toggleScrollDirectionReverse(boolean on);

    void setPagingParams(PagingMode mode, int delayMs, boolean infinite);

    void setPagingParams(PagingMode mode);

    void setScrollOrientation(ScrollOrientation orientation);

    void setScrollType(Eventor.ScrollType type);

    void setScrollSpeed(int speed);

    /**
     * The value is in seconds; AccessibilityEventor multiplies it by 1000 before passing it to its
     * injector.
     */
    void setScrollTimeout(int timeoutSec);

    /*
     * Scroll events
     */

    void toggleSwipeMode(SwipeMode swipeMode, boolean on, int duration);

    boolean isScrollingUp();

    boolean isScrollingDown();

    boolean isScrollingRight();

    boolean isScrollingLeft();

    boolean scrollUp();

    boolean scrollDown();

    boolean scrollLeft();

    boolean scrollRight();

    boolean scrollToTop();

    boolean scrollToBottom();

    boolean scrollToRightmost();

    boolean scrollToLeftmost();


    boolean pauseScrolling();

    void applyStaticParams();

    void applyParams();

    //parameters
    public static class Params {
        /**
         * This field has no default and stays null until something assigns it.
         */
        public ScrollType scrollType;
        public PagingMode pagingMode = PagingMode.NONE;
        /**
         * Milliseconds between pages.
         */
        public int pagingDelayMs = 500;
        /**
         * Defaults to true, but the single-argument setPagingParams sets it to false.
         */
        public boolean enableInfinitePaging = true;
        public ScrollOrientation scrollOrientation = ScrollOrientation.VERTICAL;
        public int scrollSpeed = 50;
        public boolean reverseScrollDirection = false;
        /**
         * (0,0) stands for unset; AccessibilityEventor replaces any point with a zero coordinate
         * by the screen centre.
         */
        public Point scrollStartPosition = new Point(0, 0);
        /**
         * Milliseconds; 0 is the default, and AccessibilityEventor's setScrollTimeout does not
         * write it.
         */
        public int scrollTimeoutMs = 0;
        /**
         * Starts empty, so the first real bounds always counts as a change.
         */
        public Rect windowBounds = new Rect();
    }

    /**
     * AccessibilityEventor returns its live Params, so changing a field here alters the stored
     * value without forwarding anything to the injector.
     */
    Params getParams();
}
