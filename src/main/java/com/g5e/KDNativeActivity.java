/*
 * Hosts a native library inside an Android activity. onCreate loads the library named in the
 * manifest meta-data, starts the native context, initialises notifications and passes the package
 * name to native startup. Lifecycle, configuration, inset, intent, result and permission events
 * then go to the native side or to the context. onDestroy tears the native side down, stops the
 * context and ends the process. The static helpers add overlay views as a separate window on a
 * NativeActivity, or as ordinary content otherwise.
 */
package com.g5e;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class KDNativeActivity extends SplashActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private native void onCreateNative(String[] loadedModules);
	private native void onDestroyNative();

	private native void onResumeNative();
	private native void onPauseNative();

	private final KDNativeContext m_NativeContext;
	private final BackupManager m_BackupManager;
	/**
	 * Set only after System.loadLibrary succeeds; when it is false, onDestroy skips the native
	 * teardown and the context stop.
	 */
	private boolean m_LibraryLoaded;
	
	public KDNativeActivity()
	{
		m_NativeContext = new KDNativeContext(this);
		m_BackupManager = new BackupManager(this);
	}

	private WindowInsets handleWindowInsets(final View view, final WindowInsets windowInsets)
	{
		// Resize window if needed
		m_NativeContext.onConfigurationChanged(null);

		// Let the view apply the insets as usual
		return view.onApplyWindowInsets(windowInsets);
	}
	
	public static void addContentView(Activity activity, View view)
	{
		if (activity instanceof NativeActivity)
		{
			NativeActivity nativeActivity = (NativeActivity)activity;
			
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.TRANSPARENT);
			
			// layoutInDisplayCutoutMode exists only from API 28, so only there does the overlay
			// copy the main window's cutout mode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				WindowManager.LayoutParams parentLayoutParams = nativeActivity.getWindow().getAttributes();
				layoutParams.layoutInDisplayCutoutMode = parentLayoutParams.layoutInDisplayCutoutMode;
			}
			
			// Tell the overlay to use the same visibility settings as the main app window.
			view.setSystemUiVisibility(
				nativeActivity.getWindow()
					.getDecorView()
					.getSystemUiVisibility()
			);
			
			nativeActivity.getWindowManager().addView(view, layoutParams);
		}
		else
		{
			activity.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL));
		}
	}
	
	public static void removeContentView(Activity activity, View view)
	{
		if (activity instanceof NativeActivity)
		{
			// A null window token means the view is not attached to the window manager, and
			// removeView would throw for such a view.
			if (view.getWindowToken() != null)
			{
				NativeActivity nativeActivity = (NativeActivity)activity;
				nativeActivity.getWindowManager().removeView(view);
			}
		}
		else
		{
			ViewGroup parent = (ViewGroup)view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
	}
	
	@Override
	protected void attachBaseContext(Context base)
	{
		// The context returned by applyLanguageOverride becomes the activity's base context, so
		// resources are resolved through it.
		super.attachBaseContext(KDNativeApplication.applyLanguageOverride(base));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		m_NativeContext.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Because super is not called, the back key never finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		// Do nothing
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The native context sees the new configuration before the superclass handles it.
		m_NativeContext.onConfigurationChanged(newConfig);

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle bundle)
	{
		try
		{
			// Load the native library named in the meta-data, defaulting to "main"
			String libraryName = KDUtils.getMetaDataString(this, "android.app.lib_name");
			// From here on, any Throwable, such as an UnsatisfiedLinkError for a missing library,
			// is printed and the activity finishes.
			System.loadLibrary(libraryName == null ? "main" : libraryName);
			m_LibraryLoaded = true;
			
			// Initialize the context
			m_NativeContext.start();
			
			KDNativeNotification.init(this);
			
			// Call native code which must be called once
			List<String> loadedModules = new ArrayList<String>();
			loadedModules.add(getPackageName());
			
			onCreateNative(loadedModules.toArray(new String[loadedModules.size()]));
		}
		catch (final Throwable exception)
		{
			exception.printStackTrace();
			
			finish();
		}

		// Runs even after a failure above, because every Activity must call super.onCreate.
		super.onCreate(bundle);

		// Detect insets if on Android 9+ and add handler
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> handleWindowInsets(view, insets));
	}
	
	@Override
	protected void onDestroy()
	{
		if (m_LibraryLoaded)
			onDestroyNative();
		
		// Native teardown runs before the superclass, and the context is stopped after it.
		super.onDestroy();
		
		// Destroy (stop) the context
		if (m_LibraryLoaded)
			m_NativeContext.stop();
		
		// Terminate the process
		System.exit(0);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		m_NativeContext.onNewIntent(this, intent);
	}
	
	@Override
	protected void onPause()
	{
		onPauseNative();
		super.onPause();
		
		// When finishing, onDestroy is also posted to m_Handler to run after this pause; since
		// onDestroy exits the process, whichever call to it comes first ends the app.
		if (isFinishing())
			m_Handler.post(this::onDestroy);
		
		// Asks BackupManager to schedule a backup on every pause.
		m_BackupManager.dataChanged();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		m_NativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume()
	{
		onResumeNative();
		
		super.onResume();
	}
	
	/**
	 * Returning true reports the search request as handled without showing search, except on
	 * Amazon devices.
	 */
	@Override
	public boolean onSearchRequested()
	{
		// Suppress the search action except on Amazon devices
		if ("Amazon".equals(Build.MANUFACTURER))
			return super.onSearchRequested();
		else
			return true;
	}
}
