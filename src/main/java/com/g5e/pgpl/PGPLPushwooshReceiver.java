/*
 * Broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.g5e.pgpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PGPLPushwooshReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
