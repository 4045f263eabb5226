/*
 * Ends a restore when any owned-purchases page fails. The restore request is marked failed with a
 * GetResultDesc message for an IapApiException status code, or with the exception's own message
 * otherwise, and is then reported.
 */
package com.g5e.huawei;

import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hms.iap.IapApiException;

public final class OwnedPurchasesFailureListener
implements OnFailureListener {
    public final KDStore store;
    public final KDStore.PurchaseRequest request;

    public OwnedPurchasesFailureListener(KDStore store, KDStore.PurchaseRequest request) {
        this.store = store;
        this.request = request;
    }

    @Override
    public void onFailure(Exception e) {
        this.request.setResult(KDNativeStore.Request.KD_STORE_FAILED, e instanceof IapApiException ? this.store.GetResultDesc(((IapApiException) e).getStatusCode()) : e.getLocalizedMessage());
        this.store.m_Context.onRequestStateChanged(this.request);
    }
}
