/*
 * Runs the scrolling engine as a foreground Android service whose behaviour is driven by intent
 * actions. onStartCommand turns each intent into a ProcessActionTask on a single background
 * HandlerThread, and processAction dispatches the action string to a synchronized action method,
 * which replies through the caller's ResultReceiver with an ACTION_CODE_* result code and a
 * boolean. Those methods rely on an order: startAction creates and starts an Eventor,
 * activateAction configures and activates it, and pause, resume and the scroll commands work on
 * that activated Eventor. The action methods record state through updateState, which mirrors it
 * into the in-memory Flags and into the SavedFlags that recoverAction reads when the system
 * restarts the service with a null intent. Settings changes, rotation and foreground-app changes
 * feed back into the Eventor through updateEventorDynamicPrefs and the two listener classes.
 */
package com.privenex.kineticscroll.server;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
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
import com.privenex.kineticscroll.eventor.NativeEventor;
import com.privenex.kineticscroll.perapp.PerAppManager;
import com.privenex.kineticscroll.perapp.PerAppSettingsActivity;
import com.privenex.kineticscroll.prefs.SettingsHelper;
import com.privenex.kineticscroll.ui.FragmentWrapperActivity;
import com.privenex.kineticscroll.utils.FeatureUtil;
import com.privenex.kineticscroll.utils.PermissionManager;
import com.privenex.kineticscroll.utils.UiUtil;
import com.privenex.kineticscroll.widget.Widget;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.BreakException;
import com.privenex.taflib.types.Size;
import com.privenex.tafscroll.eventor.AccessibilityEventor;
import com.privenex.tafscroll.eventor.Eventor;
import com.privenex.tafshell.helpers.RootHelper;

import java.lang.ref.WeakReference;

/**
 * The live instance is reachable through i(); it is set in onCreate and cleared in onDestroy. As
 * the PrefsListener registered in init, it receives onPrefChanged for every settings key but
 * reacts only while activated.
 */
public class Server extends Service implements BasePrefsHelperMultiProcess.PrefsListener {

    public static String TAG = Server.class.getSimpleName();

    public static String EXTRA_ARGS = "extraArgs";
    /**
     * processAction only tests whether this key is present in the extras, never its value; its
     * presence closes the notification bar before the action runs.
     */
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";
    /**
     * onStartCommand reads the caller's ResultReceiver from the intent under this key; without it
     * the action still runs but no reply is sent.
     */
    public static String KEY_RECEIVER = "dataReceiver";
    /**
     * sendResult stores the boolean outcome under KEY_RESULT and an int error code under
     * KEY_ERROR, which is 0 when the three-argument overload is used.
     */
    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE = "dataState";
    public static String KEY_ERROR = "keyError";

    /**
     * State codes passed to updateState, which handles them in pairs: STARTED/STOPPED,
     * ACTIVATED/DEACTIVATED, PAUSED/RESUMED, SCROLL_STARTED/SCROLL_STOPPED and the two
     * GLOBAL_ACTIVATION codes; any other code only sets mState and notifies the accessibility
     * service.
     */
    public static int STATE_ERROR = -1;
    public static int STATE_IDLE = 0;
    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;
    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;
    public static int STATE_PAUSED = 6;
    public static int STATE_RESUMED = 7;
    public static int STATE_SCROLL_STARTED = 8;
    public static int STATE_SCROLL_STOPPED = 9;
    public static int STATE_GLOBAL_ACTIVATION_STARTED = 10;
    public static int STATE_GLOBAL_ACTIVATION_STOPPED= 11;


    /**
     * Intent action strings matched with equals in processAction; ACTION_STOP is routed to
     * unloadAction, the same handler as ACTION_UNLOAD, not to stopAction.
     */
    public static String ACTION_DEACTIVATE = "kineticscroll.action.deactivate";
    public static String ACTION_ACTIVATE = "kineticscroll.action.activate";
    public static String ACTION_SETTINGS = "kineticscroll.action.settings";
    public static String ACTION_START_FOREGROUND = "kineticscroll.action.startForeground";
    public static String ACTION_STOP_FOREGROUND = "kineticscroll.action.stopForeground";
    public static String ACTION_START = "kineticscroll.action.start";
    public static String ACTION_UNLOAD = "kineticscroll.action.unload";
    public static String ACTION_STOP = "kineticscroll.action.stop";
    public static String ACTION_START_STICKY_ACTIVATION = "kineticscroll.action.startGlobalActivation";
    public static String ACTION_STOP_STICKY_ACTIVATION = "kineticscroll.action.stopGlobalActivation";
    public static String ACTION_RESTART_ACTIVATION = "kineticscroll.action.restartActivation";
    public static String ACTION_PAUSE = "kineticscroll.action.pause";
    public static String ACTION_RESUME = "kineticscroll.action.resume";
    public static String ACTION_IS_STARTED = "kineticscroll.action.isStarted";
    public static String ACTION_IS_ACTIVATED = "kineticscroll.action.isActivated";
    public static String ACTION_IS_PAUSED = "kineticscroll.action.isPaused";
    public static String ACTION_FORCE_ACTIVATE = "kineticscroll.action.forceActivate";
    public static String ACTION_PAUSE_SCROLL = "kineticscroll.action.pauseScroll";
    public static String ACTION_SCROLL_UP = "kineticscroll.action.scrollUp";
    public static String ACTION_SCROLL_DOWN = "kineticscroll.action.scrollDown";
    public static String ACTION_SCROLL_RIGHT = "kineticscroll.action.scrollRight";
    public static String ACTION_SCROLL_LEFT = "kineticscroll.action.scrollLeft";
    /**
     * The string values of the four scroll-to constants end in scrollToEnd plus a direction rather
     * than matching the constant names, so an outside sender must use these exact strings.
     */
    public static String ACTION_SCROLLTO_TOP = "kineticscroll.action.scrollToEndUp";
    public static String ACTION_SCROLLTO_BOTTOM = "kineticscroll.action.scrollToEndDown";
    public static String ACTION_SCROLLTO_RIGHTMOST = "kineticscroll.action.scrollToEndRight";
    public static String ACTION_SCROLLTO_LEFTMOST = "kineticscroll.action.scrollToEndLeft";

    public static String ACTION_RECOVER = "kineticscroll.action.recover";
    public static String ACTION_SHOW_WIDGET = "kineticscroll.action.showWidget";
    public static String ACTION_HIDE_WIDGET = "kineticscroll.action.hideWidget";

    public static String ACTION_SET_LISTENER = "kineticscroll.action.setListener";

    /**
     * Passed as the resultCode argument of ResultReceiver.send, so a receiver tells replies apart
     * by these numbers.
     */
    public static int ACTION_CODE_STATE_CHANGED = 0;
    public static int ACTION_CODE_START = 1;
    public static int ACTION_CODE_UNLOAD = 2;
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
    public static int ACTION_CODE_IS_STARTED = 13;
    public static int ACTION_CODE_IS_ACTIVATED = 14;
    public static int ACTION_CODE_IS_PAUSED = 15;
    public static int ACTION_CODE_STOP = 16;
    public static int ACTION_CODE_SET_LISTENER = 17;
    public static int ACTION_CODE_PAUSE_SCROLL = 18;
    public static int ACTION_CODE_SCROLL_UP = 19;
    public static int ACTION_CODE_SCROLL_DOWN = 20;
    public static int ACTION_CODE_SCROLL_RIGHT = 21;
    public static int ACTION_CODE_SCROLL_LEFT = 22;
    public static int ACTION_CODE_SCROLLTO_TOP = 23;
    public static int ACTION_CODE_SCROLLTO_BOTTOM = 24;
    public static int ACTION_CODE_SCROLLTO_RIGHTMOST = 25;
    public static int ACTION_CODE_SCROLLTO_LEFTMOST = 26;
    public static int ACTION_CODE_RECOVER = 27;
    public static int ACTION_CODE_SHOW_WIDGET = 28;
    public static int ACTION_CODE_HIDE_WIDGET = 29;


    /**
     * Guarded by the Server.class monitor in i(), ready(), onCreate and onDestroy; null before
     * onCreate and after onDestroy.
     */
    private static Server sInstance = null;
    /**
     * Last rotation angle seen; onConfigurationChanged compares against it so a configuration
     * change without rotation does not re-apply the Eventor settings.
     */
    protected int mCurrentOrientationAngle;
    /**
     * Created once in init and reused: start() adds it to each new Eventor and stop() removes it
     * before stopping that Eventor.
     */
    Eventor.Listener mEventorListener;
    /**
     * Replaced by a new instance on every start() and null until the first one, so code that
     * reaches it earlier throws.
     */
    private Eventor mEventor;
    private PerAppManager mPerappManager;
    /**
     * Holds the action string while ProcessActionTask runs it and is set back to the empty string
     * afterwards.
     */
    private String mDebugCurrentAction;
    /**
     * Last code passed to updateState; the booleans derived from it live in mFlags.
     */
    protected int mState;
    /**
     * In-memory state read by isStarted, isActivated, isPaused, isResumed and the binder; stop()
     * clears it with reset().
     */
    private Flags mFlags;
    /**
     * Counterpart of mFlags obtained from the context; recoverAction reads it after a null-intent
     * restart, and onDestroy and unloadAction reset it so a later recovery unloads instead of
     * restarting.
     */
    private SavedFlags mSavedFlags;
    protected Context mContext;
    private SettingsHelper mSettings;
    boolean mIsForegroundEnabled;
    /**
     * Last non-null intent handed to onStartCommand; a null-intent restart leaves it unchanged.
     */
    Intent mIntent;

    /**
     * Registered with RunningAppsManager in start() and removed in stop().
     */
    RunningAppsListener mRunningAppsListener;

    /**
     * Volatile because the thread and handler are created and cleared in onCreate and onDestroy
     * but read from onStartCommand; actions posted to mAsyncHandler run one at a time on this
     * thread.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;


    /**
     * Returns the current instance, or null when the service is not yet created or already
     * destroyed, so callers must check ready() or the result.
     */
    public static Server i() {
        synchronized (Server.class) {
            return sInstance;
        }
    }

    public static boolean ready() {
        synchronized (Server.class) {
            return sInstance != null;
        }
    }


    /**
     * Re-applies the current settings to the Eventor; updateEventorDynamicPrefs dereferences
     * mEventor, so this needs a prior start().
     */
    public void updatePrefs() {
        updateEventorDynamicPrefs();
    }


    /**
     * The empty notification is posted before super.onCreate and init, so the service is in the
     * foreground before any setup runs; the full notification replaces it once the background task
     * below finishes.
     */
    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");

        mContext = getApplicationContext();

        Notification notification = buildEmptyNotification();
        startForeground(NotificationUtil.NOTIFICATION_ID, notification);

        super.onCreate();

        // Published before init() so Server.i() already returns this instance while the rest of
        // setup and the first queued actions run.
        synchronized (Server.class) {
            sInstance = this;
        }

        // init() must come before the post below because it is what creates mAsyncHandler.
        init();

        // Apply the locale and refresh the notification off the main thread
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread; the configured language is applied before the
                // notification is rebuilt, so the rebuild happens after the locale change.
                AppHelper.setLocale(mContext, App.settings().getLanguage());
                Notification notification = buildNotification();
                NotificationUtil.updateNotification(mContext, notification);

            }
        });

    }

    /**
     * Sets up shared state in a fixed order: defaults, fresh Flags, the SavedFlags left by any
     * previous run, the settings listener, then the background thread, and only after that the
     * per-app manager, the orientation baseline and both listeners.
     */
    private void init() {
        loadDefaults();

        mFlags = new Flags();
        mSavedFlags = SavedFlags.i(mContext);

        mSettings = App.settings();
        // From here on onPrefChanged can arrive; onDestroy removes the listener again.
        mSettings.addPrefsListener(this);
        startBackgroundThread();
        mPerappManager = new PerAppManager(mContext, this);
        mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);
        mRunningAppsListener = new RunningAppsListener(this);

        mEventorListener = new EventorListener();

        NotificationUtil.cancelAll(mContext);
    }

    public PerAppManager getPerAppManager() {
        return mPerappManager;
    }

    /**
     * Chooses the input backend once per start: NativeEventor only when the root setting is on and
     * RootHelper reports a rooted device; with the setting off, or on without root, it falls back
     * to AccessibilityEventor on MainAccessibilityService126.i().
     */
    protected Eventor createEventor() {
        Eventor eventor = null;
        if (mSettings.getUseRoot() && RootHelper.isRooted()) {
            eventor = new NativeEventor(mContext);
        } else {
            eventor = new AccessibilityEventor(mContext, MainAccessibilityService126.i());
        }
        return eventor;
    }

    void loadDefaults() {
        mIsForegroundEnabled = false;
        mDebugCurrentAction = "";
    }

    /**
     * Stops the engine if it is still started, resets SavedFlags so a later null-intent restart
     * takes the unload branch of recoverAction, unregisters the settings listener, quits the
     * background thread and clears the static instance.
     */
    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");

        super.onDestroy();

        if (mFlags.isStarted()) {
            stopAction(null);
        }
        mSavedFlags.reset();
        mSettings.removePrefsListener(this);

        stopBackgroundThread();

        synchronized (Server.class) {
            sInstance = null;
        }
    }


    /**
     * Runs on the main thread and only queues work: each intent becomes a ProcessActionTask posted
     * to mAsyncHandler, so actions execute one at a time in arrival order and this method returns
     * at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = null;
        String action;
        ResultReceiver receiver = null;


        // From Android P on, every command re-posts the full foreground notification over the one
        // created in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Notification notification = buildNotification();
            startForeground(NotificationUtil.NOTIFICATION_ID, notification);
        }

        // A null intent comes from the system restarting the sticky service; it becomes
        // ACTION_RECOVER with no extras and no receiver, so recovery sends no reply.
        if (intent == null) {
            LogHelper.log(TAG, "onStartCommand   intent is null");
            // Restarted by the system with a null intent: recover the previous state.
            action = ACTION_RECOVER;
        } else {
            LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());
            mIntent = intent;
            action = intent.getAction();
            receiver = intent.getParcelableExtra(KEY_RECEIVER);
            extras = intent.getExtras();
        }

        try {

            // A null action string is logged through the catch below and nothing is queued; if
            // mAsyncHandler is null the post throws and is logged the same way.
            if (action != null) {
                mAsyncHandler.post(new ProcessActionTask(this, action, extras, receiver));

            } else {
                throw new Exception("Action is null");
            }

        } catch (Exception e) {
            LogHelper.logx(e);

        }

        // START_STICKY: if killed it will start with null intent.
        return START_STICKY;
    }


    public SettingsHelper settings() {
        return mSettings;
    }


    public Flags flags() {
        return mFlags;
    }

    /**
     * Rebuilds the notification only while started, so nothing is refreshed after a stop.
     */
    public void updateNotification() {
        if (isStarted()) {
            Notification notification = buildNotification();
            NotificationUtil.updateNotification(mContext, notification);
        }
    }

    /**
     * Reports error code 0 alongside the boolean.
     */
    protected void sendResult(ResultReceiver receiver, int key, boolean hasResult) {
        sendResult(receiver, key, hasResult, 0);
    }

    /**
     * The receiver must be non-null; each caller in this class checks it first. The result code is
     * the ACTION_CODE_* value and the Bundle carries KEY_RESULT and KEY_ERROR.
     */
    protected void sendResult(ResultReceiver receiver, int key, boolean hasResult, int error) {

        Bundle result = new Bundle();
        result.putBoolean(KEY_RESULT, hasResult);
        result.putInt(KEY_ERROR, error);

        receiver.send(key, result);


    }

    /**
     * Query actions only read mFlags and report it; they change no state, and the boolean is also
     * returned to in-process callers.
     */
    public boolean isActivatedAction(ResultReceiver receiver) {
        boolean hasResult = isActivated();
        if(receiver!=null) {
            sendResult(receiver, ACTION_CODE_IS_ACTIVATED, hasResult);
        }
        return hasResult;
    }


    public boolean isStartedAction(ResultReceiver receiver) {
        boolean hasResult = isStarted();
        if(receiver!=null) {
            sendResult(receiver, ACTION_CODE_IS_STARTED, hasResult);
        }
        return hasResult;
    }

    public boolean isPausedAction(ResultReceiver receiver) {
        boolean hasResult = isPaused();
        if(receiver!=null) {
            sendResult(receiver, ACTION_CODE_IS_PAUSED, hasResult);
        }
        return hasResult;
    }


    /**
     * Shows the widget only while activated; otherwise the thrown Exception makes the reply false.
     * Throughout the action methods a BreakException marks a deliberate early exit and is reported
     * as success, while any other exception is reported as failure.
     */
    public synchronized boolean showWidgetAction(ResultReceiver receiver) {
        boolean hasResult = false;
        try {
            if (!isActivated()) {
                throw new Exception("Server not started");
            }


            if (!Widget.i().isShowing()) {
                Widget.i().show();
            }
            hasResult = true;

        } catch (BreakException e) {
            hasResult = true;
            LogHelper.logx(e);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if(receiver!=null) {
                sendResult(receiver, ACTION_CODE_SHOW_WIDGET, hasResult);
            }
        }

        return hasResult;
    }


    /**
     * Hides the widget whenever it is showing; without root it also deactivates the server,
     * passing null so only this method's own reply reaches the receiver. Neither step requires the
     * server to be activated.
     */
    public synchronized boolean hideWidgetAction(ResultReceiver receiver) {
        boolean hasResult = false;
        try {
             if (Widget.i().isShowing()) {
                Widget.i().hide();
            }

            if (!RootHelper.isRooted()) {
                // if we no root deactivate first.
                deactivateAction(null);
            }

            hasResult = true;
        } catch (BreakException e) {
            hasResult = true;
            LogHelper.logx(e);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if(receiver!=null) {
                sendResult(receiver, ACTION_CODE_HIDE_WIDGET, hasResult);
            }
        }
        return hasResult;
    }

    /**
     * Acts only when not started; a started server is left alone and reported as recovered. If the
     * saved flags show a previous start and start conditions still hold, the server is restarted
     * and global activation restored if it was on; otherwise unloadAction resets the saved flags
     * and stops the service.
     */
    public synchronized boolean recoverAction(ResultReceiver receiver){
        boolean hasResult=false;
        LogHelper.log(TAG, "recoverAction ");

        try{
            if(!isStarted()){
                // if the server was started before and was not unloaded cleanly
                // then restart it, else unload the previous state
                // (for example when the start conditions are no longer met).

                if(mSavedFlags.serverStarted() && FeatureUtil.hasStartConditions()){
                    // The saved global flag is still valid after this call: start() clears only
                    // the in-memory global flag and updateState(STATE_STARTED) writes only the
                    // saved started flag.
                    startAction(null);
                    LogHelper.log(TAG, "mSavedFlags.globalActivation() " + mSavedFlags.globalActivation());
                    if(mSavedFlags.globalActivation()){
                        startGlobalActivationAction(null);
                    }
                } else {
                    unloadAction(null);
                }
            }
            hasResult=true;
        } catch(BreakException e){
            hasResult=true;
            LogHelper.logx(e);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if(receiver!=null) sendResult(receiver, ACTION_CODE_RECOVER, hasResult);
        }

        return hasResult;
    }


    /**
     * Starting an already-started server stops it first, so each start builds a fresh Eventor.
     * Unmet start conditions throw BreakException: the reply is true, nothing is started, and
     * stop() is not called.
     */
    public synchronized boolean startAction(ResultReceiver receiver) {

        boolean hasResult = false;
        LogHelper.log(TAG, "startAction");

        try {

            if (isStarted()) {
                stopAction(null);
            }

            if (!FeatureUtil.hasStartConditions()) {
                throw new BreakException("Server start conditions not satisfied");
            }

            start();
            hasResult = true;
            updateState(STATE_STARTED);

        } catch (BreakException e) {
            hasResult = true;
            LogHelper.logx(e);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {

            if (receiver != null)
                sendResult(receiver, ACTION_CODE_START, hasResult);

            // On any other failure stop() undoes whatever start() managed to set up, for example
            // an Eventor whose start() returned false; it runs after the reply is sent.
            if (!hasResult) {
                stop();
            }
        }
        LogHelper.log(TAG, "startAction end");


        return hasResult;
    }

    /**
     * Creates and wires a new Eventor, clears the in-memory global flag, subscribes to
     * foreground-app changes and starts that tracking before starting the Eventor. The saved
     * started flag is set only if Eventor.start() succeeds; a false return throws, which
     * startAction turns into a failed reply followed by stop().
     */
    private void start() throws Exception {
        mEventor = createEventor();

        mEventor.addListener(mEventorListener);
        mFlags.setGlobalActivation(false);

        RunningAppsManager.i().addListener(mRunningAppsListener);
        RunningAppsManager.i().start();
        RunningAppsManager.i().reset();

        if (!mEventor.start()) {
            throw new Exception("Failed to start eventor");
        }

        mSavedFlags.setServerStarted(true);

    }

    /**
     * Tears down in reverse order of start: global or plain activation is undone first, then
     * stop() releases the Eventor and trackers, then STATE_STOPPED is recorded. On a server that
     * is not started it still runs stop() and reports true.
     */
    public synchronized boolean stopAction(ResultReceiver receiver) {
        LogHelper.log("start stopAction ");
        boolean hasResult = false;

        // with global activation on, stop it; otherwise just deactivate
        try {

            if (isGlobalActivation()) {
                stopGlobalActivationAction(null);
            } else
            if (isActivated()) {
                deactivateAction(null);
            }

            stop();

            updateState(STATE_STOPPED);
            hasResult = true;

        } catch (BreakException e) {
            hasResult = true;
            LogHelper.logx(e);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {

            if (receiver != null) sendResult(receiver, ACTION_CODE_STOP, hasResult);
        }

        LogHelper.log("end stopAction ");

        return hasResult;
    }

    /**
     * Tolerates a null mEventor, as when startAction fails before the first Eventor exists. The
     * saved started flag and mFlags are reset here, before stopAction records STATE_STOPPED.
     */
    private void stop() {
        LogHelper.log(TAG, "stop ");

        if (mEventor != null) {
            mEventor.removeListener(mEventorListener);
            mEventor.stop();
        }


        mPerappManager.release();

        RunningAppsManager.i().removeListener(mRunningAppsListener);
        RunningAppsManager.i().stop();

        mSavedFlags.setServerStarted(false);
        mFlags.reset();
    }

    /**
     * When not started this unloads and stops the service without replying, since unloadAction
     * gets null; a started server answers with true.
     */
    public void setListenerAction( ResultReceiver receiver) {
        if(!isStarted()){
            unloadAction(null);
        } else {
            if(receiver!=null) sendResult(receiver, ACTION_CODE_SET_LISTENER, true);
        }
    }

    /**
     * Deactivates, then stops, passing the same receiver to both, so a caller can get an
     * ACTION_CODE_DEACTIVATE and an ACTION_CODE_STOP reply, or neither when neither state applies.
     * Saved flags are then reset so a later null-intent restart unloads, and stopSelf ends the
     * service.
     */
    public void unloadAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "unloadAction start");
        if (isActivated()) {
            deactivateAction(receiver);
        }

        if (isStarted()) {
            stopAction(receiver);
        }

        mSavedFlags.reset();
        stopSelf();

        LogHelper.log(TAG, "unloadAction end");

    }

    /**
     * Requires a started server; an already activated one is deactivated and activated again.
     * Settings are applied before Eventor.activate so it starts with the current per-app or global
     * parameters, and resumeAction then clears the paused state. With the screen off, a
     * BreakException reports success without activating.
     */
    public synchronized boolean activateAction(ResultReceiver receiver) {
        boolean hasResult = false;
        LogHelper.doLog("activateAction");
        try {

            if (!isStarted()) {
                throw new Exception("Server not started");
            }

            if (isActivated()) {
                deactivateAction(null);
            }

            if (!DisplayHelper.isScreenOn(mContext)) {
                throw new BreakException("Screen off");
            }

            updateEventorDynamicPrefs();

            mEventor.activate();
            resumeAction(null);

            if (mSettings.getShowWidget()) {
                if (!Widget.i().isShowing()) {
                    Widget.i().show();
                }
            }


            hasResult = true;

            updateState(STATE_ACTIVATED);

        } catch (BreakException e) {
            hasResult = true;
            LogHelper.logx(e);
        } catch (Exception e) {
            LogHelper.logx(e);
            if(mEventor!=null && mEventor.isActivated()){
                mEventor.deactivate();
            }

            MsgHelper.toastSlow(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));


        } finally {

            if (hasResult) {
                if (receiver != null) sendResult(receiver, ACTION_CODE_ACTIVATE, true);
            } else {
                if (receiver != null) sendResult(receiver, ACTION_CODE_ACTIVATE, false);
            }

            // Runs on success and failure alike so the notification reflects the outcome.
            updateNotification();
        }

        return hasResult;
    }


    /**
     * Starts the server if needed and then turns on global activation, refusing when it is already
     * on. If startAction exits early because start conditions are not met, the server stays
     * stopped, activateAction fails with "Server not started" and the reply is false.
     */
    public synchronized boolean forceActivateAction(ResultReceiver receiver){
        boolean hasResult=false;
        LogHelper.doLog("forceActivateAction");
        try{
            if(isGlobalActivation()){
                throw new Exception("Server already activated");
            }
            if(!isStarted()){
                startAction(null);
            }

            hasResult = startGlobalActivationAction(null);
        }catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if(receiver!=null)
                sendResult(receiver, ACTION_CODE_FORCE_ACTIVATE, hasResult);
        }
        return hasResult;
    }

    /**
     * Requires a started server. The global flag is cleared before the Eventor is deactivated, so
     * the STATE_DEACTIVATED update below saves global activation as off; foreground-app tracking
     * is reset afterwards.
     */
    public synchronized void deactivateAction( ResultReceiver receiver) {
        LogHelper.log(TAG, "deactivateAction");
        boolean hasResult = false;
        try {
            if (!isStarted()) {
                throw new Exception("Server not started");
            }

            if(isGlobalActivation()){
                updateState(STATE_GLOBAL_ACTIVATION_STOPPED);
            }

            mEventor.deactivate();
            if (Widget.i().isShowing()) {
                Widget.i().hide();
            }
            RunningAppsManager.i().reset();

            LogHelper.log("end deactivateAction ");

            hasResult = true;
            updateState(STATE_DEACTIVATED);

        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {

            if (hasResult) {
                if (receiver != null) sendResult(receiver, ACTION_CODE_DEACTIVATE, true);
            } else {
                if (receiver != null) sendResult(receiver, ACTION_CODE_DEACTIVATE, false);
            }

            updateNotification();
        }

    }


    /**
     * Only a resumed server can be paused; otherwise the reply is false. The widget is hidden only
     * without root, the same condition under which resumeAction shows it again.
     */
    public synchronized boolean pauseAction(ResultReceiver receiver) {
        boolean hasResult = false;
        LogHelper.log(TAG, "pauseAction");
        try {
            if (!isResumed()) {
                throw new Exception("Server not resumed");
            }

            mEventor.pause();
            if (!RootHelper.isRooted()) {
                if (Widget.i().isShowing())
                    Widget.i().hide();
            }
            hasResult = true;
            updateState(STATE_PAUSED);

        } catch (BreakException e) {
            hasResult = true;
            LogHelper.logx(e);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {

            if (receiver != null) sendResult(receiver, ACTION_CODE_PAUSE, hasResult);
            updateNotification();
        }
        return hasResult;

    }

    /**
     * Refuses when already resumed, which is why startGlobalActivationAction checks isResumed
     * first. Settings are re-applied before Eventor.resume, and without root the widget is shown
     * again if overlay permission is granted.
     */
    public synchronized boolean resumeAction( ResultReceiver receiver) {
        boolean hasResult = false;
        LogHelper.log(TAG, "resumeAction");
        try {
            if (isResumed()) {
                throw new Exception("Server already resumed");
            }

            updateEventorDynamicPrefs();
            mEventor.resume();
            if(!RootHelper.isRooted()) {
                if (PermissionManager.hasOverlayPermission() && !Widget.i().isShowing())
                    Widget.i().show();
            }
            hasResult = true;

            updateState(STATE_RESUMED);

        }catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if(receiver!=null)sendResult(receiver, ACTION_CODE_RESUME, hasResult);
            updateNotification();
        }
        return hasResult;
    }


    /**
     * If the server is not activated, this fully activates it. If it is already activated, it only
     * needs resuming, unless it already runs. The global flag is set only when that step succeeds.
     */
    public synchronized boolean startGlobalActivationAction(ResultReceiver receiver){
        LogHelper.log(TAG, "startGlobalActivationAction");
        boolean hasResult=false;
        try {
            if (!isActivated()) {
                hasResult = activateAction(null);
            } else {
                // Activated and resumed short-circuits to true; activated but paused calls
                // resumeAction, whose result decides whether the global flag is set.
                hasResult = isResumed() || resumeAction(null);
            }
            if(hasResult) updateState(STATE_GLOBAL_ACTIVATION_STARTED);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if(receiver!=null) sendResult(receiver, ACTION_CODE_START_STICKY_ACTIVATION, hasResult);
        }
        return hasResult;
    }

    /**
     * The global flag is cleared before deactivating, so deactivateAction skips its own global
     * branch. hasResult starts true and nothing sets it false, so the reply is true whatever
     * deactivateAction does.
     */
    public synchronized boolean stopGlobalActivationAction(ResultReceiver receiver){
        boolean hasResult=true;
        try {
            updateState(STATE_GLOBAL_ACTIVATION_STOPPED);
            deactivateAction(null);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if(receiver!=null) sendResult(receiver, ACTION_CODE_STOP_STICKY_ACTIVATION, hasResult);
        }
        return hasResult;
    }

    /**
     * Opens the per-app settings for the foreground app when PerAppManager is in an app context,
     * otherwise the global settings fragment. FLAG_ACTIVITY_NEW_TASK is required when starting an
     * activity from a service context.
     */
    public synchronized void showSettingsAction(){
        try {
            Intent intent;
            if (mPerappManager.isAppContext()) {
                intent = new Intent(mContext, PerAppSettingsActivity.class);
                intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, mPerappManager.getApp().getPackage());
            } else {
                intent = new Intent(this, FragmentWrapperActivity.class);
                intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
            }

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

    /**
     * Each scroll command first resumes a paused server so the scroll can take effect, then
     * returns what the Eventor reports. Before the first start mEventor is null, the call throws,
     * and the reply is false.
     */
    public synchronized boolean scrollUpAction(ResultReceiver receiver) {
        boolean hasResult=false;
        try{
            if(isPaused()){
                resumeAction(null);
            }
            hasResult = mEventor.scrollUp();
        } catch(Exception e){
            LogHelper.logx(e);
        } finally {
            if(receiver!=null){
                sendResult(receiver, ACTION_CODE_SCROLL_UP, hasResult);
            }
        }
        return hasResult;
    }

    /**
     * Same steps as scrollUpAction, calling Eventor.scrollDown.
     */
    public synchronized boolean scrollDownAction(ResultReceiver receiver) {
        boolean hasResult=false;
        try{
            if(isPaused()){
                resumeAction(null);
            }
            hasResult = mEventor.scrollDown();
        } catch(Exception e){
            LogHelper.logx(e);
        } finally {
            if(receiver!=null){
                sendResult(receiver, ACTION_CODE_SCROLL_DOWN, hasResult);
            }
        }
        return hasResult;
    }

    /**
     * Same steps as scrollUpAction, calling Eventor.scrollRight.
     */
    public synchronized boolean scrollRightAction(ResultReceiver receiver) {
        boolean hasResult=false;
        try{
            if(isPaused()){
                resumeAction(null);
            }
            hasResult = mEventor.scrollRight();
        } catch(Exception e){
            LogHelper.logx(e);
        } finally {
            if(receiver!=null){
                sendResult(receiver, ACTION_CODE_SCROLL_RIGHT, hasResult);
            }
        }
        return hasResult;
    }

    /**
     * Same steps as scrollUpAction, calling Eventor.scrollLeft.
     */
    public synchronized boolean scrollLeftAction(ResultReceiver receiver) {
        boolean hasResult=false;
        try{
            if(isPaused()){
                resumeAction(null);
            }
            hasResult = mEventor.scrollLeft();
        } catch(Exception e){
            LogHelper.logx(e);
        } finally {
            if(receiver!=null){
                sendResult(receiver, ACTION_CODE_SCROLL_LEFT, hasResult);
            }
        }
        return hasResult;
    }

    /**
     * Same steps as scrollUpAction, calling Eventor.scrollToTop.
     */
    public synchronized boolean scrollToTopAction(ResultReceiver receiver) {
        boolean hasResult=false;
        try{
            if(isPaused()){
                resumeAction(null);
            }
            hasResult = mEventor.scrollToTop();
        } catch(Exception e){
            LogHelper.logx(e);
        } finally {
            if(receiver!=null){
                sendResult(receiver, ACTION_CODE_SCROLLTO_TOP, hasResult);
            }
        }
        return hasResult;
    }

    /**
     * Same steps as scrollUpAction, calling Eventor.scrollToBottom.
     */
    public synchronized boolean scrollToBottomAction(ResultReceiver receiver) {
        boolean hasResult=false;
        try{
            if(isPaused()){
                resumeAction(null);
            }
            hasResult = mEventor.scrollToBottom();
        } catch(Exception e){
            LogHelper.logx(e);
        } finally {
            if(receiver!=null){
                sendResult(receiver, ACTION_CODE_SCROLLTO_BOTTOM, hasResult);
            }
        }
        return hasResult;
    }

    /**
     * Same steps as scrollUpAction, calling Eventor.scrollToRightmost.
     */
    public synchronized boolean scrollToRightmostAction(ResultReceiver receiver) {
        boolean hasResult=false;
        try{
            if(isPaused()){
                resumeAction(null);
            }
            hasResult = mEventor.scrollToRightmost();
        } catch(Exception e){
            LogHelper.logx(e);
        } finally {
            if(receiver!=null){
                sendResult(receiver, ACTION_CODE_SCROLLTO_RIGHTMOST, hasResult);
            }
        }
        return hasResult;
    }

    /**
     * Same steps as scrollUpAction, calling Eventor.scrollToLeftmost.
     */
    public synchronized boolean scrollToLeftmostAction(ResultReceiver receiver) {
        boolean hasResult=false;
        try{
            if(isPaused()){
                resumeAction(null);
            }
            hasResult = mEventor.scrollToLeftmost();
        } catch(Exception e){
            LogHelper.logx(e);
        } finally {
            if(receiver!=null){
                sendResult(receiver, ACTION_CODE_SCROLLTO_LEFTMOST, hasResult);
            }
        }
        return hasResult;
    }


    /**
     * Unlike the scroll commands this does not resume a paused server; it only asks the Eventor to
     * pause the current scroll.
     */
    public synchronized boolean pauseScrollAction(ResultReceiver receiver) {
        boolean hasResult = false;
        try {
            hasResult = mEventor.pauseScrolling();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null) sendResult(receiver, ACTION_CODE_PAUSE_SCROLL, hasResult);
        }
        return hasResult;
    }

    /**
     * Called from RunningAppsListener when the foreground app changes and ignored unless started;
     * the accessibility service is reset before PerAppManager receives the new package and bounds.
     */
    protected void onRunningAppChanged(String pkg, Rect bounds){
        try{

            if(mFlags.isStarted()){
                MainAccessibilityService126.i();
                MainAccessibilityService126.reset();
                mPerappManager.onRunningAppChanged(pkg, bounds);
            }

        } catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * Forwards new window bounds to the Eventor; before the first start the null Eventor throws
     * and the exception is only logged.
     */
    protected void onWindowBoundsChanged(Rect bounds){
        try{
            mEventor.setWindowBounds(bounds);
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * Reacts only while activated: a listed scroll key re-applies all settings at once, and the
     * keyboard deactivation key notifies the accessibility service. A speed change while
     * deactivated is picked up by the next activateAction or resumeAction, which both re-apply
     * settings.
     */
    @Override
    public void onPrefChanged(String key) {
        LogHelper.log(TAG, " key : " + key);

        if (isStarted()) {
        }

        if (isActivated()) {
            if (key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                    || key.equals(SettingsHelper.KEY_PREF_SCROLL_SPEED)
                    || key.equals(SettingsHelper.KEY_PREF_PAGING_MODE)
                    || key.equals(SettingsHelper.KEY_PREF_INFINITE_PAGING)
                    || key.equals(SettingsHelper.KEY_PREF_SCROLL_START_POS)
                    || key.equals(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT)
                    || key.equals(SettingsHelper.KEY_PREF_LEAPING_FINGER_COUNT)
                    || key.equals(SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT)
                    || key.equals(SettingsHelper.KEY_PREF_SCROLL_TYPE)
                    || key.equals(SettingsHelper.KEY_PREF_SCROLL_ORIENTATION)
                    || key.equals(SettingsHelper.KEY_PREF_SPEED_MODE)
                    || key.equals(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION)) {
                updateEventorDynamicPrefs();
            }

            if(key.equals(SettingsHelper.KEY_PREF_KEYBOARD_DEACTIVATION)){
                MainAccessibilityService126.onServerStateChanged();
            }
        }


    }

    /**
     * The scroll start point is computed from the screen size, so a rotation must re-apply
     * settings: if the reported size swaps from 1080x1920 to 1920x1080, the start point moves from
     * (540, 960) to (960, 540).
     */
    public synchronized void onOrientationChanged() {
        LogHelper.log(TAG, "onOrientationChanged");

        if (isStarted()) {
            updateEventorDynamicPrefs();
        }


    }

    /**
     * Only a change in rotation angle counts; other configuration changes leave the Eventor
     * untouched.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);

        if (newOrientationAngle != mCurrentOrientationAngle) {
            mCurrentOrientationAngle = newOrientationAngle;

            onOrientationChanged();
        }
    }

    /**
     * Creates the single thread that queued actions run on; if this fails, mAsyncHandler stays
     * null and later posts in onStartCommand throw and are logged.
     */
    private void startBackgroundThread() {
        try{
            mThread = new HandlerThread("");
            mThread.start();

            mAsyncHandler = new Handler(mThread.getLooper());
        } catch(Exception e){
            LogHelper.logx(e);
        }
    }


    /**
     * quitSafely, available from API 18, lets messages already due finish before the looper stops;
     * older versions use quit, which discards pending ones. Both fields are then nulled.
     */
    private void stopBackgroundThread() {
        try{
            if (mThread != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }

                mThread = null;
            }

            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }
        } catch(Exception e){
            LogHelper.logx(e);
        }
    }


    /**
     * Builds the full Eventor configuration from the foreground app's per-app values when
     * PerAppManager is in an app context, otherwise from the global settings, and calls
     * applyParams after all setters have run. Finger counts and reverse direction come from the
     * global settings in both cases.
     */
    private void updateEventorDynamicPrefs() {

        LogHelper.log(TAG, " updateEventorDynamicPrefs : ");

        int scrollSpeed = 0;
        int pagingDelay = 0;
        Eventor.PagingMode pagingMode;
        Eventor.ScrollOrientation orientation = Eventor.ScrollOrientation.VERTICAL;
        Point scrollStartPos = new Point();
        boolean infinitePaging = false;
        String scrollType = "";
        String _scrollOrientation= "vertical";
        String _speedMode= "variable";
        int scrollTimeout=-1;

        if (mPerappManager.isAppContext()) {
            LogHelper.log(TAG, "AppContext " + mPerappManager.getApp().getPackage());

            scrollSpeed = mPerappManager.getApp().getScrollSpeed();
            // The stored paging delay is scaled by 1000 before it reaches the Eventor, so a stored
            // 2 becomes 2000.
            pagingDelay = mPerappManager.getApp().getPagingDelay() * 1000;
            pagingMode = mPerappManager.getApp().getPagingMode();
            infinitePaging = mPerappManager.getApp().getInfinitePaging();
            scrollTimeout = mPerappManager.getApp().getScrollTimeout();
            _speedMode = mPerappManager.getApp().getSpeedMode();
            scrollType = mPerappManager.getApp().getScrollType();
            _scrollOrientation = mPerappManager.getApp().getScrollOrientation();
        } else {
            scrollSpeed = mSettings.getScrollSpeed();
            pagingDelay = mSettings.getPagingDelay() * 1000;
            pagingMode = mSettings.getPagingMode();
            infinitePaging = mSettings.getInfinitePaging();
            scrollTimeout = mSettings.getScrollTimeout();
            _speedMode = mSettings.getSpeedMode();
            scrollType = mSettings.getScrollType();
            _scrollOrientation = mSettings.getScrollOrientation();
        }


        LogHelper.log(TAG, " speedMode pref : " + _speedMode);
        // Only the exact strings vertical and horizontal are recognised; any other value falls
        // back to VERTICAL.
        if(_scrollOrientation.equals("vertical"))
            orientation = Eventor.ScrollOrientation.VERTICAL;
        else if(_scrollOrientation.equals("horizontal"))
            orientation = Eventor.ScrollOrientation.HORIZONTAL;
        else orientation=Eventor.ScrollOrientation.VERTICAL;

        mEventor.setScrollOrientation(orientation);



        Size ss = DisplayHelper.getScreenSize(mContext);
        // scrolling starts from the middle of the screen
        scrollStartPos.x = ss.width / 2;
        // Integer division truncates, so a width of 1081 gives x = 540.
        scrollStartPos.y = ss.height / 2;


        // Any paging mode other than NONE replaces the configured speed with 60, so a per-app
        // speed of 30 has no effect while paging.
        if (pagingMode != Eventor.PagingMode.NONE) {
            scrollSpeed = 60;
        }
        mEventor.setScrollStartPosition(scrollStartPos);

        // SMOOTH is the default; only the string recycled selects RECYCLED.
        Eventor.ScrollType type = Eventor.ScrollType.SMOOTH;
        if (scrollType.equals("recycled")) {
            type = Eventor.ScrollType.RECYCLED;
        } else if (scrollType.equals("smooth")) {
            type = Eventor.ScrollType.SMOOTH;
        }

        mEventor.setScrollType(type);

        mEventor.setScrollSpeed(scrollSpeed);

        mEventor.setPagingParams(pagingMode, pagingDelay, infinitePaging);
        mEventor.setScrollTimeout(scrollTimeout);
        mEventor.toggleScrollDirectionReverse(mSettings.getReverseScrollDirection());

        mEventor.setWindowBounds(mPerappManager.getWindowBounds());

        // All three swipe modes are switched off first, so a mode enabled by an earlier call does
        // not stay on once the settings no longer ask for it.
        mEventor.toggleSwipeMode(Eventor.SwipeMode.LEAPING, false, 0);
        mEventor.toggleSwipeMode(Eventor.SwipeMode.KINETIC, false, 0);
        mEventor.toggleSwipeMode(Eventor.SwipeMode.STATIC, false, 0);

        // enable leaping scroll if the user set its finger count larger than zero.

        int leapFingerCount = mSettings.getLeapingFingerCount();
        boolean enableLeaping = leapFingerCount > 0;
        // A leaping count of 0 or less keeps leaping off; a count of 3 enables it for three
        // fingers.
        mEventor.toggleSwipeMode(Eventor.SwipeMode.LEAPING, enableLeaping, leapFingerCount);

        int scrollFingerCount = mSettings.getScrollFingerCount();
        boolean enableScroll = scrollFingerCount > 0;

        // The speed mode picks which swipe mode receives the scroll finger count: constant enables
        // STATIC, anything else KINETIC. With a count of 2 and constant, STATIC is on for two
        // fingers and KINETIC stays off from the reset above; a count of 0 leaves both off.
        if(_speedMode.equals("constant")){
            mEventor.toggleSwipeMode(Eventor.SwipeMode.STATIC, enableScroll, scrollFingerCount);
        } else{
            mEventor.toggleSwipeMode(Eventor.SwipeMode.KINETIC, enableScroll, scrollFingerCount);
        }

        mEventor.setScrollTimeout(mSettings.getScrollTimeout());

        // Called last, after every setter above.
        mEventor.applyParams();


    }

    /**
     * Records a state code and mirrors it into mFlags and the matching saved flags. For example
     * STATE_STOPPED sets started to false in both, and STATE_ACTIVATED also copies the current
     * global flag into the saved flags. Scroll codes copy mFlags' scrolling value, which the
     * caller must set first, as EventorListener does. Each call ends by notifying the
     * accessibility service.
     */
    private synchronized void updateState(int state) {
        mState=state;
        LogHelper.log(TAG, "updateState "+ state);
        if(mState==STATE_PAUSED || mState==STATE_RESUMED){
            mFlags.setPaused(mState==STATE_PAUSED);
        } else
        if(mState==STATE_ACTIVATED || mState==STATE_DEACTIVATED){
            mFlags.setActivated(mState==STATE_ACTIVATED);

            mSavedFlags.setActivated(mFlags.isActivated());
            mSavedFlags.setGlobalActivation(mFlags.globalActivation());

        } else
        if(mState==STATE_STARTED || mState==STATE_STOPPED){
            mFlags.setStarted(mState==STATE_STOPPED?false:true);
            mSavedFlags.setServerStarted(mFlags.isStarted());
        } else
        if (mState==STATE_SCROLL_STARTED || mState==STATE_SCROLL_STOPPED){
            mSavedFlags.setScrolling(mFlags.isScrolling());
        } else
            if (mState==STATE_GLOBAL_ACTIVATION_STARTED || mState==STATE_GLOBAL_ACTIVATION_STOPPED) {
            mFlags.setGlobalActivation(mState==STATE_GLOBAL_ACTIVATION_STARTED?true:false);
            mSavedFlags.setGlobalActivation(mFlags.globalActivation());
        }

        MainAccessibilityService126.onServerStateChanged();
    }

    public synchronized boolean isStarted() {
        return mFlags.isStarted();
    }

    public synchronized boolean isActivated() {
        return mFlags.isActivated();
    }

    /**
     * Global activation counts only while activated: a global flag left set on a deactivated
     * server reads as false.
     */
    public synchronized boolean isGlobalActivation() {
        return isActivated() && mFlags.globalActivation();
    }

    public synchronized boolean isPaused() {
        return mFlags.isPaused();
    }

    public synchronized boolean isResumed() {
        return mFlags.isResumed();
    }

    /**
     * Each bind returns a new stub exposing the live mFlags and widget visibility; getLog returns
     * the empty string.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new IServer.Stub() {

            @Override
            public Flags flags() {
                return mFlags;
            }

            @Override
            public boolean isWidgetShowing() {
                return Widget.i().isShowing();
            }

            @Override
            public String getLog() {
                return "";
            }
        };

    }

    /**
     * Below API 16 the keyguard state is not queried and the screen is reported as unlocked.
     */
    public boolean isScreenLocked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            return myKM.isKeyguardLocked();
        }
        return false;

    }


    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");

        // Return true so we get an onRebind call if we have any more clients.
        return true;
    }

    /**
     * Holds the service weakly; if it has been collected by the time the task runs, the action is
     * dropped without a reply.
     */
    protected static class ProcessActionTask implements Runnable {
        WeakReference<Server> outerPtr;
        String action;
        Bundle extras;
        ResultReceiver receiver;

        public ProcessActionTask(Server outer, String action, Bundle args, ResultReceiver receiver) {
            outerPtr = new WeakReference<Server>(outer);

            this.action = action;
            this.receiver = receiver;
            this.extras = args;


        }

        @Override
        public void run() {

            Server outer = outerPtr.get();
            if(outer==null) return;

            outer.mDebugCurrentAction = action;
            outer.processAction(action, extras, receiver);
            outer.mDebugCurrentAction = "";
        }
    }


    /**
     * Closes the notification bar first for actions launched from the notification, then
     * dispatches the string. The return value only says whether the string was recognised:
     * ACTION_SCROLL_UP returns true even if the scroll failed, while an unrecognised string
     * returns false and sends no reply.
     */
    protected boolean processAction(String action, Bundle extras,
                                    ResultReceiver receiver){
        boolean hasResult = true;
        boolean fromNotification = extras!=null && extras.containsKey(KEY_FROM_NOTIFICATION);
        if(fromNotification) UiUtil.closeNotificationBar(mContext);

        if (action.equals(ACTION_RECOVER)) {
            recoverAction(receiver);
        } else
        if (action.equals(ACTION_SHOW_WIDGET)) {
            showWidgetAction(receiver);
        } else
        if (action.equals(ACTION_HIDE_WIDGET)) {
            hideWidgetAction(receiver);
        } else

        if (action.equals(ACTION_SCROLL_UP)) {
            scrollUpAction(receiver);
        } else if (action.equals(ACTION_SCROLL_DOWN)) {
            scrollDownAction(receiver);
        } else if (action.equals(ACTION_SCROLL_RIGHT)) {
            scrollRightAction(receiver);
        } else if (action.equals(ACTION_SCROLL_LEFT)) {
            scrollLeftAction(receiver);
        }else if (action.equals(ACTION_SCROLLTO_TOP)) {
            scrollToTopAction(receiver);
        }else if (action.equals(ACTION_SCROLLTO_BOTTOM)) {
            scrollToBottomAction(receiver);
        }else if (action.equals(ACTION_SCROLLTO_RIGHTMOST)) {
            scrollToRightmostAction(receiver);
        }else if (action.equals(ACTION_SCROLLTO_LEFTMOST)) {
            scrollToLeftmostAction(receiver);
        }else if (action.equals(ACTION_PAUSE_SCROLL)) {
            pauseScrollAction(receiver);
        }
        else if (action.equals(ACTION_FORCE_ACTIVATE)) {
            forceActivateAction(receiver);
        } else if (action.equals(ACTION_STOP)) {
            unloadAction(receiver);
        } else if (action.equals(ACTION_IS_STARTED)) {
            isStartedAction(receiver);
        } else if (action.equals(ACTION_IS_ACTIVATED)) {
            isActivatedAction(receiver);
        } else if (action.equals(ACTION_IS_PAUSED)) {
            isPausedAction(receiver);
        } else if (action.equals(ACTION_PAUSE)) {
            pauseAction(receiver);
        } else if (action.equals(ACTION_RESUME)) {
            resumeAction(receiver);
        } else if (action.equals(ACTION_START_STICKY_ACTIVATION)) {
            startGlobalActivationAction(receiver);
        } else if (action.equals(ACTION_STOP_STICKY_ACTIVATION)) {
            stopGlobalActivationAction(receiver);
        } else

            if (action.equals(ACTION_SETTINGS)) {
            showSettingsAction();
        } else

        if (action.equals(ACTION_START)) {
            startAction(receiver);
        } else if (action.equals(ACTION_ACTIVATE)) {
            activateAction(receiver);
        } else if (action.equals(ACTION_DEACTIVATE)) {
            deactivateAction(receiver);
        }
        else if (action.equals(ACTION_SET_LISTENER)) {
            setListenerAction(receiver);
        } else if (action.equals(ACTION_UNLOAD)) {
            unloadAction(receiver);
        } else {
            hasResult = false;
        }
        return hasResult;
    }

    protected Context getContext() {
        return mContext;
    }


    /**
     * The weak reference does not keep the service from being collected, and events arriving after
     * it is gone are ignored. The package-only callback does nothing; only the variant with bounds
     * reaches the service.
     */
    private static class RunningAppsListener implements RunningAppsManager.RunningAppsListener {
        @Override
        public void onRunningAppChanged(String pkg, Rect bounds) {
            Server server = outerPtr.get();
            if(server==null) return;

            server.onRunningAppChanged(pkg,bounds);
        }

        @Override
        public void onRunningAppChanged(String pkg) {}

        @Override
        public void onWindowBoundsChanged(Rect bounds) {
            Server server = outerPtr.get();
            if(server==null) return;
            server.onWindowBoundsChanged(bounds);
        }
        WeakReference<Server> outerPtr;
        public RunningAppsListener(Server outer) {
            this.outerPtr = new WeakReference<Server>(outer);
        }

    }

    /**
     * Inner class, so it reads mEventor and the flags of the enclosing service; its state changes
     * run under the service monitor and cannot interleave with the synchronized action methods.
     */
    private class EventorListener implements Eventor.Listener {

        public EventorListener() {
        }

        /**
         * Called when the eventor's state changes
         */
        @Override
        public void onEventorStateChanged(Eventor.State state) {
            // If the Eventor reports DEACTIVATED while the server is activated and not paused,
            // stopGlobalActivationAction also deactivates the server so its flags follow the
            // Eventor; a deactivation during pause is left alone.
            LogHelper.log(TAG, "onEventorStateChanged " + state);

            if (state==Eventor.State.DEACTIVATED) {
                // the eventor was deactivated while not paused: stop global activation.
                synchronized (Server.this) {
                    if(!isPaused() && isActivated()){
                        stopGlobalActivationAction(null);
                    }
                }
            } else if(mEventor.getParams().pagingMode== Eventor.PagingMode.NONE
                    || (mEventor.getParams().pagingMode!= Eventor.PagingMode.NONE
                    && mEventor.getParams().enableInfinitePaging)) {
                // Scroll start and stop are tracked for continuous scrolling (paging mode NONE)
                // and for infinite paging, which the injector reports as scrolling.
                if(state== Eventor.State.SCROLL_STARTED){
                    // With paging on and infinite paging off, SCROLL_STARTED and SCROLL_STOPPED
                    // are ignored. The flag is set before updateState because STATE_SCROLL_*
                    // copies the current value into the saved flags.
                    synchronized (Server.this){
                        mFlags.setIsScrolling(true);
                        updateState(STATE_SCROLL_STARTED);
                    }
                } else
                if(state== Eventor.State.SCROLL_STOPPED){
                    synchronized (Server.this){
                        mFlags.setIsScrolling(false);
                        updateState(STATE_SCROLL_STOPPED);
                    }
                }
            }

        }


    }

    //=================================================
    // Notification
    //=================================================


    protected Notification buildEmptyNotification() {
        // The empty and full notifications differ only in the last argument to
        // NotificationUtil.buildNotification; before Lollipop the launcher icon is used instead of
        // the notification icon.
        int icon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? R.mipmap.ic_launcher : R.drawable.ic_notif_app_icon;

        Notification notification = NotificationUtil.buildNotification(
                mContext, this, icon, AppHelper.getAppName(mContext),
                MainActivity.class, Server.class, Notification.PRIORITY_MIN
                , ContextCompat.getColor(mContext, R.color.lightTheme_accent)
                , false);
        return notification;
    }

    protected Notification buildNotification() {
        int icon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? R.mipmap.ic_launcher : R.drawable.ic_notif_app_icon;

        Notification notification = NotificationUtil.buildNotification(
                mContext, this, icon, AppHelper.getAppName(mContext),
                MainActivity.class, Server.class, Notification.PRIORITY_MIN
                , ContextCompat.getColor(mContext, R.color.lightTheme_accent)
                , true);
        return notification;
    }


    /**
     * Throws when not activated so callers can abort; the toast is optional here, unlike
     * checkServerStart, which always shows one.
     */
    public void checkServerIsActivated(boolean toast) throws Exception {
        if (!mFlags.isActivated()) {
            if (toast)
                MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));

            throw new Exception("Server is not activated");
        }
    }

    public void checkServerStart() throws Exception {
        if (!mFlags.isStarted()) {
            MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_serverIsNotStarted));
            throw new Exception("Server is not started");
        }
    }
}
