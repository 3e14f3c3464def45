/*
 * String values for scroll type; DefaultPrefs picks between the two by SDK level.
 */
package com.privenex.kineticscroll.prefs;

public interface ScrollTypeValues {
    String SMOOTH = "smooth";
    String RECYCLED = "recycled";
}
