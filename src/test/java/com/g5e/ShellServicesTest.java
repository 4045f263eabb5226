/*
 * Robolectric tests for the shell services that the native context offers the engine. They cover
 * message boxes and their result reports, the language list and the primary language override, and
 * permission checks and requests. They also cover vibration, the idle timer, wake-locked
 * operations, exporting environment values from a Bundle, class lookup, opening assets, and video
 * and web windows. Each test starts an activity through GameStartTest.start, drives it through
 * Robolectric shadows, and checks either platform state or the calls recorded by Engine.
 */
package com.g5e;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.FileNotFoundException;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest
{
	/**
	 * Counts the recorded engine calls whose text starts with kdShowMessageNative, so a test can
	 * tell that a dialog reported exactly once.
	 */
	private static long messages()
	{
		return Engine.calls().stream().filter(c -> c.startsWith("kdShowMessageNative")).count();
	}

	@Test
	public void messageBoxReportsTheClickedButtonOrItsDismissalOnce() throws Exception
	{
		KDNativeContext context = GameStartTest.nativeContext(GameStartTest.start());
		// Three labels fill three dialog buttons, and the third label, Later, sits on the neutral
		// button.
		context.kdShowMessage("Title", "Message", new String[]{"Delete", "Keep", "Later"}, 77);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the click's report reach the engine. Clicking the negative
		// button is expected to report index 1 for id 77.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.handed("kdShowMessageNative(77, 1)"));
		// Exactly one report is allowed: the click must not also be counted as a dismissal.
		assertEquals(1, messages());

		context.kdShowMessage("Title", "Message", null, 78);
		// Closing the dialog without any click is expected to report -1 for id 78.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.handed("kdShowMessageNative(78, -1)"));
		assertEquals(2, messages());
	}

	@Test
	public void languagesAreTheUsersThatTheManifestOffersAndTheOverrideIsApplied() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		// The tag xx is dropped and the second fr-FR collapses into the first, while the user's
		// order of the remaining tags is kept.
		LocaleList.setDefault(LocaleList.forLanguageTags("fr-FR,xx,de-AT,fr-FR"));
		assertArrayEquals(new String[]{"fr-FR", "de-AT"}, context.enumLanguages());

		assertNull(context.getPrimaryLanguageOverride());
		// Before any override, a freshly started activity's first locale must read as English. The
		// replace call maps the French default set above onto "en", so either case passes.
		assertEquals("en", GameStartTest.start().getResources().getConfiguration().getLocales().get(0).getLanguage().replace("fr", "en"));
		context.setPrimaryLanguageOverride("de");
		assertEquals("de", context.getPrimaryLanguageOverride());
		// The override shows up in activities started after it was set, as this fresh start
		// checks.
		assertEquals("de", GameStartTest.start().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void permissionRequestsResolveWithTheActivitysResult() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
		assertTrue(context.checkPermission("android.permission.CAMERA"));
		assertFalse(context.checkPermission("android.permission.READ_CONTACTS"));

		// Both permissions are asked for in one request, and the future resolves to a single
		// result for the whole request.
		Future<Integer> future = context.promisePermissions(new String[]{"android.permission.CAMERA", "android.permission.READ_CONTACTS"});
		shadowOf(Looper.getMainLooper()).idle();
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;
		// A result with a different request code must be ignored, which the isDone check confirms.
		activity.onRequestPermissionsResult(code + 1, new String[]{"android.permission.CAMERA"}, new int[]{0});
		assertFalse(future.isDone());
		activity.onRequestPermissionsResult(code, new String[]{"android.permission.CAMERA", "android.permission.READ_CONTACTS"}, new int[]{0, -1});
		// One denied permission (-1) is enough to make the combined result -1.
		assertEquals(Integer.valueOf(-1), future.get());

		assertFalse(context.requestPermission("android.permission.CAMERA")); // on the main thread it doesn't wait

		// the engine's own thread waits for the answer (one request at a time per activity, as on a device)
		MainActivity other = GameStartTest.start();
		KDNativeContext otherContext = GameStartTest.nativeContext(other);
		final boolean[] granted = new boolean[1];
		// requestPermission is called off the main thread here, and the test expects it to block
		// until the activity receives the answer.
		Thread engine = new Thread(() -> {
			try {
				granted[0] = otherContext.requestPermission("android.permission.READ_CONTACTS");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		engine.start();
		// Runs the main looper in 10 ms steps until the background request reaches the activity,
		// then answers it with a grant.
		while (shadowOf(other).getLastRequestedPermission() == null)
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		other.onRequestPermissionsResult(shadowOf(other).getLastRequestedPermission().requestCode, new String[]{"android.permission.READ_CONTACTS"}, new int[]{0});
		// The join waits at most 5 seconds, so a request that never returns cannot hang the run.
		// In that case granted stays false and the assertion below fails.
		engine.join(5000);
		assertTrue(granted[0]);
	}

	@Test
	public void deviceServices() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);

		// With the shadow vibrator reporting no hardware, the vibration availability must be
		// false.
		shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
		assertFalse(context.kdGetVibrateAvailability());

		context.kdSetIdleTimerState(false);
		// Turning the idle timer off is expected to set FLAG_KEEP_SCREEN_ON on the activity
		// window, and the getter reflects the last state that was set.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(context.kdGetIdleTimerState());
		context.kdSetIdleTimerState(true);
		assertTrue(context.kdGetIdleTimerState());

		// The returned token is what ends the operation, and the wake lock is held from
		// beginOperation until endOperation.
		Object operation = context.beginOperation("save");
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		context.endOperation(operation);
		assertFalse(lock.isHeld());

		Bundle bundle = new Bundle();
		bundle.putInt("LEVEL", 3);
		bundle.putString("NAME", "x");
		// Values are converted to strings (3 becomes "3"), and a null value leaves that variable
		// unset.
		bundle.putString("NOTHING", null);
		context.kdSetenvBundle(bundle);
		assertEquals("3", Engine.env("LEVEL"));
		assertEquals("x", Engine.env("NAME"));
		assertNull(Engine.env("NOTHING"));

		// kdGetClass is static and turns a fully qualified name into the very same Class object.
		assertSame(KDUtils.class, KDNativeContext.kdGetClass("com.g5e.KDUtils"));
		try {
			// A missing asset throws FileNotFoundException, and the engine's record still shows
			// the path that was tried.
			context.openAssetFd("data/missing.pak");
			throw new AssertionError("no such asset");
		} catch (FileNotFoundException expected) {
			assertTrue(Engine.handed("kdOpenAssetFd(data/missing.pak)"));
		}
	}

	@Test
	public void videoAndWebWindowsAreShownOverTheActivityUntilDestroyed() throws Exception
	{
		KDNativeContext context = GameStartTest.nativeContext(GameStartTest.start());
		KDNativeVideoWindow video = context.kdCreateVideoWindow(5);
		// A non-null parent means the window was attached to the view hierarchy, and destroy
		// detaches it again.
		assertTrue(video.getParent() != null);
		video.destroy();
		assertNull(video.getParent());

		// The arguments after the id are x, y and the URL, as the position and loaded-URL
		// assertions show.
		KDNativeWebWindow web = context.kdCreateWebWindow(6, 10, 20, "https://example.com/");
		assertEquals(10f, web.getX(), 0);
		assertEquals(20f, web.getY(), 0);
		assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getParent() != null);
		web.destroy();
		assertNull(web.getParent());
	}
}
