package com.privenex.kineticscroll.tasker;

import android.content.Context;

/**
 * Contains global constants for the project.
 */
public final class Constants {
   
    
    /**
     * This class cannot be instantiated
     */
    private Constants() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }
    
    
    /**
     * Log tag for Android's logging system that identifies this plug-in.
     */
    public static final String LOG_TAG = "ToastSetting";
    
    /**
     * True if this plug-in should collect log statements.
     * 
     * @see #IS_PARAMETER_CHECKING_ENABLED
     * @see #IS_CORRECT_THREAD_CHECKING_ENABLED
     */
    public static final boolean IS_LOGGABLE = false;
    
    /**
     * True if this plug-in should perform parameter checking.
     * 
     * @see #IS_LOGGABLE
     * @see #IS_CORRECT_THREAD_CHECKING_ENABLED
     */
    public static final boolean IS_PARAMETER_CHECKING_ENABLED = IS_LOGGABLE;

    /**
     * True if this plug-in should perform correct thread checking.
     *  
     * @see #IS_LOGGABLE
     * @see #IS_PARAMETER_CHECKING_ENABLED
     */
    public static final boolean IS_CORRECT_THREAD_CHECKING_ENABLED = IS_LOGGABLE;

    /**
	 * Get the enclosing app's version code from the package metadata.
	 *
	 * @param context A context.
	 * @return the version code, or 1 if the package manager is unsupported.
	 */
	public static int getVersionCode(final Context context) {
		// A package manager that throws UnsupportedOperationException yields version code 1. Any
		// other failure is rethrown unchecked.
		try {
			return context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final UnsupportedOperationException e) {
			return 1;
		} catch (final Exception e) {
            throw new RuntimeException(e);
        }
	}
}
