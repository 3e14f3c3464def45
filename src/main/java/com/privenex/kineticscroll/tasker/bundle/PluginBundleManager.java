package com.privenex.kineticscroll.tasker.bundle;

import android.content.Context;
import android.os.Bundle;

import com.privenex.kineticscroll.tasker.Constants;

/**
 * Class for managing the plug-in's {@link android.os.Bundle}.
 */
public final class PluginBundleManager
{
    public final static String BUNDLE_EXTRA_INT_VERSION_CODE ="com.privenex.kineticscroll.extra.INT_VERSION_CODE";
    public final static String BUNDLE_EXTRA_INT_ACTION ="com.privenex.kineticscroll.extra.INT_ACTION";

    
    /**
     * {@link #BUNDLE_EXTRA_INT_ACTION} action 
     */
    public static int ACTION_DEACTIVATE = 0;
    public static int ACTION_ACTIVATE = 1;
   
    /**
     * Method to verify the content of the bundle are correct.
     * 
     * @param bundle bundle to verify. May be null, which will always return
     *            false.
     * @return true if the bundle is valid, false if the bundle is invalid.
     */
    public static boolean isBundleValid(final Bundle bundle)
    {
        // The receiver calls this only after scrubbing, so a cleared bundle fails the key checks
        // below.
        if (null == bundle)
            return false;

        if (!bundle.containsKey(BUNDLE_EXTRA_INT_ACTION))
            return false;
        
        if (!bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE))
            return false;

        /*
         * Make sure the correct number of extras exist.
         */
        if (2 != bundle.keySet().size())
            return false;
        
        // action must not be negative
        int action = bundle.getInt(BUNDLE_EXTRA_INT_ACTION);
        // Only negative values are rejected. Any other value, such as 5, passes, and the receiver
        // treats it as a non-activate action.
        if (action < 0)
            return false;
             
        
        // Reading with defaults 0 and 1 gives the same result only if the key holds an int. With a
        // value of another type both reads return their defaults, 0 and 1, so the bundle is
        // rejected.
        if (bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 0) != bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 1))
            return false;

        return true;
    }


    /**
     * @param context Application context.
     * @param action action to store in the bundle.
     * @return A plug-in bundle.
     */
    public static Bundle generateBundle(final Context context, int action)
    {
        // This writes exactly the two keys that isBundleValid requires. Any added key also needs
        // the size check there raised, or every generated bundle fails validation.
        final Bundle result = new Bundle();
        
        result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, Constants.getVersionCode( context));
        result.putInt(BUNDLE_EXTRA_INT_ACTION, action);
        
        return result;
    }



    /**
     * Private constructor prevents instantiation
     * 
     * @throws UnsupportedOperationException because this class cannot be
     *             instantiated.
     */
    private PluginBundleManager()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
