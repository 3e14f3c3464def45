package com.privenex.kineticscroll.logic;

import com.privenex.kineticscroll.IAppController;

/**
 * Implemented by every activity that hosts MainFragment, SettingsFragment or
 * PerAppSettingsFragment; the fragments cast their activity to it.
 */
public interface AppController extends IAppController {
}
