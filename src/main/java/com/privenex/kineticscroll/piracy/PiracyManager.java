/*
 * Keeps a process-wide pirated flag and exposes it through isPirated. verifyApp sets the flag when
 * the PiracyUtil signature check fails outside test builds. updateProState sets it when the
 * UpgraderBase superclass reports a purchase, and in that case also clears pro state through
 * ProHelper.
 */
package com.privenex.kineticscroll.piracy;

import android.app.Activity;
import android.content.Context;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.pro.ProHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.iab.UpgraderBase;

public class PiracyManager extends UpgraderBase {
    static String TAG = PiracyManager.class.getSimpleName();
    /**
     * Static, so every instance shares it, and each construction resets it to false, which drops
     * any verdict from an earlier instance.
     */
    private static boolean sPirated;
    private Context mContext;

    public PiracyManager(Context context) {
        super(context,
                "YOUR_LICENSE_KEY_BASE64",
                "com.privenex.kineticscroll.permanent.pro.pro"
        );

        mContext = context;

        sPirated = false;
    }

    public static boolean isPirated() {
        return sPirated;
    }

    public void alertPiracyMessage(Activity activity) {
        if (App.isPro()) {

        }
    }

    /**
     * Returns true in test builds without checking. Otherwise it returns false whenever the flag
     * is set, even if the flag was set earlier by updateProState and the signature check now
     * passes.
     */
    public boolean verifyApp() {
        boolean verified = true;
        if (!App.IS_TEST) {
            boolean b = PiracyUtil.verifyAppSignature(mContext);
            if (!b) {
                LogHelper.logx(new Exception("App signature check failed"));
                sPirated = true;
            }

            if (sPirated)
                verified = false;


        }
        return verified;
    }


    @Override
    protected boolean isPro() {
        return false;
    }

    @Override
    protected void updateProState(boolean purchased) {
        if (purchased) {
            sPirated = true;
            ProHelper.updateProState(false);
            LogHelper.logx(new Exception("IAB  tampered "));
        }
    }


}
