/*
 * Handles a successful consumeOwnedPurchase call by deleting the request's receipt from the
 * shared-preferences set of unfinished purchases, so the KDStore constructor no longer replays it
 * on later starts.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;

public final class ConsumeSuccessListener
implements OnSuccessListener<ConsumeOwnedPurchaseResult> {
    public final KDStore store;
    public final KDStore.PurchaseRequest request;

    public ConsumeSuccessListener(KDStore store, KDStore.PurchaseRequest request) {
        this.store = store;
        this.request = request;
    }

    @Override
    public void onSuccess(ConsumeOwnedPurchaseResult result) {
        this.store.m_UnfinishedPurchases.edit().remove(this.request.GetReceipt()).commit();
    }
}
