package com.g5e;

import android.content.DialogInterface;

// Closes the launcher
public class MediaErrorListener implements DialogInterface.OnClickListener
{
	private final KDLauncherActivity m_Launcher;

	public MediaErrorListener(KDLauncherActivity launcher)
	{
		m_Launcher = launcher;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		m_Launcher.finish();
	}
}
