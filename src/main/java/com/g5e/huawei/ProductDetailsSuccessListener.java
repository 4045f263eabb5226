/*
 * Stores the fetched ProductInfo whose ID matches the requested one in m_ProductRequests, where
 * the next GetProduct call picks it up and wraps it. If the result has no match, the product is
 * recorded as missing, the same way the failure listener does it.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.ProductInfo;

public final class ProductDetailsSuccessListener
implements OnSuccessListener<ProductInfoResult> {
    public final KDStore store;
    public final String productId;

    public ProductDetailsSuccessListener(KDStore store, String productId) {
        this.store = store;
        this.productId = productId;
    }

    @Override
    public void onSuccess(ProductInfoResult result) {
        for (ProductInfo productInfo : result.getProductInfoList()) {
            if (productInfo.getProductId().equals(this.productId)) {
                this.store.m_ProductRequests.put(this.productId, productInfo);
                return;
            }
        }
        this.store.m_ProductRequests.remove(this.productId);
        this.store.m_Products.put(this.productId, null);
    }
}
