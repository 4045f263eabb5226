package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;
import android.util.Log;

public final class PurchaseIntentFailureListener
implements OnFailureListener {
    public static final PurchaseIntentFailureListener INSTANCE;

    static {
        INSTANCE = new PurchaseIntentFailureListener();
    }

    private PurchaseIntentFailureListener() {
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("KDStore[Huawei]", "createPurchaseIntent failed: " + e.getLocalizedMessage());
    }
}
