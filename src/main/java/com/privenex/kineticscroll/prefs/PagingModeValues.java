/*
 * String values stored for the paging-mode preference.
 */
package com.privenex.kineticscroll.prefs;

public interface PagingModeValues {
    String DISABLE = "disable";
    String PAGE = "page";
    String HALF = "half";
    String QUARTER = "quarter";
}
