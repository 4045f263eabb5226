package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;

public final class ProductDetailsFailureListener
implements OnFailureListener {
    public final KDStore store;
    public final String productId;

    public ProductDetailsFailureListener(KDStore store, String productId) {
        this.store = store;
        this.productId = productId;
    }
}
