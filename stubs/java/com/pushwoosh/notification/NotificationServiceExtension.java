/*
 * Stand-in for Pushwoosh 5's notification extension (see com.pushwoosh.Pushwoosh): the app's class
 * named in the manifest's "com.pushwoosh.notification_service_extension" meta-data extends it.
 * onMessageReceived answers whether the app handled the message itself (false: Pushwoosh shows it);
 * opening a message starts the app's launch activity with the message's data.
 */
package com.pushwoosh.notification;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

public class NotificationServiceExtension
{
	protected Context getApplicationContext()
	{
		return ActivityThread.currentApplication();
	}

	public boolean onMessageReceived(PushMessage message)
	{
		return false;
	}

	protected void startActivityForPushMessage(PushMessage message)
	{
		Context context = getApplicationContext();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null)
			return;
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.putExtra("pw_push", message.toJson().toString());
		context.startActivity(launch);
	}
}
