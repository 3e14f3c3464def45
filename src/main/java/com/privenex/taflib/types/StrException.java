package com.privenex.taflib.types;

/**
 * A checked exception carrying a message and a return value for the catcher (false unless
 * given).
 */
public class StrException extends Exception {

    private final boolean mRet;

    public StrException(String message) {
        this(message, false);
    }

    public StrException(String message, boolean ret) {
        super(message);
        mRet = ret;
    }

    /**
     * The value the catching method should return.
     */
    public boolean ret() {
        return mRet;
    }
}
