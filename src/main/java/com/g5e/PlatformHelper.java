package com.g5e;

// Where a missing expansion file is downloaded from: the base URL in the activity's meta-data, then the file's name
public abstract class PlatformHelper
{
	private final BaseActivity m_Activity;
	private final String m_UrlKey;

	protected PlatformHelper(BaseActivity activity, String urlKey)
	{
		m_Activity = activity;
		m_UrlKey = urlKey;
	}

	public String getDownloadUrl(String fileName)
	{
		return m_Activity.getConfigString(m_UrlKey) + fileName;
	}
}
