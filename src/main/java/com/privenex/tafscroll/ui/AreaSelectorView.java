/*
 * Full-screen overlay that lets the user place a crosshair marker and reports the marker's center
 * in screen coordinates. start stores the requested screen point and shows the overlay, then waits
 * for the first layout so the overlay's size and screen offset are known before placing the
 * marker; end hides it and drops the listener. Pressing the crosshair or the hand image below it
 * drags both, kept inside the overlay, while a press and release elsewhere reports the center
 * through PositionListener.onPositionChanged and ends the selection. The back key reports onCancel
 * instead. The marker's position lives only in the two children's layout margins, which every move
 * writes and every read uses.
 */
package com.privenex.tafscroll.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.scrolllib.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;

public class AreaSelectorView extends RelativeLayout {


    public static String TAG =  AreaSelectorView.class.getSimpleName();

    protected Context mContext;

    private boolean mIsVisible = false;
    /**
     * True from a touch-down on the crosshair or hand until the next touch-up; move events drag
     * the marker only while it is set.
     */
    private boolean mIsPositionPointerMoving = false;
    /**
     * Offset of the touch-down point from the crosshair's top-left corner, subtracted in
     * movePositionPointer so the grip point stays under the finger; start resets it to zero so the
     * first placement is not shifted.
     */
    private int mPositionPointerHandlerDx = 0;
    private int mPositionPointerHandlerDy = 0;
    private Region mPositionPointerRegion = null;
    private Region mPositionPointerPlusRegion = null;
    /**
     * Overlay's top-left corner on screen, filled in onViewLoaded and used to convert between the
     * screen coordinates callers use and margins inside this layout; it stays (0,0) until the
     * first layout after start.
     */
    private Point mOverlayScreenLocation;

    protected PositionListener mListener = null;

    /**
     * Set by start and cleared by end; the back key reports a cancel only while it is set.
     */
    private boolean mIsPositionPointerStarted = false;
    /**
     * Requested screen position of the crosshair center, held by start until onViewLoaded can
     * apply it.
     */
    private int mPositionPointerPlusX;
    private int mPositionPointerPlusY;
    private int mPositionPointerPlusWidth;
    private int mPositionPointerPlusHeight;
    private PlusView mPositionPointerPlus;
    private ImageView mPositionPointerHand;

    /**
     * Empty defaults let callers override only what they need; onPositionChanged receives the
     * crosshair center in screen coordinates.
     */
    public static class PositionListener{
        public void onPositionChanged(Point pos){}
        public void onCancel(){}
    }

    public AreaSelectorView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public AreaSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }


    public AreaSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    void initView(){

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        initPositionPointer();


        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        // Stays hidden until start makes it visible.
        setVisibility(GONE);

        this.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        onTouchDown(x,y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onMove(x,y);
                        break;
                    case MotionEvent.ACTION_UP:
                        onTouchUp(x,y);
                        break;
                }

                // Returning false passes the event on to onTouchEvent, and because the view is
                // clickable that still consumes ACTION_DOWN, so the rest of the gesture keeps
                // arriving here.
                return false;
            }
        });

        mOverlayScreenLocation = new Point();
    }

    void initPositionPointer(){
        
        // The crosshair is a square as wide as the selector drawable's intrinsic width, the same
        // drawable the hand image shows.
        int plusSize = ResHelper.getResDrawable(mContext, R.drawable.ic_scroll_area_selector).getIntrinsicWidth();
        mPositionPointerPlusWidth = plusSize;
        mPositionPointerPlusHeight = plusSize;

        // Children get no alignment rules, so their left and top margins are their offsets from
        // the overlay's top-left corner.
        mPositionPointerPlus = new PlusView(mContext);
        LayoutParams plusParams = new LayoutParams(mPositionPointerPlusWidth, mPositionPointerPlusHeight);
        ViewHelper.setBackgroundOnUi(mContext,mPositionPointerPlus, ResHelper.getResDrawable(mContext, R.drawable.area_pointer_bg));

        addView(mPositionPointerPlus, plusParams);


        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = mPositionPointerPlus.getHeight();
        params.leftMargin = mPositionPointerPlus.getWidth();

        mPositionPointerHand = new ImageView(mContext);
        ViewHelper.setBackgroundOnUi(mContext,mPositionPointerHand, ResHelper.getResDrawable(mContext, R.drawable.ic_scroll_area_selector));
        addView(mPositionPointerHand, params);



    }

    /**
     * Treats the screen point as the crosshair center and turns it into a top-left inside the
     * overlay: with an 80 px crosshair and the overlay at screen x 0, x 500 gives left 460 before
     * clamping.
     */
    public void setPositionPointer(int x, int y){
        movePositionPointer(x - (mPositionPointerPlusWidth/2) - mOverlayScreenLocation.x, y - (mPositionPointerPlusHeight/2) - mOverlayScreenLocation.y);
    }

    /**
     * Inverse of setPositionPointer: a crosshair at left margin 460, 80 px wide, in an overlay at
     * screen x 0 gives 460 + 0 + 40 = 500.
     */
    public Point getPositionPointer(){
        Point pos = getPositionPointerPlusPosition();

        pos.x += mOverlayScreenLocation.x + (mPositionPointerPlusWidth/2);
        pos.y += mOverlayScreenLocation.y + (mPositionPointerPlusHeight/2);
        return pos;
    }

    // Called when the user wants to select a scroll area
    public synchronized void start(int x, int y, PositionListener listener){
        LogHelper.log( " start :" + x + " ," + y);
        mListener = listener;

        mPositionPointerHandlerDx = 0;
        mPositionPointerHandlerDy = 0;
        mPositionPointerPlusX = x;
        mPositionPointerPlusY = y;

        mIsPositionPointerStarted = true;
        final View view = this;
        // Size and screen location are only valid after layout, and the view was GONE until now,
        // so placement waits for the next global layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed after the first call; otherwise each later layout, including those
                // caused by dragging, would snap the marker back to the start point.
                ViewHelper.removeOnGlobalLayoutListener(view, this);

                onViewLoaded();
            }
        });
        setVisibility(View.VISIBLE);
        // In touch mode nothing else gives the overlay the focus onKeyDown needs for back.
        requestFocus();
    }


    /**
     * The marker keeps its last margins until the next start places it again.
     */
    public synchronized void end(){
        setVisibility(View.GONE);
        mListener = null;
        mIsPositionPointerStarted = false;
    }

    public synchronized boolean isStarted(){
        return mIsPositionPointerStarted;
    }

    /**
     * Takes a crosshair top-left in overlay coordinates, subtracts the drag offset and clamps the
     * crosshair inside the overlay: with height 1000 and an 80 px crosshair, top 950 becomes 920
     * and top -5 becomes 0. The hand then goes directly under the crosshair at the same left edge.
     */
    private void movePositionPointer(int x, int y){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPositionPointerPlus.getLayoutParams();

        int left =  x - mPositionPointerHandlerDx;
        int top = y - mPositionPointerHandlerDy;
        if (top < 0) top = 0;
        if (top + mPositionPointerPlusHeight >= getHeight())
            top = getHeight() - mPositionPointerPlusHeight;

        if (left < 0) left = 0;
        if (left + mPositionPointerPlusWidth >= getWidth())
            left = getWidth() - mPositionPointerPlusWidth;

        params.leftMargin = left;
        params.topMargin = top;
        updateViewLayout(mPositionPointerPlus, params);

        RelativeLayout.LayoutParams paramsH = (RelativeLayout.LayoutParams)mPositionPointerHand.getLayoutParams();
        paramsH.topMargin = top + mPositionPointerPlusHeight;
        paramsH.leftMargin = left;
        updateViewLayout(mPositionPointerHand, paramsH);
    }

    private void onViewLoaded() {
        LogHelper.log(TAG, "onViewLoaded");

        int [] overlayLocation = new int[2];
        getLocationOnScreen(overlayLocation);
        mOverlayScreenLocation.x = overlayLocation[0];
        mOverlayScreenLocation.y = overlayLocation[1];

        // Now that the overlay's screen offset is known, the stored screen point can be turned
        // into margins.
        setPositionPointer(mPositionPointerPlusX, mPositionPointerPlusY);
    }

     private void onViewUnloaded() {
          LogHelper.log(TAG, "onViewUnloaded");
     }

    /**
     * Hit-tests overlay-local coordinates against rectangles built from each child's margins and
     * current size; true if the hand or the crosshair contains the point.
     */
    private boolean isOnHandler(int x, int y){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPositionPointerHand.getLayoutParams();
        mPositionPointerRegion = new Region(new Rect(params.leftMargin, params.topMargin,
                                                    params.leftMargin+mPositionPointerHand.getWidth(),
                                                    params.topMargin+mPositionPointerHand.getHeight())
                                            );

        params = (RelativeLayout.LayoutParams)mPositionPointerPlus.getLayoutParams();
        mPositionPointerPlusRegion = new Region(new Rect(params.leftMargin, params.topMargin,
                params.leftMargin+mPositionPointerPlus.getWidth(),
                params.topMargin+mPositionPointerPlus.getHeight())
        );

        return mPositionPointerRegion.contains(x,y) || mPositionPointerPlusRegion.contains(x,y);
    }


    private Point getPositionPointerPosition(){
        Point pos = new Point();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPositionPointerHand.getLayoutParams();
        pos.x = params.leftMargin;
        pos.y = params.topMargin + mPositionPointerPlusHeight;

        return pos;
    }

    /**
     * Crosshair top-left margins as a new Point.
     */
    private Point getPositionPointerPlusPosition(){
        Point pos = new Point();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPositionPointerPlus.getLayoutParams();
        pos.x = params.leftMargin;
        pos.y = params.topMargin;

        return pos;
    }



    void onTouchDown(int x, int y){
        LogHelper.log(TAG,  "onTouchDown " + x + "x" + y);
        if (isOnHandler(x, y)){
            LogHelper.log(TAG,  "isOnHandler " + x + "x" + y);

            // Grip offset: a touch at x 130 on a crosshair at left 100 gives 30, so a later move
            // to x 230 puts its left edge at 200.
            mPositionPointerHandlerDx = Math.abs(Math.abs(x) - Math.abs(getPositionPointerPlusPosition().x) );
            mPositionPointerHandlerDy = Math.abs(Math.abs(y) - Math.abs(getPositionPointerPlusPosition().y));

            mIsPositionPointerMoving = true;
        }
    }

    void onTouchUp(int x, int y){
        // Ends a drag without reporting anything.
        if (mIsPositionPointerMoving){
           mIsPositionPointerMoving = false;
        }else {
            // Only a press that did not start a drag, released off the marker, confirms the pick;
            // the listener is called once and dropped before end hides the overlay.
            if (!isOnHandler(x, y)){
                if (mListener != null){
                    mListener.onPositionChanged(getPositionPointer());
                    mListener = null;
                }
                end();
            }
        }
    }

    void onMove(int x, int y){
        LogHelper.log(TAG,  "onMove " + x + "x" + y);
        // Moves outside a drag are ignored.
        if (mIsPositionPointerMoving){
            movePositionPointer(x, y);
        }

    }



    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        onViewUnloaded();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back during a selection reports onCancel but does not end the selection here; the event
        // still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsPositionPointerStarted) {
            if (mListener != null) {
                mListener.onCancel();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws a white cross whose arms run from a quarter to three quarters of each side: on an 80
     * px view the vertical line is at x 40 from y 20 to 60, with the stroke width from a dimension
     * resource.
     */
    private class PlusView extends View {
        public PlusView(Context context) {
            super(context);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ResHelper.getResDimension(mContext, R.dimen.scrollarea_plus_size));
            p.setColor(Color.WHITE);
            p.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawLine(getWidth() / 2, getHeight() / 4, getWidth() / 2, getHeight() * 3 / 4, p);
            canvas.drawLine(getWidth() / 4, getHeight() / 2, getWidth() * 3 / 4, getHeight() / 2, p);


        }
    }
}
