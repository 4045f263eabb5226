/*
 * Robolectric tests of KDNativeContext dispatching, checked through the engine's log lines that
 * Engine collects. They cover work items posted to the main and global queues and the pooling of
 * NativeWorkItem. They also cover display-link and memory-pressure sources, which push data until
 * canceled, and a network-status source, which needs ACCESS_NETWORK_STATE and pushes the
 * connection type.
 */
package com.g5e;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest
{
	/**
	 * Counts exact matches among the engine's lines, which is how the test shows an item ran
	 * exactly once.
	 */
	private static long count(String call)
	{
		return Engine.calls().stream().filter(call::equals).count();
	}

	/**
	 * Global queues run off the test thread, so this polls up to 200 times at 10 ms, about two
	 * seconds, and then fails with the missing call's text.
	 */
	private static void await(String call) throws InterruptedException
	{
		for (int i = 0; i < 200 && !Engine.handed(call); ++i)
			Thread.sleep(10);
		assertTrue(call, Engine.handed(call));
	}

	@Test
	public void workItemsReachTheEngineOnceAndArePooled() throws Exception
	{
		GameStartTest.start();
		KDNativeContext.dispatchMainAsync(1, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The assertion expects exactly one invoke after both the looper idle and the pump, so the
		// pump must not run the item again.
		KDNativeContext.dispatchMainPump();
		assertEquals(1, count("invoke(1, 2)"));

		KDNativeContext.dispatchGlobalAsync(0, 3, 4);
		await("invoke(3, 4)");
		KDNativeContext.dispatchGlobalAfter(1, 1000000, 5, 6);
		// The delayed variant is checked the same way, by waiting for its invoke line.
		await("invoke(5, 6)");

		KDDispatchQueue.NativeWorkItem item = KDDispatchQueue.NativeWorkItem.create(7, 8);
		item.run();
		// After running, an item is reused: the next create returns the same object with new
		// arguments.
		assertSame(item, KDDispatchQueue.NativeWorkItem.create(9, 10));
	}

	@Test
	public void displayLinkAndMemorySourcesPushUntilCanceled() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		// The frames are driven by a paused choreographer with a 16 ms frame delay, and the
		// assertions expect PushData(1) after the first 40 ms of idling and PushData(2) after the
		// second.
		org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		KDNativeDispatchSource frames = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		assertTrue(Engine.handed("PushData(1)"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		assertTrue(Engine.handed("PushData(2)"));
		frames.Cancel();
		shadowOf(Looper.getMainLooper()).idle();
		Engine.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After Cancel and a cleared log, 100 ms of idling must produce no calls at all.
		assertTrue(Engine.calls().isEmpty());

		KDNativeDispatchSource memory = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE);
		activity.onTrimMemory(15);
		activity.onTrimMemory(10);
		activity.onTrimMemory(5);
		// Three trim levels yield these four pushes in this order, and level 15 after Cancel adds
		// none.
		assertEquals(java.util.Arrays.asList("PushData(0)", "PushData(4)", "PushData(0)", "PushData(2)"), Engine.calls());
		memory.Cancel();
		activity.onTrimMemory(15);
		assertEquals(4, Engine.calls().size());
	}

	@Test
	public void networkSourcePushesTheConnectionTypeAndNeedsItsPermission() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_NETWORK_STATE");
		// Without the permission, creating the source returns null.
		assertNull(context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
		KDNativeDispatchSource network = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS);
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		Engine.clear();
		for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1}) {
			// -1 stands for no active network (null info); Wi-Fi, mobile and no network push 4, 8
			// and 1 in turn.
			shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(java.util.Arrays.asList("PushData(4)", "PushData(8)", "PushData(1)"), Engine.calls());

		network.Cancel();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, Engine.calls().size());
	}
}
