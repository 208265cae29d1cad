/*
 * Two sku-keyed maps that IabHelper's query thread fills directly and callers then read by sku; a
 * missing sku gives null or false, and the list getters return copies, so changing them leaves the
 * maps alone.
 */
package jp.co.renvirel.iab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* A query's result: products' details and the verified purchases, by sku */
public class Inventory {
	final Map<String, SkuDetails>	mSkuMap = new HashMap<>();
	final Map<String, Purchase>		mPurchaseMap = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<>(mSkuMap.values());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(mPurchaseMap.values());
	}
}
