/*
 * Finishes the launcher when the dialog it is set on is cancelled, such as by the back key.
 */
package com.g5e;

import android.content.DialogInterface;

// Closes the launcher
public class CancelListener implements DialogInterface.OnCancelListener
{
	private final KDLauncherActivity m_Launcher;

	public CancelListener(KDLauncherActivity launcher)
	{
		m_Launcher = launcher;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		m_Launcher.finish();
	}
}
