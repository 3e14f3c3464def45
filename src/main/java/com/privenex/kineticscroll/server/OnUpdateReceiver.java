package com.privenex.kineticscroll.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Re-runs server recovery for any broadcast it receives; ServerManager.recover resets the saved
 * flags instead when FeatureUtil.hasStartConditions() does not hold.
 */
public class OnUpdateReceiver extends BroadcastReceiver {
  public static String TAG = OnUpdateReceiver.class.getSimpleName();
  private Context mContext;

  @Override
  public void onReceive(Context context, Intent intent) {
    mContext = context;
    LogHelper.log(TAG, "onReceive : " + intent.getAction());

    recoverService();
  }

  private void recoverService() {
    LogHelper.log(TAG, "recoverService");

    ServerManager.recover(mContext);
  }
}
