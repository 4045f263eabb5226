/* Stand-in for Huawei's HMF tasks (not served by any registry). */
package com.huawei.hmf.tasks;

public interface OnFailureListener
{
	void onFailure(Exception exception);
}
