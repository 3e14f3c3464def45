/*
 * Turns accelerometer readings into shake notifications. Once start() registers the detector with
 * the sensor service, each reading flows through onSensorChanged, processEvent and checkMotion.
 * checkMotion compares the magnitude of the acceleration vector with the magnitude of the previous
 * reading. When the change reaches the force threshold and the throttle window has passed, every
 * registered MotionListener gets onMotionDetected with that change. setSensitivity and
 * setThrottleTime can change the threshold and throttle time at any moment; start() resets the
 * motion state so each run begins from a fresh baseline, and stop() unregisters.
 */
package com.privenex.kineticscroll.logic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.List;

public class ShakeDetector implements SensorEventListener {
	public static String TAG = ShakeDetector.class.getSimpleName();

	/**
	 * Smoothing factor for lowPass: each call moves the output a quarter of the way from its old
	 * value toward the input.
	 */
	static final float ALPHA = 0.25f;

	private static long SAMPLE_SIZE = 7;

	Context mContext;
	private SensorManager mSensorManager;
	private Sensor mAccelSensor;

	private WeakArrayList mMotionListeners;

	private List mSamples;
	private boolean mIsStarted;
	private long mThrottleMs;
	private long mLastShakeTime;


	float[] mGravValues;
	float[] mAccelValues;
	/**
	 * Magnitude of the previous reading; zero means there is no baseline yet, so checkMotion only
	 * records the current value.
	 */
	float mLastAccel;
	long mEventCount;
	float mForceThreshold;
	static float DEFAULT_FORCE_THRESHOLD = 3.0f;
	static long DEFAULT_THROTTLE_MS = 1000;

	static float MIN_SHAKE_FORCE = 3.0f;
	/**
	 * processEvent counts each reading first and drops it while the count is below this, so the
	 * first two readings after start() are ignored and the third is the first one checked.
	 */
	static float MIN_EVENT_COUNT = 3;


	public interface MotionListener {
		public void onMotionDetected(float force);
	}


	public ShakeDetector(Context context) {
		// Holding the application context keeps the detector from keeping a shorter-lived context
		// such as an Activity alive.
		mContext = context.getApplicationContext();
		mSamples = new ArrayList();

		mIsStarted = false;
		mSensorManager =
		    (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on devices without an accelerometer; isSupported reports
		// exactly that.
		mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mMotionListeners = new WeakArrayList();

		mForceThreshold = DEFAULT_FORCE_THRESHOLD;
		mThrottleMs = DEFAULT_THROTTLE_MS;

	}

	public void setSensitivity(float value) {
		// linear map: a higher sensitivity gives a lower force threshold
		LogHelper.log(TAG, "sensitivity : " + value);
		// Example: value 0.9 gives 100 * 0.1 * 0.4 = 4.0, and value 0.95 gives 2.0; value 1 gives
		// 0, so any change at all passes the delta >= threshold test.
		mForceThreshold = (100 * (1 - value)) * 0.4f;
		LogHelper.log(TAG, "mForceThreshold : " + mForceThreshold);

	}

	public boolean isSupported() {
		return (mAccelSensor != null);
	}

	public synchronized void start() {
		if (!mIsStarted) {
			try {
				// Without a sensor, the thrown exception is only logged and mIsStarted stays
				// false, so isRunning() reflects the failure.
				if (isSupported() == false)
					throw new Exception("Accelerometer is not supported");

				// Resetting before registering clears the baseline, event count and throttle
				// clock, so a restart does not compare against a reading from the previous run.
				resetParams();
				mSamples.clear();


				mSensorManager.registerListener(this, mAccelSensor, SensorManager.SENSOR_DELAY_UI);

				mIsStarted = true;

			} catch (Exception e) {
				LogHelper.logx(e);
			}
		}
	}

	public synchronized void stop() {
		if (!mIsStarted) return;
		// The flag is cleared before unregistering, so a later start() registers again even if
		// unregistering throws.
		mIsStarted = false;
		try {
			// Remove the sensor listener.
			mSensorManager.unregisterListener(this);
		} catch (Exception e) {
			LogHelper.logx(e);
		}
	}

	public synchronized boolean isRunning() {
		return mIsStarted;
	}

	public void setThrottleTime(long time) {
		mThrottleMs = time;
	}

	protected void resetParams() {
		mLastAccel = 0;
		mEventCount = 0;
		mGravValues = new float[3];
		mAccelValues = new float[3];
		mLastShakeTime = 0;
	}

	protected float[] lowPass(float[] input, float[] output) {
		// With no output buffer the input is returned unchanged, so the first call can seed the
		// filter.
		if (output == null) return input;
		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	protected void processEvent(SensorEvent e) {
		mEventCount++;

		if (mEventCount < MIN_EVENT_COUNT) return;

		// The values are copied so the stored reading does not change along with the event's
		// array.
		mAccelValues = e.values.clone();

		checkMotion();
	}

	protected void checkMotion() {
		// Example: a resting reading (0, 0, 9.81) gives 9.81; a next reading (0, 3, 9.81) gives
		// about 10.26, a delta of 0.45, below the default threshold of 3.
		float xyz = (float) Math.sqrt(mAccelValues[0] * mAccelValues[0]
		    + mAccelValues[1] * mAccelValues[1] + mAccelValues[2] * mAccelValues[2]);


		if (mLastAccel != 0) {
			float delta = Math.abs(xyz - mLastAccel);
			// The throttle clock starts at the first comparison, so even the first shake is
			// reported only after more than mThrottleMs has passed since then.
			if (mLastShakeTime == 0) {
				mLastShakeTime = System.currentTimeMillis();
			}
			Long delay = System.currentTimeMillis() - mLastShakeTime;

			// Both the force and the time test must pass; a strong shake inside the window is
			// dropped, and it does not restart the window.
			if (delta >= mForceThreshold) {
				if (delay > mThrottleMs) {
					mLastShakeTime = System.currentTimeMillis();
					notifyMotionListeners(delta);
				}
			}
		}
		// The baseline is updated on every reading, even a suppressed one, so each delta is
		// measured against the immediately preceding sample.
		mLastAccel = xyz;
	}

	public void addListener(MotionListener l) {
		mMotionListeners.addUnique(l);
	}

	public void removeListener(MotionListener l) {
		mMotionListeners.remove(l);
	}

	public void notifyMotionListeners(float force) {
		// Listeners are called one after another on the thread that delivered the sensor event,
		// before onSensorChanged returns.
		for (MotionListener listener : (Iterable<MotionListener>) mMotionListeners) {
			listener.onMotionDetected(force);
		}
	}


	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		processEvent(event);

	}

}
