package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;

public final class OwnedPurchasesFailureListener
implements OnFailureListener {
    public final KDStore store;
    public final KDStore.PurchaseRequest request;

    public OwnedPurchasesFailureListener(KDStore store, KDStore.PurchaseRequest request) {
        this.store = store;
        this.request = request;
    }
}
