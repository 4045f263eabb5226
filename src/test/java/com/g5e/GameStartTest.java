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
	static MainActivity start(Intent intent)
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void startHandsTheEngineItsEnvironment()
	{
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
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
		assertTrue(Engine.env("KD_ATTRIB_PLATFORM").startsWith("Android ("));
		assertEquals("a1b2c3", Engine.env("KD_UDID"));

		java.util.List<String> calls = Engine.calls();
		assertTrue(calls.indexOf("kdInitNative()") > calls.indexOf("kdSetenvNative(KD_APP_ID, com.g5e.paranormalsocietypg.android)"));
		assertTrue(calls.indexOf("onCreateNative(com.g5e.paranormalsocietypg.android)") > calls.indexOf("kdInitNative()"));
		assertTrue(Engine.handed("onResumeNative()"));
	}
}
