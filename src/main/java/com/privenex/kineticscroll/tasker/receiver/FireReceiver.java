/*
 * Handles the Locale/Tasker "fire setting" broadcast. It scrubs the intent extras and the plug-in
 * bundle, checks the bundle with PluginBundleManager, then maps the stored action number to a
 * ServerManager command.
 */
package com.privenex.kineticscroll.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privenex.kineticscroll.server.ServerManager;
import com.privenex.kineticscroll.tasker.bundle.BundleScrubber;
import com.privenex.kineticscroll.tasker.bundle.PluginBundleManager;
import com.privenex.taflib.helpers.LogHelper;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plugin.
 */
public final class FireReceiver extends BroadcastReceiver {

	
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		LogHelper.log( "FireReceiver FireReceiver");

		// Broadcasts with any other action are ignored.
		if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent
				.getAction())) {
			BundleScrubber.scrub(intent);

			final Bundle bundle = intent
					.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			
			// A bundle that cannot be unparceled is cleared here. It then lacks both required
			// keys, so isBundleValid returns false and no command is sent.
			BundleScrubber.scrub(bundle);

			if (PluginBundleManager.isBundleValid(bundle)) {
				int action = bundle
						.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_ACTION);
				LogHelper.log( "action "+action);
				// Only 1 triggers forceActivate. Any other non-negative value, such as 0, stops
				// sticky activation instead of calling deactivate.
				if (action == PluginBundleManager.ACTION_ACTIVATE) {
					ServerManager.forceActivate(context);
				} else {
					ServerManager.stopStickyActivation(context);
				}
									
			}
		}
	}
}
