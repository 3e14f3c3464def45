package com.privenex.kineticscroll.ad;

import android.content.Context;

import com.privenex.tafad.client.AdsClient;

/**
 * Owns the ads client of a screen; the screen's views read and show ads through client().
 */
public class AdHelper {
    private final AdsClient mClient;

    public AdHelper(Context context) {
        mClient = new AdsClient(context.getApplicationContext());
    }

    public AdsClient client() {
        return mClient;
    }

    /** Drops the client's listeners and ads; call when the screen is destroyed. */
    public void release() {
        mClient.release();
    }
}
