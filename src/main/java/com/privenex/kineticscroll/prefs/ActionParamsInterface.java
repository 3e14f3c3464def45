/*
 * Implementers hand out an ActionParamsDialog, the registry of dismiss listeners.
 */
package com.privenex.kineticscroll.prefs;

public interface ActionParamsInterface {
	public ActionParamsDialog listeners();
}
