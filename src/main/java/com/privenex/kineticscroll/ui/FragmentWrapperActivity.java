/*
 * Opens a single fragment screen under a toolbar whose up button acts as back. Callers name the
 * fragment with KEY_FRAGMENT; any value other than FRAGMENT_SETTINGS, including a missing extra,
 * which reads as 0, is logged and the activity finishes before any view or Upgrader is made. Like
 * MainActivity it applies locale and theme before super.onCreate and serves its fragment an
 * Upgrader through AppController, but no ad helper.
 */
package com.privenex.kineticscroll.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.ad.AdHelper;
import com.privenex.kineticscroll.logic.AppController;
import com.privenex.kineticscroll.prefs.SettingsFragment;
import com.privenex.kineticscroll.pro.Upgrader;
import com.privenex.kineticscroll.utils.UiUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Hosts the fragment named by the KEY_FRAGMENT extra under a toolbar with an up button.
 */
public class FragmentWrapperActivity extends AppCompatActivity implements AppController {
    public static String TAG = FragmentWrapperActivity.class.getSimpleName();

    public static final String KEY_FRAGMENT = "keyFragment";
    /**
     * Must not be 0, since 0 is the default read when the extra is absent.
     */
    public static final int FRAGMENT_SETTINGS = 1;

    /**
     * Stays null when onCreate finishes early for an unknown fragment.
     */
    private Upgrader mUpgrader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale and theme are set before super.onCreate, in the same order as MainActivity.
        AppHelper.setLocale(getApplicationContext(), App.settings().getLanguage());
        UiUtil.applyTheme(this);
        super.onCreate(savedInstanceState);

        // FRAGMENT_SETTINGS is the only fragment this wrapper knows.
        if (getIntent().getIntExtra(KEY_FRAGMENT, 0) != FRAGMENT_SETTINGS) {
            // The exception is logged for the rejected value; finish followed by return skips
            // setContentView and the Upgrader.
            LogHelper.logx(TAG, new Exception("Unknown fragment"));
            finish();
            return;
        }

        mUpgrader = new Upgrader(this);
        setContentView(R.layout.activity_perapp_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On restore the fragment manager brings SettingsFragment back itself, so it is added only
        // on a first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish, where no Upgrader was created.
        if (mUpgrader != null) mUpgrader.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves as back and returns to whichever screen started this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }

    @Override
    public AdHelper adHelper() {
        // No ads on these screens.
        return null;
    }
}
