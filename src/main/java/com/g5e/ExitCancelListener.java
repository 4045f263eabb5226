package com.g5e;

import android.content.DialogInterface;

// Keeps the launcher open
public class ExitCancelListener implements DialogInterface.OnClickListener
{
	public ExitCancelListener(KDLauncherActivity launcher)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
