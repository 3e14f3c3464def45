/*
 * Starts the server through ServerManager when boot completes. This happens only if the autostart
 * setting is on and FeatureUtil reports that activation conditions are met. Any other broadcast is
 * only logged.
 */
package com.privenex.kineticscroll.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.utils.FeatureUtil;
import com.privenex.taflib.helpers.LogHelper;

public class ServerStarterReceiver extends BroadcastReceiver {
    public static String TAG = ServerStarterReceiver.class.getSimpleName();

    /**
     * Set on every onReceive before startService reads it.
     */
    private Context mContext;

    private final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        LogHelper.log( TAG, "onReceive : " + intent.getAction());
        // Matches the boot action string regardless of case.
        if(intent.getAction().equalsIgnoreCase(BOOT_ACTION)){
            if(App.getSettingsHelper().getAutostartServerOnBoot() && FeatureUtil.hasActivationConditions()) {
                startService();
            }
        }
    }

    private void startService(){
        LogHelper.log( TAG, "startService : ");

        ServerManager.start(mContext);
    }


}
