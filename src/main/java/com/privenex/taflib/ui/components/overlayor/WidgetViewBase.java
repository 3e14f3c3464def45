/*
 * Base class for the content a WidgetOverlayBase shows. Subclasses build the view, report its drag
 * handles and apply colour and alpha. After a subclass rebuilds its view, it calls
 * notifyViewUpdatedListeners so that each registered listener gets this instance and can read the
 * new handles. WidgetOverlayBase registers such a listener to keep the Overlayor's handles
 * current.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content of a WidgetOverlayBase: builds the view, knows its drag handles, colour and alpha.
 * A subclass calls notifyViewUpdatedListeners after it rebuilt its view.
 */
public abstract class WidgetViewBase {

    public interface ViewUpdatedListener {
        void onViewUpdated(WidgetViewBase view);
    }

    protected Context mContext;
    protected int mBackgroundColor;
    /**
     * Starts fully opaque until updateAlpha is called.
     */
    protected float mAlpha = 1f;
    private final WidgetOverlayBase mWidgetOverlay;
    /**
     * Copy-on-write: notification iterates a snapshot, so a listener that removes itself inside
     * onViewUpdated does not break the loop.
     */
    private final List<ViewUpdatedListener> mViewUpdatedListeners = new CopyOnWriteArrayList<>();

    public WidgetViewBase(Context context, WidgetOverlayBase overlay) {
        mContext = context;
        mWidgetOverlay = overlay;
    }

    public Context getContext() {
        return mContext;
    }

    public WidgetOverlayBase getWidgetOverlay() {
        return mWidgetOverlay;
    }

    /**
     * Builds the views; called once before getView.
     */
    public abstract void setup();

    /**
     * Undoes setup's registrations.
     */
    public abstract void release();

    public abstract View getView();

    public abstract int getHeight();

    public abstract List<View> getDragHandles();

    public abstract void setBackgroundColor(int color);

    public abstract void updateAlpha(float alpha);

    /**
     * The contains check ignores duplicates, so registering the same listener twice still yields
     * one callback per notification.
     */
    public void addViewUpdatedListener(ViewUpdatedListener listener) {
        if (!mViewUpdatedListeners.contains(listener)) mViewUpdatedListeners.add(listener);
    }

    public void removeViewUpdatedListener(ViewUpdatedListener listener) {
        mViewUpdatedListeners.remove(listener);
    }

    /**
     * Calls the listeners synchronously on the caller's thread, in registration order.
     */
    protected void notifyViewUpdatedListeners() {
        for (ViewUpdatedListener listener : mViewUpdatedListeners) {
            listener.onViewUpdated(this);
        }
    }
}
