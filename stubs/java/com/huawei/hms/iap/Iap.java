/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap
{
	public static IapClient getIapClient(Activity activity)
	{
		return new IapClient(activity);
	}
}
