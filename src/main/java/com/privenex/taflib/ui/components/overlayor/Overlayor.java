package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.types.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows a content view in its own window over other apps (TYPE_APPLICATION_OVERLAY, not
 * focusable, top-left based position in pixels, kept inside the screen). Touching a drag handle
 * moves the window; a touch that does not move past the touch slop is a click on the handle.
 * When a drag ends within the pin sensitivity (a fraction of the screen width) of an edge whose
 * pinning is enabled, the content window is replaced by that edge's pinned view at the same
 * height; the pinned view can be dragged up and down, and a tap on it brings the content back at
 * that edge. Call everything on the main thread. release() drops the views; listeners stay.
 */
public class Overlayor {

    /**
     * Overlay events; override what is needed.
     */
    public static abstract class OverlayorListener {
        public void onShow() {}

        /**
         * Before the windows are removed; getPosition is still valid.
         */
        public void onPreHide() {}

        public void onHide() {}

        /**
         * After a move by drag or moveTo, and after pinning or unpinning.
         */
        public void onPositionChanged() {}

        public void onPinned(boolean left) {}

        public void onUnpinned() {}
    }

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final int mTouchSlop;

    private View mContentView;
    private View mLeftPinnedView;
    private View mRightPinnedView;
    private View mPinnedView;
    private View.OnTouchListener mPinnedViewTouchListener;
    private final List<View> mDragHandles = new ArrayList<>();

    private WindowManager.LayoutParams mParams;
    private WindowManager.LayoutParams mPinnedParams;
    private boolean mShowing;
    private boolean mLeftPinning;
    private boolean mRightPinning;
    private float mLeftPinSensitivity = 0.1f;
    private float mRightPinSensitivity = 0.1f;

    private final List<OverlayorListener> mListeners = new CopyOnWriteArrayList<>();
    private final DragTouchListener mDragTouchListener = new DragTouchListener();
    private final PinnedTouchListener mPinnedTouchListener = new PinnedTouchListener();

    public Overlayor(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addListener(OverlayorListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(OverlayorListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The view to show; replaces the shown one in place.
     */
    public void setContentView(View view) {
        if (mShowing && mPinnedView == null && mContentView != view) {
            mWindowManager.removeView(mContentView);
            mWindowManager.addView(view, mParams);
        }
        mContentView = view;
    }

    /**
     * Views that drag the window; they replace the previous handles.
     */
    public void setDragHandles(List<View> handles) {
        for (View v : mDragHandles) v.setOnTouchListener(null);
        mDragHandles.clear();
        for (View v : handles) {
            if (v == null) continue;
            v.setOnTouchListener(mDragTouchListener);
            mDragHandles.add(v);
        }
    }

    public void setLeftPinnedView(View view) {
        mLeftPinnedView = view;
    }

    public void setRightPinnedView(View view) {
        mRightPinnedView = view;
    }

    public void enableLeftPinning(boolean enable) {
        mLeftPinning = enable;
    }

    public void enableRightPinning(boolean enable) {
        mRightPinning = enable;
    }

    public void setLeftPinSensitivity(float fraction) {
        mLeftPinSensitivity = fraction;
    }

    public void setRightPinSensitivity(float fraction) {
        mRightPinSensitivity = fraction;
    }

    /**
     * Sees the pinned views' touches first; returning true consumes them.
     */
    public void setPinnedViewTouchListener(View.OnTouchListener listener) {
        mPinnedViewTouchListener = listener;
    }

    /**
     * Shows the content with its top-left corner at (x, y); moves it when already shown.
     */
    public void show(int x, int y) {
        if (mContentView == null) return;
        if (mShowing) {
            moveTo(x, y);
            return;
        }
        mParams = createParams();
        mParams.x = x;
        mParams.y = y;
        clamp(mParams, mContentView);
        mWindowManager.addView(mContentView, mParams);
        mShowing = true;
        for (OverlayorListener l : mListeners) l.onShow();
    }

    public void hide() {
        if (!mShowing) return;
        for (OverlayorListener l : mListeners) l.onPreHide();
        if (mPinnedView != null) {
            mWindowManager.removeView(mPinnedView);
            mPinnedView = null;
        } else {
            mWindowManager.removeView(mContentView);
        }
        mShowing = false;
        for (OverlayorListener l : mListeners) l.onHide();
    }

    /**
     * Hides and forgets the content, handles and pinned views. The overlayor can be set up and
     * shown again.
     */
    public void release() {
        hide();
        setDragHandles(new ArrayList<View>());
        mContentView = null;
        mLeftPinnedView = null;
        mRightPinnedView = null;
        mPinnedViewTouchListener = null;
    }

    /**
     * The content's top-left corner (where it returns to when pinned), or null when not shown.
     */
    public Point getPosition() {
        return mShowing ? new Point(mParams.x, mParams.y) : null;
    }

    /**
     * Moves the content, kept inside the screen. Ignored when not shown or pinned.
     */
    public void moveTo(int x, int y) {
        if (!mShowing || mPinnedView != null) return;
        mParams.x = x;
        mParams.y = y;
        clamp(mParams, mContentView);
        mWindowManager.updateViewLayout(mContentView, mParams);
        for (OverlayorListener l : mListeners) l.onPositionChanged();
    }

    /**
     * Pins to the nearer edge whose pinning is enabled (the other when only that one is).
     */
    public void pin() {
        if (!mShowing || mPinnedView != null) return;
        boolean left = mParams.x + mContentView.getWidth() / 2 < screenSize().width / 2;
        if (left ? !mLeftPinning : !mRightPinning) left = !left;
        pin(left);
    }

    private void pin(boolean left) {
        View pinned = left ? mLeftPinnedView : mRightPinnedView;
        if (pinned == null || !(left ? mLeftPinning : mRightPinning)) return;

        mParams.x = left ? 0 : screenSize().width - mContentView.getWidth();
        mWindowManager.removeView(mContentView);

        mPinnedParams = createParams();
        mPinnedParams.gravity = Gravity.TOP | (left ? Gravity.LEFT : Gravity.RIGHT);
        mPinnedParams.y = mParams.y;
        pinned.setOnTouchListener(mPinnedTouchListener);
        mWindowManager.addView(pinned, mPinnedParams);
        mPinnedView = pinned;

        for (OverlayorListener l : mListeners) {
            l.onPinned(left);
            l.onPositionChanged();
        }
    }

    private void unpin() {
        if (mPinnedView == null) return;
        mWindowManager.removeView(mPinnedView);
        mPinnedView = null;
        clamp(mParams, mContentView);
        mWindowManager.addView(mContentView, mParams);
        for (OverlayorListener l : mListeners) {
            l.onUnpinned();
            l.onPositionChanged();
        }
    }

    /**
     * After a drag: pins when the content ends near an enabled edge.
     */
    private void onDragEnd() {
        int screenWidth = screenSize().width;
        if (mLeftPinning && mParams.x <= screenWidth * mLeftPinSensitivity) {
            pin(true);
        } else if (mRightPinning
                && mParams.x + mContentView.getWidth() >= screenWidth * (1 - mRightPinSensitivity)) {
            pin(false);
        }
    }

    private Size screenSize() {
        return DisplayHelper.getScreenSize(mContext);
    }

    private WindowManager.LayoutParams createParams() {
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        return lp;
    }

    /**
     * Keeps the window's top-left corner on the screen and, once the view is measured, the whole
     * view.
     */
    private void clamp(WindowManager.LayoutParams lp, View view) {
        Size screen = screenSize();
        lp.x = Math.max(0, Math.min(lp.x, screen.width - view.getWidth()));
        lp.y = Math.max(0, Math.min(lp.y, screen.height - view.getHeight()));
    }

    private class DragTouchListener implements View.OnTouchListener {
        private float mDownX, mDownY;
        private int mStartX, mStartY;
        private boolean mDragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!mShowing || mPinnedView != null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mStartX = mParams.x;
                    mStartY = mParams.y;
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mDownX;
                    float dy = event.getRawY() - mDownY;
                    if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) mDragging = true;
                    if (mDragging) moveTo(mStartX + (int) dx, mStartY + (int) dy);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mDragging) onDragEnd();
                    else v.performClick();
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    mDragging = false;
                    return true;
            }
            return false;
        }
    }

    private class PinnedTouchListener implements View.OnTouchListener {
        private float mDownY;
        private int mStartY;
        private boolean mDragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mPinnedViewTouchListener != null && mPinnedViewTouchListener.onTouch(v, event)) return true;
            if (mPinnedView != v) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = event.getRawY();
                    mStartY = mPinnedParams.y;
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dy = event.getRawY() - mDownY;
                    if (!mDragging && Math.abs(dy) > mTouchSlop) mDragging = true;
                    if (mDragging) {
                        mPinnedParams.y = mStartY + (int) dy;
                        clamp(mPinnedParams, v);
                        mPinnedParams.x = 0;
                        mParams.y = mPinnedParams.y;
                        mWindowManager.updateViewLayout(v, mPinnedParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mDragging) {
                        for (OverlayorListener l : mListeners) l.onPositionChanged();
                    } else {
                        unpin();
                    }
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    mDragging = false;
                    return true;
            }
            return false;
        }
    }
}
