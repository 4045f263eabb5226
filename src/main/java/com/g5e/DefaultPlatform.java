/*
 * Download URLs come from the KD_DOWNLOAD_URL meta-data value plus the file name.
 */
package com.g5e;

// Google Play builds
public class DefaultPlatform extends PlatformHelper
{
	public DefaultPlatform(BaseActivity activity)
	{
		super(activity, "KD_DOWNLOAD_URL");
	}
}
