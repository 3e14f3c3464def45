/*
 * Holds the finger-count value that means the gesture is off.
 */
package com.privenex.kineticscroll.prefs;

public interface FingerCountValues {
    int DISABLED = 0;
}
