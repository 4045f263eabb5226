package com.g5e;

import android.content.Context;

// The screen that an ExpansionDownloader reports to
public interface LauncherHost
{
	Context getContext();

	void setProgressValue(int progress);

	void updateProgress(long currentKiloBytes, long totalKiloBytes);

	PlatformHelper createPlatform();
}
