package com.privenex.kineticscroll.events;

public class PerAppListChangeddEvent {
    private String mPackage= "";

    /**
     * With no argument, the package stays the empty string.
     */
    public PerAppListChangeddEvent() {
    }

    public PerAppListChangeddEvent(String pck) {
        mPackage = pck;
    }

    public String getPackage() {
        return mPackage;
    }

}
