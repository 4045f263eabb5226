/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult
{
	private final Status m_Status;

	public PurchaseIntentResult(Status status) { m_Status = status; }
	public Status getStatus() { return m_Status; }
}
