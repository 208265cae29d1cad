/*
 * Hosts the purchase flow for the plugin: on creation it asks the plugin singleton to launch a
 * purchase with the pending SKU and payload, finishing at once if that fails. It then passes the
 * billing result back to the plugin's helper and closes.
 */
package jp.co.renvirel.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.renvirel.iab.util.IabHelper;

public class GoogleIABProxyActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleIABPlugin.getInstance().IABLog("GoogleIABProxyActivity onCreate");
		// This activity is passed as the launcher so the billing result returns to its
		// onActivityResult.
		boolean result = GoogleIABPlugin.getInstance().purchaseProductStartActivity(this);
		GoogleIABPlugin.getInstance().IABLog("GoogleIABProxyActivity purchaseProductStartActivity result=" + result);
		if (result == false) {
			finish();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GoogleIABPlugin instance = GoogleIABPlugin.getInstance();
		
		instance.IABLog("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		IabHelper helper = instance.getIABHelper();
		if (helper != null) {
		    // Pass on the activity result to the helper for handling
		    if (!helper.handleActivityResult(requestCode, resultCode, data)) {
		        // not handled, so handle it ourselves
		        super.onActivityResult(requestCode, resultCode, data);
		    }
		    else {
		        instance.IABLog("onActivityResult handled by IABUtil.");
		    }
			// Closes after the result has been handed over, whether or not the helper claimed it.
			finish();
		}
	}
}
