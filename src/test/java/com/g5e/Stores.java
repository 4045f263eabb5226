package com.g5e;

import android.os.Looper;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/** The engine's part for the stores: creates a store the way kdCreateStore does, and reads what it reported. */
public final class Stores
{
	/**
	 * Set by create so tests can reach the game the store runs over.
	 */
	public static MainActivity activity;

	/** a store of the given provider over a started game, with config in place of the manifest's when not null */
	public static KDNativeStore create(Class<?> provider, String config) throws Exception
	{
		activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		if (config == null)
			return new KDNativeStore(context, 1, provider);
		// A Google store is built first to get a wired provider context; its provider is then
		// closed and replaced.
		KDNativeStore store = new KDNativeStore(context, 1, com.g5e.google.KDStore.class);
		store.m_Provider.Close();
		// Runs what closing queued and clears the log, so the replaced provider's reports stay out
		// of what tests read.
		idle();
		Engine.clear();
		// Set before the new provider is constructed, so its constructor sees this config.
		store.m_Config = new JSONObject(config);
		store.m_Provider = (KDNativeStore.Provider) provider.getConstructor(KDNativeStore.Context.class).newInstance(store.m_ProviderContext);
		return store;
	}

	/** a store of the given provider over the native context of any activity */
	public static KDNativeStore create(KDNativeContext context, Class<?> provider) throws Exception
	{
		return new KDNativeStore(context, 1, provider);
	}

	public static KDNativeStore.Provider provider(KDNativeStore store)
	{
		return store.m_Provider;
	}

	public static KDNativeStore.Context context(KDNativeStore store)
	{
		return store.m_ProviderContext;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the requests' changes the engine was handed: "state, product, error, receipt" */
	public static java.util.List<String> changes()
	{
		java.util.List<String> changes = new java.util.ArrayList<String>();
		// Strips the call name and its closing parenthesis: "OnRequestStateChanged(a, b)" gives
		// "a, b".
		for (String call : Engine.calls())
			if (call.startsWith("OnRequestStateChanged("))
				changes.add(call.substring("OnRequestStateChanged(".length(), call.length() - 1));
		return changes;
	}

	/** the KDNativeError code that the call throws */
	public static int error(Runnable call)
	{
		try {
			call.run();
		} catch (KDNativeError e) {
			return e.code;
		}
		// A call that returns normally fails the test.
		throw new AssertionError("no KDNativeError");
	}
}
