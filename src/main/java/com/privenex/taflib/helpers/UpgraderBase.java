package com.privenex.taflib.helpers;

import android.app.Activity;

import com.privenex.stubs.billing.BillingStore;

/**
 * In-app upgrade to pro through the store's billing service for one SKU. A subclass keeps the
 * pro state: getSavedProState reads it, updateProState is told when a purchase makes the app pro.
 */
public abstract class UpgraderBase {
    static String TAG = UpgraderBase.class.getSimpleName();

    protected Activity mActivity;
    protected String mKey;
    protected String mSku;
    private boolean mEnabled = true;

    public UpgraderBase(Activity activity, String key, String sku) {
        mActivity = activity;
        mKey = key;
        mSku = sku;
    }

    protected abstract boolean getSavedProState();

    protected abstract void updateProState(boolean state);

    /**
     * A disabled upgrader does nothing on upgrade.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Starts the purchase of the SKU unless disabled, released or already pro. Only a completed
     * purchase calls updateProState(true).
     */
    public void upgrade() {
        if (!mEnabled || mActivity == null || getSavedProState()) return;
        if (BillingStore.purchase(mSku)) {
            updateProState(true);
        } else {
            LogHelper.log(TAG, "upgrade: " + mSku + " not purchased");
        }
    }

    /**
     * Drops the billing session and the activity; upgrade does nothing afterwards.
     */
    public void release() {
        mActivity = null;
    }
}
