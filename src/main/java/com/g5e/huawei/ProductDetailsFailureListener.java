/*
 * Records that product details for one ID could not be fetched. The pending placeholder is dropped
 * from m_ProductRequests and a null entry is put in m_Products, which makes GetProduct throw
 * KD_ENOENT for that ID.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;
import android.util.Log;

public final class ProductDetailsFailureListener
implements OnFailureListener {
    public final KDStore store;
    public final String productId;

    public ProductDetailsFailureListener(KDStore store, String productId) {
        this.store = store;
        this.productId = productId;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("KDStore[Huawei]", "obtainProductInfo " + this.productId + " failed: " + e.getLocalizedMessage());
        this.store.m_ProductRequests.remove(this.productId);
        this.store.m_Products.put(this.productId, null);
    }
}
