/*
 * Full-screen, title-less activity that hosts AreaSelectorView and hands the chosen point back to
 * its caller. It reads a ResultReceiver and a starting screen point from intent extras, starts the
 * selector there, and on a pick or a back-key cancel sends RESULT_OK with the point or
 * RESULT_CANCELED with a null point, then finishes.
 */
package com.privenex.tafscroll.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Window;
import android.view.WindowManager;

import com.privenex.scrolllib.R;
import com.privenex.taflib.helpers.LogHelper;

public class ScrollAreaSelectorActivity extends Activity {
	public static String TAG = ScrollAreaSelectorActivity.class.getSimpleName();

	public static final String EXTRA_RECEIVER = "extraReceiver";
	public static String EXTRA_POSITION = "extraPosition";

	private Context mContext;
	ResultReceiver mReceiver;
	Handler mUiHandler;

	AreaSelectorView mAreaSelector;
	Point mPosition;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogHelper.log(TAG, "onCreate");
		// Window features must be requested before content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mContext = getApplicationContext();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area_selector);

		mUiHandler = new Handler();
		init();
	}

	void init(){
		// Start point used when the intent has no position extra.
		mPosition = new Point(0, 0);

		mAreaSelector = findViewById(R.id.area_selector);
		Intent intent = this.getIntent();
		if(intent != null) {
			if(intent.hasExtra(EXTRA_RECEIVER))
				mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
			if(intent.hasExtra(EXTRA_POSITION)) {
				mPosition = intent.getParcelableExtra(EXTRA_POSITION);
			}
		}

		mAreaSelector.start(mPosition.x, mPosition.y, new AreaSelectorView.PositionListener() {
			@Override
			public void onPositionChanged(Point pos) {
				sendResult(new Point(pos.x, pos.y));
			}

			@Override
			public void onCancel() {
				sendResult(null);
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogHelper.log(TAG, "onDestroy");
		super.onDestroy();

		// Hides the overlay and clears its listener so no callback reaches a destroyed activity.
		mAreaSelector.end();
	}

	/**
	 * A null pos means cancelled. The send is posted to the UI handler, and the activity finishes
	 * whether or not a receiver was given.
	 */
	public void sendResult(Point pos){
		
		if(mReceiver != null) {
			final Bundle bundle = new Bundle();

			bundle.putParcelable(EXTRA_POSITION, pos);

			int resultCode = pos != null  ? RESULT_OK : RESULT_CANCELED;

			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mReceiver.send(resultCode, bundle);
				}
			});	
		} else {
			LogHelper.logx(new Exception("mReceiver is null"));
		}

		finish();
	}





}
