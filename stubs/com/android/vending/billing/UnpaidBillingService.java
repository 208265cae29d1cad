// Stand-in for the Play Store's billing service, answering unpaid: products come from a catalogue
// that its user fills, nothing is owned, the user cancels each purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnpaidBillingService extends IInAppBillingService.Stub {
	private final Context				mContext;
	// sku -> its details JSON
	private final Map<String, String>	mCatalogue = new HashMap<>();

	public UnpaidBillingService(Context context) {
		mContext = context;
	}

	public void addProduct(String sku, String price) throws JSONException {
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", sku).put("description", sku).toString());
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) {
				details.add(mCatalogue.get(sku));
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	/**
	 * Sku, type and payload are ignored, so every product gets code 0 and the same intent, unlike
	 * the Play Store, which refuses unknown or owned products.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/* The purchase screen's answer (with RESULT_CANCELED) */
	public Intent purchaseScreenResult() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	/**
	 * The Play Store's reply also has INAPP_PURCHASE_ITEM_LIST, which this one lacks.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}

	protected static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
