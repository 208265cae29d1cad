/*
 * Bridges Unity script calls to in-app billing through an IabHelper and reports every outcome to a
 * Unity GameObject by name. A single shared instance holds the helper, the last queried Inventory
 * and the pending purchase, so init must run before the other calls. queryInventory either runs at
 * once or is deferred until the setup callback succeeds. Purchases go through
 * GoogleIABProxyActivity, which launches the flow via purchaseProductStartActivity and forwards
 * the activity result to the helper. The listener fields turn helper results into MSG_* codes,
 * which sendUnityMessage maps through MSG_TABLE to Unity method names.
 */
package jp.co.renvirel.iab;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.renvirel.iab.util.IabHelper;
import jp.co.renvirel.iab.util.IabResult;
import jp.co.renvirel.iab.util.Inventory;
import jp.co.renvirel.iab.util.Purchase;
import jp.co.renvirel.iab.util.SkuDetails;

public class GoogleIABPlugin {
	// ログ吐き出しタグ
	static private final String TAG = "RenvirelIAB";
		   
	//  請求先[手続きの開始要求]ＵＩを表示通知
	static final int MSG_BUY_NOW = 0;
	//  購入成功完了通知
	static final int MSG_BUY_COMP = 1;
	//  請求先ＵＩ表示状態の閉鎖[購入キャンセル]
	static final int MSG_BUY_END_CANCEL = 2;
	//  請求先ＵＩ表示状態の閉鎖
	static final int MSG_BUY_END = 3;
	//  請求先[手続き失敗]の通知
	static final int MSG_BUY_FAILED = 4;
	// リストア完了通知
	static final int MSG_RESTORE_COMP = 5;
	// リストア失敗通知
	static final int MSG_RESTORE_FAILED = 6;
	// 消費成功
	static final int MSG_CONSUME_SUCCESS = 7;
	// 消費失敗
	static final int MSG_CONSUME_FAILED = 8;
	// 商品情報取得完了通知
	static final int MSG_GET_PRODUCT_COMP = 9;
		
	/**
	 * Equals the number of entries in MSG_TABLE; every MSG_* value above is an index into that
	 * table.
	 */
	static final int MSG_MAX = 10;
	
	// 通知するUnityのメソッド
	static final String[] MSG_TABLE = {
		"CallBackBuyNow", //0
		"CallBackBuyComp", //1
		"CallBackBuyEndCancel", //2
		"CallBackBuyEnd", //3
		"CallBackBuyFailed", //4
		"CallBackRestoreComp", //5
		"CallBackRestoreFailed", //6
		"CallBackConsumeSuccess", //7
		"CallBackConsumeFailed",//8 
		"CallBackGetProductInfoFinish" //9
	};
	
	// シングルトンインスタンス
	static GoogleIABPlugin 				s_mInstance = new GoogleIABPlugin();
	
	private boolean						mLogOutPutEnable = false;
	/**
	 * Used later for runOnUiThread and for starting the proxy activity, so it must be set by init
	 * before queries, consumes or purchases.
	 */
	private Activity	 				mKeepActivity = null;
	/**
	 * Set only by a successful setup callback and cleared by unbindService; queryInventory uses it
	 * to choose between running now and deferring.
	 */
	private boolean						mSetupFinish = false;
	/**
	 * Written by purchaseProduct, read by purchaseProductStartActivity and the purchase listener,
	 * and cleared after a successful purchase.
	 */
	private String						mBuySku = null;
	private String						mBuyDevPayload = null;
	/**
	 * When true, the setup callback issues the query with mRequestQuerySkus.
	 */
	private boolean						mRequestQueryInventory = false;
	private String[]					mRequestQuerySkus = null;
	/**
	 * While null, sendUnityMessage drops every notification.
	 */
	private String						mCallbackGameObjectName = null;
	
	private IabHelper					mHelper = null;
	/**
	 * Replaced only by a successful inventory query; isPurchased, the consume calls and
	 * getProductPriceText return early or empty while it is null.
	 */
	private Inventory					mProductItemInventory = null; 
	
	
	/**
	 * Passed to launchPurchaseFlow; the proxy activity hands the matching request code back to
	 * handleActivityResult.
	 */
	private static final int RC_REQUEST = 10608;


	/* シングルトンインスタンス取得静的メソッド */
	static GoogleIABPlugin getInstance() {
		return s_mInstance;
	}
	
	// コンストラクタ
	GoogleIABPlugin() {

	}	
	
	/*******************************/
	//           APIs	           //
	/*******************************/
	/* ログ吐き出し設定 */
	public void setEnableLogging(boolean enable) {
		IABLog("setEnableLogging");
		mLogOutPutEnable = enable;
		// Applies to an existing helper immediately; init copies the flag into any helper it
		// creates later.
		if (mHelper != null) {
			mHelper.enableDebugLogging(enable);
		}
	}
	
	/*　コールバック情報を設定する */
	public void setCallbackData(String callbackGameObjectName) {
		mCallbackGameObjectName = callbackGameObjectName;
	}
	
	/* 初期化処理を行う */
	public void init(String publicKey, Activity activity) {
		IABLog("init");
		mKeepActivity = activity;
		
		// initialize
		mProductItemInventory = null;
		mHelper = null;
		// create HelperClient
		IABLog("Creating IAB helper.");
		mHelper = new IabHelper(activity, publicKey);
		// Uses the current flag, so setEnableLogging called before init still takes effect.
		mHelper.enableDebugLogging(mLogOutPutEnable);
		
		// setup
		IABLog("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				IABLog("Setup finished.");					
				if (!result.isSuccess()) {
				    // Oh noes, there was a problem.
					IABLog("Problem setting up in-app billing: " + result);	
				}
				else {
					// The helper may have been cleared by unbindService while setup was pending;
					// the result is then ignored and mSetupFinish stays false.
					if (mHelper != null) {
						IABLog("Setup successful.");
						mSetupFinish = true;
				
						// Runs the query that queryInventory deferred before setup finished.
						if (mRequestQueryInventory) {
							List<String> skuList =  java.util.Arrays.asList(mRequestQuerySkus);
							// IAB Query
							mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
						}
					}
				}
			}
		});
	}
	
	/* アンバインド処理を行う */
	public void unbindService() {
		IABLog("unbindService");
		// destroy
		IABLog("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}	
		// Reset so a later queryInventory defers again until a new init completes setup.
		mSetupFinish = false;
	}
	
	/* IABのQuery発行 */
	public void queryInventory(String[] skus) {
		// The debug string is built only when logging is on.
		if (mLogOutPutEnable) {
			String dbgDisp = "queryInventory skus";
			for (String sku: skus) {
				dbgDisp += " " + sku;
			}
			IABLog(dbgDisp);
		}
		// set to keep info
		mRequestQuerySkus = skus;

		if (mSetupFinish && mHelper != null) {
			List<String> skuList =  java.util.Arrays.asList(mRequestQuerySkus);
			// execute query
			mKeepActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                }
            });
		}
		else {
			// セットアップ完了後にQueryを発行する
			mRequestQueryInventory = true;
		}
	}
	
	/**
	 * 商品購入
	 * @param sku 購入商品ID
	 * @param developerPayload 開発者ペイロード
	 */
	public void purchaseProduct(String sku, String developerPayload) {
		IABLog("purchaseProduct");

		// Without a helper the request is ignored and no Unity callback is sent.
		if (mHelper != null) {
			mBuySku = sku;
			// 開発者ペイロードの文字列を設定。 
			mBuyDevPayload = developerPayload;
			// 商品購入
			// 一度プロキシのActivityを立ち上げて、そのActivityから購入処理を開始する
			Intent intent = new Intent(mKeepActivity.getApplicationContext(), GoogleIABProxyActivity.class);
			mKeepActivity.startActivity(intent);
		}
	}

	/**
	 * 購入状態の取得
	 * @param sku 商品ID
	 * @return 購入済みならtrue
	 */
	public boolean isPurchased(String sku) {
		// Answers only from the cached inventory; false also covers an inventory that has not been
		// queried yet.
		if (mHelper == null || mProductItemInventory == null) {
			return false;
		}
	
		return mProductItemInventory.hasPurchase(sku);	
	}
	
	/**
	 * 購入している商品を消費
	 * @param sku 消費する商品ID
	 */
	public void consumeProduct(String sku) {
		IABLog("consumeProduct");
		if (mHelper == null || mProductItemInventory == null) {
			return;
		}
		
		// The outcome reaches Unity as MSG_CONSUME_SUCCESS or MSG_CONSUME_FAILED through
		// mConsumeFinishedListener.
		final Purchase p = mProductItemInventory.getPurchase(sku);

		// 消費処理開始
		mKeepActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mHelper.consumeAsync(p, mConsumeFinishedListener);
            }
        });
	}

	/**
	 * 複数の商品を消費する
	 * @param skus 消費する商品ID(複数商品)
	 */
	public void consumeProducts(String[] skus) {
		IABLog("consumeProducts");
		if (mHelper == null || mProductItemInventory == null) {
			return;
		}
		
		// One purchase per SKU in the given order; the batch listener reports a single result for
		// the whole list.
		final List<Purchase> purchaseList = new ArrayList<Purchase>();
		for (String sku: skus) {
			Purchase p = mProductItemInventory.getPurchase(sku);
			purchaseList.add(p);
		}

		// 消費処理開始
		mKeepActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mHelper.consumeAsync(purchaseList, mConsumeMultiFinishedListener);
            }
        });
	}
	
	/**
	 * 商品の価格表記取得
	 * @param sku 商品ID
	 * @return 商品の価格文字列 取得できない場合は空文字列
	 */
	public String getProductPriceText(String sku) {
		IABLog("getProductPriceText");
		// The empty string is the one fallback for a missing helper, a missing inventory, a blank
		// SKU or an unknown SKU.
		String ret = "";
		if (mHelper == null) {
			return ret;
		}
	
		if (mProductItemInventory == null) {
			return ret;
		}
		
		if(sku == null || sku.length() == 0) {
			return ret;
		}
		
		SkuDetails skudata = mProductItemInventory.getSkuDetails(sku);
		if (skudata == null) {
			return ret;
		}
		
		// 商品価格を取得。	
		ret = skudata.getPrice();
		return ret;
	}
	
	
	/**
	 * IABハンドラーの取得
	 */
	public IabHelper getIABHelper() {
		return mHelper;
	}

	/**
	 * 商品を購入する
	 */
	public boolean purchaseProductStartActivity(Activity activity) {
		// Returns false without launching when the helper is gone, no SKU is pending or the
		// payload is null; an empty payload is accepted. On false the proxy activity finishes
		// itself.
		boolean result = false;
		if (mHelper != null) {
			if (mBuySku != null && mBuySku.length() != 0) {
				if (mBuyDevPayload != null) {
					IABLog("launchPurchaseFlow SKU=" + mBuySku + "  developerPayload=" + mBuyDevPayload);
					mHelper.launchPurchaseFlow(activity, mBuySku, RC_REQUEST, mPurchaseFinishedListener, mBuyDevPayload);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	* Verifies the developer payload of a purchase.
	*/
	boolean verifyDeveloperPayload(Purchase p) {
		// 現状は検証を行わず常にtrueを返す
		return true;
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener 
	= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			IABLog("Query inventory finished.");

			// Is it a failure?
			if (mHelper != null) {
				// On failure the previous inventory is kept and no Unity message is sent.
				if (result.isFailure()) {
					IABLog("Failed to query inventory: " + result);
				}
				else {
					IABLog("Query inventory was successful.");
					mProductItemInventory = inventory;
				
					if (mLogOutPutEnable) {
						inventoryLogOutput();
					}
					// Callback to Unity
					sendUnityMessage(MSG_GET_PRODUCT_COMP);
				}
			}
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			IABLog("Purchase finished: " + result + ", purchase: " + purchase);	
			
			// if we were disposed of in the meantime, quit.
	        if (mHelper == null) {
	    		// The helper was disposed while the purchase UI was open, so the purchase is
	    		// reported as failed.
	    		sendUnityMessage(MSG_BUY_FAILED);
	            return;
	        }

	        if (result.isFailure()) {

				IABLog("Error purchasing: " + result);
				// レスポンスコード1 : ユーザーによるキャンセル
				if (result.getResponse() == 1) {
					sendUnityMessage(MSG_BUY_END_CANCEL);
				} 
				else {
					sendUnityMessage(MSG_BUY_FAILED);
				}

	            return;
	        }
	        if (!verifyDeveloperPayload(purchase)) {
	        	// Purchase Error Occurred
	    		IABLog("Error purchasing. Authenticity verification failed.");
	    		sendUnityMessage(MSG_BUY_FAILED);
	        	return;
	        }

	        IABLog("Purchase successful.");
	        // The returned SKU must match the pending one: pending "a" with a purchase of "a"
	        // sends MSG_BUY_COMP, and any other SKU sends MSG_BUY_END.
	        if (mBuySku != null && mBuySku.compareTo(purchase.getSku()) == 0) {
				// buy, ok go to consume
				sendUnityMessage(MSG_BUY_COMP);	
	        }
	        else {
	        	sendUnityMessage(MSG_BUY_END);
	        }
			mBuySku = null;			
			
			if (mLogOutPutEnable) {
				inventoryLogOutput();								
			}
	    }
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener 
	= new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			IABLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			// 消費処理終了時に破棄されている場合
	        if (mHelper == null) {
	    		sendUnityMessage(MSG_CONSUME_FAILED);
	            return;
	        }
	        
	        if (result.isSuccess()) {
	            IABLog("OnConsumeFinishedListener Success: " + result);
	    		sendUnityMessage(MSG_CONSUME_SUCCESS);
	        }
	        else {
	            IABLog("Error while consuming: " + result);
	    		sendUnityMessage(MSG_CONSUME_FAILED);
	        }
	        
		}
	};
	
	// 複数消費用リスナー
	// Called when consumption is complete. Multi = True
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener 
	= new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			IABLog("Muluti consumption finished. Purchase: " + purchases + ", result: " + results);

			// if we were disposed of in the meantime, quit.
			// 消費処理終了時に破棄されている場合
	        if (mHelper == null) {
	    		sendUnityMessage(MSG_CONSUME_FAILED);
	            return;
	        }
	        
	        // 一つでも失敗していれば失敗を通知
	        for (IabResult result : results) {
	        	if (result.isFailure()) {
	        		IABLog("Error while consuming: " + result);
	        		sendUnityMessage(MSG_CONSUME_FAILED);
	        		return;
	        	}
	        }
	
            IABLog("OnConsumeMultiFinishedListener Success");
    		sendUnityMessage(MSG_CONSUME_SUCCESS);
	        
	        
		}
	};

	/*******************************/
	//          Internal	       //
	/*******************************/
	/* 簡易ログ出力処理 */
	void IABLog(String msg) {
		// All plugin logging, including the proxy activity's, is gated by this flag.
		if (mLogOutPutEnable) {
			Log.d(TAG, msg);
		}
	}
	
	/*　INVENTORYをログ出力 */
	void inventoryLogOutput() {
		// Dumps every SKU detail and then every owned purchase, each preceded by its count.
		if (mProductItemInventory != null) {
			List<SkuDetails> skuList = mProductItemInventory.getAllSkuDetails();
			IABLog("----- ProductItemInfo Num = " + skuList.size() + "-----");
			for(SkuDetails sk: skuList) {
				IABLog(sk.toString());
			}
			
			List<Purchase> purList = mProductItemInventory.getAllPurchases();
			IABLog("----- PurchasedList Num = " + purList.size() + "-----");
			for(Purchase pu: purList) {
				IABLog(pu.toString());
			}
		}
	}

	/* Unityへコールバックを通知 */
	void sendUnityMessage(int msgNo) {
		if (mCallbackGameObjectName != null) {
			// Codes outside 0 to 9 are silently ignored; the argument is always an empty string,
			// so the Unity methods receive no data.
			if (msgNo >= 0 && msgNo < MSG_TABLE.length) {
				UnityPlayer.UnitySendMessage(mCallbackGameObjectName, MSG_TABLE[msgNo], "");					
			}
		}
	}
	
}
