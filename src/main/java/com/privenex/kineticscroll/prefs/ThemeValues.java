/*
 * String values stored under the theme key: light or dark.
 */
package com.privenex.kineticscroll.prefs;

public interface ThemeValues {


    String LIGHT = "light";
    String DARK= "dark";

}
