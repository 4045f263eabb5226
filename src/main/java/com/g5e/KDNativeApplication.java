/*
 * Keeps a chosen language in private shared preferences and wraps a context so its resources use
 * that locale. When no language is set, the base context comes back unchanged.
 */
package com.g5e;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class KDNativeApplication extends Application
{
	private static final String PREFERENCES = "KDNativeApplication";
	private static final String LANGUAGE_OVERRIDE = "language_override";

	public static String getLanguageOverride(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE_OVERRIDE, null);
	}

	public static void setLanguageOverride(Context context, String value)
	{
		// commit writes before returning. Storing null removes the key, so a later read gives no
		// override.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(LANGUAGE_OVERRIDE, value).commit();
	}

	// A context whose configuration carries the overridden language, or base when there is none
	public static Context applyLanguageOverride(Context base)
	{
		String language = getLanguageOverride(base);
		// Null and empty both mean no override.
		if (language == null || language.isEmpty())
			return base;

		Locale locale = KDUtils.parseLocale(language);
		// The configuration is copied so the base context's own configuration stays as it was.
		Configuration configuration = new Configuration(base.getResources().getConfiguration());
		configuration.setLocale(locale);
		return base.createConfigurationContext(configuration);
	}
}
