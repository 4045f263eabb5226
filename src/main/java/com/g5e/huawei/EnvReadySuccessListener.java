/*
 * Continues the startup environment check: once isEnvReady succeeds, it asks the store to run
 * CheckSandbox, whose result is only logged.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.IsEnvReadyResult;

public final class EnvReadySuccessListener
implements OnSuccessListener<IsEnvReadyResult> {
    public final KDStore store;

    public EnvReadySuccessListener(KDStore store) {
        this.store = store;
    }

    @Override
    public void onSuccess(IsEnvReadyResult result) {
        this.store.CheckSandbox();
    }
}
