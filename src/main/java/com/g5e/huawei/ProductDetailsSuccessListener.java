package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.ProductInfoResult;

public final class ProductDetailsSuccessListener
implements OnSuccessListener<ProductInfoResult> {
    public final KDStore store;
    public final String productId;

    public ProductDetailsSuccessListener(KDStore store, String productId) {
        this.store = store;
        this.productId = productId;
    }
}
