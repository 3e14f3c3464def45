/*
 * Robolectric tests of PerAppSettingsActivity. They check which preferences appear in activation
 * mode versus global mode, that edits reach the TargetAppDB row when the screen pauses, and that a
 * package with no row stores nothing. Rows are inserted directly with row(), and TestProcess.reset
 * drops the singletons after each test. The first test walks the full path: main list row, per-app
 * screen, its settings menu, and back to a main list that must reload.
 */
package com.privenex.kineticscroll.perapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;

import com.privenex.kineticscroll.MainActivity;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.TestProcess;
import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.server.MainAccessibilityService126;
import com.privenex.kineticscroll.server.SavedFlags;
import com.privenex.kineticscroll.ui.FragmentWrapperActivity;
import com.privenex.tafscroll.eventor.Eventor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerAppSettingsTest {
    private static final String READER = "com.example.reader";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void newProcess() throws Exception {
        TestProcess.reset();
    }

    /**
     * Adds an enabled row of the given list type and returns it, so a test can compare against it
     * later.
     */
    private static TargetAppEntity row(String pkg, int listType) {
        TargetAppEntity row = new TargetAppEntity(pkg, listType, true);
        TargetAppDB.add(row);
        return row;
    }

    private static ActivityController<PerAppSettingsActivity> open(Intent intent) {
        return Robolectric.buildActivity(PerAppSettingsActivity.class, intent).setup();
    }

    private static PerAppSettingsFragment fragment(ActivityController<PerAppSettingsActivity> screen) {
        return (PerAppSettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private Intent intentFor(String pkg) {
        return new Intent(app, PerAppSettingsActivity.class).putExtra(PerAppSettingsActivity.KEY_TARGET_APP, pkg);
    }

    @Test
    public void listRowOpensTheAppsSettingsSavedOnPauseAndTheListReloads() throws Exception {
        row(READER, TargetAppEntity.LIST_TYPE_ACTIVATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.list);
        // Waits until the RecyclerView has laid out the single stored row.
        TestProcess.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pauses and stops the main screen as if covered by the per-app screen, so that its later
        // restart is what triggers a reload.
        main.pause().stop();

        ActivityController<PerAppSettingsActivity> screen = open(intent);
        PerAppSettingsFragment settings = fragment(screen);
        SwitchPreferenceCompat enabled = (SwitchPreferenceCompat) settings.findPreference(PerAppSettingsHelper.KEY_PREF_ENABLED);
        assertTrue(enabled.isChecked());
        // In activation mode the enable switch is shown and the exclude switch is not. The scroll
        // category is absent until custom settings are turned on.
        assertNull(settings.findPreference(PerAppSettingsHelper.KEY_PREF_EXCLUDED));
        assertNull(settings.findPreference(PerAppSettingsHelper.KEY_PREF_CAT_SCROLL));

        ((SwitchPreferenceCompat) settings.findPreference(PerAppSettingsHelper.KEY_PREF_USE_CUSTOM_SETTINGS)).setChecked(true);
        // Turning on custom settings adds the scroll and paging categories.
        assertNotNull(settings.findPreference(PerAppSettingsHelper.KEY_PREF_CAT_SCROLL));
        assertNotNull(settings.findPreference(PerAppSettingsHelper.KEY_PREF_CAT_PAGING));
        // Both preferences are present but disabled in this state.
        assertFalse(settings.findPreference(PerAppSettingsHelper.KEY_PREF_SCROLL_SPEED).isEnabled());
        assertFalse(settings.findPreference(PerAppSettingsHelper.KEY_PREF_SPEED_MODE).isEnabled());
        ((ListPreference) settings.findPreference(PerAppSettingsHelper.KEY_PREF_PAGING_MODE)).setValue("3");
        enabled.setChecked(false);
        // Added behind the main screen's back, so only a reload can show it.
        row("com.example.other", TargetAppEntity.LIST_TYPE_ACTIVATION); // the main list shows it once reloaded

        // The menu item starts FragmentWrapperActivity with the FRAGMENT_SETTINGS extra.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.action_settings));
        Intent settingsScreen = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(FragmentWrapperActivity.class.getName(), settingsScreen.getComponent().getClassName());
        assertEquals(FragmentWrapperActivity.FRAGMENT_SETTINGS, settingsScreen.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT, 0));
        // The row is read only after the pause, because that is when the fragment writes its
        // changes.
        screen.pause();
        TargetAppEntity saved = TargetAppDB.getOneByPackage(READER);
        assertFalse(saved.getEnabled());
        assertTrue(saved.getUseCustomSettings());
        assertEquals(Eventor.PagingMode.HALF, saved.getPagingMode());

        // Same order as back navigation: the main screen resumes before the per-app screen is
        // destroyed.
        main.restart().resume(); // back on the main screen, then the per-app screen goes away
        screen.stop().destroy();
        // A count of 2 proves the list reloaded and picked up the row added earlier.
        TestProcess.await(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void globalModeOffersExcludeInsteadOfEnable() {
        // Marking the accessibility service as enabled, together with the global flag, puts the
        // app in global mode.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MainAccessibilityService126.class).flattenToString());
        SavedFlags.i(app).setGlobalActivation(true);
        row(READER, TargetAppEntity.LIST_TYPE_EXCEPTION);

        PerAppSettingsFragment settings = fragment(open(intentFor(READER)));

        // In global mode the enable switch is gone, and the exclude switch reflects the exception
        // row.
        assertNull(settings.findPreference(PerAppSettingsHelper.KEY_PREF_ENABLED));
        assertTrue(((SwitchPreferenceCompat) settings.findPreference(PerAppSettingsHelper.KEY_PREF_EXCLUDED)).isChecked());
    }

    @Test
    public void appMissingFromTheListIsNotSaved() {
        TargetAppEntity reader = row(READER, TargetAppEntity.LIST_TYPE_ACTIVATION);
        // A screen for a real row first goes through its whole lifecycle, so the unknown package
        // is opened after one that had data.
        ActivityController<PerAppSettingsActivity> first = open(intentFor(READER));
        first.pause().stop().destroy();

        ActivityController<PerAppSettingsActivity> missing = open(intentFor("com.example.gone"));
        ((SwitchPreferenceCompat) fragment(missing).findPreference(PerAppSettingsHelper.KEY_PREF_ENABLED)).setChecked(false);
        missing.pause();

        // Still one row: none was created for com.example.gone, and READER's enabled value is
        // unchanged.
        assertEquals(1, TargetAppDB.getCount());
        assertEquals(reader.getEnabled(), TargetAppDB.getOneByPackage(READER).getEnabled());
    }
}
