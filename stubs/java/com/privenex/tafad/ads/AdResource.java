/*
 * Stand-in for the ads service's ad record (com.privenex.tafad, not served by any registry). The
 * stand-in client never offers an ad, so the record carries nothing.
 */
package com.privenex.tafad.ads;

public class AdResource {
}
