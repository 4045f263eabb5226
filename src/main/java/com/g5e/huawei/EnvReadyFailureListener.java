package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;

public final class EnvReadyFailureListener
implements OnFailureListener {
    public static final EnvReadyFailureListener INSTANCE;

    static {
        INSTANCE = new EnvReadyFailureListener();
    }

    private EnvReadyFailureListener() {
    }

}
