/*
 * Runs the root-backed native scroll engine as a sticky Android service and drives its lifecycle:
 * start (root check, server setup, native eventor start, rooted process launch, connection),
 * activation, pause/resume and teardown. Intents reach onStartCommand; unload is handled at once,
 * and every other action is posted as a ProcessActionTask to a background HandlerThread, where
 * sActionMutex runs them one at a time through processAction. Each *Action method can report a
 * boolean through a ResultReceiver and calls updateState, which keeps the static
 * started/activated/paused flags consistent and notifies registered state listeners. Preference,
 * foreground-app and orientation changes push recomputed scroll settings to the native side.
 * Screen on/off and shakes drive pause/resume and shortcuts.
 */
package com.privenex.kineticscroll.server;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.MainActivity;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.jni.JniManager;
import com.privenex.kineticscroll.jni.JniProxy;
import com.privenex.kineticscroll.jni.jio.JniStdio;
import com.privenex.kineticscroll.logic.ShakeDetector;
import com.privenex.kineticscroll.logic.ShortcutManager;
import com.privenex.kineticscroll.perapp.PerAppManager;
import com.privenex.kineticscroll.perapp.PerAppSettingsActivity;
import com.privenex.kineticscroll.prefs.SettingsHelper;
import com.privenex.kineticscroll.pro.ProHelper;
import com.privenex.kineticscroll.ui.FragmentWrapperActivity;
import com.privenex.kineticscroll.utils.FeatureUtil;
import com.privenex.kineticscroll.utils.UiUtil;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.managers.RunningAppsWatcher;
import com.privenex.taflib.types.BreakException;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.tafshell.helpers.RootHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainServer extends Service {
	public static String TAG = MainServer.class.getSimpleName();

	public static String EXTRA_ARGS = "extraArgs";
	public static String ARG_FROM_NOTIFICATION = "argFromNotification";

	public static String ARG_DONT_UPDATE_NOTIFICATION = "argDontUpdateNotification";

	/**
	 * State codes passed to updateState and to listeners; updateState reads them in pairs
	 * (started/stopped, activated/deactivated, paused/resumed) to set the matching static flag.
	 */
	public static int STATE_ERROR = -1;
	public static int STATE_IDLE = 0;
	public static int STATE_STARTED = 2;
	public static int STATE_STOPPED = 3;
	public static int STATE_ACTIVATED = 4;
	public static int STATE_DEACTIVATED = 5;
	public static int STATE_PAUSED = 6;
	public static int STATE_RESUMED = 7;

	/**
	 * Intent actions that onStartCommand and processAction dispatch on.
	 */
	public static String ACTION_DEACTIVATE = "kineticscroll.action.deactivate";
	public static String ACTION_ACTIVATE = "kineticscroll.action.activate";
	public static String ACTION_SETTINGS = "kineticscroll.action.settings";

	public static String ACTION_START_FOREGROUND = "kineticscroll.action.startForeground";
	public static String ACTION_STOP_FOREGROUND = "kineticscroll.action.stopForeground";
	public static String ACTION_START = "kineticscroll.action.start";
	public static String ACTION_UNLOAD = "kineticscroll.action.unload";
	public static String ACTION_START_STICKY_ACTIVATION = "kineticscroll.action.startStickyActivation";
	public static String ACTION_STOP_STICKY_ACTIVATION = "kineticscroll.action.stopStickyActivation";
	public static String ACTION_RESTART_ACTIVATION = "kineticscroll.action.restartActivation";
	public static String ACTION_PAUSE = "kineticscroll.action.pause";
	public static String ACTION_RESUME = "kineticscroll.action.resume";

	/**
	 * DATA_RECEIVER is the extra that onStartCommand reads the ResultReceiver from; DATA_RESULT is
	 * the boolean key in every bundle that sendResult builds.
	 */
	public static String DATA_RECEIVER = "dataReceiver";
	public static String DATA_RESULT = "dataResult";
	public static String DATA_STATE = "dataState";

	/**
	 * Passed as the resultCode of ResultReceiver.send, so a caller can tell which action produced
	 * a result.
	 */
	public static int ACTION_CODE_STATE_CHANGED = 0;
	public static int ACTION_CODE_START = 1;
	public static int ACTION_CODE_UNLOAD = 1;
	public static int ACTION_CODE_ACTIVATE = 3;
	public static int ACTION_CODE_DEACTIVATE = 4;
	public static int ACTION_CODE_START_FOREGROUND = 5;
	public static int ACTION_CODE_STOP_FOREGROUND = 6;
	public static int ACTION_CODE_FORCE_ACTIVATE = 7;
	public static int ACTION_CODE_RESTART_ACTIVATION = 8;
	public static int ACTION_CODE_START_STICKY_ACTIVATION = 9;
	public static int ACTION_CODE_STOP_STICKY_ACTIVATION = 10;
	public static int ACTION_CODE_PAUSE = 11;
	public static int ACTION_CODE_RESUME = 12;

	/**
	 * These flags are static so the static accessors can answer without a binding (onBind returns
	 * null). isServiceRunning is set in init and cleared at the end of onDestroy.
	 */
	public static volatile boolean isServiceRunning = false;
	protected static AtomicBoolean sIsActivated = new AtomicBoolean(false);
	private static AtomicBoolean sIsStarted = new AtomicBoolean(false);
	private static AtomicBoolean sIsPaused = new AtomicBoolean(false);
	/**
	 * Serialises queued actions in ProcessActionTask with the native deactivation callback in
	 * JniControllerListener.
	 */
	private static Object sActionMutex = new Object();
	/**
	 * Created on first addStateListener, emptied and nulled in onDestroy, and swapped out for the
	 * duration of restartActivationAction.
	 */
	protected static WeakArrayList<ServerManager.ServerStateListener>
			sServerStateListeners;

	JniControllerListener mJniControllerListener;
	private ShakeDetector mMotionDetector;
	private ShortcutManager mShortcutsManager;

	RunningAppsListener mRunningAppsListener;
	protected Context mContext;
	Intent mIntent;
	private NativeServerHelper.ServerProcess mServerProcess;
	private PerAppManager mPerappManager;

	/**
	 * mShuttingDown is set by unloadAction and onDestroy; once it is true, processAction drops
	 * every action.
	 */
	boolean mIsForegroundEnabled;
	boolean mShuttingDown;
	private Object mShutdownMutex;
	/**
	 * Holds the action in flight so the next task can log it.
	 */
	private String mDebugCurrentAction;
  protected int mState;
	/**
	 * Last known screen angle; onConfigurationChanged compares against it to detect a real
	 * rotation.
	 */
	protected int mCurrentOrientationAngle;

	/**
	 * mAsyncHandler runs actions on mThread. mUiHandler is bound to the looper of the thread that
	 * ran init, which is the main thread when called from onCreate.
	 */
	protected volatile HandlerThread mThread;
	protected volatile Handler mAsyncHandler;
	protected volatile Handler mUiHandler;
	protected PrefsListener mPrefsListener;



	/**
	 * Registered only at the end of a successful start() and unregistered in stop(), so screen
	 * events are handled only while the server is up.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Screen off stops shake detection and pauses scrolling through ServerManager, but
			// only when activated and not already paused.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (mMotionDetector != null)
					mMotionDetector.stop();

				if (isActivated() && !isPaused()) {
					ServerManager.pause(mContext);
				}

			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Screen on does nothing unless started. Otherwise it resets shortcuts, reapplies
				// the shake on/off prefs, and resumes a pause that screen-off may have caused.
				if (!isStartedAction())
					return;


        mShortcutsManager.reset();
				toggleShake();

				if (ServerManager.isPaused()) {
					ServerManager.resume(mContext);
				}
			}

		}
	};

  /**
   * Forwards each detected shake to the shortcut manager via onShake.
   */
  ShakeDetector.MotionListener mMotionListener = new ShakeDetector.MotionListener() {
		@Override
		public void onMotionDetected(float force) {
			LogHelper.log(TAG, "onMotionDetected " + force);
			onShake();
		}
	};



	@Override
	public void onCreate() {
		super.onCreate();
		LogHelper.log(TAG, "onCreate");

		// Must be set before init(), which passes it to every helper it creates.
		mContext = getApplicationContext();

		init();

		mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);
		// Both listeners are created here but only registered with their sources in start().
		mRunningAppsListener = new RunningAppsListener(this);
		mJniControllerListener = new JniControllerListener();

	}


	/**
	 * Sets up the worker thread, the prefs listener and the helpers that start() and stop() use
	 * later. onCreate calls it once, before any intent can arrive.
	 */
	private void init() {
		MainServer.isServiceRunning = true;
    mShutdownMutex = new Object();

    loadDefaults();

		// getLooper() waits until the started thread has a looper, so the handler is bound before
		// any action is posted.
		mThread = new HandlerThread("");
		mThread.start();
		mAsyncHandler = new Handler(mThread.getLooper());
		mUiHandler = new Handler();

		mPrefsListener = new PrefsListener(this);
		App.getSettingsHelper().addPrefsListener(mPrefsListener);

		mServerProcess = new NativeServerHelper.ServerProcess(mContext);
		mPerappManager = new PerAppManager(mContext);
		mShortcutsManager = new ShortcutManager(mContext);
    // The detector exists only on devices with an accelerometer, which is why every later use
    // checks it for null.
    if (FeatureUtil.hasAccelerometerSensor(mContext)) {
			mMotionDetector = new ShakeDetector(mContext);
			mMotionDetector.addListener(mMotionListener);
		}

	}
	
	void loadDefaults(){
    mIsForegroundEnabled = false;
		mShuttingDown = false;
		mDebugCurrentAction = "";
	}

	@Override
	public void onDestroy() {
		LogHelper.log(TAG, "onDestroy");
		super.onDestroy();

		// Any ProcessActionTask that still runs after this point returns from processAction
		// without acting.
		mShuttingDown = true;

		// Mirrors start(): the watcher is only used, and so only released, when it doesn't need
		// accessibility.
		if(!FeatureUtil.appsWatcherNeedsAccessibility())
			RunningAppsWatcher.i().release();

		if (sIsActivated.get()) {
			deactivate();
		}

		if (sIsStarted.get()) {
			stop();
		}
		// The flags are forced off directly rather than through updateState, so STATE_STOPPED is
		// broadcast separately on the next line.
		sIsActivated.set(false);
		sIsStarted.set(false);

		notifyServerStateListeners(STATE_STOPPED);


		stopThreads();

		// Cleared only after the STOPPED notification, so listeners still receive it.
		if (sServerStateListeners != null) {
			sServerStateListeners.clear();
			sServerStateListeners = null;
		}

		MainServer.isServiceRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is controlled only through start intents.
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		Bundle extras = null;
		ResultReceiver receiver = null;

		// A null intent means the system restarted this sticky service. Start is replayed only if
		// the saved flag says the server was started. For example, if the process was killed while
		// running, the flag is true and ACTION_START is queued; start() sets the flag again on
		// success.
		if (intent == null) {
			LogHelper.log(TAG, "onStartCommand   intent is null");

			if (!App.getFlags().getServerStarted())
				return START_STICKY;

			App.getFlags().setServerStarted(false);
			action = MainServer.ACTION_START;

		} else {
			LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());

			// The last received intent is kept in mIntent.
			mIntent = intent;
			action = intent.getAction();
			receiver = intent.getParcelableExtra(DATA_RECEIVER);
			extras = intent.getExtras();
		}
		try {
			// A null action is logged through the catch below; the service still returns
			// START_STICKY.
			if (action == null)
				throw new Exception("Action is null");
			else if (action.equals(MainServer.ACTION_UNLOAD)) {
				unloadAction();
			} else {
				mAsyncHandler.post(new ProcessActionTask(this, action, extras, receiver));
			}

		} catch (Exception e) {
			LogHelper.logx(e);
		}

		return START_STICKY;
	}

	/**
	 * The receiver must be non-null; every caller checks it first.
	 */
	protected void sendResult(ResultReceiver receiver, int code, boolean result) {
		Bundle dataBundle = new Bundle();
		dataBundle.putBoolean(DATA_RESULT, result);
		receiver.send(code, dataBundle);
	}

	public static boolean isActivatedAction() {
		return sIsActivated.get();
	}

	public static boolean isStartedAction() {
		return sIsStarted.get();
	}

	public static boolean isIsPausedAction() {
		return sIsPaused.get();
	}

	/**
	 * If the server is already started, the BreakException counts as success. Any other failure
	 * reports false and then calls stop(), which undoes whatever part of start() had run. The
	 * result is sent before that stop(). For example, a denied root request throws, the receiver
	 * gets false, and stop() cleans up.
	 */
	public boolean startAction(ResultReceiver receiver) {
		boolean result = false;
		try {
			if (isStartedAction()) {
				throw new BreakException("Server already started");
			}
			start();

			LogHelper.log("end  startAction");
			result = true;
			updateState(STATE_STARTED);
		} catch (BreakException b) {
			LogHelper.logx(b);
			result = true;
		} catch (Exception e) {
			LogHelper.logx(e);
			result = false;
		} finally {
			if (receiver != null) {
				sendResult(receiver, ACTION_CODE_START, result);
			}
			if (!result) {
				stop();
			}
		}
		return result;
	}

	/**
	 * The steps depend on their order: the eventor is started before the rooted process runs, and
	 * PREPARE_EVENTOR then connects to that process. Any throw leaves a partial setup that
	 * startAction's stop() unwinds.
	 */
	private void start() throws Exception {
		if (!RootHelper.getRootAccess()) {
			MsgHelper.toastSlow(mContext, getString(R.string.msg_error_rootAccessDenied));
			throw new Exception("Root access denied");
		}

		if (!NativeServerHelper.setupServer(mContext))
			throw new Exception("Failed to setup server");

		// Clears sticky activation from any earlier run; only startStickyActivation sets it again.
		App.getFlags().setGlobalActivation(false);

		if (App.getSettingsHelper().getPersistentNotification())
			toggleForeground(true);

		RunningAppsManager.i().addListener(mRunningAppsListener);
		RunningAppsManager.i().start();

		if (!FeatureUtil.appsWatcherNeedsAccessibility()) {
			RunningAppsWatcher.i().setWatcherRefreshDelay(2000L);
			RunningAppsWatcher.i().start();
		}

		JniManager.i().addControllerListener(mJniControllerListener);

		JniStdio.i().start();
		// Static prefs are pushed before START_EVENTOR so the eventor starts with them.
		App.getJniProxy().setEventorStaticPrefs();

		// setup the eventor
		boolean eventorReady = App.getJniProxy().sendEventorAction(JniProxy.EventorAction.START_EVENTOR);
		if (!eventorReady)
			throw new Exception("Native controller failed to process start action");

		boolean rootedServerReady = mServerProcess.exec();
		if (!rootedServerReady)
			throw new Exception("Failed to run the native server");

		// connect to the root server
		boolean connected = App.getJniProxy().sendEventorAction(JniProxy.EventorAction.PREPARE_EVENTOR);
		// On a failed connection the already started eventor is stopped before failing.
		if (!connected) {
			App.getJniProxy().sendEventorAction(JniProxy.EventorAction.STOP_EVENTOR);
			throw new Exception("Failed to connect to   native server");
		}

		if (mMotionDetector != null) {
			// The preference is a percentage turned into a fraction, for example 75 becomes 0.75f;
			// onPrefChanged uses the same conversion.
			float sensitivity = App.getSettingsHelper().getShakeSensitivity() / 100.0f;
			mMotionDetector.setSensitivity(sensitivity);
			toggleShake();
		}

		mShortcutsManager.setup(mAsyncHandler);

		registerReceiver();
		// Reached only when every step succeeded; onStartCommand reads this flag after a sticky
		// restart.
		App.getFlags().setServerStarted(true);
	}

	/**
	 * Drops sticky activation first, which clears the global activation flag, then tears down and
	 * broadcasts STOPPED.
	 */
	public void stopAction() {
		LogHelper.log("start stopAction ");
		try {
			if (isActivated()) {
				stopStickyActivation(null);
			}

			stop();
			updateState(STATE_STOPPED);
		} catch (Exception e) {
			LogHelper.logx(e);
		}
		
		
		LogHelper.log("end stopAction ");
	}

	/**
	 * Also runs after a partial start, so each step runs whether or not its counterpart ran.
	 * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
	 * and the empty catch absorbs it.
	 */
	private void stop() {
		if(mMotionDetector != null)
			mMotionDetector.stop();

		mShortcutsManager.release();

		App.getJniProxy().sendEventorAction(JniProxy.EventorAction.STOP_EVENTOR);
		JniStdio.i().stop();
		mServerProcess.stop();
		RunningAppsManager.i().removeListener(mRunningAppsListener);
		if(!FeatureUtil.appsWatcherNeedsAccessibility())
			RunningAppsWatcher.i().stop();
		RunningAppsManager.i().stop();
		JniManager.i().removeControllerListener(mJniControllerListener);

		NativeServerHelper.unsetupServer(mContext);
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}

		toggleForeground(false);
		App.getFlags().reset();
	}

	public void unloadAction() {
		// Held under mShutdownMutex, the same lock processAction takes to read the flag.
		synchronized (mShutdownMutex) {
			mShuttingDown = true;	
			stopSelf();
		}
	}

	/**
	 * Requires a started server and resumes a pause first. "Already activated" counts as success,
	 * so a paused and activated server resumes and then returns true. On failure it disables
	 * native scrolling and shows a toast. mShortcutsManager.resume() runs after the finally block
	 * on every path.
	 */
	public boolean activateAction(ResultReceiver receiver) {
		LogHelper.doLog("activateAction");
		boolean result = false;
		try {
			if (!isStartedAction()) {
				throw new Exception("Server not started");
			}
			if (isPaused()) {
				resumeAction(null);
			}

			if (isActivated()) {
				throw new BreakException("Already activated");
			}
			activate();

			App.getFlags().setServerActivated(true);
			result = true;
			updateState(STATE_ACTIVATED);
		} catch (BreakException b) {
			LogHelper.logx(b);
			result = true;
		} catch (Exception e) {
			result = false;
			LogHelper.logx(e);
			deactivate();
			MsgHelper.toastSlow(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
		} finally {
			if (receiver != null) {
				sendResult(receiver, ACTION_CODE_ACTIVATE, result);
			}
		}

		mShortcutsManager.resume();

		return result;
	}

	/**
	 * Dynamic prefs are sent before ENABLE_SCROLL so scrolling starts with current settings; a
	 * failed enable also sends DISABLE_SCROLL.
	 */
	private void activate() throws Exception {
		updateEventorDynamicPrefs();

		boolean ret = App.getJniProxy().sendEventorAction(JniProxy.EventorAction.ENABLE_SCROLL);
		if (!ret) {
			// just in case make sure we deactivate
			App.getJniProxy().sendEventorAction(JniProxy.EventorAction.DISABLE_SCROLL);
			throw new Exception("Failed to activate native eventor");
		}
	}

	/**
	 * Does nothing and reports true when not activated. While activated, it swaps in an empty
	 * listener list so the intermediate deactivated/activated states aren't broadcast, then
	 * restores the original list.
	 */
	public boolean restartActivationAction(ResultReceiver receiver) {
		boolean result = false;

		try {
			if (isActivated()) {
				WeakArrayList<ServerManager.ServerStateListener> listeners = sServerStateListeners;
				sServerStateListeners = new WeakArrayList<>();

				deactivateAction(null);
				activateAction(null);

				sServerStateListeners = listeners;
			}
			result = true;

		} catch (Exception e) {
			LogHelper.logx(e);
		} finally {
			if (receiver != null) {
				sendResult(receiver, ACTION_CODE_RESTART_ACTIVATION, result);
			}
		}

		return result;
	}

	/**
	 * Does not check the started state. It reports true unless deactivate or updateState throws.
	 */
	public void deactivateAction(ResultReceiver receiver) {
		LogHelper.log(TAG, "deactivateAction");

		boolean result = false;

		try {
			deactivate();

			App.getFlags().setServerActivated(false);
			LogHelper.log("end deactivateAction ");
			result = true;
			updateState(STATE_DEACTIVATED);
		} catch (Exception e) {
			LogHelper.logx(e);
		} finally {
			if (receiver != null) {
				sendResult(receiver, ACTION_CODE_DEACTIVATE, result);
			}
		}

		mShortcutsManager.resume();
		

	}

	/**
	 * DISABLE_SCROLL is sent only when the native side reports it is activated.
	 */
	private void deactivate() {
		boolean ret = App.getJniProxy().sendEventorAction(JniProxy.EventorAction.IS_ACTIVATED);
		if (ret)
			App.getJniProxy().sendEventorAction(JniProxy.EventorAction.DISABLE_SCROLL);
	}

	/**
	 * PAUSE reaches the native side only when activated, yet the state still becomes PAUSED. For
	 * example, pausing an inactive started server sets sIsPaused with no native call. A repeated
	 * pause counts as success.
	 */
	public boolean pauseAction(ResultReceiver receiver) {
		boolean result = false;

		try {
			if (isPaused()) {
				throw new BreakException("Already paused");
			}

			if (isActivated()) {
				LogHelper.log("calling JniProxy.EventorAction.PAUSE");
				App.getJniProxy().sendEventorAction(JniProxy.EventorAction.PAUSE);
			}

			result = true;
			updateState(STATE_PAUSED);
		} catch (BreakException b) {
			LogHelper.logx(b);
			result = true;
		} catch (Exception e) {
			LogHelper.logx(e);
			result = false;
		} finally {
			if (receiver != null) {
				sendResult(receiver, ACTION_CODE_PAUSE, result);
			}
		}
		return result;
	}

	/**
	 * Unlike pause, a resume when not paused reports failure. RESUME is sent whatever the
	 * activation state.
	 */
	public boolean resumeAction(ResultReceiver receiver) {
		boolean result = false;

		try {
			if (!isPaused()) {
				throw new Exception("Not paused");
			}

			App.getJniProxy().sendEventorAction(JniProxy.EventorAction.RESUME);

			result = true;
			updateState(STATE_RESUMED);
		} catch (Exception e) {
			LogHelper.logx(e);
			result = false;
		} finally {
			if (receiver != null) {
				sendResult(receiver, ACTION_CODE_RESUME, result);
			}
		}
		return result;
	}

	/**
	 * The global activation flag is set before activating and rolled back if activation fails.
	 */
	public void startStickyActivation(ResultReceiver receiver) {
		boolean result = false;
		try {
			App.getFlags().setGlobalActivation(true);
			result = activateAction(null);
			if (!result)
				App.getFlags().setGlobalActivation(false);

		} catch (Exception e) {
			LogHelper.logx(e);
		} finally {
			if (receiver != null) {
				sendResult(receiver, ACTION_CODE_START_STICKY_ACTIVATION, result);
			}
		}
	}

	public void stopStickyActivation(ResultReceiver receiver) {
		// Always reports true; failures inside deactivateAction are logged there and not passed
		// back up.
		boolean result = true;
		try {
			deactivateAction(null);
			App.getFlags().setGlobalActivation(false);

		} catch (Exception e) {
			LogHelper.logx(e);
		} finally {
			if (receiver != null) {
				sendResult(receiver, ACTION_CODE_STOP_STICKY_ACTIVATION, result);
			}
		}
	}

	public void showSettingsAction() {
		try {
			Intent intent;

			// Opens the per-app settings screen when a per-app context is active, otherwise the
			// general settings fragment.
			if (mPerappManager.isAppContext()) {
				intent = new Intent(mContext, PerAppSettingsActivity.class);
				intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, mPerappManager.getApp().getPackage());

			} else {
				intent = new Intent(this, FragmentWrapperActivity.class);
				intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
			}

			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);

		} catch (Exception e) {
			LogHelper.logx(e);
		}

	}

	public static void addStateListener(ServerManager.ServerStateListener l) {
		if (sServerStateListeners == null)
			sServerStateListeners = new WeakArrayList<>();

		// addUnique prevents one listener from being registered twice.
		sServerStateListeners.addUnique(l);
	}

	public static void removeStateListener(ServerManager.ServerStateListener l) {
		if (sServerStateListeners != null)
			sServerStateListeners.remove(l);
	}

	private static void notifyServerStateListeners(int state) {
		if (sServerStateListeners != null) {
			// Each listener is called inside its own try, so one that throws doesn't stop the
			// others.
			for (ServerManager.ServerStateListener l : sServerStateListeners) {
				try {
					l.onStateChanged(state);
				} catch (Exception e) {
					LogHelper.logx(e);
				}
			}
		}
	}

	/**
	 * Only logs here; JniControllerListener calls this hook.
	 */
	protected void onVolkeysPressed(){
		LogHelper.log(TAG, "onVolkeysPressed");		
	}
	
	protected void onRunningAppChanged(String packageName){
		LogHelper.log(TAG, "onRunningAppChanged " + packageName);		

		try {
			
			// Settings are pushed again only when the server is started, the per-app manager
			// reports a change, and scrolling was active both before and after it.
			if (sIsStarted.get()) {
				boolean wasActive = isActivated();
				boolean changed = mPerappManager.onRunningAppChanged(packageName);
				if (changed && wasActive && isActivated()) {
						updateEventorDynamicPrefs();
						App.getJniProxy().applyEventorDynamicPrefs();
				}
				
			}
		} catch (Exception e) {
			LogHelper.logx(e);
		}

	}

	protected void onShake() {
    mShortcutsManager.onShake();
  }

	/**
	 * The detector runs only if shake activation or shake deactivation is enabled, and is stopped
	 * otherwise.
	 */
	private void toggleShake(){
    if(mMotionDetector == null)
      return;

		boolean shakeActivation = App.getSettingsHelper().getShakeActivation();
		boolean shakeDeactivation = App.getSettingsHelper().getShakeDeactivation();

		if(shakeActivation || shakeDeactivation){
			if(!mMotionDetector.isRunning()){
				mMotionDetector.start();
			}
		}else{
			if(mMotionDetector.isRunning()){
				mMotionDetector.stop();
			}
		}
	}
	protected void onPrefChanged(String key){
		LogHelper.log(TAG, " key : " + key);		


    // Shake prefs take effect whenever the server is started, even if it is not activated.
    if(isStartedAction() && mMotionDetector != null){
      if (key.equals(SettingsHelper.KEY_PREF_SHAKE_SENSITIVITY)) {
        float sensitivity = App.getSettingsHelper().getShakeSensitivity() / 100.0f;
        mMotionDetector.setSensitivity(sensitivity);
      }

      if (key.equals(SettingsHelper.KEY_PREF_SHAKE_ACTIVATION) ||
              key.equals(SettingsHelper.KEY_PREF_SHAKE_DEACTIVATION) ) {
        toggleShake();
      }

    }

		// Scroll settings are pushed only while activated and only for keys listed here; other
		// keys stop at the return.
		if (!isActivated() || !(
			key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY) ||
			 key.equals(SettingsHelper.KEY_PREF_INVERT_DIRECTION) ||
			 key.equals(SettingsHelper.KEY_PREF_SPEED_MODE) ||
			key.equals(SettingsHelper.KEY_PREF_SCROLL_ORIENTATION) ||
			key.equals(SettingsHelper.KEY_PREF_SCROLL_SPEED) ||
			key.equals(SettingsHelper.KEY_PREF_PAGING_MODE) ||
			key.equals(SettingsHelper.KEY_PREF_SCROLL_TYPE) ||
			key.equals(SettingsHelper.KEY_PREF_INFINITE_PAGING) ||
			key.equals(SettingsHelper.KEY_PREF_LEAPING_FINGER_COUNT) ||
			key.equals(SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT) ||
			key.equals(SettingsHelper.KEY_PREF_SCROLL_START_POS)
			))
			return;
		
		updateEventorDynamicPrefs();
		App.getJniProxy().applyEventorDynamicPrefs();

	}

	/**
	 * Sends the dynamic prefs again without checking the started or activated state.
	 */
	public void onOrientationChanged(){
		updateEventorDynamicPrefs();
		App.getJniProxy().applyEventorDynamicPrefs();
	}


	@Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
		int angle = DisplayHelper.getScreenOrientationAngle(mContext);
		
		// Only a real rotation acts here. For example, going from 0 to 90 pushes prefs, while a
		// non-rotation configuration change at 90 does not.
		if(angle != mCurrentOrientationAngle){
			mCurrentOrientationAngle = angle;
			onOrientationChanged();
		}	
  }
  
	private void stopThreads() {
		// Pending tasks are dropped before the looper quits, so no queued action runs during
		// teardown.
		mUiHandler.removeCallbacksAndMessages(null);
		mAsyncHandler.removeCallbacksAndMessages(null);

		mThread.getLooper().quit();
	}

	/**
	 * Screen on/off broadcasts are delivered only to receivers registered at runtime, hence this
	 * registration in start().
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Per-app values override the global ones for speed, delay, orientation, paging, scroll type,
	 * speed mode and infinite paging; finger counts always come from the global settings.
	 */
	private void updateEventorDynamicPrefs() {
		LogHelper.log(TAG, " updateEventorDynamicPrefs : ");

		int scrollSpeed;
		// in milliseconds
		int pagingDelayMs;
		String scrollOrientation;
		String pagingMode;
		String scrollType;
		String speedMode;
		boolean infinitePaging;

		if (mPerappManager.isAppContext()) {
				scrollSpeed = mPerappManager.getApp().getScrollSpeed();
				// The delay setting is multiplied by 1000 to give pagingDelayMs, for example 2
				// becomes 2000.
				pagingDelayMs = mPerappManager.getApp().getPagingDelay() * 1000;
				scrollOrientation = mPerappManager.getApp().getScrollOrientation();
				pagingMode = mPerappManager.getApp().getPagingMode();
				scrollType = mPerappManager.getApp().getScrollType();
				speedMode = mPerappManager.getApp().getSpeedMode();
				infinitePaging = mPerappManager.getApp().getInfinitePaging();

		} else {		

				scrollSpeed = App.getSettingsHelper().getScrollSpeed();
				pagingDelayMs = App.getSettingsHelper().getPagingDelay() * 1000;
				scrollOrientation = App.getSettingsHelper().getScrollOrientation();
				pagingMode = App.getSettingsHelper().getPagingMode();
				scrollType = App.getSettingsHelper().getScrollType();
				speedMode = App.getSettingsHelper().getSpeedMode();
				infinitePaging = App.getSettingsHelper().getInfinitePaging();

		}

		int scrollFingerCount = App.getSettingsHelper().getScrollFingerCount();
		int leapingFingerCount = App.getSettingsHelper().getLeapingFingerCount();

		App.getJniProxy().setEventorDynamicPrefs(scrollSpeed, scrollOrientation,
						scrollType, pagingMode, pagingDelayMs, infinitePaging);


		// All three modes are disabled first so that at most leaping plus one of static or kinetic
		// ends up enabled.
		App.getJniProxy().toggleScrollMode("leaping",	false, 0);
		App.getJniProxy().toggleScrollMode("kinetic",	false, 0);
		App.getJniProxy().toggleScrollMode("static",	false, 0);

		App.getJniProxy().toggleScrollMode("leaping",
						leapingFingerCount > 0, leapingFingerCount);
		
		// For example, speed mode "constant" with 2 scroll fingers and 0 leaping fingers enables
		// static with 2 fingers and leaves kinetic and leaping off.
		if (speedMode.equals("constant")) {
			App.getJniProxy().toggleScrollMode("static", scrollFingerCount > 0,
							scrollFingerCount);
		} else {
			App.getJniProxy().toggleScrollMode("kinetic", scrollFingerCount > 0,
							scrollFingerCount);
		}

	}

	protected void toggleForeground(boolean enable) {
		if (enable) {
			startForeground(ServerNotification.NOTIFICATION_ID, buildNotification());
			mIsForegroundEnabled = true;

		} else {
			// Also cancels every server notification, so none remain once foreground mode ends.
			stopForeground(true);
			ServerNotification.cancelAll(mContext);
			mIsForegroundEnabled = false;
		}
	}

	protected void updateNotification() {
		// Refreshes only when started and the persistent notification preference is on.
		if (isStartedAction()
				&& App.getSettingsHelper().getPersistentNotification())
			ServerNotification.updateNotification(mContext, buildNotification());
	}

  protected Context getContext(){
    return mContext;
  }
  
	protected Notification buildNotification() {
		int resId;
		// Before Lollipop the launcher icon is used; later versions use a dedicated notification
		// icon.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			resId = R.mipmap.ic_launcher;
		} else {
			resId = R.drawable.ic_notif_app_icon;
		}

		return ServerNotification.buildNotification(mContext, resId,
						ProHelper.getAppTitle(mContext), MainActivity.class, 
						MainServer.class, Notification.PRIORITY_MIN,
						ContextCompat.getColor(mContext, R.color.lightTheme_accent));
	}

	/**
	 * Throws when not activated; the toast is shown only when asked for.
	 */
	public void checkServerIsActivated(boolean showMessage) throws Exception {
		if (!sIsActivated.get()) {
			if (showMessage)
				MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
			throw new Exception("Server is not activated");
		}
	}

	public void checkServerStart() throws Exception {
		if (!sIsStarted.get()) {
			MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_serverIsNotStarted));
			throw new Exception("Server is not started");
		}
	}


  /**
   * Returns false when shutting down or when the action is unknown. Activation-related actions
   * also refresh the notification while started, unless the extras carry
   * ARG_DONT_UPDATE_NOTIFICATION. An action sent from the notification closes the notification bar
   * first.
   */
  protected boolean processAction(String action, Bundle extra, ResultReceiver receiver){

    boolean ret = false;

    synchronized (mShutdownMutex) {
      if (mShuttingDown) {
        LogHelper.log(TAG, "shutting down... ignoring action");
        return false;
      }
    }


    boolean triggeredByNotification = (extra != null
            && extra.containsKey(ARG_FROM_NOTIFICATION));


    boolean updateNotificationState = false;

    if(triggeredByNotification)
      UiUtil.closeNotificationBar(mContext);

    if (action.equals(ACTION_PAUSE)) {
      pauseAction(receiver);
      ret = true;
    } else if (action.equals(ACTION_RESUME)) {
      resumeAction(receiver);
      ret = true;
    }else if(action.equals((ACTION_START_STICKY_ACTIVATION))){
      startStickyActivation(receiver);
      updateNotificationState = true;
      ret = true;

    } else if(action.equals((ACTION_STOP_STICKY_ACTIVATION))){
      stopStickyActivation(receiver);
      updateNotificationState = true;
      ret = true;

    } else if(action.equals(ACTION_SETTINGS)){
      showSettingsAction();
      ret = true;

    } else if(action.equals(ACTION_START)){
      startAction(receiver);
      ret = true;

    } else if(action.equals(ACTION_RESTART_ACTIVATION)){
      restartActivationAction(receiver);
      updateNotificationState = true;
      ret = true;

    }  else if(action.equals(ACTION_START_FOREGROUND)){
      toggleForeground(true);
      ret = true;

    }  else if(action.equals(ACTION_STOP_FOREGROUND)){
      toggleForeground(false);
      ret = true;

    } else if (action.equals(ACTION_ACTIVATE)) {
      activateAction(receiver);
      updateNotificationState = true;
      ret = true;
    } else if (action.equals(ACTION_DEACTIVATE)) {
      deactivateAction(receiver);
      updateNotificationState = true;
      ret = true;
    }else if (action.equals(ACTION_UNLOAD)) {
      unloadAction();
      ret = true;
    }

    if (isStartedAction()) {
      if(updateNotificationState){
        if(extra == null || !extra.containsKey(ARG_DONT_UPDATE_NOTIFICATION) )
          updateNotification();
      }

    }

    return ret;
  }


  /**
   * Keeps the flags consistent: deactivating clears paused, and stopping clears both paused and
   * activated. For example, STATE_STOPPED leaves all three false. Listeners are notified on the
   * calling thread, which is usually the worker thread.
   */
  private synchronized void updateState(int state){
    mState = state;

    if (mState == STATE_PAUSED || mState == STATE_RESUMED) {
      sIsPaused.set( (mState == STATE_PAUSED) );

    }// Activation or deactivation
    else if (mState == STATE_ACTIVATED || mState == STATE_DEACTIVATED) {
      sIsActivated.set( (mState == STATE_ACTIVATED) );

      if (!sIsActivated.get()) {
        sIsPaused.set(false);
      }

    } else if (mState == STATE_STARTED || mState == STATE_STOPPED) {
      sIsStarted.set( (mState == STATE_STOPPED ? false : true) );

      if (!sIsStarted.get()) {
        sIsPaused.set(false);
        sIsActivated.set(false);
      }
    }

    App.getFlags().setServerStarted(sIsStarted.get());
    notifyServerStateListeners(mState);

  }

  public boolean isActivated() {
    return sIsActivated.get();
  }
  public boolean isPaused() {
    return sIsPaused.get();
  }

  // -------------------------------------------------------------------------------
  // Inner classes & interfaces
  // -------------------------------------------------------------------------------

  protected static class ProcessActionTask implements Runnable{
    /**
     * Holds the service through a WeakReference, so a queued task does not keep a destroyed
     * service reachable.
     */
    WeakReference<MainServer> outerPtr;
    String action;
    ResultReceiver receiver;
    Bundle extras;



    public ProcessActionTask(MainServer o, String _action, Bundle _extras, ResultReceiver _receiver ) {
      outerPtr = new WeakReference<MainServer>(o);
      action = _action;
      receiver = _receiver;
      extras = _extras;
    }

    @Override
    public void run() {
      MainServer outer = outerPtr.get();
      if (outer != null) {

        LogHelper.log("Latest action : " + outer.mDebugCurrentAction);
        // Only one action runs at a time, and the native deactivation callback cannot run in the
        // middle of it.
        synchronized (sActionMutex) {
          LogHelper.log("after sActionMutex");

          outer.mDebugCurrentAction = action;
          outer.processAction(action, extras, receiver);
          outer.mDebugCurrentAction = "";
        }

      }
    }


  }


	private static class PrefsListener extends BasePrefsHelper.PrefsListener {
		/**
		 * Holds the service through a WeakReference and forwards a change only while the service
		 * can still be reached.
		 */
		WeakReference<MainServer> outerPtr;

		public PrefsListener(MainServer o) {
			outerPtr = new WeakReference<MainServer>(o);
		}

		public void onPrefChanged(String key) {
			MainServer outer = outerPtr.get();
			if (outer != null) {
				outer.onPrefChanged(key);
			}
		}
	}

	private static class RunningAppsListener implements RunningAppsManager.RunningAppsListener {
		/**
		 * Holds the service through a WeakReference, so the running-apps manager does not keep a
		 * destroyed service reachable.
		 */
		WeakReference<MainServer> outerPtr;

		public RunningAppsListener(MainServer o) {
			outerPtr = new WeakReference<MainServer>(o);
		}

		public void onRunningAppChanged(String packageName) {
			MainServer outer = outerPtr.get();
			if (outer != null) {
				outer.onRunningAppChanged(packageName);
			}
		}
	}

	private class JniControllerListener extends JniManager.ControllerListener {

		public void onEventorStateChanged(JniManager.EventorState state) {
			LogHelper.log(TAG, "onEventorStateChanged : " + state);
			// A native DEACTIVATED event while active and not paused is handled as a sticky stop,
			// which clears global activation; the lock keeps it from interleaving with a queued
			// action.
			if (state == JniManager.EventorState.DEACTIVATED) {

				synchronized (sActionMutex) {

					if (!isPaused() && isActivated())
						stopStickyActivation(null);

				}
			}
		}

    /**
     * Forwards the native volume-key event to the service hook.
     */
    public void onVolkeysPressed(){
      MainServer.this.onVolkeysPressed();

    }

	}

}
