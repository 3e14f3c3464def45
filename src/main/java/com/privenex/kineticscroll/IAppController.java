package com.privenex.kineticscroll;

import com.privenex.kineticscroll.ad.AdHelper;
import com.privenex.kineticscroll.pro.Upgrader;

/**
 * What an activity hosting the app's fragments offers them: the upgrader and the ad helper.
 */
public interface IAppController {
    Upgrader upgrader();

    /** Null on screens without ads. */
    AdHelper adHelper();
}
