/*
 * Connects the shared purchase-checking base class to this app's license key and product id. It
 * reads the saved pro state from App and writes any change through ProHelper.
 */
package com.privenex.kineticscroll.pro;

import android.app.Activity;

import com.privenex.kineticscroll.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.UpgraderBase;

public class Upgrader extends UpgraderBase {
	static String TAG = Upgrader.class.getSimpleName();
		
	public Upgrader(Activity activity) {		
		super(activity, ProConfig.GOOGLE_PLAY_KEY, ProConfig.SKU_PRO);

        // Builds that force pro disable the base helper right after construction.
        if( App.FORCE_PRO)
            setEnabled(false);
	}
	
    @Override
    protected boolean getSavedProState(){
        return App.isPro();
    }

    @Override
    protected void updateProState(boolean state) {
        LogHelper.log(TAG, "updateProState "  + state);
        ProHelper.updateProState(state);
    }

}
