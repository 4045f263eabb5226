/* Stand-in for Huawei's HMF tasks (not served by any registry). */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T>
{
	void onSuccess(T result);
}
