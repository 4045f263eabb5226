/*
 * Logs a failed consumeOwnedPurchase call for one purchase request. The receipt stays in the
 * unfinished-purchases store, so the KDStore constructor tries to consume it again on the next
 * start.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;
import android.util.Log;

public final class ConsumeFailureListener
implements OnFailureListener {
    public final KDStore store;
    public final KDStore.PurchaseRequest request;

    public ConsumeFailureListener(KDStore store, KDStore.PurchaseRequest request) {
        this.store = store;
        this.request = request;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("KDStore[Huawei]", "consumeOwnedPurchase " + this.request.GetProductID() + " failed: " + e.getLocalizedMessage());
    }
}
