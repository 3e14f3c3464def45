/*
 * Robolectric tests of SettingsFragment as hosted by FragmentWrapperActivity. The screen is
 * usually opened from MainActivity's settings menu, and once from the running server's
 * notification. The tests check default summaries, write-through to App.settings, the finger-count
 * swap, the colour picker, and restarts on language and theme changes. The last test starts the
 * accessibility service and the Server by hand, feeding each queued service intent through
 * startCommand. It then checks that a reversed scroll makes the dispatched gesture move upwards.
 */
package com.privenex.kineticscroll.prefs;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PathMeasure;
import android.provider.Settings;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.MainActivity;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.TestProcess;
import com.privenex.kineticscroll.server.MainAccessibilityService126;
import com.privenex.kineticscroll.server.Server;
import com.privenex.kineticscroll.server.ServerManager;
import com.privenex.kineticscroll.ui.FragmentWrapperActivity;
import com.privenex.kineticscroll.utils.ColorPickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void newProcess() throws Exception {
        TestProcess.reset();
    }

    /** The settings screen as FragmentWrapperActivity hosts it for the given intent. */
    private static SettingsFragment open(Intent intent) {
        // The intent's extras decide which fragment the wrapper hosts at R.id.content.
        FragmentWrapperActivity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Builds MainActivity, clicks its settings menu item and opens whatever activity that click
     * started.
     */
    private SettingsFragment openFromMainMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        return open(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mainMenuOpensSettingsThatShowValuesAndStoreChanges() {
        SettingsFragment settings = openFromMainMenu();

        // On a fresh state the summaries show the stored defaults, and the scroll speed bar starts
        // at 33.
        assertEquals("English", settings.findPreference(SettingsHelper.KEY_PREF_LANGUAGE).getSummary());
        assertEquals("2 fingers", settings.findPreference(SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT).getSummary());
        assertEquals("1 (seconds)", settings.findPreference(SettingsHelper.KEY_PREF_PAGING_DELAY).getSummary());
        assertEquals(33, ((SeekBarPreference) settings.findPreference(SettingsHelper.KEY_PREF_SCROLL_SPEED)).getValue());

        ListPreference orientation = (ListPreference) settings.findPreference(SettingsHelper.KEY_PREF_SCROLL_ORIENTATION);
        // setValue writes through to App.settings, and the summary shows the entry's label rather
        // than the raw value.
        orientation.setValue("horizontal");
        assertEquals("horizontal", App.settings().getScrollOrientation());
        assertEquals("Horizontal", orientation.getSummary());
    }

    @Test
    public void fingerCountsSwapRatherThanBecomeEqual() {
        SettingsFragment settings = openFromMainMenu();
        ListPreference scroll = (ListPreference) settings.findPreference(SettingsHelper.KEY_PREF_SCROLL_FINGER_COUNT);
        ListPreference leap = (ListPreference) settings.findPreference(SettingsHelper.KEY_PREF_LEAPING_FINGER_COUNT);

        // Scroll starts at 2 and leap at 3. Setting leap to 2 would make them equal, so scroll
        // takes leap's old value of 3.
        leap.setValue("2"); // scroll had 2: it takes leap's old 3
        assertEquals(3, App.settings().getScrollFingerCount());
        assertEquals("3", scroll.getValue());
        assertEquals("3 fingers", scroll.getSummary());

        // Now scroll is 3 and leap is 2. Setting scroll to 2 makes leap take scroll's old value of
        // 3.
        scroll.setValue("2"); // leap has 2: it takes scroll's old 3
        assertEquals(3, App.settings().getLeapingFingerCount());
        assertEquals("3", leap.getValue());
    }

    @Test
    public void colourPreferenceOpensPickerAndStoresTheColour() throws Exception {
        SettingsFragment settings = openFromMainMenu();
        // The click shows a ColorPickerDialog tagged with the preference key, but not at once, so
        // the test waits for the tag to appear.
        settings.findPreference(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR).performClick();
        TestProcess.await(() -> settings.getFragmentManager()
                .findFragmentByTag(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR) != null);

        ColorPickerDialog picker = (ColorPickerDialog) settings.getFragmentManager()
                .findFragmentByTag(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        // The swatches are the first child of the dialog's R.id.custom container, and index 4 is
        // the fifth swatch.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.getDialog().findViewById(R.id.custom)).getChildAt(0);
        swatches.getChildAt(4).performClick();

        assertEquals(0xFF4CAF50, App.settings().getWidgetBackgroundColor());
        // Passes whether the dialog reference was cleared or the dialog was only dismissed.
        assertFalse(picker.getDialog() != null && picker.getDialog().isShowing());
    }

    @Test
    public void languageAndThemeRestartTheAppInTheChosenOne() {
        SettingsFragment settings = openFromMainMenu();
        Activity screen = settings.getActivity();
        ((ListPreference) settings.findPreference(SettingsHelper.KEY_PREF_LANGUAGE)).setValue("de");
        assertTrue(screen.isFinishing());
        MainActivity restarted = restarted(screen);
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The German label shows that the restarted activity loaded the chosen locale's resources.
        assertEquals("Dienst starten", ((TextView) restarted.findViewById(R.id.start_server)).getText().toString());

        settings = openFromMainMenu();
        screen = settings.getActivity();
        ((ListPreference) settings.findPreference(SettingsHelper.KEY_PREF_THEME)).setValue(ThemeValues.DARK);
        assertTrue(screen.isFinishing());
        TypedValue primary = new TypedValue();
        // colorPrimary, resolved through the restarted activity's theme, must equal the dark
        // theme's colour.
        restarted(screen).getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(app.getResources().getColor(R.color.darkTheme_primary), primary.data);
    }

    /**
     * Asserts that the next started intent targets MainActivity with FLAG_ACTIVITY_CLEAR_TASK,
     * then builds that activity from it.
     */
    private MainActivity restarted(Activity screen) {
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    @Test
    public void unknownFragmentClosesTheWrapper() {
        // 7 matches no fragment the wrapper knows, so the wrapper finishes itself.
        Intent intent = new Intent(app, FragmentWrapperActivity.class).putExtra(FragmentWrapperActivity.KEY_FRAGMENT, 7);
        assertTrue(Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * Server running and activated through the accessibility service; its notification's settings
     * action opens this screen, and turning "reverse direction" on there reaches the server: a
     * scroll up then swipes the finger upwards.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void notificationOpensSettingsWhoseChangeReachesTheRunningServer() throws Exception {
        // With root off, the server has to act through the accessibility service.
        App.settings().setUseRoot(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MainAccessibilityService126.class).flattenToString());
        ServiceController<MainAccessibilityService126> accessibility =
                Robolectric.buildService(MainAccessibilityService126.class).create();
        // Robolectric does not bind accessibility services, so the connect callback is called by
        // hand.
        accessibility.get().onServiceConnected();
        shadowOf(app).clearStartedServices(); // its recovery request: nothing to recover

        // start only queues a service intent. The test builds Server from it and delivers it with
        // start id 1, and later commands use ids 2 to 4.
        ServerManager.start(app);
        ServiceController<Server> server = Robolectric.buildService(Server.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        TestProcess.await(() -> ServerManager.i().isStarted());
        // Activation arrives the same way, as the next queued intent.
        ServerManager.startStickyActivation(app);
        server.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        TestProcess.await(() -> ServerManager.i().isActivated());

        Intent settingsAction = null;
        // Keeps the notification action whose PendingIntent carries ACTION_SETTINGS, which stays
        // null if there is none.
        for (Notification.Action action : shadowOf(server.get()).getLastForegroundNotification().actions) {
            Intent sent = shadowOf(action.actionIntent).getSavedIntent();
            if (Server.ACTION_SETTINGS.equals(sent.getAction())) settingsAction = sent;
        }
        // Delivering that intent as a command makes the server start the settings activity.
        server.withIntent(settingsAction).startCommand(0, 3);
        TestProcess.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        SettingsFragment settings = open(shadowOf(app).getNextStartedActivity());

        ((SwitchPreferenceCompat) settings.findPreference(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION)).setChecked(true);
        // scrollUp queues another service intent, and once the server handles it, a gesture is
        // dispatched.
        ServerManager.scrollUp(app);
        server.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        TestProcess.await(() -> !shadowOf(accessibility.get()).getGesturesDispatched().isEmpty());

        // Screen y grows downwards, so an end point with a smaller y than the start means the
        // finger moves up.
        PathMeasure swipe = new PathMeasure(shadowOf(accessibility.get()).getGesturesDispatched().get(0)
                .description().getStroke(0).getPath(), false);
        float[] from = new float[2], to = new float[2];
        swipe.getPosTan(0, from, null);
        swipe.getPosTan(swipe.getLength(), to, null);
        assertTrue("finger moves up", to[1] < from[1]);

        // Destroys both services so that the foreground server and the gesture state end with the
        // test.
        server.destroy();
        accessibility.destroy();
    }
}
