package com.g5e;

// Closes the launcher, as OkListener does
public class MediaErrorListener extends OkListener
{
	/**
	 * Holds no state of its own; any click on its dialog finishes this launcher.
	 */
	public MediaErrorListener(KDLauncherActivity launcher)
	{
		super(launcher);
	}
}
