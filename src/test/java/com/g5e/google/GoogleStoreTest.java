/*
 * Tests the Google Play Billing KDStore under Robolectric, where no Play service answers. Setup
 * therefore ends in a failed restore, and the tests hand purchase updates to onPurchasesUpdated
 * themselves. Stores.idle runs the queued work between steps, and results are read from
 * Stores.changes and from the error codes that Stores.error catches. The optional JSON
 * configuration given to Stores.create carries the RSA key used for signature checks and the
 * subscription groups.
 */
package com.g5e.google;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.g5e.KDNativeStore;
import com.g5e.Stores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest
{
	private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseState\":0,\"purchaseToken\":\"t1\",\"quantity\":1}";

	/**
	 * Builds a BillingResult with only a response code and an empty debug message.
	 */
	private static BillingResult result(int code)
	{
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
	}

	@Test
	public void setupEndsInARestoreThatFailsWithoutPlay() throws Exception
	{
		// Without Play the restore started by setup fails, leaving one change: state 1 with
		// service_unavailable.
		Stores.create(KDStore.class, null);
		Stores.idle();
		assertEquals(Collections.singletonList("1, null, service_unavailable, null"), Stores.changes());
	}

	@Test
	public void productIsAskedForOnceThenTheAnswerIsReported() throws Exception
	{
		KDNativeStore store = Stores.create(KDStore.class, null);
		// The first lookup throws 5. After the queue runs, one lookup throws 27, and the next one
		// throws 5 again.
		assertEquals(5, Stores.error(() -> store.GetProduct("gems")));
		Stores.idle();
		assertEquals(27, Stores.error(() -> store.GetProduct("gems")));
		assertEquals(5, Stores.error(() -> store.GetProduct("gems")));
	}

	@Test
	public void purchasesThatDoNotVerifyFailAndCancellationsAreReported() throws Exception
	{
		KDStore play = (KDStore) Stores.provider(Stores.create(KDStore.class, null));
		Stores.idle();
		// With no RSA_KEY configured the purchase cannot be checked and is reported in state 1.
		// Index 1 is read because entry 0 is the failed restore from setup.
		play.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(new Purchase(PURCHASE, "c2lnbmF0dXJl")));
		Stores.idle();
		assertEquals("1, gems, No public key to verify the purchase, null", Stores.changes().get(1));

		// The public half of a freshly generated key pair does not verify the fixed signature, so
		// this time the purchase fails with the verify message.
		String key = android.util.Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), android.util.Base64.NO_WRAP);
		play = (KDStore) Stores.provider(Stores.create(KDStore.class, "{\"RSA_KEY\":\"" + key + "\"}"));
		Stores.idle();
		play.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(new Purchase(PURCHASE, "c2lnbmF0dXJl")));
		Stores.idle();
		assertTrue(Stores.changes().contains("1, gems, Purchase signature does not verify, null"));

		// A USER_CANCELED result with no purchases ends the pending purchase in state 3 with
		// purchase_canceled.
		KDNativeStore.Request request = play.BeginPurchase(new KDStore.GoogleProduct(new SkuDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$1\"}")));
		play.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
		Stores.idle();
		assertEquals(3, request.GetState());
		assertEquals("purchase_canceled", request.GetLocalizedError());
	}

	@Test
	public void subscriptionGroupsChooseSubsAndTheAppLinkOpensPlay() throws Exception
	{
		KDStore play = (KDStore) Stores.provider(Stores.create(KDStore.class, "{\"SUBSCRIPTION_GROUPS\":[[\"vip.month\",\"vip.year\"]]}"));
		// A sku found in any subscription group is typed SUBS and any other sku INAPP;
		// findStringGroup returns the whole group that holds the sku.
		assertEquals(BillingClient.SkuType.SUBS, play.guessSkuType("vip.year"));
		assertEquals(BillingClient.SkuType.INAPP, play.guessSkuType("gems"));
		assertEquals(Arrays.asList("vip.month", "vip.year"), KDStoreBase.findStringGroup(play.m_SubscriptionGroups, "vip.month"));

		assertEquals("https://play.google.com/store/apps/details?id=com.g5e.paranormalsocietypg.android", play.GetAppLink());
		// Billing response codes map to the engine's error numbers: BILLING_UNAVAILABLE to 27 and
		// SERVICE_UNAVAILABLE to 28.
		assertEquals(27, KDStoreBase.getResponseErr(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
		assertEquals(28, KDStoreBase.getResponseErr(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE));
		assertEquals("Failure to purchase since item is already owned", play.getResponseDesc(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
	}
}
