package com.privenex.kineticscroll.tasker.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * This class is a helper for scrubbing {@link Bundle}s.
 */
public final class BundleScrubber
{
    /**
     * Scrubs the Intent's extras.
     * 
     * @param intent The Intent active in the setting.
     * @return true if the extras were scrubbed.
     */
    public static boolean scrub(final Intent intent)
    {
        // A null intent is reported as not scrubbed and nothing is touched.
        return (null == intent) ? false : scrub(intent.getExtras());
    }

    /**
     * Clears the bundle if it cannot be unparceled. This prevents third-party
     * plug-ins from firing broadcast Intents containing private data.
     * 
     * @param bundle The Intent extra bundle active in the setting.
     * @return true if the bundle was scrubbed.
     */
    public static boolean scrub(final Bundle bundle)
    {
        boolean scrubbed = false;
        
        if (null != bundle)
        {
            try
            {
                // The result is ignored. The call only forces the bundle to unparcel, which throws
                // if it holds classes that cannot be loaded here.
                bundle.containsKey(null);
            }
            catch (final Exception e)
            {
                /*
                 * The bundle could not be unparceled, so it can't have
                 * private data in it.
                 */

                bundle.clear();
                // Returns true only when the contents were cleared. A bundle that reads fine
                // returns false.
                scrubbed = true;
            }
        }
        
        return scrubbed;
    }
}
