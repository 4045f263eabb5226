/*
 * Exercises the xpromo integrations inside a Robolectric run of the game: the push extension with
 * PushwooshBloatware, FirebaseBloatware's event mapping, DeeplinkReporter,
 * CompositeBroadcastReceiver and IsolatedHelperService. Most tests start MainActivity through
 * GameStartTest and then check what reached the engine with Engine.handed and Engine.calls; the
 * receiver test reads a static list instead. Work an SDK does on its own thread is awaited by
 * bounded polling.
 */
package com.g5e.xpromo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import com.g5e.Engine;
import com.g5e.GameStartTest;
import com.g5e.paranormalsocietypg.android.MainActivity;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.pushwoosh.notification.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XpromoTest
{
	/**
	 * Puts the link under key u with onStart true; each test passes a distinct link so its engine
	 * call can be told apart.
	 */
	private static PushMessage push(String link)
	{
		Bundle data = new Bundle();
		data.putString("u", link);
		data.putBoolean("onStart", true);
		return new PushMessage(data);
	}

	@Test
	public void pushRegistersTagsAndOpensReachTheEngine() throws Exception
	{
		// Fixes ANDROID_ID so initialization hands gotHardwareID(hw-1) to the engine.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "hw-1");
		MainActivity activity = GameStartTest.start();
		// Static, so it needs no instance; called first so the extension starts this test shut
		// down.
		G5NotificationServiceExtension.onShutdown();
		G5NotificationServiceExtension extension = new G5NotificationServiceExtension();
		extension.startActivityForPushMessage(push("ps://open/early")); // before the listeners are loaded: it waits
		assertFalse(Engine.handed("OnPushReceived(ps://open/early)"));

		PushwooshBloatware pushwoosh = new PushwooshBloatware("APP-1");
		pushwoosh.onInitialize(activity);
		assertTrue(Engine.handed("gotHardwareID(hw-1)"));
		// Initializing PushwooshBloatware releases the push that was held back above.
		assertTrue(Engine.handed("OnPushReceived(ps://open/early)"));
		pushwoosh.sendTags(Collections.<String, Object>singletonMap("level", 3));
		// Tags are stored as JSON, level 3 becoming {"level":3}, in the pushwoosh.tags preferences
		// under key tags.
		assertEquals("{\"level\":3}", activity.getSharedPreferences("pushwoosh.tags", 0).getString("tags", null));

		// While suspended a received message is not swallowed, so the result is false; after
		// onResume the same call returns true.
		pushwoosh.onSuspend();
		assertFalse(extension.onMessageReceived(push("ps://open/shown")));
		pushwoosh.onResume();
		assertTrue(extension.onMessageReceived(push("ps://open/swallowed")));

		// An opened push reaches the engine, is kept as the last custom push data, and starts
		// KDLauncherActivity, read back from Robolectric's started-activity queue.
		extension.startActivityForPushMessage(push("ps://open/level/5"));
		assertTrue(Engine.handed("OnPushReceived(ps://open/level/5)"));
		assertEquals("ps://open/level/5", com.g5e.pgpl.Util.GetLastCustomPushData());
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.g5e.KDLauncherActivity", opened.getComponent().getClassName());
		pushwoosh.onShutdown();
	}

	@Test
	public void firebaseLogsTheMappedEventsAndLevelUps() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		FirebaseBloatware firebase = new FirebaseBloatware(Collections.singletonMap("tutorial_done", "tutorial_complete"));
		firebase.onInitialize(activity);
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// Set after onInitialize; records each logged name with its level parameter, which reads
		// null when absent.
		AppMeasurementSdk.getInstance(activity).setEventInterceptor((origin, name, params, time) -> events.add(name + " " + params.get("level")));
		firebase.onReport("tutorial_done", "tutorial", new String[0]);
		// An unmapped report whose second argument is inc_level is expected as level_up, with
		// level 7 taken from the key-value array; the plain unmapped one below as nothing.
		firebase.onReport("unmapped", "inc_level", new String[]{"level", "7"});
		firebase.onReport("unmapped", "other", new String[0]);
		// Waits up to 500 times 10 ms for two events; the exact list then also shows the third
		// report logged nothing by then.
		for (int i = 0; i < 500 && events.size() < 2; ++i)
			Thread.sleep(10); // the SDK logs on its own thread
		assertEquals(Arrays.asList("tutorial_complete null", "level_up 7"), events);
	}

	@Test
	public void deepLinksReachTheEngineUntilShutdown() throws Exception
	{
		// The launch link is forwarded on onInitialize, later links through onNewIntent, and none
		// after onShutdown.
		MainActivity activity = GameStartTest.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ps://launch")));
		com.g5e.KDNativeContext context = GameStartTest.nativeContext(activity);
		DeeplinkReporter reporter = new DeeplinkReporter(context);
		reporter.onInitialize(activity);
		assertTrue(Engine.handed("handleOpenURL(ps://launch)"));
		context.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("ps://again")));
		assertTrue(Engine.handed("handleOpenURL(ps://again)"));
		reporter.onShutdown();
		context.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("ps://late")));
		assertFalse(Engine.handed("handleOpenURL(ps://late)"));
	}

	/**
	 * Throws on every broadcast, so the composite test can show that one receiver's failure
	 * doesn't stop the next.
	 */
	public static class Failing extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			throw new IllegalStateException("broken");
		}
	}

	public static class Recording extends BroadcastReceiver
	{
		/**
		 * Static and never cleared, so it holds what every Recording heard in this run; each
		 * broadcast adds the action, then the pending result.
		 */
		static final List<Object> heard = new ArrayList<Object>();

		@Override
		public void onReceive(Context context, Intent intent)
		{
			heard.add(intent.getAction());
			heard.add(getPendingResult());
		}
	}

	@Test
	public void compositeReceiverForwardsToEachReceiver() throws Exception
	{
		CompositeBroadcastReceiver composite = new CompositeBroadcastReceiver();
		Context context = RuntimeEnvironment.getApplication();
		// The first broadcast fills m_receivers; only the Adjust referrer receiver is expected
		// there.
		composite.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER"));
		assertEquals(1, composite.m_receivers.size());
		assertEquals("com.adjust.sdk.AdjustReferrerReceiver", composite.m_receivers.get(0).getClass().getName());

		composite.m_receivers = new ArrayList<BroadcastReceiver>(Arrays.asList(new Failing(), new Recording()));
		// Built directly so the check below can match by identity the pending result Recording
		// sees.
		BroadcastReceiver.PendingResult pending = new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
		composite.setPendingResult(pending);
		composite.onReceive(context, new Intent("com.g5e.TEST"));
		// Recording still hears the broadcast after Failing throws, and its getPendingResult
		// returns the composite's own.
		assertEquals(Arrays.asList("com.g5e.TEST", pending), Recording.heard);
	}

	@Test
	public void helperServiceReportsUninstallsAndServesItsBinder() throws Exception
	{
		// Creating the service starts the native side, so kdInitNative and nativeCreate reach the
		// engine.
		IsolatedHelperService service = Robolectric.buildService(IsolatedHelperService.class).create().get();
		assertTrue(Engine.handed("kdInitNative()"));
		assertTrue(Engine.handed("nativeCreate()"));

		// A fully removed package is reported to com.g5e.uninstalltracker as an uninstall_android
		// line naming the removed package and this app's package.
		service.onHandleWork(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.g5e.other")));
		assertTrue(Engine.calls().stream().anyMatch(c -> c.startsWith("sendReport(com.g5e.uninstalltracker, [")
			&& c.endsWith("uninstall_android('com.g5e.other', 'com.g5e.paranormalsocietypg.android', '')\n)")));

		IBinder binder = service.onBind(new Intent(IHelperService.class.getName()));
		// as another process sees it: no local interface, every call through a Parcel
		IHelperService proxy = IHelperService.Stub.asInterface(new android.os.Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		});
		// Proves the calls below go through the marshalled path, not straight to the service
		// object.
		assertFalse(proxy instanceof IHelperService.Stub);
		assertEquals("{}", proxy.getPlaygroundJson());
		// A report sent over the binder returns true and reaches the engine unchanged.
		assertTrue(proxy.sendReport("key", "value"));
		assertTrue(Engine.handed("sendReport(key, value)"));
	}
}
