/*
 * Parses purchase data JSON: a missing productId makes the constructor throw JSONException, a
 * missing purchaseToken becomes an empty string, and the raw text is kept for toString.
 */
package jp.co.renvirel.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/* A purchase, from the service's purchase data JSON */
public class Purchase {
	private final String	mSku;
	private final String	mToken;
	private final String	mOriginalJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
