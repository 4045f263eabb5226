package com.g5e;

import android.widget.VideoView;

// A video view over the activity; the engine drives it through VideoView's own methods
public class KDNativeVideoWindow extends VideoView
{
	protected final KDNativeContext m_NativeContext;
	protected long m_NativeHandle;

	public KDNativeVideoWindow(KDNativeContext context, long handle)
	{
		super(context.getActivity());
		m_NativeContext = context;
		m_NativeHandle = handle;
		KDNativeActivity.addContentView(context.getActivity(), this);
	}

	public void destroy()
	{
		KDNativeActivity.removeContentView(m_NativeContext.getActivity(), this);
		m_NativeHandle = 0;
	}
}
