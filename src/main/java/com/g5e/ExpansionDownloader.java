/*
 * Works out which expansion files listed in fsExtra.manifest are missing or the wrong size and
 * queues them with DownloadManager, reusing any download id that was stored earlier and is still
 * pending, running or paused. Ids are kept in a SharedPreferences file keyed by file name, so the
 * same file isn't queued twice across launcher restarts. The thread then polls every queued
 * download, sums their bytes and reports kilobytes and progress to the host. It ends when every
 * download has succeeded, when the thread is interrupted, or after showing the failure dialog if a
 * download fails or anything throws.
 */
package com.g5e;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Queues the missing expansion files with DownloadManager and reports their progress until they end
public class ExpansionDownloader extends Thread
{
	/**
	 * SharedPreferences file that maps each file name to its DownloadManager id; it survives
	 * restarts, so a relaunched launcher watches the running download instead of adding a second
	 * one.
	 */
	private static final String QUEUED = "ExpansionDownloader.queued";
	private static final long POLL_MILLIS = 500;

	private final LauncherHost m_Host;
	// kept apart from the interrupt flag, which writing the queued id clears
	private volatile boolean m_Interrupted;

	public ExpansionDownloader(LauncherHost host)
	{
		m_Host = host;
	}

	@Override
	public void interrupt()
	{
		// The poll loop tests this flag rather than the thread's interrupt status, so a close that
		// lands while enqueue is running still ends the thread before its first poll.
		m_Interrupted = true;
		super.interrupt();
	}

	// the app's OBB folder; where storage doesn't name one, its standard place on shared storage
	public static String getDownloadDir(Context context)
	{
		File dir = context.getObbDir();
		if (dir == null)
			dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
		// Creates the folder so that both the DownloadManager destination and the lookups in
		// isFileValid point into an existing directory; an already existing folder is fine.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Returns true only when the file exists with exactly the listed size. For example, a 100-byte
	 * file listed as 4096 gives false, and with deleteOnMismatch it is removed so that a fresh
	 * download can write there.
	 */
	public static boolean isFileValid(Context context, String name, long size, boolean deleteOnMismatch)
	{
		File file = new File(getDownloadDir(context), name);
		if (!file.exists())
			return false;
		if (file.length() == size)
			return true;
		if (deleteOnMismatch)
			file.delete();
		return false;
	}

	@Override
	public void run()
	{
		Context context = m_Host.getContext();
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		SharedPreferences queued = context.getSharedPreferences(QUEUED, Context.MODE_PRIVATE);
		List<Long> ids = new ArrayList<Long>();

		try {
			Set<FileEntry> files = new HashSet<FileEntry>();
			InputStreamReader manifest = new InputStreamReader(context.getAssets().open("fsExtra.manifest"));
			KDLauncherActivity.readManifest(files, manifest);
			manifest.close();

			PlatformHelper platform = m_Host.createPlatform();
			for (FileEntry entry : files) {
				String name = entry.file.toString();
				// Passing true deletes a partial or wrong-size copy before the file is queued
				// again.
				if (isFileValid(context, name, entry.size, true))
					continue;

				long id = queued.getLong(name, -1);
				// -1 covers both "never queued" and "DownloadManager no longer has that row".
				int status = id == -1 ? -1 : status(dm, id);
				// a download that ended but left no valid file is queued again, as is a failed or unknown one
				if (status == -1 || status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(platform.getDownloadUrl(name)));
					request.setDestinationUri(Uri.fromFile(new File(getDownloadDir(context), name)));
					id = dm.enqueue(request);
					// commit writes synchronously, so the id is stored before polling begins and a
					// later launcher can find it.
					queued.edit().putLong(name, id).commit();
				}
				ids.add(id);
			}

			while (!m_Interrupted) {
				long current = 0, total = 0;
				boolean running = false;
				for (long id : ids) {
					Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
					try {
						// A row the manager no longer returns adds nothing to the totals and
						// doesn't keep the loop alive.
						if (c == null || !c.moveToFirst())
							continue;
						int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_FAILED) {
							showFailure();
							return;
						}
						// Any download that is not yet successful, including pending or paused
						// ones, keeps the loop going.
						running |= status != DownloadManager.STATUS_SUCCESSFUL;
						current += c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						// The total column is -1 while the size is unknown, so it is clamped to 0
						// to keep the sum from shrinking.
						total += Math.max(0, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
					} finally {
						if (c != null)
							c.close();
					}
				}

				// Sizes are reported in whole kilobytes, and progress is on a 0–1000 scale: 2048
				// of 4096 bytes gives updateProgress(2, 4) and 500.
				m_Host.updateProgress(current / 1024, total / 1024);
				m_Host.setProgressValue(total > 0 ? (int) (current * 1000 / total) : 0);
				if (!running)
					return;
				Thread.sleep(POLL_MILLIS);
			}
		} catch (InterruptedException e) {
			// the launcher is closing
		} catch (Exception e) {
			// Any other failure, such as a missing manifest, a bad manifest line or a failed
			// enqueue, ends in the same dialog.
			e.printStackTrace();
			showFailure();
		}
	}

	/**
	 * Status of one download, or -1 when the query returns no cursor or no row.
	 */
	private static int status(DownloadManager dm, long id)
	{
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		try {
			return c != null && c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	private void showFailure()
	{
		// The host's context must be a KDLauncherActivity, because the dialog lives there.
		final KDLauncherActivity launcher = (KDLauncherActivity) m_Host.getContext();
		// run executes on the downloader thread, so the dialog is touched only through the UI
		// thread.
		launcher.runOnUiThread(() -> {
			launcher.dialog.setMessage(launcher.getString(R.string.state_failed));
			launcher.dialog.show();
		});
	}
}
