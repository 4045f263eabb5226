package com.g5e;

// Closes the launcher, as OkListener does
public class ExitYesListener extends OkListener
{
	/**
	 * Holds no state of its own; any click finishes the given launcher.
	 */
	public ExitYesListener(KDLauncherActivity launcher)
	{
		super(launcher);
	}
}
