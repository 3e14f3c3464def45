package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;

/**
 * A floating widget: an Overlayor plus the WidgetViewBase it shows. When the widget view reports
 * an update (e.g. a new panel), its current drag handles are handed to the overlayor.
 */
public abstract class WidgetOverlayBase {

    protected Context mContext;
    protected Overlayor mOverlayor;
    protected WidgetViewBase mWidgetView;

    private final WidgetViewBase.ViewUpdatedListener mViewUpdatedListener = new WidgetViewBase.ViewUpdatedListener() {
        @Override
        public void onViewUpdated(WidgetViewBase view) {
            mOverlayor.setDragHandles(view.getDragHandles());
        }
    };

    public WidgetOverlayBase(Context context) {
        mContext = context;
        mOverlayor = new Overlayor(context);
    }

    public Context getContext() {
        return mContext;
    }

    public Overlayor getOverlayor() {
        return mOverlayor;
    }

    public abstract void show();

    public abstract void hide();

    /**
     * Pins the widget to the nearer screen edge, on the main thread.
     */
    public abstract void pinOnUi();

    /**
     * Adopts the widget view whose updates refresh the overlayor's drag handles.
     */
    protected void setupWidgetView(WidgetViewBase widgetView) {
        mWidgetView = widgetView;
        widgetView.addViewUpdatedListener(mViewUpdatedListener);
    }

    /**
     * Releases the widget view and forgets it.
     */
    public void release() {
        if (mWidgetView != null) {
            mWidgetView.removeViewUpdatedListener(mViewUpdatedListener);
            mWidgetView.release();
            mWidgetView = null;
        }
    }
}
