/*
 * Shows the main control screen: switches that start and stop the scrolling server, turn global
 * activation on, choose the root mode and show a widget, plus a list of target apps kept in
 * TargetAppDB. onCreate builds the helpers, the permission dialogs and the ad viewer, and initView
 * wires the switches to ServerManager and App.settings(). Changes in SavedFlags arrive through
 * onPrefChanged and onServerStateChanged, which sync the switches on the UI handler and reload the
 * list through the loader. Code that sets a switch itself goes through the checkXBtn helpers,
 * which detach the switch's listener first so the change does not run the user action again. Apps
 * picked in the installed-apps dialog are written by addApp, and refreshList then forces the
 * loader to reload.
 */
package com.privenex.kineticscroll.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.ad.AdHelper;
import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.events.PerAppListChangedEvent;
import com.privenex.kineticscroll.logic.AppController;
import com.privenex.kineticscroll.model.TargetAppEntry;
import com.privenex.kineticscroll.pro.ProHelper;
import com.privenex.kineticscroll.server.SavedFlags;
import com.privenex.kineticscroll.server.ServerManager;
import com.privenex.kineticscroll.shared.DividerItemDecoration;
import com.privenex.kineticscroll.ui.MsgDialog;
import com.privenex.kineticscroll.ui.listDialog.DefaultListDialog;
import com.privenex.kineticscroll.ui.listDialog.Entry;
import com.privenex.kineticscroll.utils.FeatureUtil;
import com.privenex.kineticscroll.utils.PermissionManager;
import com.privenex.kineticscroll.utils.RomPermissionUtil;
import com.privenex.kineticscroll.utils.UiUtil;
import com.privenex.kineticscroll.utils.Util;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.interfaces.CallbackListener;
import com.privenex.tafshell.helpers.RootHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<List<TargetAppEntry>>
        , BasePrefsHelperMultiProcess.PrefsListener {

    /**
     * Identifies the single target-app loader; initLoader, getLoader and destroyLoader must all
     * use this same id or refreshList finds no loader.
     */
    protected final static int LOADER_ID = 1;
    public static String TAG = MainFragment.class.getSimpleName();

    protected TargetAppsAdapter mAdapter;
    protected RecyclerView mListView;
    protected SwitchCompat mStartBtn;
    protected SwitchCompat mGlobalActivationBtn;
    protected SwitchCompat mUseRootBtn;
    protected SwitchCompat mShowWidget;
    protected FloatingActionButton mAddBtn;
    protected AppCompatDialog mRequestAccessibilityPermissionDialog;
    /**
     * Built once in onCreate, shown by checkOverlayPermission, and hidden (not dismissed) in
     * onPause so later show() calls can reuse them.
     */
    AppCompatDialog mRequestOverlayPermissionDialog;
    AppCompatDialog mRequestOverlayLegacyPermissionDialog;

    /**
     * Holds the application context, not the activity, so the static helper classes that copy it
     * do not keep the activity alive.
     */
    Context mContext;
    AdsViewer mAdViewer;
    AdHelper mAdHelper;
    AdClientListener mAdClientListener;
    /**
     * The host activity itself, cast in onCreate; an activity that does not implement
     * AppController makes onCreate throw ClassCastException.
     */
    AppController mAppController;

    /**
     * Stays null until selectApp first runs, which is why onResume and onPause check it before
     * use.
     */
    protected DefaultListDialog mInstalledAppsDialog;
    protected ItemSelectionListenerImp mItemSelectionListener;
    protected InstalledAppsFactory mInstalledAppsFactory;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread, whichever thread posts it.
     */
    protected Handler mUiHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Must be assigned before the helper objects below, because their constructors copy
        // outer.mContext; built earlier, they would hold null.
        mContext = getActivity().getApplicationContext();
        mUiHandler = new Handler();
        mInstalledAppsFactory = new InstalledAppsFactory(this);
        mItemSelectionListener = new ItemSelectionListenerImp(this);
        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(this);
        mRequestOverlayPermissionDialog = PermissionManager.createRequestOverlayPermissionDialog(this);
        mRequestOverlayLegacyPermissionDialog = RomPermissionUtil.createRequestOverlayPermissionDialog(this);
        // Throws ClassCastException if the hosting activity does not implement AppController.
        mAppController = (AppController) getActivity();
        mAdClientListener = new AdClientListener(this);

        mAdHelper = mAppController.adHelper();
        mAdViewer = new AdsViewer(mContext, mAdHelper.client());

        // The ad listener is registered only in builds with ads and for non-pro users, the same
        // test onResume uses before showing an ad.
        if (FeatureUtil.hasAds() && !App.isPro())
            mAdHelper.client().addListener(mAdClientListener);


        // Paired with removePrefsListener in onDestroy; between the two, every SavedFlags change
        // reaches onPrefChanged.
        SavedFlags.i(mContext).addPrefsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_main, container, false);


        initView(root);

        return root;
    }

    protected void initView(View v) {

        mListView = (RecyclerView) v.findViewById(R.id.list);
        mAddBtn = (FloatingActionButton) v.findViewById(R.id.add);
        mUseRootBtn = (SwitchCompat) v.findViewById(R.id.use_root);
        mGlobalActivationBtn = (SwitchCompat) v.findViewById(R.id.global_activation);
        mShowWidget = (SwitchCompat) v.findViewById(R.id.show_widget);

        mAdapter = new TargetAppsAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(mContext));
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Lets long-presses on list rows open a context menu for this fragment.
        registerForContextMenu(mListView);

        mStartBtn = (SwitchCompat) v.findViewById(R.id.start_server);

        mUseRootBtn.setText(mContext.getResources().getText(R.string.uiMain_enableFingersScroll));

        // Root users are the only ones offered the widget switch; on other devices it stays
        // hidden.
        if (!RootHelper.isRooted()) {
            mShowWidget.setVisibility(View.GONE);
        }

        mUseRootBtn.setChecked(App.settings().getUseRoot());
        mUseRootBtn.setVisibility(View.VISIBLE);
        // Turning the switch on without root reverts it. setChecked(false) fires this listener
        // again with false, which stores false and stops a running server before the not-rooted
        // message appears.
        mUseRootBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!RootHelper.isRooted()) {
                        App.settings().setUseRoot(false);
                        mUseRootBtn.setChecked(false);
                        showNotRootedMessage();
                        return;
                    }
                }
                App.settings().setUseRoot(isChecked);
                // Any accepted change stops a running server; the next start runs
                // onStartButtonAction, which picks the root or accessibility path from the new
                // setting.
                if (ServerManager.i().isStarted()) {
                    ServerManager.stop(mContext);
                }
            }
        });


        mShowWidget.setChecked(App.settings().getShowWidget());
        mShowWidget.setOnCheckedChangeListener(mWidgetBtnOnCheckedChangeListener);

        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectApp();
            }
        });


        // checkStartBtn and checkActivationBtn set the state with listeners detached, then attach
        // the start and activation listeners, so restoring the server state here starts or stops
        // nothing.
        boolean isStarted = ServerManager.i().isStarted();
        checkStartBtn(isStarted);

        checkActivationBtn(ServerManager.i().isGloballyActivated());


        // Binds the ad viewer to this view's ad container and keeps it hidden until showAds has an
        // ad.
        setupAds(v);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.log(TAG, "onActivityCreated");

        // Requires an AppCompatActivity that has a support action bar; a null action bar would
        // throw here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(ProHelper.getAppTitle(mContext));

        ViewHelper.fixViewGroupRtl(mContext, getView());
        // initLoader creates a TargetAppsLoader through onCreateLoader, and refreshList then
        // forces it to load the current list.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        refreshList();

        mStartBtn.setOnCheckedChangeListener(mStartBtnOnCheckedChangeListener);
        mGlobalActivationBtn.setOnCheckedChangeListener(mActivateBtnOnCheckedChangeListener);
    }


    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        // Reattaches the selection listener to a dialog that an earlier selectApp call created.
        if (mInstalledAppsDialog != null)
            mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);

        // A sticky PerAppListChangedEvent posted while the fragment was paused is delivered to
        // onEvent on registration; unregistering in onPause limits delivery to the resumed state.
        EventBus.getDefault().registerSticky(this);

        // Shows an ad on resume only when none is showing and the client is ready with ads
        // available; AdClientListener covers ads that arrive later.
        if (FeatureUtil.hasAds() && !App.isPro() &&
                !mAdViewer.isShowing() &&
                mAdHelper.client().isReady() &&
                mAdHelper.client().areAdsAvailable()) {
            showAds();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LogHelper.log(TAG, "onPause");

        EventBus.getDefault().unregister(this);

        // The permission dialogs are only hidden, because they are created once in onCreate; the
        // installed-apps dialog is dismissed, since selectApp builds a new one each time.
        if (mRequestAccessibilityPermissionDialog.isShowing())
            mRequestAccessibilityPermissionDialog.hide();

        if (mRequestOverlayPermissionDialog.isShowing())
             mRequestOverlayPermissionDialog.hide();

        if (mRequestOverlayLegacyPermissionDialog.isShowing())
            mRequestOverlayLegacyPermissionDialog.hide();

        if (mInstalledAppsDialog != null && mInstalledAppsDialog.isShowing())
            mInstalledAppsDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");

        // Releases the loader, the prefs listener and the ad viewer acquired in onCreate and
        // onActivityCreated.
        getLoaderManager().destroyLoader(LOADER_ID);

        SavedFlags.i(mContext).removePrefsListener(this);
        if (mAdViewer != null)
            mAdViewer.release();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_target_apps, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);

    }

    /**
     * When the view is recreated, a viewer still showing an ad from the old view is released
     * before being bound to the new container.
     */
    private void setupAds(final View v) {
        ViewGroup container = (ViewGroup) v.findViewById(R.id.ad_container);


        if (mAdViewer.isShowing())
            mAdViewer.release();

        mAdViewer.setAdContainer(container);
        mAdViewer.hide();
    }

    /**
     * Returns without action when the fragment has no usable activity or the client gives no ad;
     * the view work is posted so it runs on the UI thread even if called from an ad callback.
     */
    protected void showAds() {
        LogHelper.log(TAG, "showAds");

        if (!isUiAvailable()) return;
        final AdResource ad = mAdHelper.client().requestAd();
        if (ad == null) return;

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clears the previous ad before new views are bound, since each call inflates a
                // fresh ad layout.
                mAdViewer.recycle();

                View adView = getActivity().getLayoutInflater().inflate(R.layout.ads_layout, null);
                TextView titleView = (TextView) adView.findViewById(R.id.ad_title);
                ImageView iconView = (ImageView) adView.findViewById(R.id.ad_icon);
                ImageView actionButton = (ImageView) adView.findViewById(R.id.ad_call_to_action);
                mAdViewer.setAdView(adView);
                mAdViewer.setTitleView(titleView);
                mAdViewer.setIconView(iconView);
                mAdViewer.setActionButton(actionButton);


                Drawable icon = UiUtil.tintIcon(getActivity(), R.drawable.ic_getapp);
                ViewHelper.setBackground(mContext, actionButton, ThemeHelper.getResourceId(getActivity(), R.attr.heighlightBackground));
                actionButton.setImageDrawable(icon);

                mAdViewer.showAd(ad);
                mAdViewer.show();
            }
        });

    }

    /**
     * Returns false and unchecks the start switch (and so the activation switch) on a non-rooted
     * device, after showing the not-rooted message.
     */
    private boolean checkRoot() {
        boolean rooted = true;
        if (!RootHelper.isRooted()) {
            rooted = false;
            checkStartBtn(false);
            showNotRootedMessage();
        }
        return rooted;
    }

    /**
     * Shows the accessibility request dialog and returns false when the service is off; the caller
     * reverts the start switch.
     */
    private boolean checkAccessibilityService() {
        if (!ServerManager.i().isAccessibilityServiceEnabled()) {
            mRequestAccessibilityPermissionDialog.show();
            return false;
        }
        return true;
    }

    /**
     * From Marshmallow on, the overlay permission is checked on every call. On older systems the
     * legacy dialog appears only once: the first call on a ROM that needs it shows the dialog and
     * returns false, while later calls find the stored flag and return true without checking. An
     * exception is logged and treated as granted.
     */
    private boolean checkOverlayPermission() {
        boolean hasPermission = false;
        if (Util.isFromMarshmallow()) {
            if (!PermissionManager.hasOverlayPermission()) {
                mRequestOverlayPermissionDialog.show();
                return hasPermission;
            }

        } else {
            try {
                if (RomPermissionUtil.needsOverlayPermissionDialog()) {
                    if (!App.settings().getOverlayPermissionRequested()) {
                        mRequestOverlayLegacyPermissionDialog.show();
                        // setChecked leaves the start listener attached, so this fires
                        // onStartButtonAction(false), which clears the activation switch and
                        // unloads the server.
                        mStartBtn.setChecked(false);
                        App.settings().setOverlayPermissionRequested(true);
                        return hasPermission;
                    }
                }
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }

        return true;
    }

    /**
     * Shows an error dialog whose button opens a web search for rooting this device, built from
     * manufacturer, model and the display name of the chosen app language.
     */
    protected void showNotRootedMessage() {

        String msg = mContext.getString(R.string.msg_error_notRooted);
        String btnMsg = mContext.getString(R.string.msg_error_notRooted_okBtn);

        MsgDialog.alertError(getActivity(), msg, btnMsg, new Runnable() {
            @Override
            public void run() {
                String lang = App.settings().getLanguage();

                String[] titles = mContext.getResources().getStringArray(R.array.prefLanguageLabels);
                String[] values = mContext.getResources().getStringArray(R.array.prefLanguageValues);
                String language = "";
                // values and titles are parallel arrays, so titles must be at least as long as
                // values. When lang matches values[2], the label is titles[2]; with no match the
                // label stays empty and the query ends in a space.
                for (int i = 0; i < values.length; i++) {
                    if (lang.equals(values[i])) {
                        language = titles[i];
                        break;
                    }
                }

                String query = "ROOT " + Build.MANUFACTURER + " " + Build.MODEL + " " + language;
                String url = "www.google.com/search?q=" + query + "&hl=" + lang;
                IntentHelper.openURL(mContext, url);
            }
        });
    }

    /**
     * The root path applies only when the device is rooted and the root setting is on; otherwise
     * overlay permission is checked first and accessibility second. If the overlay check fails,
     * the accessibility dialog is never shown. Unchecking clears activation before unloading the
     * server.
     */
    protected void onStartButtonAction(boolean isChecked) {
        if (isChecked) {
            if (RootHelper.isRooted() && App.settings().getUseRoot()) {
                if (!checkRoot()) {
                    checkStartBtn(false);
                    return;
                }
            } else {
                if (!checkOverlayPermission() || !checkAccessibilityService()) {
                    checkStartBtn(false);
                    return;
                }
            }

            // Starting again is skipped when the server already runs, e.g. when the switch is
            // re-checked after a state sync.
            if (!ServerManager.i().isStarted()) {
                ServerManager.start(mContext);
            }
        } else {
            checkActivationBtn(false);
            ServerManager.i().unload();
        }
    }

    /**
     * Posted to the UI handler so the dialog and switch changes run after the current check-change
     * dispatch. Activation is refused while the server is stopped, and ServerManager is called
     * only when the requested state differs from the current one.
     */
    protected void onActivateButtonAction(final boolean isChecked) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isChecked && !ServerManager.i().isStarted()) {
                    MsgDialog.alertError(getActivity()
                            , mContext.getResources().getString(R.string.msg_error_serverIsNotStarted));
                    checkActivationBtn(false);
                    return;
                } else {
                    if (isChecked && !App.settings().getInitialAppsAdded()) {
                    }

                    if (isChecked != ServerManager.i().isGloballyActivated()) {
                        if (isChecked)
                            ServerManager.startStickyActivation(mContext);
                        else
                            ServerManager.i().stopStickyActivation(mContext);
                    }
                }
            }
        });

    }

    /**
     * Receives the changed SavedFlags key. The start switch and the list are refreshed for every
     * key, but the activation switch only for the global-activation key. A stopped server still
     * clears activation, because checkStartBtn(false) unchecks it.
     */
    public void onServerStateChanged(final String key) {

        LogHelper.log(TAG, "onServerStateChanged");

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                // The post may run after the fragment is detached, when getActivity() and the
                // views can no longer be used.
                if (!isUiAvailable()) return;

                boolean isStarted = ServerManager.i().isStarted();
                checkStartBtn(isStarted);
                if (key.equals(SavedFlags.KEY_FLAG_SERVER_GLOBAL_ACTIVATION)) {
                    checkActivationBtn(ServerManager.i().isGloballyActivated());
                }

                refreshList();
            }
        });
    }

    /**
     * Enabling the widget requires overlay permission; on refusal the switch is reverted without
     * re-entering this listener and a stored true is cleared. Otherwise the setting is saved, and
     * the widget is shown or hidden at once only while the server is activated.
     */
    CompoundButton.OnCheckedChangeListener mWidgetBtnOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton widgetBtn, boolean isChecked) {


            if (isChecked && !checkOverlayPermission()) {
                checkWidgetBtn(false);
                if (App.settings().getShowWidget())
                    App.settings().setShowWidget(false);

            } else {
                App.settings().setShowWidget(isChecked);
                if (ServerManager.i().isActivated()) {
                    if (isChecked)
                        ServerManager.showWidget(mContext);
                    else
                        ServerManager.hideWidget(mContext);
                }
            }
        }
    };

    /**
     * Detaches the listener while setting the state so the widget action does not run, then
     * attaches it again.
     */
    void checkWidgetBtn(boolean checkBtn) {
        mShowWidget.setOnCheckedChangeListener(null);
        mShowWidget.setChecked(checkBtn);
        mShowWidget.setOnCheckedChangeListener(mWidgetBtnOnCheckedChangeListener);
    }

    CompoundButton.OnCheckedChangeListener mStartBtnOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onStartButtonAction(isChecked);
        }
    };

    /**
     * Sets the start switch without running onStartButtonAction. Unchecking also unchecks
     * activation, because activation needs a running server; checking leaves activation as it was.
     */
    void checkStartBtn(boolean checkBtn) {
        mStartBtn.setOnCheckedChangeListener(null);
        mStartBtn.setChecked(checkBtn);
        mStartBtn.setOnCheckedChangeListener(mStartBtnOnCheckedChangeListener);
        if (!checkBtn) {
            checkActivationBtn(false);
        }
    }


    CompoundButton.OnCheckedChangeListener mActivateBtnOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onActivateButtonAction(isChecked);
        }
    };

    /**
     * Sets the activation switch without posting onActivateButtonAction.
     */
    void checkActivationBtn(boolean checkBtn) {
        mGlobalActivationBtn.setOnCheckedChangeListener(null);
        mGlobalActivationBtn.setChecked(checkBtn);
        mGlobalActivationBtn.setOnCheckedChangeListener(mActivateBtnOnCheckedChangeListener);
    }


    CallbackListener mActivateCallback = new CallbackListener() {
        @Override
        public void onFinish(final boolean result, boolean timeouted, int errCode, Object data) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mGlobalActivationBtn.setEnabled(true);
                    if (!result && timeouted) {
                        MsgHelper.toastSlow(mContext, R.string.msg_error_activationFailed);
                        checkActivationBtn(false);
                    }
                }
            });
        }
    };

    static class StartServerCallback extends CallbackListener {
        WeakReference<MainFragment> outerPtr;
        public StartServerCallback(MainFragment outer) {
            outerPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public void onFinish(final boolean result, boolean timeouted, int errCode, Object data) {
            final MainFragment outer = outerPtr.get();
            if (outer == null) return;
            LogHelper.log("startAsync onFinish " + result);
            outer.mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!result) {
                        outer.mStartBtn.setEnabled(true);
                        outer.checkStartBtn(result);
                        MsgHelper.toastSlow(outer.mContext, R.string.msg_error_startFailed);
                        outer.checkStartBtn(false);
                    } else {
                        outer.checkStartBtn(result);
                        outer.mStartBtn.setEnabled(true);
                    }
                }
            });
        }
    };

    /**
     * Returns false when there is no activity, it is finishing, or the fragment is detached, being
     * removed or not added; the posted Runnables and selectApp check this before using views.
     */
    boolean isUiAvailable() {
        Activity a = getActivity();
        if (a == null || a.isFinishing() || isDetached() || isRemoving() || !isAdded()) return false;
        else return true;
    }

    /**
     * Removes the sticky event so the next registerSticky in onResume does not deliver it and
     * reload the list again.
     */
    public void onEvent(PerAppListChangedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        refreshList();
    }

    /**
     * forceLoad reloads even when the loader already holds data. Before initLoader has run there
     * is no loader, and the call only logs.
     */
    protected void refreshList() {
        Loader<List<TargetAppEntry>> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            loader.forceLoad();
        } else {
            LogHelper.log(TAG, "getLoader null");
        }
    }


    /**
     * Sets the initial-apps flag, then builds a new multi-select dialog on each call. The dialog
     * is kept in the field even when the UI check fails and it is not shown.
     */
    protected void selectApp() {
        if (!App.settings().getInitialAppsAdded()) {
            App.settings().setInitialAppsAdded(true);
        }

        int theme = ThemeHelper.getResourceId(getActivity(), R.attr.customDynamicDialog);
        String title = mContext.getResources().getString(R.string.uiApps_dialogTitle);
        mInstalledAppsDialog = new DefaultListDialog(title, mInstalledAppsFactory);
        mInstalledAppsDialog.setTheme(theme);
        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);
        FragmentManager fm = getFragmentManager();
        if (isUiAvailable()) {
            mInstalledAppsDialog.show(fm, null);
        }
    }

    /**
     * Add apps to be targeted in the current activation mode
     */
    protected boolean addApp(String packageName) {

        int modeCount = TargetAppDB.getAll().size();

        // The globally-activated mode stores the app in the exception list as not activated; the
        // other mode stores it in the activation list as activated.
        int listType;
        if (ServerManager.i().isGloballyActivated()) {
            listType = TargetAppEntity.LIST_TYPE_EXCEPTION;
        } else {
            listType = TargetAppEntity.LIST_TYPE_ACTIVATION;
        }
        if (packageName != null) {

            // A package already in the chosen list is not added twice.
            if (!TargetAppDB.exists(listType, packageName)) {
                boolean activated = listType == TargetAppEntity.LIST_TYPE_ACTIVATION;

                TargetAppDB.add(new TargetAppEntity(packageName, listType, activated));
                return true;
            }

        }
        // Returns true in every case, including a null name or an existing entry, so the loop in
        // onItemsSelected runs through every entry.
        return true;
    }

    /**
     * Holds the fragment through a WeakReference, so a dialog that keeps this listener does not
     * keep the fragment from being collected; callbacks after that return early.
     */
    static class ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener {
        Context mContext;
        WeakReference<MainFragment> mOuterPtr;
        public ItemSelectionListenerImp(MainFragment outer) {
            mContext = outer.mContext;
            mOuterPtr = new WeakReference<MainFragment>(outer);
        }
        @Override
        public void onItemSelected(Entry entry) {
            String packageName = entry.getId();

            LogHelper.log("onItemSelected " + packageName);

            MainFragment outer = mOuterPtr.get();
            if (outer == null || !outer.isAdded()) return;

            // Skips a package found in any list, while addApp only checks the list for the current
            // mode.
            if (!TargetAppDB.exists(packageName)) {
                if (outer.addApp(packageName)) {
                    outer.refreshList();
                }
            }
        }
        @Override
        public void onItemsSelected(List<Entry> entries) {
            LogHelper.log("onItemsSelected ");

            MainFragment outer = mOuterPtr.get();
            if (outer == null || !outer.isAdded()) return;

            // Adds every selected package, then reloads the list once instead of once per entry.
            for (Entry entry:entries){
                String packageName = entry.getId();
                if(!outer.addApp(packageName)) break;
            }
            outer.refreshList();
        }
    };

    /**
     * Supplies the installed-apps dialog with icons and entries, reading the fragment through a
     * WeakReference and returning null when it is gone or not added.
     */
    static class InstalledAppsFactory implements DefaultListDialog.EntryFactory {
        Context mContext;
        WeakReference<MainFragment> mOuterPtr;
        public InstalledAppsFactory(MainFragment outer) {
            mContext = outer.mContext;
            mOuterPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public Drawable buildIcon(Entry entry) {
            Drawable icon = null;
            MainFragment outer = mOuterPtr.get();
            if (outer == null || !outer.isAdded()) return icon;



            String id = entry.getId();
            icon = PackageHelper.getAppIcon(outer.mContext, id);

            return icon;
        }

        @Override
        public Drawable buildEndIcon(Entry entry) {
            return null;
        }

        /**
         * Builds two sections, each starting with a header entry made from one title string: user
         * apps, then system apps. Packages already in TargetAppDB are left out, and an empty label
         * falls back to the package name. Each section is sorted on its own so the headers stay in
         * place; user apps b and a with a already targeted give [User header, b, System header,
         * ...].
         */
        @Override
        public List<Entry> buildEntries() {
            MainFragment outer = mOuterPtr.get();
            if (outer == null || !outer.isAdded()) return null;

            List<Entry> entries = new ArrayList<>();
            List<Entry> userApps = new ArrayList<>();
            List<Entry> systemApps = new ArrayList<>();

            List<String> uApps = PackageHelper.getUserApps(mContext, false);
            List<String> sApps = PackageHelper.getSystemApps(mContext);

            List<TargetAppEntity> targetApps = TargetAppDB.getAll();

            List<String> targetPackages = new ArrayList<>();
            for (TargetAppEntity packageInfo : targetApps) {
                targetPackages.add(packageInfo.getPackage());
            }

            entries.add(new Entry(mContext.getString(R.string.uiApps_cat_user)));
            for (int i = 0; i < uApps.size(); i++) {
                String packageName = uApps.get(i);
                if (packageName == null) continue;
                if (!targetPackages.contains(packageName)) {
                    String appName = PackageHelper.getAppLabel(mContext, packageName);
                    if (appName.isEmpty()) appName = packageName;

                    userApps.add(new Entry(packageName, appName));
                }
            }

            Collections.sort(userApps, ALPHA_COMPARATOR);
            entries.addAll(userApps);

            entries.add(new Entry(mContext.getString(R.string.uiApps_cat_system)));
            for (int i = 0; i < sApps.size(); i++) {
                String packageName = sApps.get(i);
                if (packageName == null) continue;
                if (!targetPackages.contains(packageName)) {
                    String appName = PackageHelper.getAppLabel(mContext, packageName);
                    if (appName.isEmpty()) appName = packageName;

                    systemApps.add(new Entry(packageName, appName));
                }
            }

            Collections.sort(systemApps, ALPHA_COMPARATOR);
            entries.addAll(systemApps);

            return entries;
        }
    };


    /**
     * Shared by every sort; the Collator orders titles by the default locale's rules rather than
     * by raw character codes.
     */
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry o1, Entry o2) {
            return sCollator.compare(o1.getTitle(), o2.getTitle());
        }
    };

    /**
     * Holds the fragment through a WeakReference so the ads client, which keeps this listener,
     * does not keep the fragment alive.
     */
    static class AdClientListener implements AdsClient.Listener {
        WeakReference<MainFragment> outerPtr;
        public AdClientListener(MainFragment outer) {
            outerPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public void onClientReady() {
        }

        @Override
        public void onAdsReady(List<AdResource> ads) {
            MainFragment outer = outerPtr.get();
            if (outer == null) return;

            LogHelper.log(TAG, "onAdsReady " + ads.size());

            // An empty ad list shows nothing; a non-empty one calls showAds, which still checks
            // that the UI is available.
            if (ads.size() > 0)
                outer.showAds();
        }
    };


    /**
     * Forwards every SavedFlags change, with its key, to the same sync path used for server state.
     */
    @Override
    public void onPrefChanged(String key) {
        onServerStateChanged(key);
    }


    /**
     * Only one loader exists, so the id and bundle are ignored and a TargetAppsLoader is always
     * created.
     */
    @Override
    public Loader<List<TargetAppEntry>> onCreateLoader(int i, Bundle bundle) {
        LogHelper.log("onCreateLoader");
        return new TargetAppsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<TargetAppEntry>> loader, List<TargetAppEntry> entries) {
        LogHelper.log("onLoadFinished");
        // Each completed load, including those from refreshList, replaces the adapter's data with
        // the new list.
        mAdapter.setData(entries);
    }

    @Override
    public void onLoaderReset(Loader<List<TargetAppEntry>> loader) {
        // Passes null so the adapter drops its reference to the loader's old data.
        mAdapter.setData(null);
    }

}
