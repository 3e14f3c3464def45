/*
 * Sends the plug-in's fire broadcast through the manifest receiver with bundles from
 * PluginBundleManager, then checks the intent that reaches Server and the saved activation flags.
 * It also checks the rules isBundleValid applies, and that BundleScrubber empties only a bundle it
 * cannot read. MainRig sets up the accessibility path, collects and delivers the sent intents, and
 * resets the process after each test.
 */
package com.privenex.kineticscroll.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.privenex.kineticscroll.server.MainRig;
import com.privenex.kineticscroll.server.SavedFlags;
import com.privenex.kineticscroll.server.Server;
import com.privenex.kineticscroll.tasker.bundle.BundleScrubber;
import com.privenex.kineticscroll.tasker.bundle.PluginBundleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the Tasker plug-in's FIRE_SETTING broadcast through the manifest's FireReceiver, and the
 * bundle rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTaskerTest {
    /**
     * The action and extra key that fire() sends the bundle under; the manifest receiver has to
     * match this action for the broadcast to arrive.
     */
    static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    @After
    public void newProcess() throws Exception {
        MainRig.newProcess();
    }

    @Test
    public void activateForcesActivationAndOtherActionStopsIt() throws Exception {
        MainRig.accessibilityPath(true, false);
        fire(PluginBundleManager.generateBundle(MainRig.app(), PluginBundleManager.ACTION_ACTIVATE));
        Intent sent = MainRig.sent();
        assertEquals(Server.ACTION_FORCE_ACTIVATE, sent.getAction());
        // A forced activation both starts the server and turns on global activation, which is also
        // saved.
        Server server = MainRig.serve(sent);
        assertTrue(server.isStarted());
        assertTrue(server.isGlobalActivation());
        assertTrue(SavedFlags.i(MainRig.app()).globalActivation());

        fire(PluginBundleManager.generateBundle(MainRig.app(), PluginBundleManager.ACTION_DEACTIVATE));
        sent = MainRig.sent();
        // The deactivate bundle maps to stopping sticky activation, not to stopping the server.
        assertEquals(Server.ACTION_STOP_STICKY_ACTIVATION, sent.getAction());
        // Delivered to the same instance, so the later checks read that server's state.
        MainRig.deliver(server, sent);
        assertFalse(server.isGlobalActivation());
        assertFalse(SavedFlags.i(MainRig.app()).globalActivation());
        assertTrue(server.isStarted());
    }

    @Test
    public void invalidOrMissingBundleChangesNothing() {
        MainRig.accessibilityPath(true, false);
        Bundle extra = PluginBundleManager.generateBundle(MainRig.app(), PluginBundleManager.ACTION_ACTIVATE);
        // An extra key makes an otherwise valid bundle invalid.
        extra.putString("more", "x");
        fire(extra);
        fire(null);
        // Neither the invalid bundle nor the broadcast with no bundle sends anything to Server.
        assertNull(MainRig.sent());
        assertFalse(SavedFlags.i(MainRig.app()).serverStarted());
    }

    @Test
    public void bundleRules() {
        Bundle valid = PluginBundleManager.generateBundle(MainRig.app(), 5);
        assertTrue(PluginBundleManager.isBundleValid(valid));
        assertFalse(PluginBundleManager.isBundleValid(null));
        assertFalse(PluginBundleManager.isBundleValid(new Bundle()));
        // An action code of -1 is rejected even though generateBundle builds the bundle.
        assertFalse(PluginBundleManager.isBundleValid(
                PluginBundleManager.generateBundle(MainRig.app(), -1)));
        Bundle noVersion = new Bundle();
        noVersion.putInt(PluginBundleManager.BUNDLE_EXTRA_INT_ACTION, 1);
        noVersion.putInt("other", 1);
        // The right count of keys, but no version key, is still invalid.
        assertFalse(PluginBundleManager.isBundleValid(noVersion));
        Bundle textVersion = new Bundle(valid);
        textVersion.putString(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE, "1");
        // The version key holds a String instead of an int, so the bundle is invalid.
        assertFalse(PluginBundleManager.isBundleValid(textVersion));
    }

    @Test
    public void scrubberClearsOnlyUnreadableBundles() {
        assertFalse(BundleScrubber.scrub((Intent) null));
        Bundle readable = PluginBundleManager.generateBundle(MainRig.app(), 1);
        assertFalse(BundleScrubber.scrub(readable));
        // Scrubbing a readable bundle leaves both of its entries in place.
        assertEquals(2, readable.size());

        // A bundle parcel whose one value has a type no reader knows.
        Parcel parcel = Parcel.obtain();
        // Length placeholder, patched below once the size is known.
        parcel.writeInt(0);
        parcel.writeInt(0x4C444E42);
        parcel.writeInt(1);
        parcel.writeString("key");
        parcel.writeInt(9999);
        parcel.writeInt(0);
        int end = parcel.dataPosition();
        parcel.setDataPosition(0);
        // The length excludes the two leading ints, 8 bytes, since it counts only what follows
        // them.
        parcel.writeInt(end - 8);
        parcel.setDataPosition(0);
        // Reading fails on the unknown type, so scrub reports true and leaves the bundle empty.
        Bundle unreadable = parcel.readBundle();
        assertTrue(BundleScrubber.scrub(unreadable));
        assertTrue(unreadable.isEmpty());
    }

    private static void fire(Bundle bundle) {
        Intent intent = new Intent(FIRE);
        // With a null bundle the intent carries no extra at all.
        if (bundle != null) intent.putExtra(EXTRA_BUNDLE, bundle);
        MainRig.app().sendBroadcast(intent);
        // Idling the main looper runs the receiver for the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
