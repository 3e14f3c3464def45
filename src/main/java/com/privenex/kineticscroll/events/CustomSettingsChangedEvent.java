/*
 * Event object that holds a single package name, set in the constructor and returned unchanged by
 * getPackage.
 */
package com.privenex.kineticscroll.events;

public class CustomSettingsChangedEvent {
    private String mPackage= "";

    public CustomSettingsChangedEvent(String pck) {
       mPackage = pck;
    }

    public String getPackage() {
        return mPackage;
    }

}
