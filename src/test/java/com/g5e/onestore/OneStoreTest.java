/*
 * Tests the ONE store KDStore with the classes imported from d.c.b.a, whose static h.PRODUCTS,
 * h.OWNED and h.failure fields the tests fill and emptyTheStore resets. settle runs six idle
 * passes so that chains of queued steps finish before results are checked. Purchases go through a
 * payment intent started for a result and answered through the activity's onActivityResult.
 * Consumptions that have not finished are kept in a preferences file named after the class plus
 * .unfinished.
 */
package com.g5e.onestore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.g5e.KDNativeStore;
import com.g5e.Stores;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import d.c.b.a.f_2;
import d.c.b.a.g;
import d.c.b.a.h;
import d.c.b.a.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneStoreTest
{
	/**
	 * Receipt JSON for one product and purchase id, with the order id derived from the purchase
	 * id.
	 */
	private static String receipt(String product, String id)
	{
		return "{\"orderId\":\"o-" + id + "\",\"productId\":\"" + product + "\",\"purchaseId\":\"" + id + "\"}";
	}

	/**
	 * Builds an i through its builder chain from the same order id, product and purchase id that
	 * receipt() writes, plus that JSON itself.
	 */
	private static i owned(String product, String id)
	{
		return i.k().c("o-" + id).e(product).g(id).f(receipt(product, id)).a();
	}

	/**
	 * Six idle passes, enough for the multi-step requests in these tests to report.
	 */
	private static void settle()
	{
		for (int n = 0; n < 6; ++n)
			Stores.idle();
	}

	private static SharedPreferences unfinished()
	{
		return Stores.activity.getSharedPreferences(KDStore.class.getName() + ".unfinished", 0);
	}

	@After
	public void emptyTheStore()
	{
		h.PRODUCTS.clear();
		h.OWNED.clear();
		h.failure = null;
	}

	@Test
	public void restoreAsksInAppThenAutoAndFailsWhenAnOwnedPurchaseDoesNotVerify() throws Exception
	{
		KDNativeStore store = Stores.create(KDStore.class, null);
		KDNativeStore.Request restore = store.RestorePurchases();
		// A restore reads -1 until the queue runs. With nothing owned it closes with one state-2
		// change and no product.
		assertEquals(-1, restore.GetState());
		settle();
		assertEquals(Arrays.asList("2, null, null, null"), Stores.changes());

		// With one owned purchase of type auto and no valid signature, the second restore fails in
		// state 1 with Fatal error. Index 1 skips the first restore's entry.
		h.PRODUCTS.add(new g("vip", "auto", "$5", "VIP"));
		h.OWNED.add(owned("vip", "p2"));
		store.RestorePurchases();
		settle();
		assertEquals("1, null, Fatal error, null", Stores.changes().get(1));
	}

	@Test
	public void productsAreQueriedOneAfterAnother() throws Exception
	{
		h.PRODUCTS.add(new g("gems", "inapp", "$1", "Gems"));
		KDNativeStore store = Stores.create(KDStore.class, null);
		// After one settle, gems still throws 5, and the first lookup of nope also throws 5. Only
		// after a second settle does gems have details and nope become 24.
		assertEquals(5, Stores.error(() -> store.GetProduct("gems")));
		settle();
		assertEquals(5, Stores.error(() -> store.GetProduct("gems")));
		assertEquals(5, Stores.error(() -> store.GetProduct("nope")));
		settle();
		assertEquals("Gems", store.GetProduct("gems").GetLocalizedTitle());
		assertEquals("$1", store.GetProduct("gems").GetLocalizedPrice());
		assertEquals(24, Stores.error(() -> store.GetProduct("nope")));
	}

	/* a public key whose private half was thrown away when it was made: nothing verifies under it */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSp2sRzvaaBiVbVDEjiHdglKGskNoNkMWEU/P7Rw/VLr3S4AASspy3LGKHrfyZALyu0l6E6jBm4hnQcM4BeOe7YiryQOAIaprjHJUyQQPJH9RlMlGkNmKpcNLx6SRli9+gkAa8MttP1FSyn2+OtE9YK4TmZqXvVb8BRlhkOtOnowIDAQAB";

	private static void pay(KDNativeStore store, int resultCode, Intent data)
	{
		store.BeginPurchase(store.GetProduct("gems"));
		ShadowActivity.IntentForResult screen = shadowOf(Stores.activity).getNextStartedActivityForResult();
		assertEquals(h.ACTION_PAY, screen.intent.getAction());
		Stores.activity.onActivityResult(screen.requestCode, resultCode, data);
	}

	@Test
	public void paymentScreenResultsFailWithoutAVerifiedSignatureOrWhenCanceled() throws Exception
	{
		h.PRODUCTS.add(new g("gems", "inapp", "$1", "Gems"));
		KDNativeStore store = null;
		// The purchase is tried with no key and with a key that nothing verifies under. Both
		// attempts end with Fatal error as the first change, and h.OWNED stays empty.
		for (String config : new String[] { null, "{\"RSA_KEY\":\"" + PUBLIC_KEY + "\"}" }) {
			KDNativeStore created = store = Stores.create(KDStore.class, config);
			settle();
			// This lookup only starts the product query; its error is ignored, and the next settle
			// delivers the details.
			Stores.error(() -> created.GetProduct("gems"));
			settle();
			pay(store, Activity.RESULT_OK, new Intent().putExtra("purchaseData", receipt("gems", "n1")).putExtra("purchaseSignature", "bm90IGEgc2lnbmF0dXJl"));
			assertEquals("1, gems, Fatal error, null", Stores.changes().get(0));
			assertTrue(h.OWNED.isEmpty());
		}

		Stores.activity.onActivityResult(3332, Activity.RESULT_CANCELED, null); // no request of this store awaits it
		// A canceled screen gives state 3. An OK result carrying an error extra gives state 1 with
		// the extra's text as the error.
		pay(store, Activity.RESULT_CANCELED, null);
		pay(store, Activity.RESULT_OK, new Intent().putExtra("error", "RESULT_ITEM_UNAVAILABLE"));
		assertEquals(Arrays.asList("3, gems, purchase_canceled, null", "1, gems, RESULT_ITEM_UNAVAILABLE, null"), Stores.changes().subList(1, 3));

		// refused before the payment screen opens: the product is gone from the store
		KDNativeStore.Product gems = store.GetProduct("gems");
		h.PRODUCTS.clear();
		// The product object was taken before the list was emptied. The store refuses it once the
		// queue runs, with the same unavailable error the screen gave.
		store.BeginPurchase(gems);
		settle();
		assertEquals(Arrays.asList("1, gems, RESULT_ITEM_UNAVAILABLE, null"), Stores.changes().subList(3, 4));
	}

	@Test
	public void unfinishedPurchasesAreConsumedOnceBillingIsAvailable() throws Exception
	{
		Stores.create(KDStore.class, null);
		settle();
		// A leftover record with a matching owned entry: the next store consumes it once billing
		// is up, clearing both.
		unfinished().edit().putBoolean(receipt("gems", "u1"), true).commit();
		h.OWNED.add(owned("gems", "u1"));

		Stores.create(KDStore.class, null);
		settle();
		assertTrue(unfinished().getAll().isEmpty());
		assertTrue(h.OWNED.isEmpty());
	}

	@Test
	public void unavailableBillingFailsThePendedRestoreAndTheProducts() throws Exception
	{
		// With billing unavailable, the pending restore fails with service_unavailable, and
		// product lookups end in 27 instead of 5.
		h.failure = f_2.RESULT_BILLING_UNAVAILABLE;
		KDNativeStore store = Stores.create(KDStore.class, null);
		store.RestorePurchases();
		settle();
		assertEquals(Arrays.asList("1, null, service_unavailable, null"), Stores.changes());
		assertEquals(27, Stores.error(() -> store.GetProduct("gems")));
		assertEquals("ONE Store", store.GetTitle());
	}
}
