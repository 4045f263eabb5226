/*
 * Only dismisses the clicked dialog, so the launcher keeps running; the launcher argument is
 * ignored.
 */
package com.g5e;

import android.content.DialogInterface;

// Keeps the launcher open
public class ExitNoListener implements DialogInterface.OnClickListener
{
	public ExitNoListener(KDLauncherActivity launcher)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
