/*
 * Robolectric tests for two activity services: the connectivity type reported for whichever
 * network the shadow ConnectivityManager marks as active, and sendEmail, which is expected to
 * write each byte array into a named file in the external Download folder and start one send
 * intent carrying all the files. Each test gets its activity from GameStartTest.start, sets up
 * input through shadow objects, and reads back the reported values or the started intent.
 */
package com.g5e;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void connectivityStatusFollowsTheActiveNetwork()
	{
		MainActivity activity = GameStartTest.start();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replacing the active network in the shadow is enough to change what
		// getConnectivityStatus reports, so one activity covers both the Wi-Fi and the mobile
		// case.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(MainActivity.TYPE_WIFI, activity.getConnectivityStatus());
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(MainActivity.TYPE_MOBILE, activity.getConnectivityStatus());
		assertTrue(activity.checkInternetConnection());
		// A null active network means no connection at all, and checkInternetConnection is
		// expected to answer false rather than fail.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(activity.checkInternetConnection());
	}

	@Test
	public void sendEmailWritesTheLogsAndSendsThemInOneMail() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
		// The folder is created first because the test expects sendEmail to write into it, and the
		// assertions below read the files back from there.
		downloads.mkdirs();
		// The two arrays are parallel: the bytes at index i go into the file named at index i, so
		// "one" lands in a.log and "two" in b.log.
		activity.sendEmail("support@g5e.com", new byte[][]{"one".getBytes(), "two".getBytes()}, new String[]{"a.log", "b.log"});

		assertEquals("one", new String(Files.readAllBytes(new File(downloads, "a.log").toPath())));
		assertEquals("two", new String(Files.readAllBytes(new File(downloads, "b.log").toPath())));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(new String[]{"support@g5e.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("PAPG Log from "));
		ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Only the second attachment is checked, which also shows that the attachments keep the
		// order of the names passed in.
		assertEquals(Uri.fromFile(new File(downloads, "b.log")), attachments.get(1));
	}
}
