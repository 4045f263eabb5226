/*
 * Wraps one Android DownloadManager entry so native-facing code can start a download, poll it and
 * collect the finished file. create builds and enqueues a request, then calls query, which opens a
 * cursor filtered to that download ID. The resulting object owns that cursor until destroy closes
 * it. The status getters requery the cursor before reading. Finish moves or copies the file to its
 * final path and then calls Cancel, which deletes the temporary file and removes the entry from
 * the system.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class KDNativeDownload {
	/**
	 * State codes returned by GetState; several DownloadManager statuses can map to one code.
	 */
	public static final int KD_DOWNLOAD_RUNNING   = 0;
	public static final int KD_DOWNLOAD_PAUSED    = 1;
	public static final int KD_DOWNLOAD_COMPLETED = 2;
	public static final int KD_DOWNLOAD_FAILED    = 3;

	final Context m_Context;
	/**
	 * Positioned on the single row for this download; getID, Cancel, Finish and GetURL read it as
	 * last refreshed, without querying again.
	 */
	final Cursor m_Cursor;

	private KDNativeDownload(Context context, Cursor cursor) {
		m_Context = context;
		m_Cursor = cursor;
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static KDNativeDownload create(KDNativeContext context, String url, String headers, boolean meteredNetwork) {
		DownloadManager dm = (DownloadManager) context.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);

		DownloadManager.Request request = new DownloadManager.Request(uri);
		if (headers != null) {
			// CR and LF act as separate single-character delimiters, so "A: 1\r\nB: 2" yields two
			// tokens and blank lines yield none.
			StringTokenizer st = new StringTokenizer(headers, "\r\n");
			while (st.hasMoreTokens()) {
				String header = st.nextToken();
				// Each token must contain ": "; the name is the text before its first occurrence
				// and the value the text after it, so "Range: bytes=0-" gives "Range" and
				// "bytes=0-". Without ": " indexOf returns -1 and substring throws.
				final int x = header.indexOf(": ");
				request.addRequestHeader(header.substring(0, x), header.substring(x + 2));
			}
		}

		request.setVisibleInDownloadsUi(false);
		// The file lands in the app's external files directory under the URL's last path segment
		// plus a suffix, so a URL ending in "/pack.zip" gives "pack.zip.G5_download".
		request.setDestinationInExternalFilesDir(context.getActivity(), null,
		    uri.getLastPathSegment() + ".G5_download");

		request.setAllowedOverMetered(meteredNetwork);

		// Hiding the system notification needs this permission; without it the default visibility
		// is kept.
		if (context.checkPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"))
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

		// enqueue returns the new download's numeric ID; it is turned into a string so the result
		// comes from the same lookup used for existing downloads.
		return query(context, String.valueOf(dm.enqueue(request)));
	}

	private String getID() {
		return String.valueOf(m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
	}

	public static KDNativeDownload query(KDNativeContext context, String id) {
		DownloadManager dm = (DownloadManager) context.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		// An empty ID fails with KD_ENOENT; a non-numeric one makes parseLong throw
		// NumberFormatException.
		if (id.isEmpty()) {
			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}

		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(Long.parseLong(id));
		Cursor cursor = dm.query(q);
		// A null or empty cursor means no entry has this ID; the cursor is closed here because no
		// object will take ownership of it.
		if ((cursor == null) || (! cursor.moveToFirst())) {
			if(cursor != null)
			   cursor.close();

			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}

		return new KDNativeDownload(context.getActivity(), cursor);
	}

	public void Cancel() {
		DownloadManager dm = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));

		// Any failure while resolving or deleting the local file is ignored so the entry is still
		// removed below, for example when the local URI column is null and URI.create throws.
		try {
			File file = new File(java.net.URI.create(m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
			file.delete();

		} catch (Throwable e) {
		}

		dm.remove(id);
	}

	public void Finish(String path) throws IOException {
		final DownloadManager dm = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		final long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));

		File dest = new File(path);

		try {
			File source = new File(java.net.URI.create(m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
			// Renaming is tried first; when it returns false, for example across file systems, the
			// bytes are copied through file channels instead.
			if (!source.renameTo(dest)) {
				try (FileInputStream in = new FileInputStream(source);
				     FileOutputStream out = new FileOutputStream(dest)) {
					in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
				}
			}

		} catch (Exception e) {
			// If the local URI cannot be turned into a file or the rename or copy throws, the
			// content is read through the descriptor DownloadManager opens for this ID; an
			// IOException here propagates to the caller.
			try (ParcelFileDescriptor source = dm.openDownloadedFile(id);
			     FileInputStream in = new FileInputStream(source.getFileDescriptor());
			     FileOutputStream out = new FileOutputStream(dest)) {
				in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
			}

		} finally {
			// Runs on every path. After a rename the source is gone and the delete in Cancel finds
			// nothing, and after a copy it removes the temporary file. In each case the entry is
			// removed from DownloadManager.
			Cancel();
		}
	}

	public long GetBytes() {
		// requery refreshes the row from DownloadManager and invalidates the position, so
		// moveToFirst must follow before a column is read.
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	}

	public long GetBytesTotal() {
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	}

	public String GetLocalizedError() {
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		// Reason codes not listed below, including zero, yield null rather than a message.
		switch (m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_REASON))) {
		case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
			return KDUtils.getLocalized("download_paused_wifi_unavailable");

		case DownloadManager.ERROR_FILE_ERROR:
			return KDUtils.getLocalized("download_failed_file_missing_body");

		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			return KDUtils.getLocalized("download_failed_sdcard_full");

		case DownloadManager.ERROR_CANNOT_RESUME:
			return KDUtils.getLocalized("download_failed_cannot_resume");

		case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
		case DownloadManager.ERROR_HTTP_DATA_ERROR:
		case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			return KDUtils.getLocalized("download_failed_fetching_url");

		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			return KDUtils.getLocalized("download_failed_file_already_exists");

		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			return KDUtils.getLocalized("download_failed_media_not_found");

		case DownloadManager.PAUSED_WAITING_TO_RETRY:
		case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
			return KDUtils.getLocalized("download_paused_network_unavailable");

		case DownloadManager.ERROR_UNKNOWN:
			return KDUtils.getLocalized("download_failed");

		case DownloadManager.PAUSED_UNKNOWN:
			return KDUtils.getLocalized("download_paused");

		default:
			return null;
		}
	}

	public int GetState() {
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		// PENDING and RUNNING both report KD_DOWNLOAD_RUNNING; any unrecognized status throws
		// KD_EINVAL.
		switch (m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
		case DownloadManager.STATUS_PAUSED:
			return KD_DOWNLOAD_PAUSED;

		case DownloadManager.STATUS_FAILED:
			return KD_DOWNLOAD_FAILED;

		case DownloadManager.STATUS_SUCCESSFUL:
			return KD_DOWNLOAD_COMPLETED;

		case DownloadManager.STATUS_RUNNING:
		case DownloadManager.STATUS_PENDING:
			return KD_DOWNLOAD_RUNNING;

		default:
			throw new KDNativeError(KDNativeError.KD_EINVAL);
		}

	}

	public String GetURL() {
		return m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_URI));
	}

	/**
	 * After this the cursor is closed, so later calls to methods that read it fail.
	 */
	public void destroy() {
		m_Cursor.close();
	}

}
