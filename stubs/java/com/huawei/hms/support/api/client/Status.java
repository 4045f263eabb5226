/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status
{
	private final Intent m_Resolution;

	public Status(Intent resolution)
	{
		m_Resolution = resolution;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		activity.startActivityForResult(m_Resolution, requestCode);
	}
}
