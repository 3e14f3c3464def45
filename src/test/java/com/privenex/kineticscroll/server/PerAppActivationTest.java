/*
 * Checks how the foreground windows reported by the accessibility service activate, pause and
 * resume the server and choose between per-app and global settings. Rows in TargetAppDB are added
 * before the rig is built; rig.window reports a foreground window and rig.event reports other
 * events. scrollFingers runs one scroll down and counts the fingers in it: a per-app speed of 10
 * gives two and the global 33 gives one, which shows whose settings are in effect.
 */
package com.privenex.kineticscroll.server;

import android.view.accessibility.AccessibilityEvent;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.tafscroll.eventor.Eventor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Job 5: the foreground app the accessibility service reports drives activation. */
@RunWith(RobolectricTestRunner.class)
public class PerAppActivationTest {
    /**
     * Only packages added as rows have entries; com.example.other and the system UI have none.
     */
    static final String READER = "com.example.reader", NEWS = "com.example.news", GAME = "com.example.game",
            OFF = "com.example.off";
    ServerRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    /** Fingers in a scroll swipe: the eventor takes a second finger only for slow speeds (< 20). */
    int scrollFingers() {
        // The scroll is paused after it is measured, so the next call starts with no scroll
        // running.
        ServerManager.scrollDown(rig.app);
        rig.deliver();
        int fingers = rig.lastGesture().getStrokeCount();
        ServerManager.pauseScroll(rig.app);
        rig.deliver();
        return fingers;
    }

    @Test
    public void listedAppActivatesWithItsSettingsOtherAppDeactivates() {
        TargetAppEntity reader = new TargetAppEntity(READER, TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        reader.setUseCustomSettings(true);
        // Speed 10 is below 20, so this app's scrolls use two fingers.
        reader.setScrollSpeed(10);
        TargetAppDB.add(reader);
        TargetAppDB.add(new TargetAppEntity(NEWS, TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        // Listed, but with its row switched off.
        TargetAppDB.add(new TargetAppEntity(OFF, TargetAppEntity.LIST_TYPE_ACTIVATION, false));
        // Keyboard deactivation is on for the TYPE_VIEW_TEXT_CHANGED event below, which pauses the
        // server.
        App.settings().setKeyboardDeactivation(true);
        rig = new ServerRig();
        Server server = rig.server();

        rig.window(READER);
        assertTrue(server.isActivated());
        rig.window("com.android.systemui"); // the notification shade keeps the app's activation
        assertTrue(server.isActivated());
        assertEquals(2, scrollFingers()); // custom speed 10
        rig.window(NEWS);
        assertTrue(server.isResumed());
        assertEquals(1, scrollFingers()); // global speed 33

        rig.event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, NEWS, null);
        assertTrue(server.isPaused());
        // Reporting the same window again resumes the server.
        rig.window(NEWS);
        assertTrue(server.isResumed());

        rig.window(OFF); // listed but switched off
        assertFalse(server.isActivated());
        // Moving from an activating app to an unlisted one deactivates the server.
        rig.window(READER);
        rig.window("com.example.other");
        assertFalse(server.isActivated());
    }

    @Test
    public void excludedAppPausesGlobalActivation() {
        // An enabled exception row; only this one pauses global activation.
        TargetAppDB.add(new TargetAppEntity(GAME, TargetAppEntity.LIST_TYPE_EXCEPTION, true));
        // Not enabled, so not excluded, but its custom speed still applies.
        TargetAppEntity reader = new TargetAppEntity(READER, TargetAppEntity.LIST_TYPE_EXCEPTION, false);
        reader.setUseCustomSettings(true);
        reader.setScrollSpeed(10);
        TargetAppDB.add(reader);
        rig = new ServerRig();
        Server server = rig.server();
        // Exceptions only matter under global activation, so it is started first.
        ServerManager.startStickyActivation(rig.app);
        rig.deliver();
        assertTrue(server.isGlobalActivation());

        rig.window(GAME);
        assertTrue(server.isPaused());
        rig.window(READER); // listed, not excluded: resumes with its own settings
        assertTrue(server.isResumed());
        assertEquals(2, scrollFingers()); // custom speed 10
        rig.window("com.example.other"); // no row: the global settings again
        assertEquals(1, scrollFingers());
        rig.window(GAME);
        assertTrue(server.isPaused());
        rig.window("com.example.other");
        assertTrue(server.isResumed());
        // Pausing and resuming leave global activation in place.
        assertTrue(server.isGlobalActivation());
    }

    @Test
    public void pauseEndsARunningScroll() {
        // Half paging with infinite paging keeps the scroll running, so a pause has a scroll to
        // end.
        App.settings().setPagingMode(Eventor.PagingMode.HALF);
        App.settings().setInfinitePaging(true);
        TargetAppDB.add(new TargetAppEntity(GAME, TargetAppEntity.LIST_TYPE_EXCEPTION, true));
        rig = new ServerRig();
        ServerManager.startStickyActivation(rig.app);
        rig.deliver();
        ServerManager.scrollDown(rig.app);
        rig.deliver();
        assertTrue(rig.server().flags().isScrolling()); // infinite paging runs until stopped

        rig.window(GAME);
        assertTrue(rig.server().isPaused());
        // The pause also ends the scroll that was running.
        assertFalse(rig.server().flags().isScrolling());
    }

    @Test
    public void globalActivationTakesHoldWhileAListedAppScrolls() {
        TargetAppDB.add(new TargetAppEntity(READER, TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        rig = new ServerRig();
        rig.window(READER);
        assertTrue(rig.server().isResumed());

        // Sticky activation is accepted even while the listed app already has the server
        // activated.
        ServerManager.startStickyActivation(rig.app);
        rig.deliver();
        assertTrue(rig.server().isGlobalActivation());
    }
}
