/*
 * Tests the Huawei IAP KDStore against an IapClient whose static PRODUCTS, OWNED and failure
 * fields the tests set. emptyTheStore resets those fields after each test so that nothing carries
 * over to the next one. Stores.idle runs queued work, and several steps need more than one pass
 * before their result is reported. The purchase test answers the payment intent, which the store
 * starts for a result, through MainActivity.onActivityResult. The last tests check a preferences
 * file named after the class plus .unfinished, in which finished but not yet consumed purchases
 * are kept and retried.
 */
package com.g5e.huawei;

import android.app.Activity;
import android.content.Intent;

import com.g5e.KDNativeStore;
import com.g5e.Stores;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HuaweiStoreTest
{
	/**
	 * Purchase JSON built from product and token, with the order id derived from the token; kind
	 * is 0 for the consumables and 2 for the subscription in these tests.
	 */
	private static String purchase(String product, String token, int kind)
	{
		return "{\"productId\":\"" + product + "\",\"purchaseToken\":\"" + token + "\",\"orderId\":\"o-" + token + "\",\"kind\":" + kind + "}";
	}

	/**
	 * True when any message logged under the store's tag contains the text; the start-up checks
	 * are observable only through this log.
	 */
	private static boolean logged(String text)
	{
		return ShadowLog.getLogsForTag("KDStore[Huawei]").stream().anyMatch(item -> item.msg.contains(text));
	}

	@After
	public void emptyTheStore()
	{
		IapClient.PRODUCTS.clear();
		IapClient.OWNED.clear();
		IapClient.failure = null;
	}

	@Test
	public void environmentAndSandboxAreCheckedAtStart() throws Exception
	{
		// With no failure set, the environment check passes and the sandbox query is logged as
		// false.
		Stores.create(KDStore.class, null);
		Stores.idle();
		assertTrue(logged("sandbox user: false"));

		// A failure set on IapClient makes its calls fail with that exception; here the failure
		// shows up as a logged isEnvReady failure.
		IapClient.failure = new IapApiException(60050);
		Stores.create(KDStore.class, null);
		Stores.idle();
		assertTrue(logged("isEnvReady failed"));
	}

	@Test
	public void productDetailsArriveInTwoSteps() throws Exception
	{
		IapClient.PRODUCTS.add(new ProductInfo("gems", 0, "Gems", "A pile", "$0.99", "USD"));
		KDNativeStore store = Stores.create(KDStore.class, null);
		// Both lookups throw 5 while nothing has been delivered.
		assertEquals(5, Stores.error(() -> store.GetProduct("gems")));
		assertEquals(5, Stores.error(() -> store.GetProduct("nope")));
		Stores.idle();
		// Even after one idle pass a lookup still throws 5, and only the following lookup sees the
		// title and currency. The unknown sku then gives 24.
		assertEquals(5, Stores.error(() -> store.GetProduct("gems")));
		assertEquals("Gems", store.GetProduct("gems").GetLocalizedTitle());
		assertEquals("USD", store.GetProduct("gems").GetCurrencyCode());
		assertEquals(24, Stores.error(() -> store.GetProduct("nope")));
	}

	@Test
	public void restoreFollowsContinuationTokensAndPriceTypes() throws Exception
	{
		IapClient.OWNED.addAll(Arrays.asList(purchase("gems", "t1", 0), purchase("coins", "t2", 0), purchase("vip", "t3", 2)));
		KDNativeStore store = Stores.create(KDStore.class, "{\"SUBSCRIPTIONS\":\"vip\"}");
		store.RestorePurchases();
		// Five idle passes let the restore follow its continuation tokens until the closing change
		// that has no product.
		for (int i = 0; i < 5; ++i)
			Stores.idle();
		// Each owned purchase is reported as restored in state 2 with its raw JSON as the receipt,
		// including the vip one listed under SUBSCRIPTIONS.
		assertEquals(Arrays.asList("2, gems, null, " + purchase("gems", "t1", 0), "2, coins, null, " + purchase("coins", "t2", 0),
			"2, vip, null, " + purchase("vip", "t3", 2), "2, null, null, null"), Stores.changes());

		// With the client failing, the next restore ends in state 1 with service_offline after one
		// pass.
		IapClient.failure = new IapApiException(60005);
		KDNativeStore.Request failed = store.RestorePurchases();
		Stores.idle();
		assertEquals(1, failed.GetState());
		assertEquals("service_offline", failed.GetLocalizedError());
	}

	@Test
	public void purchaseGoesThroughThePaymentScreenAndIsConsumedOnFinish() throws Exception
	{
		IapClient.PRODUCTS.add(new ProductInfo("gems", 0, "Gems", "A pile", "$0.99", "USD"));
		KDNativeStore store = Stores.create(KDStore.class, null);
		com.g5e.paranormalsocietypg.android.MainActivity activity = Stores.activity;
		// Lookups throw KDNativeError until the product details are in, so the loop idles until
		// one succeeds.
		while (true) {
			try {
				store.GetProduct("gems");
				break;
			} catch (com.g5e.KDNativeError e) {
				Stores.idle();
			}
		}

		// Three outcomes, one per purchase. OK with returnCode 0 gives state 0, OK with returnCode
		// 60000 gives state 3, and a canceled result gives state 1.
		int[] results = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
		int[] codes = {0, 60000, 0};
		KDNativeStore.Request[] requests = new KDNativeStore.Request[3];
		for (int i = 0; i < 3; ++i) {
			requests[i] = store.BeginPurchase(store.GetProduct("gems"));
			Stores.idle();
			ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(IapClient.ACTION_PAY, pay.intent.getAction());
			activity.onActivityResult(pay.requestCode, results[i], new Intent().putExtra("returnCode", codes[i]).putExtra("inAppPurchaseData", purchase("gems", "p" + i, 0)));
		}
		assertEquals(0, requests[0].GetState());
		assertEquals(purchase("gems", "p0", 0), requests[0].GetReceipt());
		assertEquals(3, requests[1].GetState());
		assertEquals(1, requests[2].GetState());
		activity.onActivityResult(3332, Activity.RESULT_OK, new Intent()); // no request of this store awaits it

		IapClient.PRODUCTS.clear(); // refused before the payment screen opens
		// The refusal arrives after one idle pass as the last change: state 1 with
		// purchase_invalid.
		store.BeginPurchase(store.GetProduct("gems"));
		Stores.idle();
		assertEquals("1, gems, purchase_invalid, null", Stores.changes().get(Stores.changes().size() - 1));

		android.content.SharedPreferences unfinished = activity.getSharedPreferences(KDStore.class.getName() + ".unfinished", 0);
		// Finishing first records the purchase JSON in the unfinished preferences. The idle pass
		// then consumes it, after which both the record and the owned entry are gone.
		store.FinishPurchase(requests[0], true);
		assertTrue(unfinished.contains(purchase("gems", "p0", 0)));
		Stores.idle();
		assertTrue(unfinished.getAll().isEmpty());
		assertTrue(IapClient.OWNED.isEmpty());
	}

	@Test
	public void unfinishedPurchasesAreRetriedAtStart() throws Exception
	{
		KDNativeStore store = Stores.create(KDStore.class, null);
		android.content.SharedPreferences unfinished = Stores.activity.getSharedPreferences(KDStore.class.getName() + ".unfinished", 0);
		// A leftover record of a real purchase and one that is not purchase JSON. The next store
		// must consume the first, report it once in state 0 and drop both records.
		unfinished.edit().putBoolean(purchase("gems", "u1", 0), true).putBoolean("not a purchase", true).commit();
		IapClient.OWNED.add(purchase("gems", "u1", 0));

		ShadowLog.clear();
		Stores.create(KDStore.class, null);
		Stores.idle();
		assertEquals(Arrays.asList("0, gems, null, " + purchase("gems", "u1", 0)), Stores.changes());
		assertTrue(unfinished.getAll().isEmpty());
	}
}
