/*
 * Shows and edits the per-app preferences kept in PerAppSettingsHelper's shared preferences file,
 * inside a host activity that must implement AppController. onCreate inflates the preference XML,
 * disables the speed settings for non-pro users and runs onPrefChanged once for each relevant key
 * to fill summaries and show or hide the scroll and paging categories. onActivityCreated then
 * removes either the enabled or the excluded switch depending on global activation. While resumed,
 * the fragment listens to the preferences file and routes each change through onPrefChanged, so
 * summaries and category visibility follow edits.
 */
package com.privenex.kineticscroll.perapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.IAppController;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.logic.AppController;
import com.privenex.kineticscroll.prefs.SettingsHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.util.ArrayList;

public class PerAppSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{

    public static String TAG = PerAppSettingsFragment.class.getSimpleName();
    IAppController mAppController;


    private Context mContext;
    private AppController mController;
    PerAppSettingsHelper mSettingsHelper;

    private PreferenceCategory mScrollCat;
    private PreferenceCategory mPagingCat;
    private Preference mEnabledPref;
    private Preference mExcludedPref;


    private ArrayList<String> mAutoSummaryPrefs;

    public PerAppSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        AppHelper.setLocale(mContext, App.settings().getLanguage());

        // Set before inflating so the XML preferences read and write the per-app file instead of
        // the default one.
        getPreferenceManager().setSharedPreferencesName(PerAppSettingsHelper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.perapp_settings);

        // Throws ClassCastException if the host activity does not implement AppController.
        mController = (AppController) getActivity();
        mSettingsHelper = PerAppSettingsHelper.i(mContext);


        mScrollCat = (PreferenceCategory) findPreference(PerAppSettingsHelper.KEY_PREF_CAT_SCROLL);
        mPagingCat = (PreferenceCategory) findPreference(PerAppSettingsHelper.KEY_PREF_CAT_PAGING);
        mEnabledPref = findPreference(PerAppSettingsHelper.KEY_PREF_ENABLED);
        mExcludedPref = findPreference(PerAppSettingsHelper.KEY_PREF_EXCLUDED);


        // Non-pro users see speed mode and scroll speed but cannot change them.
        if(!App.isPro()) {
            ListPreference speedModePreference
                    = (ListPreference) findPreference(PerAppSettingsHelper.KEY_PREF_SPEED_MODE);
            Preference scrollSpeedPreference
                    = findPreference(PerAppSettingsHelper.KEY_PREF_SCROLL_SPEED);

            speedModePreference.setEnabled(false);
            scrollSpeedPreference.setEnabled(false);
        }

        // Keys whose summary the helper rebuilds from the current value on every change.
        mAutoSummaryPrefs = new ArrayList<>();
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SCROLL_ORIENTATION);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SCROLL_MODE);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SCROLL_SPEED);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_PAGING_MODE);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SCROLL_TYPE);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SPEED_MODE);


        // Run once up front so summaries and category visibility match the loaded values before
        // any edit.
        for(String prefKey : mAutoSummaryPrefs){
            onPrefChanged(prefKey);
        }

        onPrefChanged(PerAppSettingsHelper.KEY_PREF_PAGING_DELAY);
        onPrefChanged(PerAppSettingsHelper.KEY_PREF_USE_CUSTOM_SETTINGS);
        onPrefChanged(PerAppSettingsHelper.KEY_PREF_INFINITE_PAGING);
    }




    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, and changes made while paused
        // are not replayed on resume.
        mSettingsHelper.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSettingsHelper.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewHelper.fixViewGroupRtl(mContext, getView());

        //if the app is already activated server the enabled is ignored
        if(App.serverManager().isGloballyActivated()){
            getPreferenceScreen().removePreference(mEnabledPref);
        }else {
            // Per-app mode uses only the enabled flag, matching PerAppManager, so the excluded
            // switch is hidden.
            getPreferenceScreen().removePreference(mExcludedPref);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.log("onSharedPreferenceChanged : " + key);
        onPrefChanged(key);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {


        return false;
    }

    /**
     * Updates the screen for one key: auto-summary keys get their summary from the helper, the
     * paging delay shows its value with the seconds unit, and the custom-settings switch adds or
     * removes the scroll and paging categories. Keys with none of these roles, such as the
     * infinite-paging key called from onCreate, pass through with no effect.
     */
    public void onPrefChanged(String key){
        LogHelper.log("onPrefChanged : " + key);
        Preference pref = findPreference(key);



        if(mAutoSummaryPrefs.contains(key)){
            LogHelper.log("mAutoSummaryPrefs.contains : " + key);
            mSettingsHelper.updatePreferenceSummary(mContext, pref, key);
        }


        if(key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)){
            // For a delay of 3 the summary reads 3 followed by the localized seconds unit in
            // parentheses.
            String unit = "(" + getResources().getString(R.string.unit_seconds) + ")";
            pref.setSummary( mSettingsHelper.getPagingDelay()+ " " + unit );

        }else if(key.equals(PerAppSettingsHelper.KEY_PREF_USE_CUSTOM_SETTINGS)){
            if( mSettingsHelper.getUseCustomSettings()){
                // A null lookup means the category is currently detached; checking first keeps it
                // from being added twice, and the stored references let it be re-added after
                // removal.
                if(findPreference(PerAppSettingsHelper.KEY_PREF_CAT_PAGING) == null){
                    getPreferenceScreen().addPreference(mPagingCat);
                }
                if(findPreference(PerAppSettingsHelper.KEY_PREF_CAT_SCROLL) == null) {
                    getPreferenceScreen().addPreference(mScrollCat);
                }
            }else if(!mSettingsHelper.getUseCustomSettings()){
                // Categories are removed only while attached, so repeated off events leave the
                // screen unchanged.
                if(findPreference(PerAppSettingsHelper.KEY_PREF_CAT_PAGING) != null) {
                    getPreferenceScreen().removePreference(mPagingCat);
                }
                if(findPreference(PerAppSettingsHelper.KEY_PREF_CAT_SCROLL) != null) {
                    getPreferenceScreen().removePreference(mScrollCat);
                }
            }
        }


    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();


        return false;

    }



}
