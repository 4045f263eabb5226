/*
 * Writes the kilobyte counts into the launcher's status text. It changes a view, so it must run on
 * the UI thread.
 */
package com.g5e;

// The launcher's status text: KB so far of the total
public class UpdateProgressTask implements Runnable
{
	private final KDLauncherActivity m_Launcher;
	private final long m_Current;
	private final long m_Total;

	public UpdateProgressTask(KDLauncherActivity launcher, long currentKiloBytes, long totalKiloBytes)
	{
		m_Launcher = launcher;
		m_Current = currentKiloBytes;
		m_Total = totalKiloBytes;
	}

	@Override
	public void run()
	{
		// text_progress is formatted with current then total, so 512 and 2048 fill its two
		// placeholders in that order.
		m_Launcher.statusText.setText(m_Launcher.getString(R.string.text_progress, m_Current, m_Total));
	}
}
