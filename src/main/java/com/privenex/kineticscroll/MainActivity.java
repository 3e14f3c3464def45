/*
 * Builds the launcher screen in a fixed order: locale and theme from the stored settings, then the
 * framework's onCreate, then an Upgrader and an AdHelper that belong to this activity instance and
 * are released in onDestroy. MainFragment is placed into R.id.content once and reaches both
 * helpers through the AppController methods at the end. The settings menu item opens
 * FragmentWrapperActivity with FRAGMENT_SETTINGS, the only value that wrapper accepts.
 */
package com.privenex.kineticscroll;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.privenex.kineticscroll.ad.AdHelper;
import com.privenex.kineticscroll.logic.AppController;
import com.privenex.kineticscroll.main.MainFragment;
import com.privenex.kineticscroll.pro.Upgrader;
import com.privenex.kineticscroll.ui.FragmentWrapperActivity;
import com.privenex.kineticscroll.utils.UiUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Launcher screen: hosts MainFragment under a toolbar and serves it the upgrader and the ad helper.
 */
public class MainActivity extends AppCompatActivity implements AppController {
    public static String TAG = MainActivity.class.getSimpleName();

    /**
     * Created in onCreate and released in onDestroy; fragments reach it through upgrader().
     */
    private Upgrader mUpgrader;
    /**
     * Built from the application context, so it keeps no reference to this activity.
     */
    private AdHelper mAdHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        // Locale and theme are applied before the views are created.
        AppHelper.setLocale(context, App.settings().getLanguage());
        UiUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        LogHelper.log(TAG, "onCreate");

        // Each new activity instance builds fresh helpers here, and its onDestroy releases them.
        mUpgrader = new Upgrader(this);
        mAdHelper = new AdHelper(context);

        // Same layout as FragmentWrapperActivity: a toolbar plus the R.id.content container that
        // the fragment goes into.
        setContentView(R.layout.activity_perapp_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new MainFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUpgrader.release();
        mAdHelper.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment's menu_target_apps items land here.
        if (item.getItemId() == R.id.action_settings) {
            // The wrapper finishes at once unless KEY_FRAGMENT equals FRAGMENT_SETTINGS, so this
            // extra must be set.
            Intent intent = new Intent(this, FragmentWrapperActivity.class);
            intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
            startActivity(intent);
            return true;
        }
        // Items not handled here return the superclass result, so they are not reported as
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }

    @Override
    public AdHelper adHelper() {
        // Never null on this screen, unlike FragmentWrapperActivity, whose adHelper returns null.
        return mAdHelper;
    }
}
