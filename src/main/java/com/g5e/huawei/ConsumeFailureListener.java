package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;

public final class ConsumeFailureListener
implements OnFailureListener {
    public final KDStore store;
    public final KDStore.PurchaseRequest request;

    public ConsumeFailureListener(KDStore store, KDStore.PurchaseRequest request) {
        this.store = store;
        this.request = request;
    }
}
