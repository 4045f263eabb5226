/* Stand-in for Pushwoosh 5's tags (see com.pushwoosh.Pushwoosh): a set of named values. */
package com.pushwoosh.tags;

import org.json.JSONException;
import org.json.JSONObject;

public class TagsBundle
{
	private final JSONObject m_Tags;

	private TagsBundle(JSONObject tags)
	{
		m_Tags = tags;
	}

	public JSONObject toJson()
	{
		return m_Tags;
	}

	public static class Builder
	{
		private final JSONObject m_Tags = new JSONObject();

		public Builder putAll(JSONObject json)
		{
			for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				try {
					m_Tags.put(key, json.get(key));
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}
			return this;
		}

		public TagsBundle build()
		{
			return new TagsBundle(m_Tags);
		}
	}
}
