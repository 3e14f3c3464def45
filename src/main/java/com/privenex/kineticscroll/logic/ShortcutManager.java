/*
 * Reacts to a shake by toggling the server's global scroll activation. onShake checks that it is
 * enabled and that the server is started, then disables itself. It then either starts activation
 * (shake activation enabled and server not activated) or stops it (shake deactivation enabled and
 * server activated), vibrating and showing a short toast on success. Because onShake calls
 * pause(), further shakes are ignored until resume(), reset(), setup() or release() re-enables it.
 */
package com.privenex.kineticscroll.logic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.server.Server;
import com.privenex.kineticscroll.utils.FeedbackUtil;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;

public class ShortcutManager {
	public static String TAG = ShortcutManager.class.getSimpleName();
	private Context mContext;
	private boolean mRunning;
	private Handler mUiHandler;
	private Server mServer;

	public ShortcutManager(Context parent, Server server) {
		mContext = parent;
		mUiHandler = new Handler(Looper.getMainLooper());
		mServer = server;
		reset();
	}


	public void reset() {
		mRunning = true;
		// Passing null removes every pending callback and message on the main-thread handler.
		mUiHandler.removeCallbacksAndMessages(null);
	}

	public synchronized void pause() {
		mRunning = false;
	}

	public synchronized void resume() {
		mRunning = true;
	}

	public void setup(Handler handler) {
		reset();
	}

	public void release() {
		reset();
	}


	/**
	 * Synchronized so two overlapping shakes cannot both pass the mRunning check before one of
	 * them pauses.
	 */
	public synchronized void onShake() {

		LogHelper.log(TAG, "onShake running = " + mRunning);

		if (!mRunning) return;
		if (!mServer.isStarted()) return;

		// The manager pauses even when neither branch below acts, so one shake always consumes the
		// enabled state.
		pause();


		LogHelper.log(TAG, "getShakeActivation " + mServer.settings().getShakeActivation());

		// The else-if means a single shake either activates or deactivates, never both.
		if (mServer.settings().getShakeActivation() && !mServer.isActivated()) {
			// start activation
			LogHelper.log(TAG, "startStickyActivationAsync");

			FeedbackUtil.vibrate(mContext);
			// The toast is shown only when the server reports the action succeeded; the vibration
			// happens regardless.
			if (mServer.startGlobalActivationAction(null)) {
				MsgHelper.toastFast(mContext, R.string.msg_info_scrollActivated);
			}
		} else if (mServer.settings().getShakeDeactivation() && mServer.isActivated()) {

			LogHelper.log(TAG, "stopStickyActivation");
			FeedbackUtil.vibrate(mContext);
			if (mServer.stopGlobalActivationAction(null)) {
				MsgHelper.toastFast(mContext, R.string.msg_info_scrollDeactivated);
			}
		}


	}
}
