/*
 * Gives launcher screens a handler on the thread that builds the activity, an absolute layout set
 * as the content view, and reads of meta-data config as strings or numbers.
 */
package com.g5e;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

// What the launcher's screens share: a handler, a plain layout, the activity's meta-data
public class BaseActivity extends Activity
{
	protected final Handler handler = new Handler();

	protected ViewGroup createLayout()
	{
		AbsoluteLayout layout = new AbsoluteLayout(this);
		setContentView(layout);
		return layout;
	}

	protected String getConfigString(String key)
	{
		return KDUtils.getMetaDataString(this, key);
	}

	protected long getConfigLong(String key)
	{
		String value = getConfigString(key);
		// A missing key gives 0, while a value that is not a number throws NumberFormatException.
		return value == null ? 0 : Long.parseLong(value);
	}

	protected boolean isGranted(int[] grantResults)
	{
		return KDUtils.allZero(grantResults);
	}
}
