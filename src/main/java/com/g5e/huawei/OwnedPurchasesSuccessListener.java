package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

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
}
