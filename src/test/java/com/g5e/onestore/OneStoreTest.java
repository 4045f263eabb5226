package com.g5e.onestore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.g5e.KDNativeStore;
import com.g5e.Stores;
import com.g5e.paranormalsocietypg.android.MainActivity;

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
	private static String receipt(String product, String id)
	{
		return "{\"orderId\":\"o-" + id + "\",\"productId\":\"" + product + "\",\"purchaseId\":\"" + id + "\"}";
	}

	private static i owned(String product, String id)
	{
		return i.k().c("o-" + id).e(product).g(id).f(receipt(product, id)).a();
	}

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
	public void restorePendedUntilBillingIsSupportedReportsInAppThenAutoProducts() throws Exception
	{
		h.PRODUCTS.add(new g("vip", "auto", "$5", "VIP"));
		h.OWNED.addAll(Arrays.asList(owned("vip", "p2"), owned("gems", "p1")));
		KDNativeStore store = Stores.create(KDStore.class, null);
		KDNativeStore.Request restore = store.RestorePurchases();
		assertEquals(-1, restore.GetState());
		settle();
		assertEquals(Arrays.asList("2, gems, null, " + receipt("gems", "p1"), "2, vip, null, " + receipt("vip", "p2"), "2, null, null, null"), Stores.changes());
	}

	@Test
	public void productsAreQueriedOneAfterAnother() throws Exception
	{
		h.PRODUCTS.add(new g("gems", "inapp", "$1", "Gems"));
		KDNativeStore store = Stores.create(KDStore.class, null);
		assertEquals(5, Stores.error(() -> store.GetProduct("gems")));
		settle();
		assertEquals(5, Stores.error(() -> store.GetProduct("gems")));
		assertEquals(5, Stores.error(() -> store.GetProduct("nope")));
		settle();
		assertEquals("Gems", store.GetProduct("gems").GetLocalizedTitle());
		assertEquals("$1", store.GetProduct("gems").GetLocalizedPrice());
		assertEquals(24, Stores.error(() -> store.GetProduct("nope")));
	}

	@Test
	public void purchaseGoesThroughThePaymentScreenAndIsConsumedOnFinish() throws Exception
	{
		h.PRODUCTS.add(new g("gems", "inapp", "$1", "Gems"));
		KDNativeStore store = Stores.create(KDStore.class, null);
		MainActivity activity = Stores.activity;
		settle();
		Stores.error(() -> store.GetProduct("gems"));
		settle();

		KDNativeStore.Request bought = store.BeginPurchase(store.GetProduct("gems"));
		ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(h.ACTION_PAY, pay.intent.getAction());
		activity.onActivityResult(pay.requestCode, Activity.RESULT_OK, new Intent().putExtra("purchaseData", receipt("gems", "n1")));
		assertEquals(0, bought.GetState());
		assertEquals(receipt("gems", "n1"), bought.GetReceipt());

		KDNativeStore.Request canceled = store.BeginPurchase(store.GetProduct("gems"));
		activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(3, canceled.GetState());
		assertEquals("purchase_canceled", canceled.GetLocalizedError());

		store.FinishPurchase(bought, true);
		assertTrue(unfinished().contains(receipt("gems", "n1")));
		settle();
		assertTrue(unfinished().getAll().isEmpty());
		assertTrue(h.OWNED.isEmpty());
	}

	@Test
	public void unfinishedPurchasesAreConsumedOnceBillingIsAvailable() throws Exception
	{
		Stores.create(KDStore.class, null);
		settle();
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
		h.failure = f_2.RESULT_BILLING_UNAVAILABLE;
		KDNativeStore store = Stores.create(KDStore.class, null);
		store.RestorePurchases();
		settle();
		assertEquals(Arrays.asList("1, null, service_unavailable, null"), Stores.changes());
		assertEquals(27, Stores.error(() -> store.GetProduct("gems")));
		assertEquals("ONE Store", store.GetTitle());
	}
}
