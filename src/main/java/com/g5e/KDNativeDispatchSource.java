/*
 * Base for event sources holding a context and native handle; subclasses push data natively, and
 * Cancel zeroes the handle.
 */
package com.g5e;

import android.content.Context;

public abstract class KDNativeDispatchSource {
    protected long m_NativeHandle;
    protected Context m_Context;
    public KDNativeDispatchSource(Context context) {
        m_Context = context;
    }
    protected native void PushData(long data);
    public void Cancel() { m_NativeHandle = 0; }
}
