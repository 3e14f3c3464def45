/*
 * Hosts the per-app settings screen for one target app: it reads the package from the launching
 * intent, loads that app's stored row, copies its settings into the per-app preferences through
 * PerAppSettingsHelper and shows PerAppSettingsFragment to edit them. On pause the edited
 * preferences are copied back into the row and saved to the database, and on destroy a
 * PerAppListChangedEvent is posted on the EventBus. It also acts as the AppController for its
 * fragment, providing an Upgrader but no ad helper.
 */
package com.privenex.kineticscroll.perapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.ad.AdHelper;
import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.events.PerAppListChangedEvent;
import com.privenex.kineticscroll.logic.AppController;
import com.privenex.kineticscroll.pro.ProHelper;
import com.privenex.kineticscroll.pro.Upgrader;
import com.privenex.kineticscroll.ui.FragmentWrapperActivity;
import com.privenex.kineticscroll.utils.UiUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class PerAppSettingsActivity extends AppCompatActivity implements AppController {
    public static String TAG = PerAppSettingsActivity.class.getSimpleName();
    /**
     * Intent extra key holding the package name of the app whose settings are edited.
     */
    public static String KEY_TARGET_APP = "keyTargetApp";

    private Context mContext;

    private PrefsListenerImpl mPrefsListener;
    private Upgrader mUpgrader;
    /**
     * Row of the app being edited; while it is null nothing is saved on pause.
     */
    private TargetAppEntity mApp;

    PerAppSettingsHelper mSettingsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = getApplicationContext();
        // Locale and theme are applied before super.onCreate and setContentView so the inflated
        // views use them.
        AppHelper.setLocale(mContext, App.settings().getLanguage());

        UiUtil.applyTheme(this);
        super.onCreate(savedInstanceState);

        ProHelper.applyProState(App.settings().getIsAppUpgraded());

        mUpgrader = new Upgrader(this);
        setContentView(R.layout.activity_perapp_settings);

        // keep it a weak ref to avoid mem leak
        mPrefsListener = new PrefsListenerImpl(this);
        mSettingsHelper = PerAppSettingsHelper.i(mContext);
        mSettingsHelper.addPrefsListener(mPrefsListener);

        Intent intent = getIntent();


        // The action bar must exist before processIntent, which sets its subtitle to the app's
        // label.
        setupActionbar();
        processIntent(intent);
        // The fragment is created only after processIntent has loaded the app's settings into the
        // helper.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new PerAppSettingsFragment()).commit();
    }

    /**
     * A missing extra is only logged and leaves mApp as it was, while an unknown package sets mApp
     * to null and logs; only a found row sets the subtitle and loads its settings.
     */
    private void processIntent(Intent intent) {
        if(intent == null) return;
        String packageName = intent.getStringExtra(KEY_TARGET_APP);
        LogHelper.log(TAG, "processIntent pkg " + packageName);
        if(packageName != null ){
            mApp =  TargetAppDB.getOneByPackage(packageName);
            if(mApp != null) {
                getSupportActionBar().setSubtitle(PackageHelper.getAppLabel(mContext, mApp.getPackage()));
                mSettingsHelper.loadSettings(mApp);
            }else{
                LogHelper.logx(TAG, new Exception("Pakage not found in db"));
            }
        }else{
            LogHelper.logx(TAG, new Exception("packageName is null"));
        }
    }

    private void setupActionbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.uiPerappSettings_windowTitle));
    }

    /**
     * Removes and re-adds the fragment so its preferences are rebuilt from the newly loaded app's
     * values.
     */
    public void refresh(){
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.content)).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new PerAppSettingsFragment()).commit();
    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }
    @Override
    public AdHelper adHelper() {
        // No ad helper is provided, so callers of adHelper must handle null.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onPrefChanged(String key) {
    }


    @Override
    protected void onStop() {
        super.onStop();
        if(mUpgrader != null) {
            mUpgrader.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here writes the edits back whenever the screen leaves the foreground, including
        // before a new intent or destroy.
        updateSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted after onPause has already stored the changes, so a subscriber that reads the
        // database sees them.
        EventBus.getDefault().post(new PerAppListChangedEvent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.perapp_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Home acts as back, the settings item opens the global settings fragment in a wrapper
        // activity, and other items go to the superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_settings:
                openSettings();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }

    private void openSettings(){
        Intent intent = new Intent(this, FragmentWrapperActivity.class);
        intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
        startActivity(intent);
    }


    /**
     * Order matters: preferences are copied into the row before the row is written to the
     * database.
     */
    private void updateSettings(){

        if(mApp != null) {
            LogHelper.log(TAG, "package : " + mApp.getPackage());
            mSettingsHelper.storeSettings(mApp);
            TargetAppDB.update(mApp);
        }
    }



    private void setupListeners() {


    }

    /**
     * A static class, so it holds no implicit reference to the activity, only the weak one below.
     */
    private static  class PrefsListenerImpl extends BasePrefsHelper.PrefsListener{
        WeakReference<PerAppSettingsActivity> outerPtr;

        public PrefsListenerImpl(PerAppSettingsActivity outer){
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onPrefChanged(String key) {
            PerAppSettingsActivity outer = outerPtr.get();
            // Once the activity has been collected, changes are dropped silently.
            if(outer != null){
                outer.onPrefChanged(key);
            }
        }
    };

}
