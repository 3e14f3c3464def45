/*
 * String values stored for the scroll-orientation preference.
 */
package com.privenex.kineticscroll.prefs;

public interface ScrollOrientationValues {
    String VERTICAL = "vertical";
    String HORIZONTAL = "horizontal";
}
