/*
 * Schedules local notifications through AlarmManager and records pending ones in private
 * SharedPreferences. post takes the next ID from a process-wide counter, registers a wake-up alarm
 * carrying a fully built Notification and stores its time and text. cancel rebuilds the same
 * broadcast to remove the alarm and the record. When the alarm fires, AlarmReceiver deletes the
 * record and posts the notification, adding a channel on Android O and later.
 * queryScheduledNotifications rebuilds objects from the stored records so pending ones can be
 * listed or cancelled.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.StringTokenizer;
import java.util.Vector;

public class KDNativeNotification {
	protected static final String DATABASE_KEY         = "notifications";
	/**
	 * The "list" entry holds IDs each followed by this separator, such as "3:7:", while per-ID
	 * values are keyed "time<id>" and "text<id>".
	 */
	protected static final String DATABASE_TOKEN_SEPARATOR = ":";
	protected static final String DATABASE_TOKEN_LIST  = "list";
	protected static final String DATABASE_TOKEN_TIME  = "time";
	protected static final String DATABASE_TOKEN_TEXT  = "text";
	protected static int m_GlobalID = (int) (System.currentTimeMillis() % 864000000);
		/* These many counts will get you approximately 10 days in the future */
	protected static NotificationChannel CHANNEL;

	protected Context m_Context;

	protected String m_Text;
	protected long   m_Time;
	/**
	 * Stays -1 until post assigns an ID; cancel treats any negative value as never scheduled.
	 */
	protected int    m_ID;

	public KDNativeNotification(Context context, long time) {
		m_Context = context;

		m_Time = System.currentTimeMillis();
		m_Text = "";
		m_ID   = -1;
	}

	static void deleteDatabaseRecord(Context context, int id) {
		SharedPreferences sp = context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		// Prefixing a separator bounds every ID on both sides, so searching for ":7:" cannot match
		// inside 17 or 70.
		String s = DATABASE_TOKEN_SEPARATOR + sp.getString(DATABASE_TOKEN_LIST, "");
		String d = DATABASE_TOKEN_SEPARATOR + id + DATABASE_TOKEN_SEPARATOR;

		// Each match is cut while keeping its leading separator, and the search repeats so
		// duplicates go too; with list "3:7:" and ID 7, s becomes ":3:" and the stored list "3:".
		for (int start = s.indexOf(d); start >= 0; start = s.indexOf(d))
			s = s.substring(0, start + 1) + 
			    s.substring(start + d.length());

		editor.putString(DATABASE_TOKEN_LIST, s.substring(1));
		editor.remove(DATABASE_TOKEN_TIME + id);
		editor.remove(DATABASE_TOKEN_TEXT + id);
		editor.commit();
	}

	public static void init(Context context) {
		AlarmReceiver receiver = new AlarmReceiver();
		// Passing a null intent makes onReceive return at its first check.
		receiver.onReceive(context, null);
	}

	public static Object[] queryScheduledNotifications(Context context) {
		Vector<KDNativeNotification> result = new Vector<KDNativeNotification>();
		SharedPreferences sp = context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		
		String s = sp.getString(DATABASE_TOKEN_LIST, "");
		StringTokenizer st = new StringTokenizer(s, DATABASE_TOKEN_SEPARATOR);

		// StringTokenizer skips empty tokens, so an empty list or the trailing separator adds no
		// entries; a non-numeric token makes parseInt throw.
		while (st.hasMoreTokens()) {
			String id = st.nextToken();

			KDNativeNotification n = new KDNativeNotification(context, 0);
			n.m_ID   = Integer.parseInt(id);
			// Missing keys fall back to the constructor's values: the current time and empty text.
			n.m_Time = sp.getLong  (DATABASE_TOKEN_TIME + id, n.m_Time);
			n.m_Text = sp.getString(DATABASE_TOKEN_TEXT + id, n.m_Text);

			result.add(n);
		}

		return result.toArray();
	}

	public void cancel() {
		if (m_ID < 0) {
		    return;
		}

		((AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE))
			.cancel(composeIntent());
		// The alarm is matched by the rebuilt PendingIntent, whose data URI and request code both
		// carry m_ID, so only this notification's alarm is cancelled.
		deleteDatabaseRecord(m_Context, m_ID);
	}

	/**
	 * Requires m_Context to be an Activity, because the title and the tap intent come from it. The
	 * notification is built here and packed as an extra into a one-shot broadcast to
	 * AlarmReceiver.
	 */
	PendingIntent composeIntent() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(m_Context);

		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		builder.setSmallIcon(m_Context.getApplicationInfo().icon);
		builder.setWhen(m_Time);
		builder.setTicker(m_Text);
		builder.setContentText(m_Text);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
	    bigTextStyle.bigText(m_Text);
	    builder.setStyle(bigTextStyle);
		builder.setContentTitle(((Activity) m_Context).getTitle());
		// Using m_ID as request code keeps each notification's tap intent separate;
		// FLAG_CANCEL_CURRENT replaces an earlier one with the same code.
		builder.setContentIntent(PendingIntent.getActivity(
		    m_Context, m_ID, ((Activity) m_Context).getIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
		builder.setCategory(Notification.CATEGORY_RECOMMENDATION);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		// Optional app resources override the defaults; an identifier of 0 means the resource is
		// absent and the default stays.
		int smallIconID = m_Context.getResources()
				.getIdentifier("drawable/icon_notification", null, m_Context.getPackageName());
		if (smallIconID != 0)
			builder.setSmallIcon(smallIconID);

		int accentColorID = m_Context.getResources()
				.getIdentifier("color/app_accent", null, m_Context.getPackageName());
		if (accentColorID != 0)
			builder.setColor(ContextCompat.getColor(m_Context, accentColorID));

		int soundID = m_Context.getResources()
				.getIdentifier("raw/sound_notification", null, m_Context.getPackageName());
		if (soundID != 0) {
			// Replaces DEFAULT_ALL with every default except sound, so the custom sound set next
			// is not overridden.
			builder.setDefaults(~Notification.DEFAULT_SOUND);
			builder.setSound(
				new Uri.Builder()
				.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
				.authority(m_Context.getResources().getResourcePackageName(soundID))
				.appendPath(m_Context.getResources().getResourceTypeName(soundID))
				.appendPath(m_Context.getResources().getResourceEntryName(soundID))
				.build());
		}

		Intent intent = new Intent(m_Context, AlarmReceiver.class);
		// Intents differing only in extras count as equal for PendingIntent matching, so this
		// "notify" URI with the ID keeps alarms for different IDs apart.
		intent.setData(Uri.fromParts("notify",String.valueOf(m_ID), null));
		intent.putExtra("id", m_ID);
		intent.putExtra("notification", builder.build());

		return PendingIntent.getBroadcast(m_Context, m_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void destroy() {
	}

	public String getText() {
		return m_Text;
	}

	public long getTime() {
		return m_Time;
	}

	void insertDatabaseRecord() {
		SharedPreferences sp = m_Context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		String s = sp.getString(DATABASE_TOKEN_LIST, "");
		s += m_ID + DATABASE_TOKEN_SEPARATOR;
		
		editor.putString(DATABASE_TOKEN_LIST, s);
		editor.putLong  (DATABASE_TOKEN_TIME + m_ID, m_Time);
		editor.putString(DATABASE_TOKEN_TEXT + m_ID, m_Text);
		editor.commit();
	}

	public void post() {
		// IDs come from a static counter seeded from the clock, so they are unique only within one
		// process run; the ID is assigned before composeIntent because the intent embeds it.
		m_ID = m_GlobalID++;
		
		AlarmManager am = (AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP treats m_Time as wall-clock milliseconds and wakes the device when it is
		// reached.
		am.set(AlarmManager.RTC_WAKEUP, m_Time, composeIntent());

		insertDatabaseRecord();
	}

	public void setText(String text) {
		m_Text = text;
	}

	public void setTime(long time) {
		m_Time = time;
	}

	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any failure is only logged, so a bad extra never propagates out of the receiver.
			try {
				int id;
				Notification n;

				if ((intent == null)                          ||
				    (! intent.hasExtra("id"))                 ||
				    (! intent.hasExtra("notification")))
					return;

				id = intent.getIntExtra("id", 0);
				// The record is removed before posting, so a fired notification no longer appears
				// in queryScheduledNotifications even if posting fails.
				deleteDatabaseRecord(context, id);

				NotificationManager nm = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);

				n = intent.getParcelableExtra("notification");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// The channel is created once per process and cached statically; its ID is the
					// sound resource's entry name when a custom sound is set, otherwise "default",
					// and its name is the notification title.
					if (CHANNEL == null) {
						if (n.sound != null) {
							CHANNEL = new NotificationChannel(
							    n.sound.getLastPathSegment(),
							    n.extras.getString("android.title"),
							    NotificationManager.IMPORTANCE_DEFAULT);
							 CHANNEL.setSound(n.sound, (new AudioAttributes.Builder()).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build());

						} else {
							 CHANNEL = new NotificationChannel(
							    "default",
							    n.extras.getString("android.title"),
							    NotificationManager.IMPORTANCE_DEFAULT);
						}

						nm.createNotificationChannel(CHANNEL);
					}

					// Rebuilding through recoverBuilder lets the channel ID be attached to a
					// Notification that was built without one.
					Notification.Builder builder = Notification.Builder.recoverBuilder(context, n);
					builder.setChannelId(CHANNEL.getId());
					n = builder.build();
				}

				nm.notify(id, n);

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

}
