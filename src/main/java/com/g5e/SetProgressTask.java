/*
 * Stores the progress on the launcher and shows it on its bar. It touches a view, so it must run
 * on the UI thread.
 */
package com.g5e;

// Moves the launcher's progress bar (0..1000)
public class SetProgressTask implements Runnable
{
	private final KDLauncherActivity m_Launcher;
	private final int m_Progress;

	public SetProgressTask(KDLauncherActivity launcher, int progress)
	{
		m_Launcher = launcher;
		m_Progress = progress;
	}

	@Override
	public void run()
	{
		// The field keeps the last value for the launcher to read back.
		m_Launcher.progress = m_Progress;
		m_Launcher.progressBar.setProgress(m_Progress);
	}
}
