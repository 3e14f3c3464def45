/*
 * Contract for anything that can supply the Upgrader it uses.
 */
package com.privenex.kineticscroll.logic;

import com.privenex.kineticscroll.pro.Upgrader;

public interface IClientController {
  public Upgrader upgrader();
}
