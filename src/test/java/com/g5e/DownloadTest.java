/*
 * Robolectric tests of KDNativeDownload. kdCreateDownload must queue a DownloadManager request
 * carrying the CRLF-separated headers, the metered setting and a ".G5_download" destination.
 * kdQueryDownload must reject unknown ids with KD_ENOENT. State, byte counts and localized error
 * are read from the cursor row, Finish moves the downloaded file to its path, and Cancel deletes
 * it.
 */
package com.g5e;

import android.app.DownloadManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.util.Pair;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * Column order that every row passed to download must follow: id, status, reason, bytes so
	 * far, total, URI, local URI.
	 */
	private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
		DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI};

	/* a download as DownloadManager's own cursor describes it (Robolectric's cursor can't requery) */
	private static KDNativeDownload download(Context context, Object... row) throws Exception
	{
		// The row is built and the cursor is moved onto it before the private Context/Cursor
		// constructor, reached by reflection, receives it.
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		cursor.addRow(row);
		cursor.moveToFirst();
		java.lang.reflect.Constructor<KDNativeDownload> constructor = KDNativeDownload.class.getDeclaredConstructor(Context.class, android.database.Cursor.class);
		constructor.setAccessible(true);
		return constructor.newInstance(context, cursor);
	}

	@Test
	public void createQueuesARequestWithTheHeadersAndMeteredSetting() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		// Headers come as "Name: value" lines joined by CRLF, and false forbids metered networks,
		// as the asserts below check.
		KDNativeDownload download = context.kdCreateDownload("https://example.com/files/pack.zip", "X-Token: abc\r\nX-Part: 2", false);
		assertEquals("https://example.com/files/pack.zip", download.GetURL());

		ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// The request is found through the id that the download's own cursor holds.
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(download.m_Cursor.getLong(download.m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
		assertEquals(Arrays.asList(new Pair<>("X-Token", "abc"), new Pair<>("X-Part", "2")), request.getRequestHeaders());
		assertFalse(request.getAllowedOverMetered());
		// The file is downloaded under its own name plus ".G5_download" until Finish moves it.
		assertTrue(request.getDestination().toString().endsWith("pack.zip.G5_download"));

		// An empty id and an unknown id both fail with KD_ENOENT.
		for (String id : new String[]{"", "999"}) {
			try {
				context.kdQueryDownload(id);
				throw new AssertionError("no download " + id);
			} catch (KDNativeError e) {
				assertEquals(KDNativeError.KD_ENOENT, e.code);
			}
		}
	}

	@Test
	public void stateBytesAndErrorAreReadFromTheDownload() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeDownload running = download(activity, 1, DownloadManager.STATUS_RUNNING, 0, 10L, 100L, "https://x/a", null);
		assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, running.GetState());
		assertEquals(10L, running.GetBytes());
		assertEquals(100L, running.GetBytesTotal());
		// A running download has no error text.
		assertEquals(null, running.GetLocalizedError());

		KDNativeDownload full = download(activity, 2, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE, 0L, 0L, "https://x/b", null);
		assertEquals(KDNativeDownload.KD_DOWNLOAD_FAILED, full.GetState());
		// The failure reason selects the message: insufficient space gives
		// download_failed_sdcard_full, and waiting for Wi-Fi gives PAUSED with
		// download_paused_wifi_unavailable.
		assertEquals("download_failed_sdcard_full", full.GetLocalizedError());
		assertEquals(KDNativeDownload.KD_DOWNLOAD_PAUSED, download(activity, 3, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI, 0L, 0L, "", null).GetState());
		assertEquals("download_paused_wifi_unavailable", download(activity, 3, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI, 0L, 0L, "", null).GetLocalizedError());
		try {
			// Status 0 matches no DownloadManager status, so GetState throws KD_EINVAL.
			download(activity, 4, 0, 0, 0L, 0L, "", null).GetState();
			throw new AssertionError("unknown status");
		} catch (KDNativeError e) {
			assertEquals(KDNativeError.KD_EINVAL, e.code);
		}
	}

	@Test
	public void finishMovesTheFileToItsPathAndCancelRemovesIt() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		File source = File.createTempFile("pack", ".G5_download");
		Files.write(source.toPath(), "data".getBytes());
		File dest = new File(source.getParentFile(), source.getName() + ".done");
		// Finish must keep the content at the destination and leave no source file behind.
		download(activity, 1, DownloadManager.STATUS_SUCCESSFUL, 0, 4L, 4L, "https://x/a", source.toURI().toString()).Finish(dest.getAbsolutePath());
		assertEquals("data", new String(Files.readAllBytes(dest.toPath())));
		assertFalse(source.exists());

		Files.write(source.toPath(), "data".getBytes());
		// Cancel on a running download removes its partial file.
		download(activity, 2, DownloadManager.STATUS_RUNNING, 0, 1L, 4L, "https://x/a", source.toURI().toString()).Cancel();
		assertFalse(source.exists());
		// Removes the moved file so that nothing is left in the temp folder.
		dest.delete();
	}
}
