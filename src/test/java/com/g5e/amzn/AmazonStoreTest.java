/*
 * Tests the Amazon in-app purchasing KDStore by calling its listener methods directly with
 * responses made by the SDK's builders. Stores.create makes the KDNativeStore the engine sees, and
 * Stores.provider returns the KDStore behind it. Each request the native side starts is filed in
 * m_Requests under a RequestId, which idOf looks up so that a response can be addressed to that
 * request. Results are read from the request getters and from Stores.changes, whose entries the
 * assertions show as state, product id, error text and receipt.
 */
package com.g5e.amzn;

import android.app.Activity;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeStore;
import com.g5e.Stores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest
{
	/**
	 * One user shared by every response; its id ends up in the receipt JSON as userId.
	 */
	private static final UserData USER = new UserDataBuilder().setUserId("u1").setMarketplace("US").build();

	/**
	 * Builds a consumable receipt. A canceled one gets a cancel date, which is what the restore
	 * test relies on to leave it out.
	 */
	private static Receipt receipt(String sku, String id, boolean canceled)
	{
		return new ReceiptBuilder().setSku(sku).setReceiptId(id).setProductType(ProductType.CONSUMABLE).setPurchaseDate(new Date())
			.setCancelDate(canceled ? new Date() : null).build();
	}

	/**
	 * Finds the RequestId under which the store filed a request, comparing the map values by
	 * identity. A response sent under any other id would not reach that request, so an unknown
	 * request fails the test at once.
	 */
	private static RequestId idOf(KDStore store, KDNativeStore.Request request)
	{
		for (Map.Entry<RequestId, KDStore.AmazonRequest> entry : store.m_Requests.entrySet())
			if (entry.getValue() == request)
				return entry.getKey();
		throw new AssertionError("unknown request");
	}

	/**
	 * An activity reporting the package name of a full build; the third test starts it so that the
	 * store derives its unlock product and app link from that name.
	 */
	public static class FullActivity extends Activity
	{
		@Override
		public String getPackageName()
		{
			return "com.g5e.paranormalsocietypg.amzn.full";
		}
	}

	@Test
	public void responsesBecomeProductsAndPurchaseStates() throws Exception
	{
		KDNativeStore native_ = Stores.create(KDStore.class, null);
		KDStore store = (KDStore) Stores.provider(native_);
		// Before any product data has arrived, a lookup throws with error 5, which Stores.error
		// catches and returns.
		assertEquals(5, Stores.error(() -> native_.GetProduct("gems")));
		// One product is available and one sku is listed as unavailable. The lookups below
		// therefore take both paths: the known product returns its price, and the unavailable sku
		// gives error 24.
		store.onProductDataResponse(new ProductDataResponseBuilder().setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
			.setProductData(Collections.singletonMap("gems", new ProductBuilder().setSku("gems").setProductType(ProductType.CONSUMABLE)
				.setTitle("Gems").setDescription("A pile").setPrice("$0.99").setSmallIconUrl("http://x/i.png").setCoinsRewardAmount(0).build()))
			.setUnavailableSkus(new HashSet<>(Collections.singletonList("nope"))).setRequestId(RequestId.fromString("r0")).build());
		assertEquals("$0.99", native_.GetProduct("gems").GetLocalizedPrice());
		assertEquals(24, Stores.error(() -> native_.GetProduct("nope")));

		// The purchase response reaches this request only through the id the store assigned when
		// BeginPurchase ran.
		KDNativeStore.Request bought = native_.BeginPurchase(native_.GetProduct("gems"));
		store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(idOf(store, bought)).setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
			.setUserData(USER).setReceipt(receipt("gems", "rc1", false)).build());
		assertEquals(0, bought.GetState());
		// The receipt handed on is JSON built from the response's user id and the receipt's sku
		// and id, and the receipt id doubles as the order id.
		assertEquals("{\"iapVersion\":\"2.0\",\"sandbox\":false,\"userId\":\"u1\",\"productId\":\"gems\",\"receiptId\":\"rc1\"}", bought.GetReceipt());
		assertEquals("rc1", bought.GetOrderID());
		native_.FinishPurchase(bought, true);

		KDNativeStore.Request owned = native_.BeginPurchase(native_.GetProduct("gems"));
		// ALREADY_PURCHASED ends in state 1 with the already-owned message, and FAILED ends in
		// state 3 with purchase_canceled. In both cases the receipt is not passed on, as the null
		// last field in the change list shows.
		store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(idOf(store, owned)).setRequestStatus(PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
			.setUserData(USER).setReceipt(receipt("gems", "rc2", false)).build());
		assertEquals(1, owned.GetState());
		KDNativeStore.Request failed = native_.BeginPurchase(native_.GetProduct("gems"));
		store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(idOf(store, failed)).setRequestStatus(PurchaseResponse.RequestStatus.FAILED)
			.setUserData(USER).setReceipt(receipt("gems", "rc3", false)).build());
		assertEquals(3, failed.GetState());
		assertEquals("purchase_canceled", failed.GetLocalizedError());
		// Exactly three entries, in response order: FinishPurchase on the first request adds no
		// change of its own.
		assertEquals(Arrays.asList("0, gems, null, {\"iapVersion\":\"2.0\",\"sandbox\":false,\"userId\":\"u1\",\"productId\":\"gems\",\"receiptId\":\"rc1\"}",
			"1, gems, Failure to purchase since item is already owned, null", "3, gems, purchase_canceled, null"), Stores.changes());
	}

	@Test
	public void restoreReportsTheReceiptsThatAreNotCanceled() throws Exception
	{
		KDNativeStore native_ = Stores.create(KDStore.class, null);
		KDStore store = (KDStore) Stores.provider(native_);
		// Of the two receipts only the one without a cancel date is reported, in state 2. A
		// closing entry follows, also in state 2 but with no product.
		KDNativeStore.Request restore = native_.RestorePurchases();
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(idOf(store, restore)).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
			.setUserData(USER).setReceipts(Arrays.asList(receipt("vip", "rc1", false), receipt("old", "rc2", true))).setHasMore(false).build());
		assertEquals(2, restore.GetState());
		assertEquals(2, Stores.changes().size());
		assertTrue(Stores.changes().get(0).startsWith("2, vip, null, {"));
		assertEquals("2, null, null, null", Stores.changes().get(1));
	}

	@Test
	public void fullBuildsReportTheUnlockAsRestored() throws Exception
	{
		// The native library is loaded here because a KDNativeContext is built directly over the
		// test activity rather than through GameStartTest.
		System.loadLibrary("main");
		Activity activity = Robolectric.buildActivity(FullActivity.class).setup().get();
		KDNativeStore native_ = Stores.create(new KDNativeContext(activity), KDStore.class);
		KDStore store = (KDStore) Stores.provider(native_);
		KDNativeStore.Request restore = native_.RestorePurchases();
		// Even a FAILED restore first reports the full build's unlock product, named as the
		// package name plus .unlock, as restored in state 2. The failure then follows as state 3
		// with no product.
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(idOf(store, restore)).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.FAILED)
			.setUserData(USER).setReceipts(Collections.<Receipt>emptyList()).setHasMore(false).build());
		assertEquals(Arrays.asList("2, com.g5e.paranormalsocietypg.amzn.full.unlock, null, null", "3, null, purchase_canceled, null"), Stores.changes());
		// The app link is also built from the activity's package name.
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.g5e.paranormalsocietypg.amzn.full", native_.GetAppLink());
	}
}
