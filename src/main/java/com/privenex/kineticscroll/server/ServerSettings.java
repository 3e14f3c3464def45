/*
 * Holds a snapshot of twenty scroll, paging, shake, notification, theme and language settings, and
 * carries that snapshot between components as an Android Parcelable. One constructor copies every
 * value out of a SettingsHelper, and exportTo writes them all back into another SettingsHelper. In
 * its Parcel form, the eight booleans go first as ints through LangHelper, then six ints, then six
 * strings. readFromParcel reads them back in exactly that order, so writeToParcel and
 * readFromParcel must always be changed together.
 */
package com.privenex.kineticscroll.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.privenex.kineticscroll.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LangHelper;

public class ServerSettings implements Parcelable{
	public static String TAG = ServerSettings.class.getSimpleName();


	/**
	 * Each field mirrors one SettingsHelper getter and setter pair, so adding a setting means
	 * touching the provider constructor, exportTo, writeToParcel and readFromParcel.
	 */
	private boolean mKeyboardDeactivation;
	private int mLeapingFingerCount;
	private int mScrollFingerCount;
	private boolean mInfinitePaging ;
	private String mSpeedMode ;
	private String mScrollType ;
	private int mPagingDelay;
	private String mPagingMode ;
	private boolean mInvertDirection;
	private int mShakeSensitivity;
	private int mScrollSpeed;
	private String mScrollOrientation ;
	private boolean mShakeActivation;
	private boolean mShakeDeactivation;
	private boolean mPersistentNotification ;
    private boolean mIsAppUpgraded ;
	private String mTheme ;
	private String mLanguage ;
	private boolean mHomeDeactivation;
    private int mScrollTimeout;
	
	/**
	 * Copies each value once at construction, so later changes made through the provider are not
	 * seen by this snapshot.
	 */
	public ServerSettings(SettingsHelper provider) {
		mKeyboardDeactivation = provider.getKeyboardDeactivation();
		mLeapingFingerCount = provider.getLeapingFingerCount();
		mScrollFingerCount = provider.getScrollFingerCount();
		mInfinitePaging = provider.getInfinitePaging();
		mSpeedMode = provider.getSpeedMode();
		mScrollType = provider.getScrollType();
		mPagingDelay = provider.getPagingDelay();
		mPagingMode = provider.getPagingMode();
		mInvertDirection = provider.getInvertDirection();
		mShakeSensitivity = provider.getShakeSensitivity();
		mScrollSpeed = provider.getScrollSpeed();
		mScrollOrientation = provider.getScrollOrientation();
		mShakeActivation = provider.getShakeActivation();
		mShakeDeactivation = provider.getShakeDeactivation();
		mPersistentNotification = provider.getPersistentNotification();
		mIsAppUpgraded = provider.getIsAppUpgraded();
		mTheme = provider.getTheme();
		mLanguage = provider.getLanguage();
		mHomeDeactivation = provider.getHomeDeactivation();
        mScrollTimeout = provider.getScrollTimeout();
	}
	
	/**
	 * Pushes every held value into receiver through its setters, in the same order the provider
	 * constructor read them; whether they are persisted is up to SettingsHelper.
	 */
	public void exportTo(SettingsHelper receiver){
        receiver.setKeyboardDeactivation(mKeyboardDeactivation);
        receiver.setLeapingFingerCount(mLeapingFingerCount);
        receiver.setScrollFingerCount(mScrollFingerCount);
        receiver.setInfinitePaging(mInfinitePaging);
        receiver.setSpeedMode(mSpeedMode);
        receiver.setScrollType(mScrollType);
        receiver.setPagingDelay(mPagingDelay);
        receiver.setPagingMode(mPagingMode);
        receiver.setInvertDirection(mInvertDirection);
        receiver.setShakeSensitivity(mShakeSensitivity);
        receiver.setScrollSpeed(mScrollSpeed);
        receiver.setScrollOrientation(mScrollOrientation);
        receiver.setShakeActivation(mShakeActivation);
        receiver.setShakeDeactivation(mShakeDeactivation);
        receiver.setPersistentNotification(mPersistentNotification);
        receiver.setIsAppUpgraded(mIsAppUpgraded);
        receiver.setTheme(mTheme);
        receiver.setLanguage(mLanguage);
        receiver.setHomeDeactivation(mHomeDeactivation);
        receiver.setScrollTimeout(mScrollTimeout);
	}

    /**
     * Only getters are exposed, so after construction the values change only through
     * readFromParcel.
     */
    public int getScrollTimeout() {
        return mScrollTimeout;
    }

    public boolean getHomeDeactivation() {
        return mHomeDeactivation;
    }

    public boolean getKeyboardDeactivation() {
        return mKeyboardDeactivation;
    }

    public int getLeapingFingerCount() {
        return mLeapingFingerCount;
    }

    public int getScrollFingerCount() {
        return mScrollFingerCount;
    }

    public boolean getInfinitePaging() {
        return mInfinitePaging;
    }

    public String getSpeedMode() {
        return mSpeedMode;
    }

    public String getScrollType() {
        return mScrollType;
    }

    public int getPagingDelay() {
        return mPagingDelay;
    }

    public String getPagingMode() {
        return mPagingMode;
    }

    public boolean getInvertDirection() {
        return mInvertDirection;
    }

    public int getShakeSensitivity() {
        return mShakeSensitivity;
    }

    public int getScrollSpeed() {
        return mScrollSpeed;
    }

    public String getScrollOrientation() {
        return mScrollOrientation;
    }

    public boolean getShakeActivation() {
        return mShakeActivation;
    }

    public boolean getShakeDeactivation() {
        return mShakeDeactivation;
    }

    public boolean getPersistentNotification() {
        return mPersistentNotification;
    }

    public boolean getIsAppUpgraded() {
        return mIsAppUpgraded;
    }

    public String getTheme() {
        return mTheme;
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Booleans travel through the Parcel as ints; the mapping belongs to LangHelper, and i2b and
     * b2i must stay inverses of each other for a value to survive a write and read round trip.
     */
    private boolean i2b(int val) {
        return LangHelper.intToBool(val);
    }

    private int b2i(boolean val){
        return LangHelper.boolToInt(val);
    }

    /**
     * Used by CREATOR, so the Parcel must be positioned at the start of data that writeToParcel
     * produced.
     */
    public ServerSettings(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returning 0 declares that the parceled data carries no special objects such as file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances, and newArray only allocates
     * an array whose slots are all null.
     */
    public static final Parcelable.Creator<ServerSettings> CREATOR =
            new Parcelable.Creator<ServerSettings>() {
                public ServerSettings createFromParcel(Parcel in) {
                    return new ServerSettings(in);
                }

                public ServerSettings[] newArray(int size) {
                    return new ServerSettings[size];
                }
            };

    /**
     * flags is not consulted. As an example, a snapshot with keyboard deactivation set to true has
     * LangHelper.boolToInt(true) as its first int, and the language string is always the last
     * value written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(b2i(mKeyboardDeactivation));
        out.writeInt(b2i(mInfinitePaging));
        out.writeInt(b2i(mShakeActivation));
        out.writeInt(b2i(mShakeDeactivation));
        out.writeInt(b2i(mPersistentNotification));
        out.writeInt(b2i(mIsAppUpgraded));
        out.writeInt(b2i(mInvertDirection));
        out.writeInt(b2i(mHomeDeactivation));
        out.writeInt(mPagingDelay);
        out.writeInt(mLeapingFingerCount);
        out.writeInt(mScrollFingerCount);
        out.writeInt(mShakeSensitivity);
        out.writeInt(mScrollSpeed);
        out.writeInt(mScrollTimeout);
        out.writeString(mSpeedMode);
        out.writeString(mScrollType);
        out.writeString(mPagingMode);
        out.writeString(mScrollOrientation);
        out.writeString(mTheme);
        out.writeString(mLanguage);
    }

    /**
     * This must read the same sequence that writeToParcel writes. Reading one value out of place
     * shifts every later one: swapping the paging delay and leaping finger count reads would
     * silently exchange those two settings, with no error raised.
     */
    public void readFromParcel(Parcel in) {
        mKeyboardDeactivation = i2b(in.readInt());
        mInfinitePaging = i2b(in.readInt());
        mShakeActivation = i2b(in.readInt());
        mShakeDeactivation = i2b(in.readInt());
        mPersistentNotification = i2b(in.readInt());
        mIsAppUpgraded = i2b(in.readInt());
        mInvertDirection = i2b(in.readInt());
        mHomeDeactivation = i2b(in.readInt());
        mPagingDelay = in.readInt();
        mLeapingFingerCount = in.readInt();
        mScrollFingerCount = in.readInt();
        mShakeSensitivity = in.readInt();
        mScrollSpeed = in.readInt();
        mScrollTimeout = in.readInt();
        // The strings come after all fourteen ints; a string written as null comes back as null.
        mSpeedMode = in.readString();
        mScrollType = in.readString();
        mPagingMode = in.readString();
        mScrollOrientation = in.readString();
        mTheme = in.readString();
        mLanguage = in.readString();
    }
}
