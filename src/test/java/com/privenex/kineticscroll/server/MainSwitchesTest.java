/*
 * Drives the start_server and global_activation switches of MainActivity by clicks and follows
 * each request through Server. After a click, MainRig.sent takes the next service intent the app
 * started, and MainRig.serve or deliver runs it in Server until its action thread and the main
 * looper are idle. The test then checks the Server state, the flags saved in SavedFlags, the
 * notification and the switches' checked state. MainRig.accessibilityPath sets whether the
 * accessibility service is enabled and whether overlays may be drawn; refused clicks must show a
 * dialog message and send no intent. The flags can also change from outside, through a
 * prefs-changed broadcast, and the switches follow them.
 */
package com.privenex.kineticscroll.server;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.privenex.kineticscroll.MainActivity;
import com.privenex.kineticscroll.R;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4 from the main screen: start_server and global_activation on the accessibility path,
 * each through the intent MainFragment has ServerManager send to Server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSwitchesTest {

    /**
     * Clears leftover singletons so the next test starts as a new process.
     */
    @After
    public void newProcess() throws Exception {
        MainRig.newProcess();
    }

    @Test
    public void startServerSwitchStartsAndUnloadsServer() throws Exception {
        // Service enabled and overlay allowed, so the click gets past both permission checks.
        MainRig.accessibilityPath(true, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(activity, R.id.start_server);
        // getNextStartedService removes the intent it returns, so each click's intent is read
        // once.
        Intent sent = MainRig.sent();
        assertEquals(Server.ACTION_START, sent.getAction());
        Server server = MainRig.serve(sent);
        assertTrue(server.isStarted());
        assertTrue(SavedFlags.i(MainRig.app()).serverStarted());
        // Starting also puts the server in the foreground with exactly one notification posted.
        assertNotNull(shadowOf(server).getLastForegroundNotification());
        NotificationManager notifications = (NotificationManager) server.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(isOn(activity, R.id.start_server));
        // Global activation is turned on here so that the unload below can be shown to clear it as
        // well.
        click(activity, R.id.global_activation);
        MainRig.deliver(server, MainRig.sent());
        assertTrue(isOn(activity, R.id.global_activation));

        // A click on the switch while it is on sends ACTION_UNLOAD.
        click(activity, R.id.start_server);
        sent = MainRig.sent();
        assertEquals(Server.ACTION_UNLOAD, sent.getAction());
        MainRig.deliver(server, sent);
        assertFalse(server.isStarted());
        assertFalse(SavedFlags.i(MainRig.app()).serverStarted());
        assertFalse(SavedFlags.i(MainRig.app()).globalActivation());
        // The server stops itself and clears both saved flags, so both switches turn off.
        assertTrue(shadowOf(server).isStoppedBySelf());
        assertFalse(isOn(activity, R.id.start_server));
        assertFalse(isOn(activity, R.id.global_activation));
    }

    @Test
    public void startServerAsksForOverlayThenAccessibility() {
        // The overlay permission is missing while accessibility is enabled; the second half
        // reverses this.
        MainRig.accessibilityPath(true, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.start_server);
        assertEquals(activity.getString(R.string.uiPermission_overlayRequest), shownMessage());
        assertFalse(isOn(activity, R.id.start_server));
        // Null means the refused click started no service.
        assertNull(MainRig.sent());

        // The overlay request is closed before the second click.
        ShadowDialog.getLatestDialog().dismiss();
        MainRig.accessibilityPath(false, true);
        click(activity, R.id.start_server);
        assertEquals(activity.getString(R.string.uiPermission_accessibilityRequest), shownMessage());
        assertFalse(isOn(activity, R.id.start_server));
        assertNull(MainRig.sent());
    }

    @Test
    public void globalActivationSwitchStartsAndStopsStickyActivation() throws Exception {
        MainRig.accessibilityPath(true, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.start_server);
        Server server = MainRig.serve(MainRig.sent());

        click(activity, R.id.global_activation);
        Intent sent = MainRig.sent();
        assertEquals(Server.ACTION_START_STICKY_ACTIVATION, sent.getAction());
        MainRig.deliver(server, sent);
        assertTrue(server.isGlobalActivation());
        assertTrue(SavedFlags.i(MainRig.app()).globalActivation());
        assertTrue(isOn(activity, R.id.global_activation));

        click(activity, R.id.global_activation);
        sent = MainRig.sent();
        assertEquals(Server.ACTION_STOP_STICKY_ACTIVATION, sent.getAction());
        MainRig.deliver(server, sent);
        assertFalse(server.isGlobalActivation());
        assertFalse(SavedFlags.i(MainRig.app()).globalActivation());
        assertFalse(isOn(activity, R.id.global_activation));
        // Stopping sticky activation leaves the server running.
        assertTrue(isOn(activity, R.id.start_server));
    }

    @Test
    public void globalActivationRefusedWhileServerStopped() {
        MainRig.accessibilityPath(true, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server was never started, so the click is refused.
        click(activity, R.id.global_activation);
        assertEquals(activity.getString(R.string.msg_error_serverIsNotStarted), shownMessage());
        assertFalse(isOn(activity, R.id.global_activation));
        assertNull(MainRig.sent());
    }

    /** The server runs in its own process: its flag changes reach the main screen as notices. */
    @Test
    public void switchesFollowFlagsWrittenByServerProcess() {
        MainRig.accessibilityPath(true, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The flags are written straight into the multi-process preferences file, as the server's
        // process would, without the activity being told.
        MainRig.app().getSharedPreferences(SavedFlags.SHARED_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS).edit()
                .putBoolean(SavedFlags.KEY_FLAG_SERVER_STARTED, true)
                .putBoolean(SavedFlags.KEY_FLAG_SERVER_GLOBAL_ACTIVATION, true).commit();
        // The PID differs from this process's own, so the notice reads as coming from another
        // process.
        Intent notice = new Intent(BasePrefsHelperMultiProcess.ACTION_PREFS_CHANGED).setPackage(activity.getPackageName())
                .putExtra(BasePrefsHelperMultiProcess.EXTRA_PREFS_NAME, SavedFlags.SHARED_PREFERENCES_NAME)
                .putExtra(BasePrefsHelperMultiProcess.EXTRA_KEY, SavedFlags.KEY_FLAG_SERVER_GLOBAL_ACTIVATION)
                .putExtra(BasePrefsHelperMultiProcess.EXTRA_PID, android.os.Process.myPid() + 1);
        activity.sendBroadcast(notice);
        // Idling the main looper delivers the broadcast to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Both switches follow the file, although the notice names only the global activation key.
        assertTrue(isOn(activity, R.id.start_server));
        assertTrue(isOn(activity, R.id.global_activation));
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted, such as dialogs and service starts, before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isOn(MainActivity activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    private static String shownMessage() {
        // Takes the most recent dialog, which must still be showing, and returns the text of its
        // standard message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
