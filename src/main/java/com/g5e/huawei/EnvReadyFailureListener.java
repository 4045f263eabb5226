/*
 * Stateless singleton that only logs why the isEnvReady check failed; on this path CheckSandbox
 * never runs, so no sandbox status gets logged.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;
import android.util.Log;

public final class EnvReadyFailureListener
implements OnFailureListener {
    public static final EnvReadyFailureListener INSTANCE;

    static {
        INSTANCE = new EnvReadyFailureListener();
    }

    private EnvReadyFailureListener() {
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("KDStore[Huawei]", "isEnvReady failed: " + e.getLocalizedMessage());
    }
}
