/*
 * Stand-in for Pushwoosh 5 (not served by any registry; only 4.x, another API, is). Its push server
 * can't be had here: this is the device side only, with the calls the game makes. The hardware id
 * comes from the device (its ANDROID_ID); the tags set are kept on the device (preferences
 * "pushwoosh.tags", as JSON).
 */
package com.pushwoosh;

import android.app.ActivityThread;
import android.content.Context;
import android.provider.Settings;

import com.pushwoosh.tags.TagsBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Pushwoosh
{
	private static final Pushwoosh INSTANCE = new Pushwoosh();

	private String m_SenderId;
	private String m_AppId;
	private boolean m_Registered;

	public static Pushwoosh getInstance()
	{
		return INSTANCE;
	}

	private static Context context()
	{
		return ActivityThread.currentApplication();
	}

	public void setSenderId(String senderId)
	{
		m_SenderId = senderId;
	}

	public void setAppId(String appId)
	{
		m_AppId = appId;
	}

	public void registerForPushNotifications()
	{
		if (m_AppId == null)
			throw new IllegalStateException("Pushwoosh: no app id");
		m_Registered = true;
	}

	public String getHwid()
	{
		return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void setTags(TagsBundle tags)
	{
		android.content.SharedPreferences kept = context().getSharedPreferences("pushwoosh.tags", Context.MODE_PRIVATE);
		try {
			JSONObject all = new JSONObject(kept.getString("tags", "{}"));
			JSONObject added = tags.toJson();
			for (java.util.Iterator<String> keys = added.keys(); keys.hasNext(); ) {
				String key = keys.next();
				all.put(key, added.get(key));
			}
			kept.edit().putString("tags", all.toString()).commit();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
