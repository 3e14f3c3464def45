/*
 * Checks that a free user cannot raise the scroll speed on the settings screen and that a purchase
 * found through the upgrade alert lifts the limit, including on a per-app settings screen.
 * speedOnSettingsScreen opens the settings screen from the main menu and returns its speed
 * preference. refusedSpeedChange tries speed 50 and expects the value to stay at 33 with an
 * upgrade alert. upgrade presses that alert's button and runs the main looper. The purchase flag
 * in BillingStore decides whether the upgrade succeeds, and @After clears it and the process state
 * so each test starts free.
 */
package com.privenex.kineticscroll.pro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SeekBarPreference;
import android.view.View;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.MainActivity;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.TestProcess;
import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.perapp.PerAppSettingsActivity;
import com.privenex.kineticscroll.perapp.PerAppSettingsHelper;
import com.privenex.kineticscroll.prefs.SettingsFragment;
import com.privenex.kineticscroll.prefs.SettingsHelper;
import com.privenex.kineticscroll.ui.FragmentWrapperActivity;
import com.privenex.stubs.billing.BillingStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProRestrictionTest {
    /**
     * Set by speedOnSettingsScreen, so it stays null until that helper has run; tests use it for
     * the ad container and as the context of the per-app intent.
     */
    private MainActivity main;

    @After
    public void newProcess() throws Exception {
        // Undoes the purchase made by the paid test before TestProcess.reset, so the next test
        // starts as a free user.
        BillingStore.setPurchasedForTest(ProConfig.SKU_PRO, false);
        TestProcess.reset();
    }

    private SeekBarPreference speedOnSettingsScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns true only when the item was handled; the menu opens settings by
        // starting an activity, which the next line takes from the shadow's queue.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent is replayed into a real FragmentWrapperActivity, and the settings
        // fragment sits in its R.id.content container.
        SettingsFragment settings = (SettingsFragment) Robolectric.buildActivity(FragmentWrapperActivity.class, intent)
                .setup().get().getSupportFragmentManager().findFragmentById(R.id.content);
        return (SeekBarPreference) settings.findPreference(SettingsHelper.KEY_PREF_SCROLL_SPEED);
    }

    /** The alert's upgrade button, which asks the billing service. */
    private static void upgrade(AlertDialog alert) {
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only starts the billing query; idling the main looper lets its result reach
        // App before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Speed moved to 50 by a free user: back to 33 and the upgrade alert shows. Returns the alert. */
    private AlertDialog refusedSpeedChange(SeekBarPreference speed) {
        // Going through setValue runs the preference's change handling, so a refused 50 ends as 33
        // both in App.settings() and on the slider.
        speed.setValue(50);
        assertEquals(33, App.settings().getScrollSpeed());
        assertEquals(33, speed.getValue());
        // The latest dialog created is taken to be the upgrade alert that the refused change
        // opened.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        return alert;
    }

    @Test
    public void unpaidUpgradeLeavesTheAppFreeAndWithoutAds() {
        SeekBarPreference speed = speedOnSettingsScreen();
        // No ad is shown to the free user at this point.
        assertEquals(View.GONE, main.findViewById(R.id.ad_container).getVisibility());

        // BillingStore reports no purchase here, so pressing upgrade must change nothing.
        upgrade(refusedSpeedChange(speed));

        assertFalse(App.isPro());
        assertFalse(App.settings().getIsAppUpgraded());
        // A second refused change shows that a failed upgrade leaves the limit in place and opens
        // the alert again.
        refusedSpeedChange(speed);
    }

    @Test
    public void paidUpgradeLiftsTheSpeedRestrictions() {
        // The purchase is recorded before the screen opens, yet the first change is still refused:
        // Pro status only changes when the upgrade button queries billing.
        BillingStore.setPurchasedForTest(ProConfig.SKU_PRO, true);
        SeekBarPreference speed = speedOnSettingsScreen();

        upgrade(refusedSpeedChange(speed));

        assertTrue(App.isPro());
        assertTrue(App.settings().getIsAppUpgraded());
        // The same value 50 that was refused before is now stored unchanged.
        speed.setValue(50);
        assertEquals(50, App.settings().getScrollSpeed());

        // A per-app row with custom settings, so the per-app screen shows its own speed controls.
        TargetAppEntity row = new TargetAppEntity("com.example.reader", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        row.setUseCustomSettings(true);
        TargetAppDB.add(row);
        Intent perApp = new Intent(main, PerAppSettingsActivity.class)
                .putExtra(PerAppSettingsActivity.KEY_TARGET_APP, "com.example.reader");
        PerAppSettingsActivity screen = Robolectric.buildActivity(PerAppSettingsActivity.class, perApp).setup().get();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.content);
        // Once Pro, the per-app speed and speed-mode preferences are enabled.
        assertTrue(fragment.findPreference(PerAppSettingsHelper.KEY_PREF_SCROLL_SPEED).isEnabled());
        assertTrue(fragment.findPreference(PerAppSettingsHelper.KEY_PREF_SPEED_MODE).isEnabled());
    }
}
