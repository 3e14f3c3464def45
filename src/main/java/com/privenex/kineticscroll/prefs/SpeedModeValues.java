/*
 * String values stored under the speed-mode key: constant or dynamic.
 */
package com.privenex.kineticscroll.prefs;

public interface SpeedModeValues {

    static public final String CONSTANT = "constant";
    static public final String DYNAMIC= "dynamic";
}
