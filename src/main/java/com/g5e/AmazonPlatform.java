/*
 * Download URLs come from the KD_DOWNLOAD_URL_AMZN meta-data value plus the file name.
 */
package com.g5e;

// Amazon (.amzn) builds
public class AmazonPlatform extends PlatformHelper
{
	public AmazonPlatform(BaseActivity activity)
	{
		super(activity, "KD_DOWNLOAD_URL_AMZN");
	}
}
