/*
 * Settings screen backed by the app's named SharedPreferences file. On create it exports
 * App.settings() into that file, inflates the XML, and fills summaries by calling onPrefChanged
 * for each key. While resumed it listens to the file: each change is imported into App.settings(),
 * checked for app restart or the non-pro speed limit, then passed to onPrefChanged to refresh the
 * view. onPrefChanged also keeps the scroll and leaping finger counts distinct by swapping, using
 * the last-seen counts kept in two fields. The widget background color is picked in a
 * ColorPickerDialog, whose callback stores it through App.settings() and refreshes the swatch.
 */
package com.privenex.kineticscroll.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SeekBarPreference;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.events.RestartAppEvent;
import com.privenex.kineticscroll.logic.AppController;
import com.privenex.kineticscroll.pro.ProHelper;
import com.privenex.kineticscroll.utils.ColorPickerDialog;
import com.privenex.kineticscroll.utils.PermissionManager;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ruic.pref.ColorPreference;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener,
        ColorPickerDialog.OnColorSelectedListener {
    public static String TAG = SettingsFragment.class.getSimpleName();

    private SharedPreferences mSharedPrefs;
    private Context mContext;
    /**
     * Color swatch preference; clicking it opens the picker, and onPrefChanged sets its color from
     * App.settings().
     */
    ColorPreference mWidgetBgPref;
    AppCompatDialog mRequestAccessibilityPermissionDialog;

    /**
     * Keys whose summary comes from updatePreferenceSummary; it must be filled before
     * onPrefChanged runs, since that method reads it.
     */
    private ArrayList<String> mAutoSummaryPrefs;

    /**
     * Last-seen finger counts; when a change makes the two counts equal, the other count takes
     * this older value.
     */
    private int mCurrentLeapFingerCount;
    private int mCurrentScrollFingerCount;

    private AppController mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context, not the activity, is kept for locale, resources and preference
        // access.
        mContext = getActivity().getApplicationContext();
        AppHelper.setLocale(mContext, App.settings().getLanguage());

        mSharedPrefs = mContext.getSharedPreferences(SettingsHelper.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Runs before the XML is inflated below, so the preference widgets read whatever
        // exportPrefs has written into this file.
        App.settings().exportPrefs(mSharedPrefs);

        PreferenceManager pM = getPreferenceManager();
        // The manager must use the same named file as mSharedPrefs, or the widgets would write to
        // a file the listener does not watch.
        pM.setSharedPreferencesName(SettingsHelper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.settings);
        // The hosting activity must implement AppController, or this cast throws
        // ClassCastException.
        mController = (AppController) getActivity();
        
        mWidgetBgPref = (ColorPreference) findPreference(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        mWidgetBgPref.setOnPreferenceClickListener(this);

        // Seeds the last-seen counts before the startup onPrefChanged calls below read them.
        mCurrentLeapFingerCount = App.settings().getLeapingFingerCount();
        mCurrentScrollFingerCount = App.settings().getScrollFingerCount();

        mAutoSummaryPrefs = new ArrayList<String>();
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LANGUAGE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_THEME);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SCROLL_ORIENTATION);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SCROLL_SPEED);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_PAGING_MODE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SCROLL_TYPE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SPEED_MODE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LEAPING_FINGER_COUNT);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_PINNED_WIDGET_TRANSPARENCY);

        // Fills each summary from the stored values at startup.
        for(String prefName:mAutoSummaryPrefs){
            onPrefChanged(prefName);
        }

        // For autostart, reverse direction, start position, infinite paging and keyboard
        // deactivation, onPrefChanged has no branch, so these calls only log and look up the
        // preference; paging delay and background color do get their own branches.
        onPrefChanged(SettingsHelper.KEY_PREF_AUTOSTART_SERVER_ONBOOT);
        onPrefChanged(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION);
        onPrefChanged(SettingsHelper.KEY_PREF_PAGING_DELAY);
        onPrefChanged(SettingsHelper.KEY_PREF_SCROLL_START_POS);
        onPrefChanged(SettingsHelper.KEY_PREF_INFINITE_PAGING);
        onPrefChanged(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);

        onPrefChanged(SettingsHelper.KEY_PREF_KEYBOARD_DEACTIVATION);
        // Built once here; onPause reads it, so onPause depends on onCreate having run.
        mRequestAccessibilityPermissionDialog = PermissionManager
                .createRequestAccessibilityPermissionDialog(this);
    }




    /**
     * Left empty because the preferences are loaded in onCreate, after the file name is set.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered from here until onPause, so changes made while paused are not imported by
        // this listener.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        if (mRequestAccessibilityPermissionDialog.isShowing()) {
            mRequestAccessibilityPermissionDialog.hide();
        }
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false would reject the new value for any preference that uses this as its
        // change listener; the fragment's updates arrive through onSharedPreferenceChanged
        // instead.
        return false;
    }


    /**
     * Refreshes the view for one key. It is called at startup, after each stored change, and after
     * a color pick.
     */
    public void onPrefChanged(String key) {
        LogHelper.log("onPrefChanged : " + key);
        Preference pref = findPreference(key);

        if (mAutoSummaryPrefs.contains(key)){
            App.settings().updatePreferenceSummary(mContext, pref, key);
        }

        if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            mWidgetBgPref.setColor(App.settings().getWidgetBackgroundColor());

        } else if (key.equals(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY)) {
            // update summary text
            Preference trp = findPreference(key);
            // The int is cast to float before concatenation, so a transparency of 15 shows as
            // "15.0/100". This replaces the summary that updatePreferenceSummary just set for this
            // key.
            trp.setSummary(
                    (float) App.settings().getWidgetTransparency() + "/100");


        }else if (key.equals(SettingsHelper.KEY_PREF_PINNED_WIDGET_TRANSPARENCY)) {
            // update summary text
            Preference trp = findPreference(key);
            // Same format for the pinned widget, so a value of 80 shows as "80.0/100".
            trp.setSummary(
                    (float) App.settings().getPinnedWidgetTransparency() + "/100");

        } else if (key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)) {
            // The unit string is wrapped in parentheses, so a delay of 1 with unit text U shows as
            // "1 (U)".
            String secsUnit = "(" + mContext.getResources().getString(R.string.unit_seconds) + ")";
            // update summary text
            pref.setSummary(
                    App.settings().getPagingDelay() + " " + secsUnit);

        } else if (key.equals(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT)) {
            String secsUnit = "(" + mContext.getResources().getString(R.string.unit_seconds) + ")";
            // Scroll timeout is also in the auto-summary list, so this text replaces the one set
            // above.
            pref.setSummary(
                    App.settings().getScrollTimeout() + " " + secsUnit);

        } else if (key.equals(SettingsHelper.KEY_PREF_LEAPING_FINGER_COUNT) ||
                key.equals(SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT)) {

            // if leaping finger count matches the scroll finger count modify the other
            // this happens either from editing leaping fingers count and scroll follows
            // or the reverse
            mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

            // The two finger counts are kept distinct by swapping. With scroll=2 and leap=3,
            // choosing leap=2 makes them equal, so scroll takes the old leap value, 3. The
            // listener is off during this, so the setValue write does not re-enter
            // onSharedPreferenceChanged. Both may be off (0) together.
            if (App.settings().getLeapingFingerCount() == App.settings().getScrollFingerCount()
                    && App.settings().getScrollFingerCount() != FingerCountValues.DISABLED) {

                // Both finger-count preferences are ListPreferences, so their values are strings.
                ListPreference leapFingerPref = (ListPreference) findPreference(SettingsHelper.KEY_PREF_LEAPING_FINGER_COUNT);
                ListPreference scrollFingerPref = (ListPreference) findPreference(SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT);

                if (key.equals(SettingsHelper.KEY_PREF_LEAPING_FINGER_COUNT)) {
                    // The int is turned into a string by concatenating it with an empty string.
                    scrollFingerPref.setValue("" + mCurrentLeapFingerCount);
                    App.settings().updatePreferenceSummary(mContext, scrollFingerPref, SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT);
                    // Also updates App.settings() directly, since the listener is off and
                    // importPref will not run for this write.
                    App.settings().setScrollFingerCount(mCurrentLeapFingerCount);
                } else if (key.equals(SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT)) {
                    // Mirror case: with scroll 2 and leap 3, choosing scroll 3 gives leap the old
                    // scroll count, 2.
                    leapFingerPref.setValue("" + mCurrentScrollFingerCount);
                    App.settings().updatePreferenceSummary(mContext, leapFingerPref, SettingsHelper.KEY_PREF_LEAPING_FINGER_COUNT);
                    App.settings().setLeapingFingerCount(mCurrentScrollFingerCount);
                }
            }
            // Records the counts after any swap, so the next change is compared against them; this
            // runs even when no swap happened.
            mCurrentLeapFingerCount = App.settings().getLeapingFingerCount();
            mCurrentScrollFingerCount = App.settings().getScrollFingerCount();

            // This also registers the listener when the startup calls in onCreate reach this
            // branch, before onResume runs; registering the same listener again in onResume adds
            // no second callback.
            mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The dialog is shown with the preference key as its tag, and onColorSelected receives
        // that tag back.
        if (preference.getKey().equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
            colorPickerDialog.setOnColorSelectedListener(this);
            // Opens the picker on the currently stored color.
            colorPickerDialog.setDefaultColor(App.settings().getWidgetBackgroundColor());
            colorPickerDialog.show(getFragmentManager(), SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        }
        // Returning false leaves the click unconsumed, so default handling continues.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        LogHelper.log("onSharedPreferenceChanged : " + key);


        // record the pref in the setting object
        App.settings().importPref(key, sharedPreferences);


        if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            AppHelper.setLocale(mContext, App.settings().getLanguage());
            // Posted sticky, so a subscriber that registers later still receives the event.
            EventBus.getDefault().postSticky(new RestartAppEvent());
            
            // The locale is applied to the application context before the restart.
            AppHelper.restartClearActivityOutside(getActivity());

        } else if (key.equals(SettingsHelper.KEY_PREF_THEME)) {
            EventBus.getDefault().postSticky(new RestartAppEvent());
            
            AppHelper.restartClearActivityOutside(getActivity());

        } else if (key.equals(SettingsHelper.KEY_PREF_SCROLL_SPEED)) {
            // only the pro app may change the scroll speed
            if (!App.isPro() && App.settings().getScrollSpeed() != 33) {

                Runnable doOnUpgrade = new Runnable() {
                    @Override
                    public void run() {
                        // The upgrade runs through the hosting activity's AppController.
                        mController.upgrader().upgrade();
                    }
                };

                ProHelper.alertSpeedRestriction(getActivity(), doOnUpgrade);

                App.settings().setScrollSpeed(33);
                Preference pref = findPreference(key);
                ((SeekBarPreference) pref).setValue(33);
            }
        }

        // update related views
        onPrefChanged(key);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs once the view exists, so the title and the RTL adjustment of getView() are applied
        // here rather than in onCreate.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(
                mContext.getResources().getString(R.string.uiSettings_windowTitle));


        // fix RTL layout
        ViewHelper.fixViewGroupRtl(mContext, getView());
    }


    @Override
    public void onColorSelected(String tag, int color) {
        // Only the background-color tag is handled. The color is stored through App.settings(),
        // not through the ColorPreference, and onPrefChanged then reads it back into the swatch.
        if (tag.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            App.settings().setWidgetBackgroundColor(color);
            onPrefChanged(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);

        }
    }
}
