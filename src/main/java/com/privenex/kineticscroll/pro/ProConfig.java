/*
 * Holds the license key and product id that Upgrader passes to its base class, plus a non-final
 * app limit of 7.
 */
package com.privenex.kineticscroll.pro;

public final class ProConfig {

    public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    public static final String SKU_PRO = "com.privenex.kineticscroll.permanent.pro";
    public static int RESTRICTION_MAX_APPS = 7;

}
