/*
 * Stand-in for the ads service client (com.privenex.tafad, not served by any registry). No ad
 * service is rebuilt: the client is never ready, offers no ad and so never calls its listeners.
 */
package com.privenex.tafad.client;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;

import java.util.ArrayList;
import java.util.List;

public class AdsClient {

    public interface Listener {
        void onClientReady();

        void onAdsReady(List<AdResource> ads);
    }

    private Context mContext;
    private List<Listener> mListeners = new ArrayList<>();

    public AdsClient(Context context) {
        mContext = context;
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public boolean isReady() {
        return false;
    }

    public boolean areAdsAvailable() {
        return false;
    }

    /**
     * Null: no ad is available.
     */
    public AdResource requestAd() {
        return null;
    }

    public void release() {
        mListeners.clear();
    }
}
