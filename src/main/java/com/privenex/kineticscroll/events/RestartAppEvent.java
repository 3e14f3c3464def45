/*
 * Stateless marker event; its type is its only information.
 */
package com.privenex.kineticscroll.events;

public class RestartAppEvent {
    public RestartAppEvent() {
    }
}
