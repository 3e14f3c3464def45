/*
 * Event with an optional package name; the no-argument constructor leaves the empty-string default
 * in place.
 */
package com.privenex.kineticscroll.events;

public class PerAppListChangedEvent {
    private String mPackage= "";

    public PerAppListChangedEvent() {
    }

    public PerAppListChangedEvent(String pck) {
        mPackage = pck;
    }

    public String getPackage() {
        return mPackage;
    }

}
