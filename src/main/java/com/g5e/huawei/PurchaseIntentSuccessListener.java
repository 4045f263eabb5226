/*
 * Launches the payment screen from the purchase intent, passing requestId as the activity request
 * code, so KDStore.onActivityResult can find the request in m_Requests when the screen returns. If
 * launching throws, the request is failed with the exception's message and reported at once
 * instead.
 */
package com.g5e.huawei;

import com.g5e.KDNativeStore;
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

    @Override
    public void onSuccess(PurchaseIntentResult result) {
        try {
            result.getStatus().startResolutionForResult(this.store.m_Context.getNative().getActivity(), this.requestId);
        }
        catch (Throwable throwable) {
            KDStore.PurchaseRequest request = this.store.m_Requests.get(this.requestId);
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, throwable.getLocalizedMessage());
            this.store.m_Context.onRequestStateChanged(request);
        }
    }
}
