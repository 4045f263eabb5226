/*
 * Robolectric tests of MainActivity's start, whose start and nativeContext helpers the other tests
 * share. They check that the engine receives its environment through kdSetenvNative before
 * kdInitNative and onCreateNative. They also check that an unreadable expansion file path stops
 * the start, that lifecycle events reach both the engine and the context's listener lists, that
 * the splash window goes away, and that orientation follows the auto-rotate setting.
 */
package com.g5e;

import android.content.Intent;
import android.os.Looper;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest
{
	public static MainActivity start(Intent intent)
	{
		// setup runs the activity through create, start and resume, and the idle runs work posted
		// during start, so callers see a fully started game.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Reads the private context through reflection; taking a KDNativeActivity lets any subclass,
	 * MainActivity included, be passed.
	 */
	public static KDNativeContext nativeContext(KDNativeActivity activity) throws Exception
	{
		java.lang.reflect.Field field = KDNativeActivity.class.getDeclaredField("m_NativeContext");
		field.setAccessible(true);
		return (KDNativeContext) field.get(activity);
	}

	public static MainActivity start()
	{
		// Default launch intent, with no extras.
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	@Test
	public void startHandsTheEngineItsEnvironment()
	{
		// ANDROID_ID is set before the start so that KD_UDID carries it.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
		// An extra reaches the engine as a variable of the same name, so LAUNCH_ARG arrives as 42.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("LAUNCH_ARG", "42");
		MainActivity activity = start(launch);

		assertFalse(activity.isFinishing());
		assertEquals("com.g5e.paranormalsocietypg.android", Engine.env("KD_APP_ID"));
		assertEquals("main", Engine.env("android.app.lib_name"));
		assertEquals("en,de,fr,es,it,pt-BR,ru,ja,ko,zh-Hans,zh-Hant", Engine.env("KD_LOCALE_LIST"));
		assertEquals("42", Engine.env("LAUNCH_ARG"));
		assertEquals(activity.getFilesDir().getAbsolutePath(), Engine.env("KD_DATA_PATH"));
		assertEquals(activity.getCacheDir().getAbsolutePath(), Engine.env("KD_CACHE_PATH"));
		assertEquals(activity.getExternalCacheDir().getAbsolutePath(), Engine.env("KD_TMP_PATH"));
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), Engine.env("KD_LOCALDATA_PATH"));
		assertEquals(activity.getApplicationInfo().sourceDir, Engine.env("KD_APK_PATH"));
		// Only the prefix is checked, since the rest depends on the device.
		assertTrue(Engine.env("KD_ATTRIB_PLATFORM").startsWith("Android ("));
		assertEquals("a1b2c3", Engine.env("KD_UDID"));

		java.util.List<String> calls = Engine.calls();
		// Every variable must be set before kdInitNative, and onCreateNative must come after it.
		assertTrue(calls.indexOf("kdInitNative()") > calls.indexOf("kdSetenvNative(KD_APP_ID, com.g5e.paranormalsocietypg.android)"));
		assertTrue(calls.indexOf("onCreateNative(com.g5e.paranormalsocietypg.android)") > calls.indexOf("kdInitNative()"));
		assertTrue(Engine.handed("onResumeNative()"));
	}

	@Test
	public void unreadableExpansionFileStopsTheStart() throws Exception
	{
		// The temp file serves as a readable main file. In the first round the second putExtra
		// replaces it with a missing path; in the second round the main file is valid and the
		// patch path is missing.
		java.io.File obb = java.io.File.createTempFile("main", ".obb");
		for (String[] extras : new String[][]{{"KD_OBB_PATH", "/nonexistent/main.obb"}, {"KD_OBB_PATCH_PATH", "/nonexistent/patch.obb"}}) {
			// Cleared each round, so the asserts see only this start's calls.
			Engine.clear();
			Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("KD_OBB_PATH", obb.getAbsolutePath()).putExtra(extras[0], extras[1]);
			MainActivity activity = start(launch);

			// Either missing file must finish the activity before the engine is initialized or
			// created.
			assertTrue(extras[0], activity.isFinishing());
			assertFalse(Engine.handed("kdInitNative()"));
			assertFalse(Engine.calls().toString(), Engine.calls().toString().contains("onCreateNative"));
		}
	}

	@Test
	public void lifecycleReachesTheEngineAndTheListeners() throws Exception
	{
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		KDNativeContext context = nativeContext(activity);
		final java.util.List<String> heard = new java.util.ArrayList<String>();
		// Each listener records what reached it, and the list below fixes both the content and the
		// order.
		context.onNewIntentListeners.add((a, i) -> heard.add("intent " + i.getAction()));
		context.onResultListeners.add((request, result, data) -> heard.add("result " + request + " " + result));
		context.onPermissionsResultListeners.add((request, permissions, grants) -> heard.add("permissions " + request + " " + permissions[0]));

		controller.newIntent(new Intent("com.g5e.TEST"));
		activity.onActivityResult(7, android.app.Activity.RESULT_OK, null);
		activity.onRequestPermissionsResult(9, new String[]{"android.permission.CAMERA"}, new int[]{0});
		assertEquals(java.util.Arrays.asList("intent com.g5e.TEST", "result 7 -1", "permissions 9 android.permission.CAMERA"), heard);
		// The result also reaches the engine, with the absent data shown as null.
		assertTrue(Engine.handed("nativeOnActivityResult(7, -1, null)"));

		activity.onBackPressed();
		// Back must not close the game.
		assertFalse(activity.isFinishing());

		// Cleared so that the resume check sees only the new onResumeNative.
		Engine.clear();
		controller.pause();
		assertTrue(Engine.handed("onPauseNative()"));
		controller.resume();
		assertTrue(Engine.handed("onResumeNative()"));
	}

	@Test
	public void splashCoversTheWindowUntilDismissed()
	{
		MainActivity activity = start();
		android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
		// The splash is a root window holding an ImageView; after dismissSplash and a second of
		// idling, no such window remains.
		assertTrue(java.util.Arrays.stream(windows.getViewRootNames()).anyMatch(n -> windows.getRootView(n) instanceof android.widget.ImageView));

		activity.dismissSplash();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertFalse(java.util.Arrays.stream(windows.getViewRootNames()).anyMatch(n -> windows.getRootView(n) instanceof android.widget.ImageView));
	}

	@Test
	public void orientationFollowsAutoRotate()
	{
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		android.net.Uri setting = android.provider.Settings.System.getUriFor(android.provider.Settings.System.ACCELEROMETER_ROTATION);
		MainActivity activity = start();
		// With landscape requested, turning auto-rotate on must give SENSOR_LANDSCAPE, and turning
		// it off must restore LANDSCAPE; notifyChange plus idle delivers the setting change.
		activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
		resolver.notifyChange(setting, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

		android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
		resolver.notifyChange(setting, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}
