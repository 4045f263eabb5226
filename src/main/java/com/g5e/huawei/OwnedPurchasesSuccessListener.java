/*
 * Handles one page of an owned-purchases query during a restore. Each purchase JSON in the page is
 * reported as its own restored request. Then the listener fetches the next page with the same
 * price type, moves on to the next price type, or, after type 2, marks the original restore
 * request restored and reports it.
 */
package com.g5e.huawei;

import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;

public final class OwnedPurchasesSuccessListener
implements OnSuccessListener<OwnedPurchasesResult> {
    public final KDStore store;
    public final int priceType;
    public final KDStore.PurchaseRequest request;

    public OwnedPurchasesSuccessListener(KDStore store, KDStore.PurchaseRequest request, int priceType) {
        this.store = store;
        this.request = request;
        this.priceType = priceType;
    }

    @Override
    public void onSuccess(OwnedPurchasesResult result) {
        if (result.getInAppPurchaseDataList() != null) {
            for (String purchaseJson : result.getInAppPurchaseDataList()) {
                // A purchase whose JSON fails to parse is skipped with a stack trace, and the rest
                // of the page is still reported.
                try {
                    KDStore.PurchaseRequest restored = new KDStore.PurchaseRequest(new InAppPurchaseData(purchaseJson).getProductId());
                    restored.setReceipt(purchaseJson);
                    restored.setResult(KDNativeStore.Request.KD_STORE_RESTORED, null);
                    this.store.m_Context.onRequestStateChanged(restored);
                }
                catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        String continuationToken = result.getContinuationToken();
        // A non-empty token means more pages of this price type remain, so the same listener chain
        // runs again with that token.
        if (continuationToken != null && !continuationToken.isEmpty()) {
            this.store.QueryProducts(this.request, this.priceType, continuationToken);
        } else if (this.priceType < 2) {
            this.store.QueryProducts(this.request, this.priceType + 1, null);
        } else {
            this.request.setResult(KDNativeStore.Request.KD_STORE_RESTORED, null);
            this.store.m_Context.onRequestStateChanged(this.request);
        }
    }
}
