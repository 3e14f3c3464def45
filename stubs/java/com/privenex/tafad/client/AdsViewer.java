/*
 * Stand-in for the ads service's viewer (com.privenex.tafad, not served by any registry). It binds
 * to the ad container the app gives it; as the stand-in client offers no ad, nothing is shown.
 */
package com.privenex.tafad.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.ads.AdResource;

public class AdsViewer {
    private Context mContext;
    private AdsClient mClient;
    private ViewGroup mContainer;
    private View mAdView;
    private TextView mTitleView;
    private ImageView mIconView;
    private ImageView mActionButton;
    private AdResource mAd;
    private boolean mIsShowing;

    public AdsViewer(Context context, AdsClient client) {
        mContext = context;
        mClient = client;
    }

    public void setAdContainer(ViewGroup container) {
        mContainer = container;
    }

    public void setAdView(View adView) {
        mAdView = adView;
    }

    public void setTitleView(TextView titleView) {
        mTitleView = titleView;
    }

    public void setIconView(ImageView iconView) {
        mIconView = iconView;
    }

    public void setActionButton(ImageView actionButton) {
        mActionButton = actionButton;
    }

    public void showAd(AdResource ad) {
        mAd = ad;
    }

    /**
     * Puts the ad view into the container; without an ad there is nothing to show.
     */
    public void show() {
        if (mContainer == null || mAdView == null || mAd == null) return;
        if (mAdView.getParent() == null)
            mContainer.addView(mAdView);
        mContainer.setVisibility(View.VISIBLE);
        mIsShowing = true;
    }

    public void hide() {
        if (mContainer != null)
            mContainer.setVisibility(View.GONE);
        mIsShowing = false;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Drops the current ad and its views before new ones are set.
     */
    public void recycle() {
        if (mContainer != null)
            mContainer.removeAllViews();
        mAdView = null;
        mTitleView = null;
        mIconView = null;
        mActionButton = null;
        mAd = null;
    }

    public void release() {
        recycle();
        hide();
        mContainer = null;
    }
}
