/*
 * Drives scrolling for an accessibility service by turning direction commands and settings into
 * calls on a ScrollInjector, after first mapping each direction through the reverse-direction
 * setting. The constructor points the window bounds at the full screen and the start position at
 * its centre. start() then registers this object as the injector's listener, so injector callbacks
 * become Eventor.State notifications for every registered listener. Params mirrors the values sent
 * to the injector and is what getParams() returns. The activation and pause flags are stored here,
 * but the scroll commands in this class do not read them.
 */
package com.privenex.tafscroll.eventor;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

public class AccessibilityEventor implements Eventor, ScrollInjector.Listener {
	public static String TAG = AccessibilityEventor.class.getSimpleName();
	private Context mContext;
	private AccessibilityService mAccessibilityService;
	private boolean mIsActivated;
	private boolean mIsPaused;
	/**
	 * addUnique keeps a listener from being registered twice, so each listener gets one
	 * notification per state change.
	 */
	private WeakArrayList<Listener> mListeners;
	/**
	 * The bounds and start-position setters compare against this copy and forward to the injector
	 * only when the value differs.
	 */
	private Params mParams;

	private ScrollInjector mScrollInjector;

	public AccessibilityEventor(Context context, AccessibilityService service) {
		mContext = context;
		mAccessibilityService = service;
		mListeners = new WeakArrayList<Listener>();
		mParams = new Params();

		// The injector must exist before the two setters below, because both forward to it.
		mScrollInjector = new ScrollInjector(mContext, service);

		Size screenSize = DisplayHelper.getScreenSize(mContext);
		Rect winBounds = new Rect(0, 0, screenSize.width, screenSize.height);
		// Params.windowBounds starts as an empty Rect, so the full-screen rect always differs and
		// is pushed to the injector; on a 1080x2400 screen this is Rect(0,0,1080,2400).
		setWindowBounds(winBounds);

		screenSize = DisplayHelper.getScreenSize(mContext);
		Point startPosition = new Point(screenSize.width / 2, screenSize.height / 2);
		// Params starts at Point(0,0), so the centre, for example (540,1200), always counts as a
		// change and is forwarded.
		setScrollStartPosition(startPosition);

	}

	@Override
	public void addListener(Listener listener) {
		mListeners.addUnique(listener);

	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public boolean start() {
		boolean ret = true;
		try {
			// The listener is attached only after the injector starts; if start throws, nothing is
			// registered and false is returned.
			mScrollInjector.start();
			mScrollInjector.addListener(this);
			
		} catch (Exception ex) {
			LogHelper.logx(ex);
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean stop() {
		boolean ret = true;
		
		// Detaching comes before stopping, the reverse of the order in start().
		mScrollInjector.removeListener(this);
		mScrollInjector.stop();


		return ret;
	}

	@Override
	public boolean activate() {
		boolean ret = true;
		try {
			mIsActivated = true;
			mIsPaused = false;
		} catch (Exception ex) {
			LogHelper.logx(ex);
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean deactivate() {
		// Only the flag changes; any running scroll and the pause flag are left as they are.
		mIsActivated = false;
		return true;
	}

	@Override
	public boolean pause() {
		mIsPaused = true;
		// A running scroll or infinite paging ends with the pause; the swipe in flight finishes
		// without chaining another.
		if (mScrollInjector.isScrolling()) mScrollInjector.stopScrolling();
		return true;
	}

	@Override
	public boolean resume() {
		mIsPaused = false;
		return true;
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean isActivated() {
		return mIsActivated;
	}



	@Override
	public void applyStaticParams() {
		
	}

	@Override
	public void setScrollStartPosition(Point startPoint) {

		// A zero in either coordinate replaces the whole point with the screen centre, and the
		// caller's Point object is changed in place; (0,500) on a 1080x2400 screen becomes
		// (540,1200).
		if (startPoint.x == 0 || startPoint.y == 0) {
			Size screenSize = DisplayHelper.getScreenSize(mContext);
			startPoint.x = screenSize.width / 2;
			startPoint.y = screenSize.height / 2;
		}

		if (mParams.scrollStartPosition.x != startPoint.x || mParams.scrollStartPosition.y != startPoint.y) {
			// The caller's Point instance itself is kept, so later changes the caller makes to it
			// show up in Params.
			mParams.scrollStartPosition = startPoint;
			mScrollInjector.setScrollStartPosition(startPoint);
		}

	}
	
	
	@Override
	public void toggleScrollDirectionReverse(boolean on) {
		mParams.reverseScrollDirection = on;
	}

	@Override
	public void setPagingParams(PagingMode pagingMode, int delayMs,
			boolean enableInfinitePaging) {
		mParams.pagingDelayMs = delayMs;
		mParams.pagingMode = pagingMode;
		mParams.enableInfinitePaging = enableInfinitePaging;
		mScrollInjector.setPagingParams(pagingMode, delayMs, enableInfinitePaging);
	}

	@Override
	public void setPagingParams(PagingMode pagingMode) {
		// This form switches infinite paging off in Params and keeps the previously stored
		// pagingDelayMs.
		mParams.pagingMode = pagingMode;
		mParams.enableInfinitePaging = false;
		mScrollInjector.setPagingParams(pagingMode);
		
	}

	@Override
	public void setScrollOrientation(ScrollOrientation orientation) {
		// Orientation is recorded in Params only and is not passed to the injector.
		mParams.scrollOrientation = orientation;
		
	}

	@Override
	public void setScrollType(ScrollType scrollType) {
		
	}

	@Override
	public void setScrollSpeed(int speed) {
		mParams.scrollSpeed = speed;	
		mScrollInjector.setScrollSpeed(speed);
	}

	@Override
	public void setScrollTimeout(int timeoutSeconds) {
		// Seconds become milliseconds, so 30 becomes 30000; Params.scrollTimeoutMs is not updated
		// and stays at its default of 0.
		mScrollInjector.setScrollTimeout(timeoutSeconds*1000);

	}

	@Override
	public boolean isScrolling() {
		return  mScrollInjector.isScrolling();
	}

	@Override
	public boolean isPaging() {
		return  mScrollInjector.isPaging();
	}

	@Override
	public void applyParams() {
	
		
	}

	@Override
	public Params getParams() {
		return this.mParams;
	}

	@Override
	public void setWindowBounds(Rect windowBounds) {
		LogHelper.log(TAG, "setWindowBounds " + windowBounds);

		// A null bounds or one with zero width or height falls back to the full screen rect.
		if (windowBounds == null || windowBounds.width() == 0 || windowBounds.height() == 0) {
			Size screenSize = DisplayHelper.getScreenSize(mContext);
			windowBounds = new Rect(0, 0, screenSize.width, screenSize.height);
		}

		// Rect.equals compares the four edges, so an identical rect does not reach the injector
		// again.
		if (!mParams.windowBounds.equals(windowBounds)) {
			mParams.windowBounds = windowBounds;
			mScrollInjector.setWindowBounds(windowBounds);
				

		}

	}


	/**
	 * Each of the four queries goes through isScrollingTo, which applies the same reversal that
	 * scrollTo used to start the scroll.
	 */
	@Override
	public boolean isScrollingUp() {
		return isScrollingTo(Eventor.Direction.UP);
	}

	@Override
	public boolean isScrollingDown() {
		return isScrollingTo(Eventor.Direction.DOWN);

	}

	@Override
	public boolean isScrollingRight() {
		return isScrollingTo(Eventor.Direction.RIGHT);

	}

	@Override
	public boolean isScrollingLeft() {
		return isScrollingTo(Eventor.Direction.LEFT);

	}



	@Override
	public void toggleSwipeMode(SwipeMode swipeMode, boolean state,
			int swipeDurationVal) {
		
	}


	@Override
	public boolean pauseScrolling() {

		boolean ret = true;
		
		// Unlike pause(), which lets the swipe in flight finish, this also cancels the gesture
		// currently being dispatched.
		mScrollInjector.stopScrolling();
		mScrollInjector.cancelGesture();


		return ret;
	}

	@Override
	public boolean scrollUp() {
		scrollTo(Direction.UP);

		return true;
	}

	@Override
	public boolean scrollDown() {
		scrollTo(Direction.DOWN);

		return true;
	}

	@Override
	public boolean scrollRight() {
		scrollTo(Direction.RIGHT);
		return true;
	}

	@Override
	public boolean scrollLeft() {
		scrollTo(Direction.LEFT);
		return true;
	}


	@Override
	public boolean scrollToTop() {
		leapTo(Direction.UP);
		return true;
	}

	@Override
	public boolean scrollToBottom() {
		leapTo(Direction.DOWN);	
		return true;
	}

	@Override
	public boolean scrollToRightmost() {
		leapTo(Direction.RIGHT);
		return true;
	}

	@Override
	public boolean scrollToLeftmost() {
		leapTo(Direction.LEFT);
		return true;
	}	
	
	/*
	 * Scroll injector listener
	 */
	@Override
	public void onScrollStopped() {
		// These callbacks arrive only while this object is registered, that is between start() and
		// stop().
		notifyStateListeners(Eventor.State.SCROLL_STOPPED);

	}

	@Override
	public void onScrollStarted() {
		notifyStateListeners(Eventor.State.SCROLL_STARTED);

	}

	@Override
	public void onLeaped() {
		notifyStateListeners(Eventor.State.LEAP_COMPLETED);

	}

	@Override
	public void onPagingStarted() {
		notifyStateListeners(Eventor.State.PAGING_STARTED);

	}
		
	
	
	/*
	 * 
	 * Private methods
	 */
	
	private boolean isScrollingTo(Direction direction) {
		LogHelper.log(TAG, "isScrollingTo " + direction.name());

		// With reversal on, isScrollingUp is true while the injector scrolls DOWN, which matches
		// how scrollUp started it.
		Direction dir = mParams.reverseScrollDirection ? reverseDirection(direction) : direction;
		
		return mScrollInjector.isScrolling() && mScrollInjector.getScrollDirection() == dir?true:false;
	}
	
	private void scrollTo(Direction direction) {
		LogHelper.log(TAG, "scrollTo " + direction.name());
		
		// Reversal happens before the comparison with the current scroll, because the injector
		// reports directions in its own frame.
		if (mParams.reverseScrollDirection) {
			direction = reverseDirection(direction);
		}	
	
		if (mScrollInjector.isScrolling()) {
			//don't do anything if we were already scrolling in that direction
			if (mScrollInjector.getScrollDirection() == direction) return;
			else {			
				//stop the current scroll, then start a new one below
				mScrollInjector.stopScrolling(false);
			}
		} 

		// NONE gives a continuous scroll; any other mode pages with the values last given to
		// setPagingParams.
		if (mParams.pagingMode == PagingMode.NONE) {
			mScrollInjector.startScrolling(direction);
		} else {
			mScrollInjector.startPaging(direction);
		}

		
	}
	
	private void leapTo(Direction direction) {
		
		// Leaps use the same reversal as scrolls, so with reversal on scrollToTop leaps DOWN.
		Direction dir = mParams.reverseScrollDirection ? reverseDirection(direction) : direction;
		
		mScrollInjector.leap(dir);
	}
	
	
	
	private Direction reverseDirection(Direction direction) {
		// Each of the four directions maps to its opposite; a null argument matches none of them
		// and yields DOWN.
		Direction dir = Eventor.Direction.DOWN;

		if (direction == Direction.UP) {
			dir = Eventor.Direction.DOWN;
		} else if (direction == Direction.DOWN) {
			dir = Eventor.Direction.UP;
		} else if (direction == Direction.RIGHT) {
			dir = Eventor.Direction.LEFT;
		} else if (direction == Direction.LEFT) {
			dir = Eventor.Direction.RIGHT;
		}	
		
		return dir;
	}
	
	
	
	
	/**
	 * Listeners are called synchronously on the thread that delivered the injector callback.
	 */
	public void  notifyStateListeners(State state) {
		for (Listener listener : mListeners) {
			listener.onEventorStateChanged(state);
		}	
	}	
}
