/*
 * Places a web view at x,y over the activity and starts loading the URL. destroy detaches it and
 * clears the native handle.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

// A web view over the activity, placed at x,y, showing url
public class KDNativeWebWindow extends WebView
{
	protected long m_NativeHandle;

	public KDNativeWebWindow(Context context, long handle, int x, int y, String url)
	{
		super(context);
		m_NativeHandle = handle;
		setX(x);
		setY(y);
		loadUrl(url);
		// The context must be an Activity, or this cast throws ClassCastException.
		KDNativeActivity.addContentView((Activity) context, this);
	}

	public void destroy()
	{
		KDNativeActivity.removeContentView((Activity) getContext(), this);
		m_NativeHandle = 0;
		super.destroy();
	}
}
