package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

public final class PurchaseIntentSuccessListener
implements OnSuccessListener<PurchaseIntentResult> {
    public final KDStore store;
    public final int requestId;

    public PurchaseIntentSuccessListener(KDStore store, int requestId) {
        this.store = store;
        this.requestId = requestId;
    }
}
