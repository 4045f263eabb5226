package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;

public final class SandboxSuccessListener
implements OnSuccessListener<IsSandboxActivatedResult> {
    public static final SandboxSuccessListener INSTANCE;

    static {
        INSTANCE = new SandboxSuccessListener();
    }

    private SandboxSuccessListener() {
    }

}
