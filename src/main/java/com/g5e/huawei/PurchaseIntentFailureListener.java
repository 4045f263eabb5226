package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;

public final class PurchaseIntentFailureListener
implements OnFailureListener {
    public static final PurchaseIntentFailureListener INSTANCE;

    static {
        INSTANCE = new PurchaseIntentFailureListener();
    }

    private PurchaseIntentFailureListener() {
    }

}
