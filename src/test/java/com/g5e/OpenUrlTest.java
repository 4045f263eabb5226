/*
 * Robolectric tests for kdOpenURL on the native context. They cover how a URL becomes a started
 * intent, which result code the engine is given for each request id, how mailto links turn into
 * send intents, and how store links are opened either directly or after an HTTP redirect. A local
 * HttpServer supplies the redirect. The test then polls the main looper, because the intent only
 * appears after the redirect has been fetched.
 */
package com.g5e;

import android.content.Intent;
import android.os.Looper;

import com.g5e.paranormalsocietypg.android.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenUrlTest
{
	/**
	 * Makes the request with a null third argument and returns the next intent the activity
	 * started, or null if none was started.
	 */
	private static Intent open(MainActivity activity, long request, String url) throws Exception
	{
		GameStartTest.nativeContext(activity).kdOpenURL(request, url, null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void plainUrlOpensAViewIntentAndReportsDone() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		Intent intent = open(activity, 5, "https://example.com/page");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/page", intent.getDataString());
		// The completion report is keyed by the request id: here request 5, with result 0 for a
		// URL that opened.
		assertTrue(Engine.handed("kdOpenURL_done(5, 0)"));

		// An intent query parameter chooses the action and is removed from the data, so
		// "tel:123?intent=android.intent.action.DIAL" becomes ACTION_DIAL with the data "tel:123".
		intent = open(activity, 6, "tel:123?intent=android.intent.action.DIAL");
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:123", intent.getDataString());

		// With activity checking turned on, a scheme that no activity handles fails to start, and
		// request 7 is expected to finish with result 1.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		GameStartTest.nativeContext(activity).kdOpenURL(7, "nothing-handles-this:x", null);
		assertTrue(Engine.handed("kdOpenURL_done(7, 1)"));
	}

	@Test
	public void mailtoWithABodyBecomesASendIntent() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		// The recipient, cc, subject and body are split into send-intent extras, and the %20 in
		// the subject is decoded to a space.
		Intent intent = open(activity, 1, "mailto:a@b.com?cc=c@d.com&subject=Hi%20there&body=Hello");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertArrayEquals(new String[]{"a@b.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[]{"c@d.com"}, intent.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Hi there", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));

		// A body that starts with html markup is sent as text/html. The markup is kept in
		// EXTRA_HTML_TEXT, and a copy without markup, here "Hi", goes in EXTRA_TEXT.
		intent = open(activity, 2, "mailto:a@b.com?body=%3Chtml%3E%3Cb%3EHi%3C%2Fb%3E");
		assertEquals("text/html", intent.getType());
		assertEquals("<html><b>Hi</b>", intent.getStringExtra(Intent.EXTRA_HTML_TEXT));
		assertEquals("Hi", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// Even when the intent parameter names the send action itself, the recipient and the body
		// are still moved into extras.
		intent = open(activity, 3, "mailto:a@b.com?intent=android.intent.action.SEND&body=Hello");
		assertArrayEquals(new String[]{"a@b.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void mailtoUriParsesItsParts()
	{
		MailtoUri mailto = MailtoUri.parse("mailto:x@y.com?to=z@y.com&Subject=S");
		// The address before the ? and the to parameter are joined with ", ". The parameter name
		// Subject matches despite its capital letter, and a cc that is absent reads as null.
		assertEquals("x@y.com, z@y.com", mailto.getTo());
		assertEquals("S", mailto.getSubject());
		assertEquals(null, mailto.getCc());
		try {
			// A scheme other than mailto must throw MailtoException. Reaching the next line fails
			// the test.
			MailtoUri.parse("http://x");
			throw new AssertionError("not a mailto");
		} catch (MailtoException expected) {
		}
	}

	@Test
	public void storeLinksOpenDirectlyOrThroughTheirRedirect() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		// Direct store URLs are opened unchanged as the intent's data.
		assertEquals("https://play.google.com/store/apps/details?id=x", open(activity, 1, "https://play.google.com/store/apps/details?id=x").getDataString());
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=x", open(activity, 2, "http://www.amazon.com/gp/mas/dl/android?p=x").getDataString());

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Location", "https://play.google.com/store/apps/details?id=redirected");
			// Answers every request with a 302, no body (length -1), and a Location header that
			// points at a store URL.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
		try {
			// The URL of the local server is given here, and the intent that starts is expected to
			// carry the redirect target rather than this URL.
			GameStartTest.nativeContext(activity).kdOpenURL(3, "http://127.0.0.1:" + server.getAddress().getPort() + "/play.google.com/game", null);
			Intent intent = null;
			// Polls up to 100 times, 50 ms apart (about 5 seconds in all). Each round idles the
			// main looper so that work posted back to it can start the intent.
			for (int i = 0; i < 100 && intent == null; ++i) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(activity).getNextStartedActivity();
			}
			assertNotNull(intent);
			assertEquals("https://play.google.com/store/apps/details?id=redirected", intent.getDataString());
			assertTrue(Engine.handed("kdOpenURL_done(3, 0)"));
		} finally {
			// A delay of 0 stops the server and frees the port at once, and the finally block does
			// this even when an assertion has failed.
			server.stop(0);
		}
	}
}
