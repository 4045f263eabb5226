/*
 * Robolectric tests for the notification path: a notification made through the native context is
 * posted as an alarm, listed while pending, and shown on the platform notification manager once
 * its alarm receiver runs. Cancelling it removes both the alarm and the listing. The tests replay
 * the alarm's saved PendingIntent by hand into a new AlarmReceiver, which stands for the alarm
 * firing.
 */
package com.g5e;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	@Test
	public void postedNotificationIsScheduledListedAndShownWhenItsAlarmFires() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// One hour ahead (3600000 ms), so the alarm is still pending while the assertions run and
		// its trigger time can be compared exactly.
		long time = System.currentTimeMillis() + 3600000;

		KDNativeNotification notification = context.kdCreateNotification(1);
		notification.setText("The ghosts are back");
		notification.setTime(time);
		notification.post();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(time, alarm.getTriggerAtMs());
		Object[] scheduled = context.kdQueryScheduledNotifications();
		assertEquals(1, scheduled.length);
		assertEquals("The ghosts are back", ((KDNativeNotification) scheduled[0]).getText());
		assertEquals(time, ((KDNativeNotification) scheduled[0]).getTime());

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Delivering the saved intent acts as the alarm going off. After it, the notification must
		// leave the scheduled list, as the last assertion checks.
		new KDNativeNotification.AlarmReceiver().onReceive(activity, fired);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		// The shown notification must use the channel that KDNativeNotification declares, and
		// carry the text that was set before posting.
		assertEquals(KDNativeNotification.CHANNEL.getId(), shown.getChannelId());
		assertEquals("The ghosts are back", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, context.kdQueryScheduledNotifications().length);
	}

	@Test
	public void canceledNotificationIsUnscheduledAndForgotten() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		KDNativeNotification notification = context.kdCreateNotification(1);
		notification.setText("Later");
		// No time is set here, and the test still expects the post to schedule exactly one alarm.
		notification.post();
		assertEquals(1, alarms.getScheduledAlarms().size());

		((KDNativeNotification) context.kdQueryScheduledNotifications()[0]).cancel();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, context.kdQueryScheduledNotifications().length);
	}
}
