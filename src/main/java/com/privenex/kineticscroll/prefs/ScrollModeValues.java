/*
 * String values naming the kinetic, static and leaping scroll modes.
 */
package com.privenex.kineticscroll.prefs;

public interface ScrollModeValues {
    String KINETIC = "kinetic";
    String STATIC = "static";
    String LEAPING = "leaping";
}
