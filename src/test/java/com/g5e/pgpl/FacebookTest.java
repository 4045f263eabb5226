/*
 * Tests the Facebook bridge under Robolectric. init grants INTERNET, starts the main activity,
 * builds Facebook over its native context and calls Init, which must register it among the
 * context's onResultListeners. Login and the dialogs start SDK activities for a result. The tests
 * answer them through MainActivity.onActivityResult and expect the outcome as CallbackLogin and
 * CallbackDialog calls on the Engine. Report is checked through the SDK's own app-event log lines,
 * with debug logging switched on.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;
import com.g5e.Engine;
import com.g5e.GameStartTest;
import com.g5e.KDNativeContext;
import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/**
	 * Turns alternating key and value arguments into a map; an odd count ends in
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, String> map(String... pairs)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	private MainActivity activity;
	private KDNativeContext context;
	private Facebook facebook;

	private Facebook init() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
		activity = GameStartTest.start();
		context = GameStartTest.nativeContext(activity);
		facebook = new Facebook(context);
		facebook.Init();
		// Registration in onResultListeners is how the activity results below reach the object,
		// and Shutdown must take it out again.
		assertTrue(context.onResultListeners.contains(facebook));
		return facebook;
	}

	@Test
	public void loginOpensTheSdksActivityAndItsResultReachesTheEngine() throws Exception
	{
		init().Login(new ArrayList<String>(Collections.singletonList("public_profile")));
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
		// A canceled login is reported to the engine as CallbackLogin(1).
		activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(Engine.handed("CallbackLogin(1)"));

		facebook.Logout();
		// After logout the token reads as the empty string.
		assertEquals("", facebook.GetAccessToken());
		facebook.Shutdown();
		assertFalse(context.onResultListeners.contains(facebook));
	}

	@Test
	public void dialogsOpenWithTheirContentAndReportTheirResults() throws Exception
	{
		init();
		// An unknown dialog name answers false.
		assertFalse(facebook.Dialog("invite", map()));

		// The recipient list is joined without spaces, so "11, 12" arrives as "11,12".
		assertTrue(facebook.Dialog("apprequests", map("action_type", "askfor", "to", "11, 12", "object_id", "ghost", "title", "Help", "message", "Send me a key")));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Bundle params = request.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
		assertEquals("askfor", params.getString("action_type"));
		assertEquals("11,12", params.getString("to"));
		assertEquals("ghost", params.getString("object_id"));
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
		// A plain OK result with no data reports code 1 with an empty list of pairs.
		assertTrue(Engine.handed("CallbackDialog(1, )"));

		assertTrue(facebook.Dialog("feed", map("link", "https://g5e.com/ps", "quote", "Boo", "hashtag", "#ghosts")));
		ShadowActivity.IntentForResult feed = shadowOf(activity).getNextStartedActivityForResult();
		params = feed.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
		assertEquals("feed", feed.intent.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_ACTION));
		assertEquals("https://g5e.com/ps", params.getString("link"));
		assertEquals("Boo", params.getString("quote"));
		assertEquals("#ghosts", params.getString("hashtag"));
		// The SDK's error result carries error code 4201, which the bridge reports as code 2 with
		// the pair error_code,4201.
		activity.onActivityResult(feed.requestCode, Activity.RESULT_OK,
			NativeProtocol.createProtocolResultIntent(feed.intent, null, new FacebookException("httpResponseCode: 400, facebookErrorCode: 4201, message: blocked")));
		assertTrue(Engine.handed("CallbackDialog(2, error_code,4201)"));
	}

	@Test
	public void reportsLogTheirAppEvents() throws Exception
	{
		init();
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		// Four reports: three known event kinds and the unknown id 99. The unknown one creates no
		// event, so exactly three app events appear in the log.
		facebook.Report(Facebook.REPORT_EVENT_LEVEL_COMPLETE, map("level", "5"));
		facebook.Report(Facebook.REPORT_EVENT_TUTORIAL_COMPLETE, map("contentID", "intro", "success", "true"));
		facebook.Report(Facebook.REPORT_EVENT_RETENTION_2_DAY, map());
		facebook.Report(99, map());
		StringBuilder events = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents"))
			if (item.msg.startsWith("Created app event"))
				events.append(item.msg).append('\n');
		assertTrue(events.toString(), events.toString().contains("\"_eventName\":\"fb_mobile_level_achieved\"") && events.toString().contains("\"fb_level\":\"5\""));
		assertTrue(events.toString().contains("\"_eventName\":\"fb_mobile_tutorial_completion\"") && events.toString().contains("\"fb_content_id\":\"intro\""));
		// The success value "true" is logged as 1.
		assertTrue(events.toString().contains("\"fb_success\":\"1\""));
		assertTrue(events.toString().contains("\"_eventName\":\"retention_2_day\""));
		assertEquals(3, events.toString().split("\n").length);
	}
}
