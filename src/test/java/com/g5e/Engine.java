package com.g5e;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the engine stand-in (libmain) was handed: its log lines, one a call. */
public final class Engine
{
	public static List<String> calls()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libmain"))
			calls.add(item.msg);
		return calls;
	}

	public static boolean handed(String call)
	{
		return calls().contains(call);
	}

	/** the value last set for key through kdSetenvNative, or null */
	public static String env(String key)
	{
		String value = null;
		for (String call : calls())
			if (call.startsWith("kdSetenvNative(" + key + ", "))
				value = call.substring(("kdSetenvNative(" + key + ", ").length(), call.length() - 1);
		return value;
	}

	public static void clear()
	{
		ShadowLog.clear();
	}
}
