/*
 * Runs the plugin once from start to end as a game would, prints what it reads, and holds the
 * helpers the tests share. run binds an UnpaidBillingService with two products, initialises with a
 * random public key, queries, starts a purchase that the screen cancels, consumes a product
 * nothing owns and unbinds, waiting for the Unity messages where they arrive on other threads.
 * bind, waitFor and purchaseScreen are what the tests use to connect the service, let other
 * threads finish and play the purchase screen.
 */
package jp.co.renvirel.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The start: Robolectric is Android, this is the Unity game that calls the plug-in */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		String[] skus = {"gem_100", "gem_500"};
		UnpaidBillingService service = new UnpaidBillingService(RuntimeEnvironment.getApplication());
		service.addProduct(skus[0], "¥120");
		service.addProduct(skus[1], "¥490");
		bind(service);
		GoogleIABPlugin plugin = GoogleIABPlugin.getInstance();
		plugin.setEnableLogging(true);
		plugin.setCallbackData("IABManager");
		plugin.init(Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP), Robolectric.setupActivity(Activity.class));
		plugin.queryInventory(skus);
		// One message means the query callback has arrived.
		waitFor(() -> UnityPlayer.messages.size() == 1);
		for (String sku : skus) {
			System.out.println("getProductPriceText(" + sku + ") = " + plugin.getProductPriceText(sku));
		}
		plugin.purchaseProduct("gem_100", "payload");
		purchaseScreen(Activity.RESULT_CANCELED, service.purchaseScreenResult());
		System.out.println("isPurchased(gem_100) = " + plugin.isPurchased("gem_100"));
		plugin.consumeProduct("gem_100");
		// Three messages: the query's, the cancel's and the failed consume's.
		waitFor(() -> UnityPlayer.messages.size() == 3);
		plugin.unbindService();
		System.out.println("after unbindService, getProductPriceText(gem_100) = \"" + plugin.getProductPriceText("gem_100") + "\"");
	}

	static void bind(UnpaidBillingService service) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	/* Runs the main looper till done, 5 s at most (the helper works on other threads) */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms; it returns without failing when time runs out, so the caller's
		// later assertions report the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/* Creates the proxy activity that purchaseProduct started and hands it the purchase screen's answer */
	static GoogleIABProxyActivity purchaseScreen(int resultCode, Intent answer) {
		// The next started activity is the plugin's intent to the proxy; create() runs its
		// onCreate, where the next line expects it to have started the buy intent sender.
		GoogleIABProxyActivity proxy = Robolectric.buildActivity(GoogleIABProxyActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();
		// Reusing the request code the proxy sent makes the result match its own request.
		proxy.onActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode, resultCode, answer);
		return proxy;
	}
}
