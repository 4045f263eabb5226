/* Stand-in for FMOD's Java part (not served by any registry): the two calls MainActivity makes. */
package org.fmod;

import android.content.Context;

public class FMOD
{
	private static Context gContext;

	public static void init(Context context)
	{
		gContext = context;
	}

	public static void close()
	{
		gContext = null;
	}
}
