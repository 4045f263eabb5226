/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap;

public class IapApiException extends Exception
{
	private final int m_StatusCode;

	public IapApiException(int statusCode)
	{
		super("IAP error " + statusCode);
		m_StatusCode = statusCode;
	}

	public int getStatusCode()
	{
		return m_StatusCode;
	}
}
