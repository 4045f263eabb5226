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
}
