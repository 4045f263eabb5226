/* Stand-in for Pushwoosh 5's push message (see com.pushwoosh.Pushwoosh): the data a push carries. */
package com.pushwoosh.notification;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage
{
	private final Bundle m_Data;

	public PushMessage(Bundle data)
	{
		m_Data = data;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		for (String key : m_Data.keySet()) {
			try {
				json.put(key, JSONObject.wrap(m_Data.get(key)));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return json;
	}
}
