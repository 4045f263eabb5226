/*
 * Stateless singleton used as the failure callback of CheckSandbox; it logs the error message and
 * changes no store state.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;
import android.util.Log;

public final class SandboxFailureListener
implements OnFailureListener {
    public static final SandboxFailureListener INSTANCE;

    static {
        INSTANCE = new SandboxFailureListener();
    }

    private SandboxFailureListener() {
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("KDStore[Huawei]", "isSandboxActivated failed: " + e.getLocalizedMessage());
    }
}
