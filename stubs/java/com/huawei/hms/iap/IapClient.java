/*
 * Stand-in for Huawei IAP (not served by any registry; the billing service can't be had here).
 * It answers unpaid: the store offers no products and the app owns nothing until a test's own call
 * puts them in PRODUCTS / OWNED; a purchase completes only when the payment screen's result says so.
 * Every answer comes as a Task whose listeners run on the main thread.
 */
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IapClient
{
	public static final String ACTION_PAY = "com.huawei.hms.iap.action.PAY";

	/* what the store offers and what this app owns there (purchase JSON): empty unless a test fills them */
	public static final List<ProductInfo> PRODUCTS = new ArrayList<ProductInfo>();
	public static final List<String> OWNED = new ArrayList<String>();
	/* when set, every request fails with it */
	public static Exception failure;

	private final Activity m_Activity;

	IapClient(Activity activity)
	{
		m_Activity = activity;
	}

	private static <T> Task<T> answer(T result)
	{
		return failure != null ? Task.<T>failed(failure) : Task.succeeded(result);
	}

	public Task<IsEnvReadyResult> isEnvReady()
	{
		return answer(new IsEnvReadyResult());
	}

	public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req)
	{
		return answer(new IsSandboxActivatedResult(false, false));
	}

	public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req)
	{
		List<ProductInfo> found = new ArrayList<ProductInfo>();
		for (ProductInfo product : PRODUCTS)
			if (product.getPriceType() == req.getPriceType() && req.getProductIds().contains(product.getProductId()))
				found.add(product);
		return answer(new ProductInfoResult(found));
	}

	/* one purchase a page; the continuation token is the index of the next */
	public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req)
	{
		List<String> ofType = new ArrayList<String>();
		for (String json : OWNED)
			if (kindOf(json) == req.getPriceType())
				ofType.add(json);

		int first = req.getContinuationToken() == null ? 0 : Integer.parseInt(req.getContinuationToken());
		List<String> page = new ArrayList<String>(ofType.subList(Math.min(first, ofType.size()), Math.min(first + 1, ofType.size())));
		String next = first + 1 < ofType.size() ? String.valueOf(first + 1) : null;
		return answer(new OwnedPurchasesResult(page, next));
	}

	public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req)
	{
		for (ProductInfo product : PRODUCTS)
			if (product.getProductId().equals(req.getProductId()))
				return answer(new PurchaseIntentResult(new Status(
					new Intent(ACTION_PAY).putExtra("productId", req.getProductId()).putExtra("priceType", req.getPriceType()))));
		return Task.failed(failure != null ? failure : new IapApiException(60003));
	}

	/* the payment screen's result: a purchase it reports (returnCode 0) is owned from then on */
	public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data)
	{
		PurchaseResultInfo info = new PurchaseResultInfo(data.getIntExtra("returnCode", -1), data.getStringExtra("inAppPurchaseData"));
		if (info.getReturnCode() == 0 && info.getInAppPurchaseData() != null)
			OWNED.add(info.getInAppPurchaseData());
		return info;
	}

	public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req)
	{
		for (Iterator<String> it = OWNED.iterator(); it.hasNext(); ) {
			try {
				if (new InAppPurchaseData(it.next()).getPurchaseToken().equals(req.getPurchaseToken())) {
					it.remove();
					return answer(new ConsumeOwnedPurchaseResult());
				}
			} catch (Exception ignored) {
			}
		}
		return Task.failed(failure != null ? failure : new IapApiException(60052));
	}

	private static int kindOf(String json)
	{
		try {
			return new InAppPurchaseData(json).getKind();
		} catch (Exception e) {
			return -1;
		}
	}
}
