/*
 * Runs a floating overlay widget as a lazily created singleton. Its show() and hide() post to the
 * main thread and, under mShowMutex, either build the widget view and two pinned-edge images and
 * wire them into the inherited mOverlayor, or tear them down. While it is shown, a preferences
 * listener reapplies transparency and colour changes. An overlay listener stores the widget's
 * position before it hides, so the next show() restores it. The nested listeners hold the widget
 * only through weak references.
 */
package com.privenex.kineticscroll.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.prefs.SettingsHelper;
import com.privenex.kineticscroll.server.Server;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.ui.components.overlayor.WidgetOverlayBase;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Widget extends WidgetOverlayBase {

    private static String TAG = Widget.class.getSimpleName();

    private static Widget sInstance;

    private WidgetView mWidget;
    private ImageView mRightPinnedView;
    private ImageView mLeftPinnedView;

    private Handler mUiHandler;
    private OverlayorListener mOverlayorListener;
    private PinnedViewTouchListener mPinnedViewTouchListener;
    private PrefsListener mPrefsListener;


    // Guards the showing state so show and hide run one at a time
    private Object mShowMutex;
    /**
     * Written only inside the posted show and hide runnables. Both reads and writes happen under
     * mShowMutex.
     */
    private volatile boolean mIsShowing=false;

    /**
     * Builds the instance with the application context on the first call. The public constructor
     * can still create other instances.
     */
    public synchronized static Widget i() {
        if (sInstance == null) {
            sInstance = new Widget(App.getContext());
        }
        return sInstance;
    }
    public Widget(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Bound to the main looper, so show, hide, pinning and preference updates run on the UI
        // thread whichever thread calls them.
        mUiHandler = new Handler(Looper.getMainLooper());
        mShowMutex = new Object();
        mIsShowing=false;
        // Created once and reused across show and hide cycles. This lets hide remove the same
        // prefs listener instance that show added.
        mPinnedViewTouchListener = new PinnedViewTouchListener(this);
        mOverlayorListener = new OverlayorListener(this);
        mPrefsListener = new PrefsListener(this);

    }

    @Override
    public void pinOnUi() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mOverlayor.pin();
            }
        });
    }


    public void updateWidgetAlpha(int transparency) {
        // Turns a transparency percentage into an opacity. For example, 30 gives 1 - 0.3 = 0.7, 0
        // gives fully opaque and 100 gives invisible. It needs mWidget, so it only works after
        // show has built the view.
        float alpha = 1-(transparency / 100f);
        mWidget.updateAlpha(alpha);
    }

    public void updateWidgetAlpha(float alpha) {
        mWidget.updateAlpha(alpha);
    }


    public void updatePinnedWidgetAlpha() {
        float alpha = getPinnedViewAlpha(false);
        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);
        ViewHelper.setViewAlpha(mRightPinnedView, alpha);
    }

    public boolean isShowing() {
        synchronized (mShowMutex) {
            return mIsShowing;
        }
    }

    @Override
    public void show() {
        // Returns before the overlay appears, so isShowing() may still be false right after this
        // call. A second call queued behind the first sees mIsShowing set and does nothing.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mShowMutex) {
                    if (!mIsShowing) {
                        // These views must exist before the alpha update and the overlayor calls
                        // below, all of which read mWidget or the pinned views.
                        setupPinnedViews();
                        setupWidgetView();
                        updateWidgetAlpha(Server.i().settings().getWidgetTransparency());
                        mOverlayor.setContentView(mWidget.getView());
                        mOverlayor.setDragHandles(mWidget.getDragHandles());

                        mOverlayor.setRightPinnedView(mRightPinnedView);
                        mOverlayor.enableRightPinning(true);

                        mOverlayor.setLeftPinnedView(mLeftPinnedView);
                        mOverlayor.enableLeftPinning(true);

                        mOverlayor.setPinnedViewTouchListener(mPinnedViewTouchListener);

                        mOverlayor.setLeftPinSensitivity(0.1f);
                        mOverlayor.setRightPinSensitivity(0.1f);

                        mOverlayor.addListener(mOverlayorListener);

                        // This is the position that OverlayorListener.onPreHide saved at the last
                        // hide.
                        Point p = Server.i().settings().getWidgetPos();

                        mOverlayor.show(p.x, p.y);

                        // Registered only after every view exists, so a preference callback has a
                        // widget to update.
                        Server.i().settings().addPrefsListener(mPrefsListener);
                        mIsShowing=true;
                    }
                }
            }
        });
    }



    @Override
    public void hide() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mShowMutex) {
                    if (mIsShowing) {
                        // The listener is removed first so no new updates are queued during
                        // teardown. Setting mWidget to null also makes any update already posted
                        // skip itself.
                        Server.i().settings().removePrefsListener(mPrefsListener);
                        mOverlayor.hide();
                        mOverlayor.release();

                        Widget.this.release();
                        mWidget  = null;

                        mRightPinnedView  = null;
                        mLeftPinnedView  = null;
                        mIsShowing=false;
                    }

                }
            }
        });

    }


    /**
     * Only the three keys below have any effect, and every other key is ignored. Each handled
     * change alters how the widget looks, so the drag handles are fetched from the widget again
     * afterwards. This method uses mWidget, so it needs the views from show.
     */
    protected void onPrefChanged(String key) {
        boolean needsDragHandleUpdate = false;
        if (key.equals(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY)) {
            updateWidgetAlpha(Server.i().settings().getWidgetTransparency());
            needsDragHandleUpdate = true;
        } else if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            mWidget.setBackgroundColor(Server.i().settings().getWidgetBackgroundColor());
            needsDragHandleUpdate = true;
        } else if (key.equals(SettingsHelper.KEY_PREF_PINNED_WIDGET_TRANSPARENCY)) {
            updatePinnedWidgetAlpha();
            needsDragHandleUpdate = true;
        }

        if (needsDragHandleUpdate) {
            mOverlayor.setDragHandles(mWidget.getDragHandles());
        }
    }



    /**
     * Maps stored integer codes to orientations. parse() falls back to VERTICAL for any unknown
     * code, so parse(5) returns VERTICAL.
     */
    public enum WidgetOrientation {
        VERTICAL(1), HORIZONTAL(2);

        private static final Map<Integer, WidgetOrientation> lookup
                = new HashMap<Integer, WidgetOrientation>();

        static {
            for (WidgetOrientation s : EnumSet.allOf(WidgetOrientation.class))
                lookup.put(s.getValue(), s);
        }

        private int value;

        private WidgetOrientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static WidgetOrientation parse(int value) {
            WidgetOrientation result = lookup.get(value);
            if (result == null) {
                result = VERTICAL;
            }
            return result;
        }
    }


    /**
     * Touched (active) pinned views are fully opaque. Idle views use 100 minus the stored
     * transparency, capped at 70. For example, transparency 10 gives 90, capped to 70, so alpha is
     * 0.7, while transparency 50 gives alpha 0.5.
     */
    private float getPinnedViewAlpha(boolean activeAlpha) {
        float alpha = 1;
        if (!activeAlpha) {
            int val = 100 - Server.i().settings().getPinnedWidgetTransparency();
            if (val >= 70) {
                val = 70;
            }
            alpha = (val / 100f);
        }
        return alpha;
    }


    /**
     * New image views are created on each show because hide drops the old ones.
     */
    void setupPinnedViews() {
        float alpha = getPinnedViewAlpha(false);


        mRightPinnedView = new ImageView(getContext());
        mRightPinnedView.setImageResource(R.drawable.ic_widget_right_pinned);
        ViewHelper.setViewAlpha(mRightPinnedView, alpha);

        mLeftPinnedView = new ImageView(getContext());
        mLeftPinnedView.setImageResource(R.drawable.ic_widget_left_pinned);
        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);
    }

    void setupWidgetView() {

        // The view receives this widget as its owner. The base class then sets it up through
        // super.setupWidgetView.
        mWidget = new WidgetView(getContext(), this);
        mWidget.setup();
        mWidget.setBackgroundColor(Server.i().settings().getWidgetBackgroundColor());
        super.setupWidgetView(mWidget);
    }

    static class PrefsListener implements BasePrefsHelperMultiProcess.PrefsListener {


        /**
         * Held weakly so a listener registered with settings does not keep the widget alive by
         * itself.
         */
        WeakReference<Widget> outerPtr;

        public PrefsListener(Widget outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onPrefChanged(String key) {
            final Widget outer = outerPtr.get();
            if (outer != null) {
                // Callbacks may arrive off the main thread; view updates are posted to it, and
                // dropped when a hide ran first and released the views.
                outer.mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A hide that runs between the callback and this runnable leaves mWidget
                        // null, so the update is dropped.
                        if (outer.mWidget != null) outer.onPrefChanged(key);
                    }
                });
            }
        }

    }

    static class PinnedViewTouchListener implements View.OnTouchListener {

        WeakReference<Widget> outerPtr;

        public PinnedViewTouchListener(Widget outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Widget outer = outerPtr.get();
            if (outer != null) {
                // Pressing a pinned view makes it fully opaque, and lifting, cancelling or
                // touching outside returns it to the idle alpha.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewHelper.setViewAlpha(v, outer.getPinnedViewAlpha(true));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    ViewHelper.setViewAlpha(v, outer.getPinnedViewAlpha(false));
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    }

  private static class OverlayorListener extends Overlayor.OverlayorListener {
        WeakReference<Widget> outerPtr;

        public OverlayorListener(Widget outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onPreHide() {
            Widget outer = outerPtr.get();
            if (outer != null) {
                // Reads the current position while the overlay is still present and stores it in
                // settings, which is where show() reads its starting point.
                Point p = outer.mOverlayor.getPosition();
                Server.i().settings().setWidgetPos(p);
            }
        }

    }
}
