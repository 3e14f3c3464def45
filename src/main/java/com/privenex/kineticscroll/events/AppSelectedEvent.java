/*
 * Event object that carries one package name, set once and read with getPackage.
 */
package com.privenex.kineticscroll.events;

public class AppSelectedEvent {
    private String mPackage= "";

    public AppSelectedEvent(String pck) {
       mPackage = pck;
    }

    public String getPackage() {
        return mPackage;
    }

}
