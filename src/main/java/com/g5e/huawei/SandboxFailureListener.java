package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;

public final class SandboxFailureListener
implements OnFailureListener {
    public static final SandboxFailureListener INSTANCE;

    static {
        INSTANCE = new SandboxFailureListener();
    }

    private SandboxFailureListener() {
    }

}
