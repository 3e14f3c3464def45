/*
 * Builds the floating scroll widget's panels and routes their button taps to panel switches or
 * scroll commands. setup() must run first: it creates the UI handler, the glow and panel
 * container, and registers a prefs listener and an overlayor listener that release() later
 * removes. getView() lazily builds the home panel, and switchPanel() swaps a home, settings or
 * speed panel into the container, then re-centres the overlay once layout finishes. A change to
 * the scrolling flag, seen through the prefs listener, rebuilds the home panel so its buttons
 * match the scroll state.
 */
package com.privenex.kineticscroll.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.server.SavedFlags;
import com.privenex.kineticscroll.server.Server;
import com.privenex.kineticscroll.server.ServerManager;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.ui.components.overlayor.WidgetOverlayBase;
import com.privenex.taflib.ui.components.overlayor.WidgetViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Widget content shown by the overlay; panel layout follows mOrientation, which is read from App
 * settings at setup and rewritten by the orientation button.
 */
public class WidgetView extends WidgetViewBase implements BasePrefsHelperMultiProcess.PrefsListener {
    private static String TAG = WidgetView.class.getSimpleName();


    static int STATE_CLOSED = 0;
    static int STATE_OPEN = 1;

    private OverlayorListener mOverlayorListener;

    protected int mActionButtonWidth;
    protected int mActionButtonHeight;


    private ViewGroup.LayoutParams mPanelLayoutParams;


    /**
     * Inflated root; holds mPanelContainer, where exactly one panel is placed at a time, and the
     * glow view.
     */
    ViewGroup mWidgetRoot;
    /**
     * Home panel buttons keyed by action; LinkedHashMap keeps insertion order, which is the order
     * the buttons are added to the panel.
     */
    private Map<Action, ImageView> mPanelButtons;
    private ViewGroup mPanelContainer;

    /**
     * Id of the panel last built; NONE means no panel exists yet, which getView() and
     * switchPanel() both test.
     */
    private Action mCurrentPanelId;

    View mWidgetGlowView;
    private WidgetOrientation mOrientation;



    /**
     * Views the overlay lets the user drag by; each panel builder clears and refills this list.
     */
    private WeakArrayList<View> mDragHandles;
    /**
     * Panel container height measured after the last panel switch; 0 until the first layout pass
     * completes.
     */
    private int mHeight;

    private Handler mUiHandler;


    public WidgetView(Context context, WidgetOverlayBase overlay) {
        super(context, overlay);
        init();
    }

    private void init() {
        mPanelButtons = new LinkedHashMap<>();
        mDragHandles = new WeakArrayList<>();
    }

    @Override
    public void setup() {
        // A Handler made with no Looper argument binds to the calling thread's looper, so later
        // posted UI work runs on the thread that called setup().
        mUiHandler = new Handler();
        SavedFlags.i(mContext).addPrefsListener(this);

        mOverlayorListener = new OverlayorListener(this);
        getWidgetOverlay().getOverlayor().addListener(mOverlayorListener);

        mActionButtonWidth = (int) getContext().getResources().getDimension(R.dimen.widget_button_size);
        mActionButtonHeight = (int) getContext().getResources().getDimension(R.dimen.widget_button_size);

        mWidgetRoot = (ViewGroup) View.inflate(getContext(), R.layout.widget_container, null);

        mPanelContainer = mWidgetRoot.findViewById(R.id.content);
        mWidgetGlowView = mWidgetRoot.findViewById(R.id.glow);


        mPanelLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Maps the settings enum onto this class's own WidgetOrientation; any value other than
        // VERTICAL becomes HORIZONTAL.
        if (App.settings().getWidgetOrientation() == Widget.WidgetOrientation.VERTICAL) {
            mOrientation = WidgetOrientation.VERTICAL;
        } else {
            mOrientation = WidgetOrientation.HORIZONTAL;
        }


        // we always start the panel loading with NONE
        mCurrentPanelId = Action.NONE;
    }

    @Override
    public void release(){
        LogHelper.log(TAG, "release");
        // Undoes both registrations made in setup(), so it expects setup() to have run with the
        // same mContext.
        SavedFlags.i(mContext).removePrefsListener(this);
        getWidgetOverlay().getOverlayor().removeListener(mOverlayorListener);
        mPanelButtons.clear();
    }

    @Override
    public void setBackgroundColor(final int color) {
        // The field is read inside the runnable when it runs, so if several colours are posted
        // quickly, every runnable applies the latest one.
        mBackgroundColor = color;
        mUiHandler.post(new Runnable() {
            public void run() {
                // The background is reset to the resource before casting, so the cast to
                // GradientDrawable depends on widget_background being a shape drawable.
                mPanelContainer.setBackgroundResource(R.drawable.widget_background);

                GradientDrawable background = (GradientDrawable) mPanelContainer.getBackground();
                background.setColor(mBackgroundColor);
            }
        });
    }

    @Override
    public void updateAlpha(final float alpha){
        mAlpha = alpha;
        mUiHandler.post(new Runnable() {
            public void run() {
                ViewHelper.setViewAlpha(mPanelContainer, alpha);
                ViewHelper.setViewAlpha(mWidgetGlowView, alpha);

                for(View v : mPanelButtons.values()){
                    ViewHelper.setViewAlpha(v, alpha);
                }

            }
        });
    }

    @Override
    public ViewGroup getView() {
        // First call builds the home panel; later calls return the same root without rebuilding.
        if (mCurrentPanelId == Action.NONE) {
            switchPanel(Action.PANEL_HOME);
        }
        return mWidgetRoot;
    }


    @Override
    public int getHeight(){
        return mHeight;
    }


    @Override
    public List<View> getDragHandles() {
        List<View> list = new ArrayList<>();
        for (View v : mDragHandles) {
            list.add(v);
        }
        return list;
    }
    private void onCloseWidgetButtonClick() {
        ServerManager.stopStickyActivation(mContext);
    }

    private void updateGlowView(){
        // Set the glow view background and size according to the orientation

        if (mOrientation == WidgetOrientation.VERTICAL) {
            ViewHelper.setBackground(mContext, mWidgetGlowView, R.drawable.widget_vertical_glow);
            // Vertical glow spans half the panel width and its full height; horizontal glow is the
            // reverse. Both use measured sizes, so this is only called after layout.
            ViewHelper.resizeView(mWidgetGlowView, mPanelContainer.getWidth()/2, mPanelContainer.getHeight());

        }else  if (mOrientation == WidgetOrientation.HORIZONTAL) {
            ViewHelper.setBackground(mContext, mWidgetGlowView, R.drawable.widget_horizontal_glow);
            ViewHelper.resizeView(mWidgetGlowView, mPanelContainer.getWidth(), mPanelContainer.getHeight()/2);

        }

    }

    private void onServerStateChanged(String key){
        LogHelper.log(TAG, "onServerStateChanged " +key);
        // Only the scrolling flag on the home panel triggers a rebuild, because only the home
        // panel's buttons depend on that flag; the rebuild is posted to mUiHandler rather than run
        // inline.
        if(  key.equals(SavedFlags.KEY_FLAG_SCROLLING) && mCurrentPanelId == Action.PANEL_HOME) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchPanel(mCurrentPanelId);
                }
            });
        }
    }

    private void updateHandleButton(ImageView v){
        // Shows the pause icon while a scroll runs, matching the HANDLE tap in
        // onActionButtonClick, which pauses in that state.
        if(Server.i().flags().isScrolling()){
            v.setImageResource(R.drawable.ic_widget_pause_scroll);
        } else {
            v.setImageResource(R.drawable.ic_widget_handle);
        }
    }
    LayoutInflater getInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds the home panel: while scrolling, it holds only the handle; otherwise orientation, two
     * leaps, two scrolls, the handle and close, in that order along the current axis.
     */
    protected LinearLayout createHomePanel() {
        LinearLayout panelLayout = new LinearLayout(getContext());

        Map<Action, ImageView> actions = new LinkedHashMap<>();

        if (mOrientation == WidgetOrientation.VERTICAL) {
            initVerticalPanel(panelLayout);
            LogHelper.log(TAG, "Server.i().flags().isScrolling() " + Server.i().flags().isScrolling());

            if(Server.i().flags().isScrolling()){
                addItem(actions, Action.HANDLE, "", R.drawable.ic_widget_handle);

            } else {
                addItem(actions, Action.ORIENTATION, "", R.drawable.ic_widget_orientation_h);

                addItem(actions, Action.LEAP_TOP, "", R.drawable.ic_widget_leap_top);
                addItem(actions, Action.SCROLL_UP, "", R.drawable.ic_widget_scroll_up);
                addItem(actions, Action.HANDLE, "", R.drawable.ic_widget_handle);
                addItem(actions, Action.SCROLL_DOWN, "", R.drawable.ic_widget_scroll_down);
                addItem(actions, Action.LEAP_BOTTOM, "", R.drawable.ic_widget_leap_bottom);

                addItem(actions, Action.CLOSE_WIDGET, "", R.drawable.ic_widget_close);
            }
        } else {
            initHorizontalPanel(panelLayout);
            if(Server.i().flags().isScrolling()){
                addItem(actions, Action.HANDLE, "", R.drawable.ic_widget_handle);

            } else {
                addItem(actions, Action.ORIENTATION, "", R.drawable.ic_widget_orientation_h);
                addItem(actions, Action.LEAP_LEFTMOST, "", R.drawable.ic_widget_leap_leftmost);
                addItem(actions, Action.SCROLL_LEFT, "", R.drawable.ic_widget_scroll_left);
                addItem(actions, Action.HANDLE, "", R.drawable.ic_widget_handle);
                addItem(actions, Action.SCROLL_RIGHT, "", R.drawable.ic_widget_scroll_right);
                addItem(actions, Action.LEAP_RIGHTMOST, "", R.drawable.ic_widget_leap_rightmost);

                addItem(actions, Action.CLOSE_WIDGET, "", R.drawable.ic_widget_close);
            }
        }

        // put the layout handle first to be first dragged
        mDragHandles.clear();
        // The panel itself goes in before the handle button so it is the first drag handle.
        mDragHandles.addUnique(panelLayout);
        mDragHandles.addUnique(actions.get(Action.HANDLE));
        setupButtons(panelLayout, actions);

        // Replaces the handle icon set by addItem with the pause icon when a scroll is running.
        updateHandleButton(actions.get(Action.HANDLE));

        // The orientation button is absent while scrolling, hence the check before using it.
        if (actions.containsKey(Action.ORIENTATION)) {
            updateOrientationButton(actions.get(Action.ORIENTATION));
            actions.get(Action.ORIENTATION).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Flips the orientation, saves it to App settings, then rebuilds the
                            // same panel so its layout and icons follow the new axis.
                            if (mOrientation == WidgetOrientation.VERTICAL) {
                                mOrientation = WidgetOrientation.HORIZONTAL;
                                App.settings().setWidgetOrientation(Widget.WidgetOrientation.HORIZONTAL);
                            } else {
                                mOrientation = WidgetOrientation.VERTICAL;
                                App.settings().setWidgetOrientation(Widget.WidgetOrientation.VERTICAL);
                            }
                            switchPanel(mCurrentPanelId);
                        }
                    });
        }





        // Only the home panel replaces mPanelButtons, so updateAlpha and release act on the last
        // home panel's buttons.
        mPanelButtons = actions;
        mCurrentPanelId = Action.PANEL_HOME;
        return panelLayout;
    }

    /**
     * Settings panel: speed, handle, orientation and back, with only the handle registered as a
     * drag handle.
     */
    protected LinearLayout createSettingsPanel() {
        LinearLayout panelLayout = new LinearLayout(getContext());
        Map<Action, ImageView> actions = new LinkedHashMap<Action, ImageView>();

        if (mOrientation == WidgetOrientation.VERTICAL) {
            initVerticalPanel(panelLayout);
        } else {
            initHorizontalPanel(panelLayout);
        }


        addItem(actions, Action.PANEL_SPEED, "", R.drawable.ic_widget_speed);
        addItem(actions, Action.HANDLE, "", R.drawable.ic_widget_handle);

        addItem(actions, Action.ORIENTATION, "",  R.drawable.ic_widget_orientation_h);

        addItem(actions, Action.BACK_HOME, "", R.drawable.ic_widget_back);

        mDragHandles.clear();
        mDragHandles.addUnique(actions.get(Action.HANDLE));

        setupButtons(panelLayout, actions);

        updateOrientationButton(actions.get(Action.ORIENTATION));
        actions.get(Action.ORIENTATION).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same toggle as on the home panel; mCurrentPanelId is PANEL_SETTINGS by
                        // the time this runs, so the settings panel is rebuilt.
                        if (mOrientation == WidgetOrientation.VERTICAL) {
                            mOrientation = WidgetOrientation.HORIZONTAL;
                            App.settings().setWidgetOrientation(Widget.WidgetOrientation.HORIZONTAL);
                        } else {
                            mOrientation = WidgetOrientation.VERTICAL;
                            App.settings().setWidgetOrientation(Widget.WidgetOrientation.VERTICAL);
                        }
                        switchPanel(mCurrentPanelId);
                    }
                });

        mCurrentPanelId = Action.PANEL_SETTINGS;
        return panelLayout;
    }

    /**
     * The icon shows the orientation a tap switches to: a vertical widget shows the horizontal
     * icon and the reverse.
     */
    private void updateOrientationButton(ImageView orientationButton){
        if (mOrientation == WidgetOrientation.VERTICAL) {
            orientationButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_widget_orientation_h));
        } else {
            orientationButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_widget_orientation_v));
        }
    }

    /**
     * Speed panel: a back button and a seek bar, with the whole panel as the only drag handle.
     */
    private LinearLayout createSpeedPanel() {
        LinearLayout panelLayout = new LinearLayout(getContext());
        Map<Action, ImageView> actions = new LinkedHashMap<Action, ImageView>();

        if (mOrientation == WidgetOrientation.VERTICAL) {
            initVerticalPanel(panelLayout);
        } else {
            initHorizontalPanel(panelLayout);
        }

        addItem(actions, Action.BACK_SETTINGS, "", R.drawable.ic_widget_back);

        // Saves the scroll speed chosen on the seek bar
        WidgetView.SpeedBarListener speedBarListener = new WidgetView.SpeedBarListener() {
            @Override
            public void onSpeedChanged(int value) {
                Server.i().settings().setScrollSpeed(value);
            }
        };

        // Button placement depends on orientation: horizontal puts the back button before the bar
        // (left of it), vertical adds it after the bar (below it).
        if (mOrientation == WidgetOrientation.HORIZONTAL) {
            setupButtons(panelLayout, actions);
        }
        setupSpeedBar(mOrientation, panelLayout, Server.i().settings().getScrollSpeed(), speedBarListener);

        if (mOrientation == WidgetOrientation.VERTICAL) {
            setupButtons(panelLayout, actions);
        }

        mDragHandles.clear();
        mDragHandles.addUnique(panelLayout);
        mCurrentPanelId = Action.PANEL_SPEED;
        return panelLayout;
    }



    /**
     * Stacks children top to bottom, centred, with the vertical divider drawable between them.
     */
    protected void initVerticalPanel(LinearLayout panelLayout) {
        panelLayout.setGravity(Gravity.CENTER);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        panelLayout.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.widget_panel_vertical_divider));
    }

    protected void initHorizontalPanel(LinearLayout panelLayout) {
        panelLayout.setGravity(Gravity.CENTER);
        panelLayout.setOrientation(LinearLayout.HORIZONTAL);
        panelLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        panelLayout.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.widget_panel_horizontal_divider));
    }

    protected void setupButtons(LinearLayout panelLayout, Map<Action, ImageView> actions) {
        // One LayoutParams object sized to the button dimension from setup() is shared by every
        // button in the panel.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = mActionButtonWidth;
        lp.height = mActionButtonHeight;


        // add buttons
        for (Map.Entry<Action, ImageView> item : actions.entrySet()) {
            View buttonView = item.getValue();
            // The listener captures this entry, so each button reports its own map key to
            // onActionButtonClick.
            buttonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onActionButtonClick(item.getKey());
                }
            });

            panelLayout.addView(buttonView, lp);
        }
    }

    protected interface SpeedBarListener {
        public void onSpeedChanged(int value);
    }




    /**
     * Inflates the vertical or horizontal seek bar layout, fills its label and progress from
     * scrollSpeed, and adds it to the panel.
     */
    protected void setupSpeedBar(WidgetOrientation orientation, LinearLayout panelLayout, int scrollSpeed, final SpeedBarListener listener) {
        View v;
        if (orientation == WidgetOrientation.VERTICAL) {
            v = getInflater().inflate(R.layout.widget_vertical_seekbar, null);
        } else {
            v = getInflater().inflate(R.layout.widget_horizontal_seekbar, null);

        }

        SeekBar bar = v.findViewById(R.id.speed_seekbar);
        TextView tvSpeedValue = v.findViewById(R.id.tvSpeedValue);
        // A speed of 0 leaves the label empty; any other value is shown as its number, e.g. 35
        // shows "35".
        tvSpeedValue.setText(scrollSpeed == 0 ? "" : String.valueOf(scrollSpeed));
        bar.setProgress(scrollSpeed);
        // only the pro app may change the scroll speed, as on the settings screen
        bar.setEnabled(App.isPro());

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Show the current value while dragging
                tvSpeedValue.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The speed panel's listener saves this value through Server settings, so one drag
                // gives one save.
                listener.onSpeedChanged(seekBar.getProgress());
            }
        });


        // Add the seek bar view to the panel
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        panelLayout.addView(v, lp);
    }

    /**
     * Inflates a button, gives it the selector background and icon, and stores it under id; the
     * text argument is not used here.
     */
    public void addItem(Map actions, Action id, String text, int resId) {
        ImageView btn = (ImageView) getInflater().inflate(R.layout.widget_button, null);
        setupActionButton(btn, resId, true);
        actions.put(id, btn);
    }

    private void setupActionButton(ImageView button, int iconResId, boolean background) {
        // An icon id of 0 or less leaves the inflated button without the selector background or an
        // icon.
        if (iconResId > 0) {
            if (background) {
                // Mutate so the shared drawable state isn't changed for other views
                Drawable backgroundDrawable;
                backgroundDrawable = ContextCompat.getDrawable(mContext, R.drawable.widget_btn_selector).mutate();
                ViewHelper.setBackground(button, backgroundDrawable);
            }
            button.setImageDrawable(ContextCompat.getDrawable(mContext, iconResId));
        }

    }



    /**
     * Returns true only for the five panel ids (PANEL_HOME, BACK_HOME, PANEL_SETTINGS,
     * BACK_SETTINGS, PANEL_SPEED); any other action leaves the current panel in place and returns
     * false.
     */
    private boolean switchPanel(Action panelId) {
        LogHelper.log(TAG, "switchPanel");
        boolean widgetReplaced = false;
        LinearLayout newPanel = null;
        // remember the current panel height for later reposition
        int lastWidgetHeight = 0;
        // With no panel yet the old height stays 0, which later skips the overlay move for the
        // first panel.
        if(mCurrentPanelId != Action.NONE){
            lastWidgetHeight = mPanelContainer.getHeight();
        }

        if (panelId == Action.PANEL_HOME) {
            newPanel = createHomePanel();
            widgetReplaced = true;
        } else if (panelId == Action.BACK_HOME) {
            newPanel = createHomePanel();
            widgetReplaced = true;
        } else if (panelId == Action.PANEL_SETTINGS) {
            newPanel = createSettingsPanel();
            widgetReplaced = true;
        } else if (panelId == Action.BACK_SETTINGS) {
            newPanel = createSettingsPanel();
            widgetReplaced = true;
        } else if (panelId == Action.PANEL_SPEED) {
            newPanel = createSpeedPanel();
            widgetReplaced = true;
        }


        if (widgetReplaced) {
            // The old panel is removed before the new one is added, so the container only ever
            // holds one panel.
            mPanelContainer.removeAllViews();
            final LinearLayout.LayoutParams widgetParams = new LinearLayout.LayoutParams(mPanelLayoutParams);
            final int finalLastWidgetHeight = lastWidgetHeight;

            // this will be run after a new layout pass is finished
            ViewHelper.addOnGlobalLayoutTask(mPanelContainer, new Runnable() {
                @Override
                public void run() {
                    updateGlowView();

                    Point currentPosition = getWidgetOverlay().getOverlayor().getPosition();
                    // Without a known overlay position there is nothing to re-centre.
                    if(currentPosition == null) return;

                    int newY = -1;
                    mHeight = mPanelContainer.getHeight();
                    // Shifts by half the height change so the centre stays put: old 600 and new
                    // 200 give newY = y + 200; old 200 and new 600 give newY = y - 200.
                    if(finalLastWidgetHeight > mPanelContainer.getHeight() ){
                        newY = currentPosition.y + (finalLastWidgetHeight - mPanelContainer.getHeight())/2;
                    }else if(finalLastWidgetHeight < mWidgetRoot.getHeight() ){
                        newY = currentPosition.y - (mPanelContainer.getHeight() - finalLastWidgetHeight)/2;
                    }

                    // keep the widget inside the screen ( top )
                    if(finalLastWidgetHeight > 0 && newY >= 0)
                        getWidgetOverlay().getOverlayor().moveTo(currentPosition.x, newY);

                }
            });
            mPanelContainer.addView(newPanel, widgetParams);

            // Tells the base class's listeners that the view content has changed.
            notifyViewUpdatedListeners();
        }

        return widgetReplaced;
    }

    /**
     * Mixes panel ids (PANEL_*, BACK_*) that switchPanel builds with commands that
     * onActionButtonClick sends to ServerManager; NONE is the initial no-panel state.
     */
    enum Action {
        NONE,
        PANEL_HOME,
        CLOSE_WIDGET,
        PANEL_SPEED,
        SCROLL_UP,
        SCROLL_DOWN,
        SCROLL_RIGHT,
        SCROLL_LEFT,
        LEAP_TOP,
        LEAP_BOTTOM,
        LEAP_RIGHTMOST,
        LEAP_LEFTMOST,

        BACK_HOME,
        HANDLE,
        PANEL_SETTINGS,
        ORIENTATION,
        BACK_SETTINGS
    }

    enum WidgetOrientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * Panel ids are tried first through switchPanel. Only when no panel was built does the action
     * go to the server. The handle pauses a running scroll, otherwise it opens the settings panel.
     * ORIENTATION has its own click listener.
     */
    void onActionButtonClick(Action action) {
        // Each command is sent with the application context rather than mContext.
        if (!switchPanel(action)) {
            if (action == Action.CLOSE_WIDGET) {
                onCloseWidgetButtonClick();
            } else if (action == Action.SCROLL_UP) {
                ServerManager.scrollUp(App.getContext());
            } else if (action == Action.SCROLL_DOWN) {
                ServerManager.scrollDown(App.getContext());
            }else if (action == Action.SCROLL_LEFT) {
                ServerManager.scrollLeft(App.getContext());
            } else if (action == Action.SCROLL_RIGHT) {
                ServerManager.scrollRight(App.getContext());
            }else if (action == Action.LEAP_TOP) {
                ServerManager.leapToTop(App.getContext());
            }else if (action == Action.LEAP_BOTTOM) {
                ServerManager.leapToBottom(App.getContext());
            }else if (action == Action.LEAP_RIGHTMOST) {
                ServerManager.leapToRightmost(App.getContext());
            } else if (action == Action.LEAP_LEFTMOST) {
                ServerManager.leapToLeftmost(App.getContext());
            } else if (action == Action.HANDLE) {
                // The handle opens settings only when idle, so from the settings panel it rebuilds
                // the settings panel.
                if (Server.i().flags().isScrolling()) ServerManager.pauseScroll(App.getContext());
                else switchPanel(Action.PANEL_SETTINGS);
            }
        }
    }

    public static class WidgetListener {
        public void onOpen() {
        }

        public void onClose() {
        }
    }

    public interface OnClickListener {
        public void onClick(String value);
    }

    public class WidgetOverlayListener {
        public void onVisibilityChanged(boolean visible) {
        }
    }



    /**
     * Static and holding the widget through a WeakReference, so the overlayor's listener list does
     * not keep the view alive.
     */
    private static class OverlayorListener extends Overlayor.OverlayorListener {
        WeakReference<WidgetView> outerPtr;

        public OverlayorListener(WidgetView outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onPositionChanged() {
            WidgetView view = outerPtr.get();
            // Returns when the widget is gone; otherwise a position change has no effect yet.
            if(view == null) return;

        }
    }

    @Override
    public void onPrefChanged(String key) {
        // Prefs changes are passed straight on; onServerStateChanged decides whether any key needs
        // a panel rebuild.
        onServerStateChanged(key);
    }
}
