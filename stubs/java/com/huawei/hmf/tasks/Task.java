/* Stand-in for Huawei's HMF tasks (not served by any registry): a task that is already decided; its listeners are called on the main thread. */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T>
{
	private final T m_Result;
	private final Exception m_Exception;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	private Task(T result, Exception exception)
	{
		m_Result = result;
		m_Exception = exception;
	}

	public static <T> Task<T> succeeded(T result)
	{
		return new Task<T>(result, null);
	}

	public static <T> Task<T> failed(Exception exception)
	{
		return new Task<T>(null, exception);
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<T> listener)
	{
		if (m_Exception == null)
			m_Handler.post(() -> listener.onSuccess(m_Result));
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener)
	{
		if (m_Exception != null)
			m_Handler.post(() -> listener.onFailure(m_Exception));
		return this;
	}
}
