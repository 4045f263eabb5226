/*
 * Robolectric tests of KDLauncherActivity and ExpansionDownloader. When the expansion file is
 * present, the game starts with its path and the launcher finishes. When it is missing, the
 * launcher asks for permission 19229, queues the file, shows progress, and reopens itself on
 * completion of its own download. The tests also cover closing the launcher while enqueue is
 * running, the failure dialog, a refused permission, the back dialog, manifest parsing and the
 * size check.
 */
package com.g5e;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	/**
	 * Name of the expansion file that the app's manifest is expected to list and that the
	 * downloader queues.
	 */
	private static final String OBB = "main.1.com.g5e.paranormalsocietypg.android.obb";

	/**
	 * Creates a file of the given length only; isFileValid looks at nothing but length, so the
	 * content doesn't matter.
	 */
	private static File obb(Context context, long size) throws Exception
	{
		File file = new File(ExpansionDownloader.getDownloadDir(context), OBB);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(size);
		}
		return file;
	}

	/**
	 * Polls up to 300 times at 10 ms, about three seconds, idling the main looper each round so
	 * that work the downloader posts to the UI thread runs.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 300 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/* whether anything reopened the launcher */
	private static boolean reopened()
	{
		// Drains every started-activity intent, so later calls see only newer starts, and reports
		// whether any of them targets the launcher.
		boolean found = false;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			found |= next.getComponent() != null && KDLauncherActivity.class.getName().equals(next.getComponent().getClassName());
		return found;
	}

	private static KDLauncherActivity downloading() throws Exception
	{
		return downloading(Robolectric.buildActivity(KDLauncherActivity.class).setup());
	}

	private static KDLauncherActivity downloading(ActivityController<KDLauncherActivity> controller)
	{
		KDLauncherActivity launcher = controller.get();
		// Setup must have requested permission 19229; a grant result of 0 lets the launcher go on
		// to download.
		assertEquals(19229, shadowOf(launcher).getLastRequestedPermission().requestCode);
		launcher.onRequestPermissionsResult(19229, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
		return launcher;
	}

	@Test
	public void presentFilesStartTheGameWithTheirPath() throws Exception
	{
		File file = obb(RuntimeEnvironment.getApplication(), 4096);
		KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class).setup().get();
		// Nothing is started by 400 ms, and the game is started by 500 ms, so the launch delay
		// falls between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(shadowOf(launcher).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.g5e.paranormalsocietypg.android.MainActivity", game.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), game.getStringExtra("KD_OBB_PATH"));
		assertTrue(launcher.isFinishing());
		// The launcher's intent starts the game, and its path reaches the engine as KD_OBB_PATH.
		GameStartTest.start(game);
		assertEquals(file.getAbsolutePath(), Engine.env("KD_OBB_PATH"));
	}

	@Test
	public void missingFilesAreDownloadedWithProgressAndACompletedDownloadReopensTheLauncher() throws Exception
	{
		KDLauncherActivity launcher = downloading();
		ShadowDownloadManager manager = shadowOf((DownloadManager) launcher.getSystemService(Context.DOWNLOAD_SERVICE));
		// The stored id appears only after enqueue returns, so waiting for it shows the request
		// exists.
		await(() -> launcher.getSharedPreferences("ExpansionDownloader.queued", 0).contains(OBB));
		long id = launcher.getSharedPreferences("ExpansionDownloader.queued", 0).getLong(OBB, -1);
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
		// The URL is the configured base followed by the file name, and the destination is the
		// same file in the download folder.
		assertEquals("https://download.g5e.com/paranormalsociety/" + OBB, request.getUri().toString());
		assertEquals(new File(ExpansionDownloader.getDownloadDir(launcher), OBB).toURI().getPath(), request.getDestination().getPath());

		// 2048 of 4096 bytes must show as 500 on the bar and "2 KB of 4 KB".
		request.setTotalSize(4096);
		request.setBytesSoFar(2048);
		request.setStatus(DownloadManager.STATUS_RUNNING);
		await(() -> launcher.progressBar.getProgress() == 500);
		assertEquals("2 KB of 4 KB", launcher.statusText.getText().toString());

		// reopened while it runs, the launcher doesn't queue the file again
		downloading();
		// Gives the second downloader time to check; the stored id is still running, so no new
		// request is added.
		Thread.sleep(300);
		assertEquals(1, manager.getRequestCount());

		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		List<String> reopened = new ArrayList<String>();
		// Only the launcher's own id reopens the launcher; the unknown id 999 does not.
		for (long download : new long[]{id, 999}) {
			new KDDownloadReceiver().onReceive(launcher, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
			reopened.add(download + " " + reopened());
		}
		assertEquals(java.util.Arrays.asList(id + " true", "999 false"), reopened);

		// the file it reported is gone: reopened, the launcher queues it again
		KDLauncherActivity again = downloading();
		// With the file still absent and the stored download successful, a second request is
		// queued.
		await(() -> manager.getRequestCount() == 2);
		// Stops the downloader thread so it doesn't keep polling after the test.
		again.downloader.interrupt();
	}

	/* a DownloadManager whose enqueue, deaf to interrupts, waits until the test lets it go on */
	@Implements(DownloadManager.class)
	public static class HeldDownloadManager extends ShadowDownloadManager
	{
		/**
		 * entered shows that enqueue has begun, and released lets it go on.
		 */
		static final CountDownLatch entered = new CountDownLatch(1), released = new CountDownLatch(1);

		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request request)
		{
			entered.countDown();
			// Spins rather than blocking, so an interrupt can't cut the wait short and the id is
			// still written after it.
			while (released.getCount() > 0)
				Thread.onSpinWait();
			return super.enqueue(request);
		}
	}

	@Test
	@Config(shadows = HeldDownloadManager.class)
	public void launcherClosedWhileItsDownloadIsQueuedEndsTheDownloader() throws Exception
	{
		ActivityController<KDLauncherActivity> controller = Robolectric.buildActivity(KDLauncherActivity.class).setup();
		ExpansionDownloader downloader = downloading(controller).downloader;
		HeldDownloadManager.entered.await();
		// the interrupt arrives before the queued id is written
		controller.pause().stop().destroy();
		// The downloader must then notice the flag and end within three seconds.
		HeldDownloadManager.released.countDown();
		downloader.join(3000);
		assertFalse(downloader.isAlive());
	}

	@Test
	public void failedDownloadShowsTheDialogWhoseOkClosesTheLauncher() throws Exception
	{
		KDLauncherActivity launcher = downloading();
		ShadowDownloadManager manager = shadowOf((DownloadManager) launcher.getSystemService(Context.DOWNLOAD_SERVICE));
		await(() -> launcher.getSharedPreferences("ExpansionDownloader.queued", 0).contains(OBB));
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(launcher.getSharedPreferences("ExpansionDownloader.queued", 0).getLong(OBB, -1)));
		// The poll loop sees the failure and shows the launcher's dialog.
		request.setStatus(DownloadManager.STATUS_FAILED);
		await(() -> launcher.dialog.isShowing());

		new KDDownloadReceiver().onReceive(launcher, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
		// Completion of a failed download must not reopen the launcher.
		assertFalse(reopened());

		launcher.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void refusedPermissionShowsTheMediaErrorWhoseOkClosesTheLauncher()
	{
		KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class).setup().get();
		// A grant result of -1 means refused, which shows the media error dialog.
		launcher.onRequestPermissionsResult(19229, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{-1});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.state_failed_media_not_found), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void backAsksWhetherToCloseTheLauncher()
	{
		KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class).setup().get();
		// The neutral and negative buttons keep the launcher open; only the positive button,
		// clicked last, closes it.
		for (int button : new int[]{DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			assertFalse(launcher.isFinishing());
			launcher.onBackPressed();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(launcher.getString(R.string.text_close), shadowOf(dialog).getMessage().toString());
			dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void manifestAndFileChecks() throws Exception
	{
		List<FileEntry> files = new ArrayList<FileEntry>();
		// Each line holds a size, then a path whose leading slash is dropped, with surrounding
		// spaces ignored.
		KDLauncherActivity.readManifest(files, new StringReader("4096 /main.obb\n 12 /patch.obb \n"));
		assertEquals(2, files.size());
		assertEquals(4096, files.get(0).size);
		assertEquals("main.obb", files.get(0).file.toString());
		assertEquals(12, files.get(1).size);
		try {
			// A line without a size throws.
			KDLauncherActivity.readManifest(files, new StringReader("main.obb\n"));
			throw new AssertionError("a line without its size");
		} catch (RuntimeException expected) {
		}

		Context context = RuntimeEnvironment.getApplication();
		// The checks run in order: an absent file, a matching size, a mismatch kept, and a
		// mismatch deleted.
		assertFalse(ExpansionDownloader.isFileValid(context, OBB, 4096, true));
		File file = obb(context, 4096);
		assertTrue(ExpansionDownloader.isFileValid(context, OBB, 4096, true));
		assertFalse(ExpansionDownloader.isFileValid(context, OBB, 100, false));
		assertTrue(file.exists());
		assertFalse(ExpansionDownloader.isFileValid(context, OBB, 100, true));
		assertFalse(file.exists());
	}
}
