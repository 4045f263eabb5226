/*
 * Reopens the launcher activity in a new task, clearing any activities above it, when a broadcast
 * arrives. For a download-complete broadcast it first queries the download manager for that id,
 * and it stops without launching when the cursor is null, the record is missing or its status is
 * failed. Any other action launches directly.
 */
package com.g5e;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class KDDownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = downloadManager.query(query);

			if(c == null) {
				return;
			}

			// Only reopen the launcher for a known download that has not failed
			try {
				if (c.moveToFirst()) {
					int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if(status == DownloadManager.STATUS_FAILED) {
						return;
					}
				} else {
					return;
				}
			} finally {
				// Closing in finally covers both early returns as well as the normal path.
				c.close();
			}
		}

		Intent mainIntent = new Intent(context, KDLauncherActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(mainIntent);
	}
}
