/*
 * Wraps a stored target-app row for list display, pairing it with a selection flag and the app's
 * label, which is looked up once at construction; the icon is looked up again on every call. The
 * no-argument constructor leaves the context and row unset, and getAppIcon relies on the context
 * that only the two-argument constructor sets.
 */
package com.privenex.kineticscroll.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.taflib.helpers.PackageHelper;

public class TargetAppEntry {
    private Context mContext;
    private boolean mSelected;
    private String mAppTitle;

    TargetAppEntity mTargetAppEntity;

    public TargetAppEntry(){
        init();
    }

    public TargetAppEntry(Context context, TargetAppEntity targetAppEntity){
        init();
        mContext = context;
        mTargetAppEntity = targetAppEntity;
        mAppTitle = PackageHelper.getAppLabel(context,targetAppEntity.getPackage());
    }

    /**
     * Defaults shared by both constructors: unselected with an empty title, which the two-argument
     * constructor then overwrites with the app label.
     */
    private void init(){
        mSelected = false;
        mAppTitle = "";
    }

    public void setEntity(TargetAppEntity entity){
        mTargetAppEntity = entity;
    }

    public TargetAppEntity getEntity(){
        return mTargetAppEntity;
    }

    public String getAppTitle() {
        return mAppTitle;
    }

    public Drawable getAppIcon() {
        return PackageHelper.getAppIcon(mContext,mTargetAppEntity.getPackage());
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean getSelected() {
        return mSelected;
    }

}
