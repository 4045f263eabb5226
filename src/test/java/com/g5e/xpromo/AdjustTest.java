/*
 * Runs the Adjust SDK, driven by the game's start-up and AdjustBloatware, against a loopback HTTPS
 * server and checks which requests reach it. The server records each request as its path plus
 * URL-decoded body in a shared synchronized list. The test polls that list with arrived until each
 * expected session, click and event request shows up. The SDK's connection provider and base URLs
 * are redirected before the activity starts, so that order must hold.
 */
package com.g5e.xpromo;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.AdjustFactory;
import com.g5e.GameStartTest;
import com.g5e.paranormalsocietypg.android.MainActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest
{
	/**
	 * True only when one single request contains every part; parts spread over different requests
	 * don't count. The lock is needed because iterating a Collections.synchronizedList is not
	 * guarded by the list itself.
	 */
	private static boolean arrived(List<String> requests, String... parts)
	{
		synchronized (requests) {
			for (String request : requests) {
				boolean all = true;
				for (String part : parts)
					all &= request.contains(part);
				if (all)
					return true;
			}
		}
		return false;
	}

	@Test
	public void adjustReportsSessionsDeepLinksEventsAndPurchasesToItsServer() throws Exception
	{
		List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		// a loopback HTTPS server (Adjust speaks only HTTPS), with a throwaway certificate for 127.0.0.1
		File keys = File.createTempFile("loopback", ".p12");
		// createTempFile leaves an empty file; deleting it lets keytool create a fresh PKCS12
		// store at that path instead of reading the empty one.
		keys.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12",
			"-storepass", "loopback", "-keyalg", "RSA", "-alias", "loopback", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "loopback".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "loopback".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store is the trust material, so this context accepts the self-signed
		// certificate it presents.
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			requests.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
			byte[] answer = "{}".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String local = "https://127.0.0.1:" + server.getAddress().getPort();
		// Each SDK connection gets this context's socket factory so it accepts the loopback
		// certificate; the lambda can't throw IOException, so it is wrapped.
		AdjustFactory.setHttpsURLConnectionProvider(url -> {
			try {
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setSSLSocketFactory(tls.getSocketFactory());
				return connection;
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		});
		AdjustFactory.setBaseUrl(local);
		AdjustFactory.setGdprUrl(local);
		AdjustFactory.setSubscriptionUrl(local);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		try {
			MainActivity activity = GameStartTest.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ps://launch?adj_t=abc")));
			AdjustBloatware adjust = new AdjustBloatware("ps1234567890", true, "udid-1", "buy123", Collections.singletonMap("level_done", "lvl123"),
				GameStartTest.nativeContext(activity));
			adjust.onInitialize(activity);
			adjust.onResume();
			GameStartTest.nativeContext(activity).onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("ps://again")));
			adjust.onReport("level_done", "progress", new String[0]);
			adjust.onReport("unmapped", "progress", new String[0]);
			// The amount 199 is expected as revenue=1.99 in USD, with the purchase token buy123
			// given to the constructor.
			adjust.onPurchase(null, "gems", 199, "tx-1");

			String[][] expected = {
				{"/session", "app_token=ps1234567890", "environment=sandbox", "\"udid\":\"udid-1\""},
				{"/sdk_click", "deeplink=ps://launch?adj_t=abc"},
				{"/sdk_click", "deeplink=ps://again"},
				{"/event", "event_token=lvl123"},
				{"/event", "event_token=buy123", "revenue=1.99", "currency=USD"}};
			for (String[] parts : expected) {
				// Each expectation is polled up to 2000 times at 10 ms, about 20 seconds, as
				// requests arrive asynchronously; the failure message lists everything recorded.
				for (int i = 0; i < 2000 && !arrived(requests, parts); ++i)
					Thread.sleep(10);
				assertTrue(String.join(" ", parts) + " in " + requests, arrived(requests, parts));
			}
			// Checked only after all five expected requests arrived, so it sees an unmapped event
			// only if sent by then.
			assertTrue(!arrived(requests, "event_token=unmapped"));
			adjust.onSuspend();
			adjust.onShutdown();
		} finally {
			// In finally so the server is stopped even when an assertion fails.
			server.stop(0);
		}
	}
}
