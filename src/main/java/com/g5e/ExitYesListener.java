package com.g5e;

import android.content.DialogInterface;

// Closes the launcher
public class ExitYesListener implements DialogInterface.OnClickListener
{
	private final KDLauncherActivity m_Launcher;

	public ExitYesListener(KDLauncherActivity launcher)
	{
		m_Launcher = launcher;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		m_Launcher.finish();
	}
}
