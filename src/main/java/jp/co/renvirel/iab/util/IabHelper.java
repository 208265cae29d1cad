/*
 * Wraps the Play Store billing service's binder calls for one-time products and reports each
 * outcome to a listener as an IabResult. startSetup must bind first: until onServiceConnected sets
 * mService, queries and purchases end with response -1. Queries and consumes make the blocking
 * service calls on a new thread and post the listener to the main thread. A purchase starts the
 * store's screen from an Activity and ends when that Activity passes its result to
 * handleActivityResult, which uses the request code and listener saved by launchPurchaseFlow.
 * Purchase data from the service becomes a Purchase only through verifiedPurchase.
 */
package jp.co.renvirel.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* Talks to the Play Store billing service (API version 3, type "inapp") */
public class IabHelper {
	static private final String TAG = "RenvirelIAB";
	static private final String INAPP = "inapp";
	static private final String RESPONSE_CODE = "RESPONSE_CODE";
	static private final int IABHELPER_ERROR = -1;

	private final Context			mContext;
	private final String			mSignatureBase64;
	private final Handler			mHandler = new Handler(Looper.getMainLooper());
	private boolean					mDebugLog = false;
	private IInAppBillingService	mService = null;
	private ServiceConnection		mServiceConn = null;
	/**
	 * Set only once a buy intent launches; a second launch before the first result replaces both
	 * the request code and the listener.
	 */
	private int						mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context context, String base64PublicKey) {
		// The application context outlives any one Activity, so the binding does not hold the
		// caller's Activity, and bind and unbind use one context.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/* Binds the billing service and asks whether billing is supported */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Binding billing service.");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				// The listener gets the service's own code, 0 when API version 3 supports inapp
				// items.
				listener.onIabSetupFinished(new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), INAPP), "Billing supported"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// When the bind is refused no callback will come, so the listener hears response 3 at once
		// and mServiceConn is cleared for dispose.
		if (!mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
	}

	/* Reads the verified purchases and (if asked) the products' details; the listener runs on the main thread */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
		// The service calls block, so they run on a fresh thread; the inventory is handed over
		// only through the posted listener.
		new Thread(() -> {
			Inventory inventory = new Inventory();
			int response;
			try {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
				List<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				response = owned.getInt(RESPONSE_CODE);
				// The response check skips parsing when the service refused; a purchase failing
				// verification is just left out, so two owned items, one badly signed, give
				// response 0 and one purchase.
				for (int i = 0; response == 0 && i < dataList.size(); i++) {
					Purchase purchase = verifiedPurchase(dataList.get(i), signatureList.get(i));
					if (purchase != null) {
						inventory.mPurchaseMap.put(purchase.getSku(), purchase);
					}
				}
				if (response == 0 && querySkuDetails) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
					Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), INAPP, query);
					response = details.getInt(RESPONSE_CODE);
					List<String> detailsList = details.getStringArrayList("DETAILS_LIST");
					for (int i = 0; response == 0 && i < detailsList.size(); i++) {
						SkuDetails skuDetails = new SkuDetails(detailsList.get(i));
						inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
					}
				}
			} catch (Exception e) {
				// Any exception, such as a null mService or details JSON without productId,
				// becomes -1; the inventory keeps what was added before and is still delivered.
				response = IABHELPER_ERROR;
			}
			// A final copy, as the posted lambda can't capture response, which is assigned more
			// than once.
			IabResult result = new IabResult(response, "Inventory refresh");
			mHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	/* Starts the purchase screen; handleActivityResult tells listener its result */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		logDebug("Buy intent for " + sku);
		int response;
		try {
			Bundle buyIntent = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, developerPayload);
			response = buyIntent.getInt(RESPONSE_CODE);
			if (response == 0) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The screen's outcome returns to this activity's onActivityResult with
				// requestCode; the return skips the failure report below.
				activity.startIntentSenderForResult(((PendingIntent) buyIntent.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = IABHELPER_ERROR;
		}
		// Runs on a nonzero code or any exception, such as a missing BUY_INTENT, and calls the
		// listener at once with no purchase.
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy"), null);
	}

	/* Handles the purchase screen's result; false for another request code */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		// A missing extra counts as 0, but no Intent at all is -1, which also keeps data from
		// being read below.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, 0);
		logDebug("Purchase result: " + resultCode + ", " + response);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			response = 1;
		}
		else if (resultCode != Activity.RESULT_OK || response == 0 && (purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) == null) {
			// Reached for a result neither OK nor canceled, or for OK with code 0 whose data fails
			// verification; a nonzero code is kept, else -1. OK with code 7 skips this branch and
			// reports 7 with no purchase.
			response = response != 0 ? response : IABHELPER_ERROR;
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		consumeAsync(Collections.singletonList(purchase), (purchases, results) -> listener.onConsumeFinished(purchase, results.get(0)));
	}

	/* The listener runs on the main thread, a result for each purchase */
	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		new Thread(() -> {
			List<IabResult> results = new ArrayList<>();
			for (Purchase purchase : purchases) {
				// a purchase without a token is not owned: it fails without a call
				int response = purchase == null || purchase.getToken().length() == 0 ? IABHELPER_ERROR
						: mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				logDebug("Consume " + purchase + ": " + response);
				results.add(new IabResult(response, "Consume"));
			}
			mHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
		}).start();
	}

	/* The purchase if the public key verifies its SHA1withRSA signature, else null */
	Purchase verifiedPurchase(String purchaseData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				// The Purchase constructor's JSONException is caught below too, so signed data
				// without productId also returns null.
				return new Purchase(purchaseData, signature);
			}
		} catch (Exception e) {
			// a malformed key, data or signature fails too
		}
		logDebug("Signature verification FAILED: " + purchaseData);
		return null;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
