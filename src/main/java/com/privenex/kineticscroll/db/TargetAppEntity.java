package com.privenex.kineticscroll.db;

import com.privenex.kineticscroll.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.tafscroll.eventor.Eventor;

/**
 * Holds one TargetApp row. Per-app scroll settings start from the global App.settings() values
 * current at construction.
 */
public class TargetAppEntity implements Cloneable {
	public static String TAG = TargetAppEntity.class.getSimpleName();


	/**
	 * Values stored in the listType column.
	 */
	public static int LIST_TYPE_ACTIVATION = 0;
	public static int LIST_TYPE_EXCEPTION = 1;

	public static boolean DEFAULT_ENABLED = false;
	public static boolean DEFAULT_EXCLUDED = false;
	public static int DEFAULT_LIST_TYPE = LIST_TYPE_ACTIVATION;


	public static boolean DEFAULT_USE_CUSTOM_SETTINGS = false;

	private int mId;
	private String mPackage;
	private boolean mEnabled;
	private boolean mExcluded;
	private int mListType;


	private boolean mUseCustomSettings;

	private String mSpeedMode;
	private String mScrollType;
	private String mScrollOrientation;
	private boolean mInfinitePaging;

	private int mScrollSpeed;
	private Eventor.PagingMode mPagingMode;
	private int mPagingDelay;
	private int mScrollTimeout;

	public TargetAppEntity() {
		init();
	}

	public TargetAppEntity(String pkg) {
		init();

        mPackage = pkg;
	}

	public TargetAppEntity(String pkg, boolean enabled) {
		init();

		mPackage = pkg;
		mEnabled = enabled;
	}

	/**
	 * value sets enabled for the activation list and excluded for the exception list. Any other
	 * list type leaves both at their defaults.
	 */
	public TargetAppEntity(String pkg, int listType, boolean value) {
		init();

		mPackage = pkg;
		mListType = listType;
		if(listType == LIST_TYPE_ACTIVATION)
			mEnabled = value;
		else if(listType == LIST_TYPE_EXCEPTION)
			mExcluded = value;

	}

	/**
	 * Package starts as "" rather than null. mId stays 0 until add or readCursor sets it.
	 */
	private void init(){
		mPackage = "";
		mEnabled = DEFAULT_ENABLED;
		mExcluded = DEFAULT_EXCLUDED;
		mListType = DEFAULT_LIST_TYPE;
		mUseCustomSettings = DEFAULT_USE_CUSTOM_SETTINGS;
		mScrollOrientation = App.settings().getScrollOrientation();
		mScrollSpeed = App.settings().getScrollSpeed();

		mPagingMode = App.settings().getPagingMode();
		mPagingDelay = App.settings().getPagingDelay();
		mScrollType = App.settings().getScrollType();
		mSpeedMode = App.settings().getSpeedMode();
		mInfinitePaging = App.settings().getInfinitePaging();
		mScrollTimeout = App.settings().getScrollTimeout();
	}


	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public void setPackage(String value) {
		mPackage = value;
	}

	public String getPackage() {
		return mPackage;
	}

	public void setEnabled(boolean value) {
		mEnabled = value;
	}

	public boolean getEnabled() {
		return mEnabled;
	}

	public void setExcluded(boolean value) {
		mExcluded = value;
	}

	public boolean getExcluded() {
		return mExcluded;
	}

	public void setListType(int listType) {
		mListType = listType;
	}

	public int getListType() {
		return mListType;
	}


	public boolean getUseCustomSettings(){
		return mUseCustomSettings;
	}
	public void setUseCustomSettings(boolean value){
		mUseCustomSettings = value;
	}
	public int getPagingDelay() {
		return mPagingDelay;
	}
	public void setPagingDelay(int pagingDelay) {
		mPagingDelay = pagingDelay;
	}
	public Eventor.PagingMode getPagingMode() {
		return mPagingMode;
	}
	public void setPagingMode(Eventor.PagingMode pagingMode) {
		mPagingMode = pagingMode;
	}
	public boolean getInfinitePaging() {
		return mInfinitePaging;
	}
	public void setInfinitePaging(boolean infinitePaging) {
		mInfinitePaging = infinitePaging;
	}
	public int getScrollSpeed() {
		return mScrollSpeed;
	}
	public void setScrollSpeed(int scrollSpeed) {
		mScrollSpeed = scrollSpeed;
	}
	public String getScrollOrientation() {
		return mScrollOrientation;
	}
	public void setScrollOrientation(String scrollOrientation) {
		mScrollOrientation = scrollOrientation;
	}
	public String getSpeedMode() {
		return mSpeedMode;
	}
	public void setSpeedMode(String speedMode) {
		mSpeedMode = speedMode;
	}
	public String getScrollType() {
		return mScrollType;
	}
	public void setScrollType(String scrollType) {
		mScrollType = scrollType;
	}

	public void setScrollTimeout(int scrollTimeout) {
		mScrollTimeout = scrollTimeout;
	}

	public int getScrollTimeout() {
		return mScrollTimeout;
	}

	/**
	 * Shallow copy: the clone shares the String and PagingMode references. If cloning fails, this
	 * same instance is returned, and changes made to the result then affect the original.
	 */
	@Override
	public TargetAppEntity clone(){
		try {
			return (TargetAppEntity) super.clone();
		}catch (Exception e){
			LogHelper.logx(e);
			// Fall back to this instance when cloning fails
			return this;
		}
	}
}
