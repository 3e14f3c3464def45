/*
 * Checks each action of the server's foreground notification by firing its PendingIntent, as a tap
 * from the system would. tap finds the action by its displayed title, sends its intent and has the
 * rig deliver it to Server. The test then checks activation, the settings screen that was started
 * for the current foreground window, and whether the server stopped.
 */
package com.privenex.kineticscroll.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.perapp.PerAppSettingsActivity;
import com.privenex.kineticscroll.ui.FragmentWrapperActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the actions of the server's foreground notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {
    ServerRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    /** Taps the action titled title on the server's current notification, as the system would. */
    void tap(int title) throws Exception {
        NotificationManager nm = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read again on every tap, because the server's state changes between
        // taps.
        Notification n = shadowOf(nm).getNotification(NotificationUtil.NOTIFICATION_ID);
        for (Notification.Action action : n.actions) {
            // Actions are matched by their shown title string; a title that matches no action
            // fails the test with that title.
            if (action.title.toString().equals(rig.app.getString(title))) {
                action.actionIntent.send();
                rig.deliver();
                return;
            }
        }
        fail("no action " + rig.app.getString(title));
    }

    @Test
    public void notificationActionsDoWhatTheySay() throws Exception {
        // A row with custom settings, so the settings action opens the per-app screen for this
        // package.
        TargetAppEntity reader = new TargetAppEntity("com.example.reader", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        reader.setUseCustomSettings(true);
        TargetAppDB.add(reader);
        rig = new ServerRig();
        Server server = rig.server();

        tap(R.string.notif_activate);
        assertTrue(server.isGlobalActivation());
        tap(R.string.notif_deactivate);
        assertFalse(server.isActivated());

        // The settings action follows the current foreground window.
        rig.window("com.example.reader");
        tap(R.string.notif_settings);
        Intent started = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.reader", started.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));

        // A package with no row gets the global settings screen.
        rig.window("com.example.other");
        tap(R.string.notif_settings);
        started = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(FragmentWrapperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FragmentWrapperActivity.FRAGMENT_SETTINGS, started.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT, 0));

        // Exit stops the server by itself, and ServerManager no longer reports it as started.
        tap(R.string.notif_exit);
        assertFalse(server.isStarted());
        assertTrue(shadowOf(server).isStoppedBySelf());
        assertFalse(ServerManager.i().isStarted());
    }
}
