/*
 * Parses a product's details JSON: a missing productId throws JSONException, a missing price
 * becomes an empty string, and the raw text is kept for toString.
 */
package jp.co.renvirel.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/* A product's details, from the service's details JSON */
public class SkuDetails {
	private final String	mSku;
	private final String	mPrice;
	private final String	mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mJson = jsonSkuDetails;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
