/*
 * Starts the given intent from the launcher, then closes the launcher.
 */
package com.g5e;

import android.content.Intent;

// Starts the game and closes the launcher
public class RunLaunchTask implements Runnable
{
	private final KDLauncherActivity m_Launcher;
	private final Intent m_Intent;

	public RunLaunchTask(KDLauncherActivity launcher, Intent intent)
	{
		m_Launcher = launcher;
		m_Intent = intent;
	}

	@Override
	public void run()
	{
		// The game's activity is requested before finish, so the launcher is not closed first.
		m_Launcher.startActivity(m_Intent);
		m_Launcher.finish();
	}
}
