/*
 * A full-size overlay, hidden until start is called, that lets the user drag a marker to pick a
 * screen point. The marker is a drawn plus with a hand image directly beneath it. start remembers
 * the requested screen point and shows the overlay, then waits for the first global layout to
 * learn the overlay's screen offset before centring the plus on that point. Touching the plus or
 * hand starts a drag that moves both parts, kept within the overlay. A release that was not a drag
 * and lands outside the marker reports the plus centre, in screen coordinates, to
 * PositionListener.onPositionChanged and then calls end. The back key reports onCancel.
 */
package com.privenex.kineticscroll.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.kineticscroll.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;

/**
 * start, end and isStarted share the object lock, while touch handling reads and writes the drag
 * fields without it.
 */
public class AreaSelectorView extends RelativeLayout {

	public static String TAG = AreaSelectorView.class.getSimpleName();

	/**
	 * Draws a white plus covering the middle half of each axis. For example, in a 40-pixel view
	 * each line runs from 10 to 30 through 20.
	 */
	private class PlusView extends View {

		public PlusView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			float strokeWidth = ResHelper.getResDimension(mContext,
					R.dimen.scrollarea_plus_size);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(Color.WHITE);

			paint.setStrokeJoin(Paint.Join.ROUND);

			// vertical plus
			canvas.drawLine(getWidth() / 2, getHeight() / 4, getWidth() / 2,
					3 * getHeight() / 4, paint);
			// horizontal plus
			canvas.drawLine(getWidth() / 4, getHeight() / 2, 3 * getWidth() / 4,
					getHeight() / 2, paint);

		}
	}

	/**
	 * Taken from the pointer drawable's intrinsic width; the height below is set to the same
	 * value, so the plus is square.
	 */
	private int mPositionPointerPlusWidth;
	private int mPositionPointerPlusHeight;
	private ImageView mPositionPointerHand;
	private PlusView mPositionPointerPlus;
	protected Context mContext;
	/**
	 * Stays (0, 0) until onViewLoaded runs after layout, so before then screen coordinates are
	 * treated as overlay coordinates.
	 */
	private Point mOverlayScreenLocation;
	private boolean mIsVisible = false;
	private boolean mIsPositionPointerMoving = false;
	/**
	 * Offset from the touch-down point to the plus's top-left corner. It is subtracted while
	 * dragging so the marker keeps its grab point under the finger instead of jumping.
	 */
	private int mPositionPointerHandlerDx = 0;
	private int mPositionPointerHandlerDy = 0;
	/**
	 * Both regions are rebuilt from the current margins and sizes on every isOnHandler call.
	 */
	private Region mPositionPointerRegion = null;
	private Region mPositionPointerPlusRegion = null;
	protected PositionListener mListener = null;
	private boolean mIsPositionPointerStarted = false;
	/**
	 * The requested screen point, held here until layout makes the overlay's screen offset known.
	 */
	private int mPositionPointerPlusX;
	private int mPositionPointerPlusY;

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

	void initView() {
		setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		initPositionPointer();
		setFocusable(true);

		setFocusableInTouchMode(true);
		// Being clickable makes the view's own onTouchEvent consume ACTION_DOWN after the listener
		// below returns false, which is what keeps MOVE and UP events reaching the listener.
		setClickable(true);

		setVisibility(View.GONE);

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				final int action = ev.getAction();
				// View-relative coordinates, the same space as the child margins used for
				// placement and hit testing.
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					onTouchDown(x, y);
					break;
				case MotionEvent.ACTION_UP:
					onTouchUp(x, y);
					break;

				case MotionEvent.ACTION_MOVE:
					onMove(x, y);
					break;

				default:
					break;
				}
				return false;
			}
		});

		mOverlayScreenLocation = new Point();
	}

	void initPositionPointer() {
		// get the plus size
		Drawable plusDraw = ResHelper.getResDrawable(mContext,
				R.drawable.ic_area_pointer);
		mPositionPointerPlusWidth = plusDraw.getIntrinsicWidth();
		mPositionPointerPlusHeight = mPositionPointerPlusWidth;

		// create the plus
		mPositionPointerPlus = new PlusView(mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mPositionPointerPlusWidth,
				mPositionPointerPlusHeight);

		Drawable bg = ResHelper.getResDrawable(mContext,
				R.drawable.area_pointer_bg);
		ViewHelper.setBackgroundOnUi(mContext, mPositionPointerPlus, bg);
		addView(mPositionPointerPlus, params);

		// create the hand handler
		params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// getHeight and getWidth are 0 before layout, so the hand starts at margin 0 until
		// movePositionPointer places it.
		params.topMargin = mPositionPointerPlus.getHeight();
		params.leftMargin = mPositionPointerPlus.getWidth();

		mPositionPointerHand = new ImageView(mContext);
		ViewHelper.setBackgroundOnUi(mContext, mPositionPointerHand,
				ResHelper.getResDrawable(mContext, R.drawable.ic_area_pointer));
		addView(mPositionPointerHand, params);
	}

	/**
	 * Converts a screen point to the plus's top-left corner. For example, screen (500, 800),
	 * overlay at (0, 60) and plus size 48 give left 476 and top 716.
	 */
	public void setPositionPointer(int x, int y) {
		int left = x
				- (mPositionPointerPlusWidth / 2 + mOverlayScreenLocation.x);
		int top = y
				- (mPositionPointerPlusHeight / 2 + mOverlayScreenLocation.y);
		movePositionPointer(left, top);
	}

	/**
	 * The inverse of setPositionPointer: the plus centre in screen coordinates, so 476 + 0 + 24 =
	 * 500 and 716 + 60 + 24 = 800 when no clamping occurred.
	 */
	public Point getPositionPointer() {
		Point pos = getPositionPointerPlusPosition();
		pos.x += mOverlayScreenLocation.x + mPositionPointerPlusWidth / 2;
		pos.y += mOverlayScreenLocation.y + mPositionPointerPlusHeight / 2;
		return pos;
	}

	/**
	 * Resetting the drag offsets makes the first placement exact. The layout listener removes
	 * itself when it fires, so onViewLoaded runs once per start call.
	 */
	public synchronized void start(int x, int y,
			PositionListener positionListener) {
		LogHelper.log(" start :" + x + " ," + y);

		mListener = positionListener;
		mPositionPointerHandlerDx = 0;
		mPositionPointerHandlerDy = 0;
		mPositionPointerPlusX = x;
		mPositionPointerPlusY = y;

		mIsPositionPointerStarted = true;
		final AreaSelectorView view = this;
		this.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {

						ViewHelper.removeOnGlobalLayoutListener(view, this);
						onViewLoaded();
					}
				});

		this.setVisibility(View.VISIBLE);
		// In touch mode nothing else gives the overlay the focus onKeyDown needs for back.
		requestFocus();
	}

	/**
	 * Hides the overlay and drops the listener without calling either callback.
	 */
	public synchronized void end() {
		this.setVisibility(View.GONE);
		mListener = null;
		mIsPositionPointerStarted = false;

	}

	public synchronized boolean isStarted() {
		return mIsPositionPointerStarted;
	}

	/**
	 * Takes a proposed top-left corner in overlay coordinates and subtracts the drag offset. It
	 * clamps the result to 0 first, then to the overlay size minus the plus size. For example,
	 * with width 1080, plus size 48 and x 1070, x becomes 1032. The hand is then placed directly
	 * under the plus with the same left edge.
	 */
	private void movePositionPointer(int x, int y) {
		{

			RelativeLayout.LayoutParams params = null;
			// position the plus image view
			params = (LayoutParams) mPositionPointerPlus
					.getLayoutParams();

			if (x - mPositionPointerHandlerDx >= 0) {
				x = x - mPositionPointerHandlerDx;
			} else {
				x = 0;
			}

			if (y - mPositionPointerHandlerDy >= 0) {
				y = y - mPositionPointerHandlerDy;
			} else {
				y = 0;
			}

			if (y + mPositionPointerPlusHeight >= this.getHeight()) {
				y = this.getHeight() - mPositionPointerPlusHeight;
			}

			if (x + mPositionPointerPlusWidth >= this.getWidth()) {
				x = this.getWidth() - mPositionPointerPlusWidth;
			}

			params.leftMargin = x;
			params.topMargin = y;
			updateViewLayout(mPositionPointerPlus, params);
		}

		{
			RelativeLayout.LayoutParams params = null;
			// position the hand image view
			params = (LayoutParams) mPositionPointerHand
					.getLayoutParams();
			params.topMargin = y + mPositionPointerPlusHeight;
			params.leftMargin = x;
			updateViewLayout(mPositionPointerHand, params);
		}
	}

	/**
	 * getLocationOnScreen is only meaningful after layout, which is why start defers this call to
	 * the global-layout callback.
	 */
	private void onViewLoaded() {
		LogHelper.log(TAG, "onViewLoaded");

		int xy[] = new int[2];
		this.getLocationOnScreen(xy);
		// store the screen location of this overlay
		mOverlayScreenLocation.x = xy[0];
		mOverlayScreenLocation.y = xy[1];
		// move the pointer to the start position
		setPositionPointer(mPositionPointerPlusX, mPositionPointerPlusY);

	}

	private void onViewUnloaded() {
		LogHelper.log(TAG, "onViewUnloaded");
	}

	/**
	 * Hit test against the plus and hand rectangles, built from each part's margins and current
	 * size.
	 */
	private boolean isOnHandler(int x, int y) {

		LayoutParams params = (LayoutParams) mPositionPointerHand
				.getLayoutParams();

		mPositionPointerRegion = new Region(new Rect(params.leftMargin,
				params.topMargin, params.leftMargin
						+ mPositionPointerHand.getWidth(), params.topMargin
						+ mPositionPointerHand.getHeight()));

		params = (LayoutParams) mPositionPointerPlus.getLayoutParams();
		mPositionPointerPlusRegion = new Region(new Rect(params.leftMargin,
				params.topMargin, params.leftMargin
						+ mPositionPointerPlus.getWidth(), params.topMargin
						+ mPositionPointerPlus.getHeight()));

		if (mPositionPointerRegion.contains(x, y)) {
			return true;
		} else if (mPositionPointerPlusRegion.contains(x, y)) {
			return true;
		}
		return false;

	}

	private Point getPositionPointerPosition() {
		Point pos = new Point();
		LayoutParams params = (LayoutParams) mPositionPointerHand
				.getLayoutParams();
		pos.x = params.leftMargin;
		pos.y = params.topMargin + mPositionPointerPlusHeight;
		return pos;
	}

	private Point getPositionPointerPlusPosition() {
		Point pos = new Point();
		LayoutParams params = (LayoutParams) mPositionPointerPlus
				.getLayoutParams();
		pos.x = params.leftMargin;
		pos.y = params.topMargin;
		return pos;
	}

	/**
	 * For example, a touch at x 100 on a plus whose left edge is 80 gives Dx 20, so a later move
	 * to 150 puts the left edge at 130. A touch on the hand gives Dy larger than the plus height,
	 * because the hand sits below the plus.
	 */
	void onTouchDown(int x, int y) {
		LogHelper.log(TAG, "onTouchDown " + x + "x" + y);

		if (isOnHandler(x, y)) {
			LogHelper.log(TAG, "isOnHandler " + x + "x" + y);
			mPositionPointerHandlerDx = Math.abs(Math.abs(x)
					- Math.abs(getPositionPointerPlusPosition().x));
			mPositionPointerHandlerDy = Math.abs(Math.abs(y)
					- Math.abs(getPositionPointerPlusPosition().y));

			mIsPositionPointerMoving = true;
		}

	}

	/**
	 * A release that ends a drag only clears the flag. A release with no drag that lands on the
	 * marker does nothing, and one that lands outside it reports the position and ends the
	 * session.
	 */
	void onTouchUp(int x, int y) {
		if (mIsPositionPointerMoving) {
			mIsPositionPointerMoving = false;
		} else {
			if (!isOnHandler(x, y)) {
				if (mListener != null) {
					mListener.onPositionChanged(getPositionPointer());
					mListener = null;
				}
				this.end();
			}
		}
	}

	/**
	 * Moves are ignored unless the touch-down landed on the marker.
	 */
	void onMove(int x, int y) {
		LogHelper.log(TAG, "onMove " + x + "x" + y);
		if (mIsPositionPointerMoving) {
			movePositionPointer(x, y);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onViewUnloaded();
	}

	/**
	 * On back, only onCancel is called; end is not called here, and the key is still passed to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsPositionPointerStarted) {
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A class with empty default methods, so callers override only the callbacks they need.
	 * onPositionChanged receives screen coordinates.
	 */
	public static class PositionListener {
		public void onPositionChanged(Point position) {
		}

		public void onCancel() {
		}
	}

}
