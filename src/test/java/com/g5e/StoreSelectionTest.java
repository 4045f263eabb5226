/*
 * Tests for store creation. kdCreateStore is expected to choose a provider class, hand it the
 * manifest's configuration as JSON, and drop the provider on Close. A provider that cannot start
 * is expected to surface KD_ENOSYS through reflection.
 */
package com.g5e;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreSelectionTest
{
	@Test
	public void packagePicksTheProviderWhichGetsTheManifestsConfig() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeStore store = GameStartTest.nativeContext(activity).kdCreateStore(1, "store://");
		assertTrue(store.m_Provider instanceof com.g5e.google.KDStore);
		// An empty subscription-group list is the configuration expected to reach the provider
		// through its context.
		assertEquals("{\"SUBSCRIPTION_GROUPS\":[]}", store.m_ProviderContext.getConfig().toString());
		assertEquals("Google Play", store.GetTitle());

		store.Close();
		assertNull(store.m_Provider);
	}

	@Test
	public void samsungRefusesToStartWithoutAGenuineGalaxyStore() throws Exception
	{
		try {
			// With a null config, Stores.create builds the store directly with this provider. The
			// provider's refusal is expected to come back wrapped in InvocationTargetException,
			// with the KDNativeError as its cause.
			Stores.create(com.g5e.samsung.KDStore.class, null);
			throw new AssertionError("the engine got a Samsung store");
		} catch (InvocationTargetException e) {
			assertEquals(KDNativeError.KD_ENOSYS, ((KDNativeError) e.getCause()).code);
		}
	}
}
