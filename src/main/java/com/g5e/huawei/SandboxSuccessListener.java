/*
 * Stateless singleton that logs whether the current user and the installed APK are sandbox ones
 * once CheckSandbox succeeds; the result is only logged, not kept or passed back to KDStore.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import android.util.Log;

public final class SandboxSuccessListener
implements OnSuccessListener<IsSandboxActivatedResult> {
    public static final SandboxSuccessListener INSTANCE;

    static {
        INSTANCE = new SandboxSuccessListener();
    }

    private SandboxSuccessListener() {
    }

    @Override
    public void onSuccess(IsSandboxActivatedResult result) {
        Log.i("KDStore[Huawei]", "sandbox user: " + result.getIsSandboxUser() + ", sandbox apk: " + result.getIsSandboxApk());
    }
}
