/*
 * Fails the purchase request registered under requestId when the purchase intent cannot be
 * created. IapApiException status codes go through GetResultDesc, other exceptions give their own
 * message, and the updated request is reported through onRequestStateChanged. The payment screen
 * is never shown on this path.
 */
package com.g5e.huawei;

import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hms.iap.IapApiException;
import android.util.Log;

public final class PurchaseIntentFailureListener
implements OnFailureListener {
    public final KDStore store;
    public final int requestId;

    public PurchaseIntentFailureListener(KDStore store, int requestId) {
        this.store = store;
        this.requestId = requestId;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("KDStore[Huawei]", "createPurchaseIntent failed: " + e.getLocalizedMessage());
        KDStore.PurchaseRequest request = this.store.m_Requests.get(this.requestId);
        request.setResult(KDNativeStore.Request.KD_STORE_FAILED, e instanceof IapApiException ? this.store.GetResultDesc(((IapApiException) e).getStatusCode()) : e.getLocalizedMessage());
        this.store.m_Context.onRequestStateChanged(request);
    }
}
