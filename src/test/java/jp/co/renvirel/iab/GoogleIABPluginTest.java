/*
 * Robolectric tests that drive GoogleIABPlugin against an in-process billing service and check the
 * Unity messages it sends. setUp makes a fresh plugin the singleton and clears
 * UnityPlayer.messages. Each test binds a service through Start.bind, initialises the plugin with
 * sKey's public key, and idles the main looper so posted callbacks run. PaidBillingService adds
 * owned items and results signed by mKey to the unpaid stub, so switching mKey to sOtherKey yields
 * purchases the plugin must reject. await expects exactly one new message per step and then clears
 * the list.
 */
package jp.co.renvirel.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleIABPluginTest {
	/**
	 * Made in the first setUp that finds them null; sOtherKey signs data that the plugin, holding
	 * sKey's public key, must reject.
	 */
	static KeyPair sKey;
	static KeyPair sOtherKey;
	GoogleIABPlugin plugin;
	PaidBillingService paid;

	/* The billing service set to paid, for the tests alone: what it hands out is signed with mKey */
	static class PaidBillingService extends UnpaidBillingService {
		/**
		 * Not final: a test swaps in sOtherKey's private key so later signatures no longer match
		 * the public key the plugin got.
		 */
		PrivateKey mKey = sKey.getPrivate();
		// sku -> {purchase data, signature} of what is owned
		final Map<String, String[]> mOwned = new HashMap<>();

		PaidBillingService() throws Exception {
			super(RuntimeEnvironment.getApplication());
			addProduct("gem_100", "¥120");
		}

		String[] signed(String sku) throws Exception {
			// The data holds only productId and a token of "token." plus the sku, so "gem_100"
			// gets "token.gem_100", which consumePurchase turns back into the sku.
			String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token." + sku + "\"}";
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(mKey);
			signature.update(data.getBytes("UTF-8"));
			return new String[] {data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
		}

		void own(String sku) throws Exception {
			mOwned.put(sku, signed(sku));
		}

		/* The purchase screen's answer, with Activity.RESULT_OK, when sku is bought */
		Intent bought(String sku) throws Exception {
			String[] purchase = signed(sku);
			return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// The parent's lists start empty, so each owned item is appended with its data and
			// signature at the same index.
			Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
			for (String[] purchase : mOwned.values()) {
				bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase[0]);
				bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(purchase[1]);
			}
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Removing the entry makes a second consume of the same sku return 8 until own is
			// called again, as the batch test's second round needs.
			return mOwned.remove(purchaseToken.replace("token.", "")) != null ? 0 : 8;
		}
	}

	@Before
	public void setUp() throws Exception {
		if (sKey == null) {
			sKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			sOtherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		GoogleIABPlugin.s_mInstance = plugin = new GoogleIABPlugin();
		UnityPlayer.messages.clear();
		paid = new PaidBillingService();
	}

	void init(UnpaidBillingService service) {
		Start.bind(service);
		plugin.init(Base64.encodeToString(sKey.getPublic().getEncoded(), Base64.NO_WRAP), Robolectric.setupActivity(Activity.class));
	}

	/* init with the game object set, till setup ends */
	void ready(UnpaidBillingService service) {
		plugin.setCallbackData("Game");
		init(service);
		// Idling the main looper runs the bind callbacks, so setup has ended when ready returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* callback must be the one message since the last */
	void await(String callback) throws InterruptedException {
		// Waits up to 5 s for a message; the list must then hold exactly one, so an extra or wrong
		// callback fails the test.
		Start.waitFor(() -> !UnityPlayer.messages.isEmpty());
		assertEquals(Arrays.asList("Game." + callback), UnityPlayer.messages);
		UnityPlayer.messages.clear();
	}

	void query() throws InterruptedException {
		plugin.queryInventory(new String[] {"gem_100", "gem_500"});
		await("CallBackGetProductInfoFinish");
	}

	@Test
	public void queryReadsPrices() throws Exception {
		ready(paid);
		assertEquals("", plugin.getProductPriceText("gem_100"));
		query();
		assertEquals("¥120", plugin.getProductPriceText("gem_100"));
		assertEquals("", plugin.getProductPriceText(""));
		assertEquals("", plugin.getProductPriceText("gem_999"));
	}

	@Test
	public void queryAskedBeforeSetupEndsRunsWhenItEndsCallingNoneWhileTargetUnset() throws Exception {
		// No game object yet, and the query comes before the looper has run the bind callbacks:
		// the test expects it to run once setup ends and to send nothing.
		init(paid);
		plugin.queryInventory(new String[] {"gem_100"});
		Start.waitFor(() -> plugin.getProductPriceText("gem_100").length() > 0);
		assertEquals("¥120", plugin.getProductPriceText("gem_100"));
		assertTrue(UnityPlayer.messages.isEmpty());
		plugin.setCallbackData("Game");
		query();
	}

	@Test
	public void noQueryCallbackWithoutService() throws Exception {
		// Refusing the bind action makes bindService return false, so setup fails with response 3;
		// the query after it must send no callback.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		ready(paid);
		plugin.queryInventory(new String[] {"gem_100"});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void isPurchasedOnlyForVerifiedPurchaseTillUnbind() throws Exception {
		paid.own("gem_100");
		paid.mKey = sOtherKey.getPrivate();
		paid.own("gem_500");
		ready(paid);
		query();
		assertTrue(plugin.isPurchased("gem_100"));
		assertFalse(plugin.isPurchased("gem_500"));
		plugin.unbindService();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertEquals("", plugin.getProductPriceText("gem_100"));
		assertFalse(plugin.isPurchased("gem_100"));
	}

	@Test
	public void loggingFollowsSetting() throws Exception {
		plugin.setEnableLogging(true);
		ready(paid);
		assertTrue(ShadowLog.getLogsForTag("RenvirelIAB").stream().anyMatch(log -> log.msg.equals("Billing service connected.")));
		plugin.setEnableLogging(false);
		ShadowLog.clear();
		ready(paid);
		assertTrue(ShadowLog.getLogsForTag("RenvirelIAB").isEmpty());
	}

	@Test
	public void purchaseEndsAsTheScreenAndSignatureSay() throws Exception {
		ready(paid);
		plugin.purchaseProduct("gem_100", "payload");
		// The proxy gets the cancel answer and must finish itself, and the plugin must report a
		// cancel.
		assertTrue(Start.purchaseScreen(Activity.RESULT_CANCELED, paid.purchaseScreenResult()).isFinishing());
		await("CallBackBuyEndCancel");
		plugin.purchaseProduct("gem_100", "payload");
		Start.purchaseScreen(Activity.RESULT_OK, paid.bought("gem_100"));
		await("CallBackBuyComp");
		// The same answer signed with the other key: RESULT_OK with code 0 but a bad signature,
		// which the helper reports as -1 and the plugin as a failed buy.
		paid.mKey = sOtherKey.getPrivate();
		plugin.purchaseProduct("gem_100", "payload");
		Start.purchaseScreen(Activity.RESULT_OK, paid.bought("gem_100"));
		await("CallBackBuyFailed");
	}

	@Test
	public void consumeProductNeedsOwnedProduct() throws Exception {
		paid.own("gem_100");
		ready(paid);
		query();
		plugin.consumeProduct("gem_100");
		await("CallBackConsumeSuccess");
		plugin.consumeProduct("gem_500");
		await("CallBackConsumeFailed");
	}

	@Test
	public void consumeProductsSucceedsOnlyWhenAllDo() throws Exception {
		paid.own("gem_100");
		paid.own("gem_500");
		ready(paid);
		query();
		plugin.consumeProducts(new String[] {"gem_100", "gem_500"});
		await("CallBackConsumeSuccess");
		// Only gem_100 is owned again, so gem_500's consume returns 8 and the whole batch must
		// report failure.
		paid.own("gem_100");
		plugin.consumeProducts(new String[] {"gem_100", "gem_500"});
		await("CallBackConsumeFailed");
	}
}
