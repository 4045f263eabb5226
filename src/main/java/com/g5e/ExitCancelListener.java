package com.g5e;

// Keeps the launcher open, as ExitNoListener does
public class ExitCancelListener extends ExitNoListener
{
	public ExitCancelListener(KDLauncherActivity launcher)
	{
		super(launcher);
	}
}
