package com.privenex.kineticscroll.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's live state flags. Server changes them as its state changes and mirrors the lasting
 * ones into SavedFlags; nothing here is persisted. Parcelable so a bound client can receive them.
 */
public class Flags implements Parcelable {
    private boolean mStarted;
    private boolean mActivated;
    private boolean mPaused;
    private boolean mGlobalActivation;
    private boolean mScrolling;
    private boolean mPausedByKeyboard;

    public Flags() {
        reset();
    }

    /**
     * A stopped server: every flag false.
     */
    public void reset() {
        mStarted = false;
        mActivated = false;
        mPaused = false;
        mGlobalActivation = false;
        mScrolling = false;
        mPausedByKeyboard = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setStarted(boolean started) {
        mStarted = started;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }

    /**
     * Resumed means activated and not paused; a deactivated server is never resumed.
     */
    public boolean isResumed() {
        return mActivated && !mPaused;
    }

    public boolean globalActivation() {
        return mGlobalActivation;
    }

    public void setGlobalActivation(boolean globalActivation) {
        mGlobalActivation = globalActivation;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public void setIsScrolling(boolean scrolling) {
        mScrolling = scrolling;
    }

    /**
     * Set while scrolling is paused because the soft keyboard is shown.
     */
    public boolean pausedByKeyboard() {
        return mPausedByKeyboard;
    }

    public void setPausedByKeyboard(boolean paused) {
        mPausedByKeyboard = paused;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{mStarted, mActivated, mPaused, mGlobalActivation,
                mScrolling, mPausedByKeyboard});
    }

    public static final Creator<Flags> CREATOR = new Creator<Flags>() {
        @Override
        public Flags createFromParcel(Parcel in) {
            boolean[] v = new boolean[6];
            in.readBooleanArray(v);
            Flags f = new Flags();
            f.mStarted = v[0];
            f.mActivated = v[1];
            f.mPaused = v[2];
            f.mGlobalActivation = v[3];
            f.mScrolling = v[4];
            f.mPausedByKeyboard = v[5];
            return f;
        }

        @Override
        public Flags[] newArray(int size) {
            return new Flags[size];
        }
    };
}
