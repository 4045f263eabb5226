/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult
{
	private final List<String> m_InAppPurchaseDataList;
	private final String m_ContinuationToken;

	public OwnedPurchasesResult(List<String> inAppPurchaseDataList, String continuationToken)
	{
		m_InAppPurchaseDataList = inAppPurchaseDataList;
		m_ContinuationToken = continuationToken;
	}

	public List<String> getInAppPurchaseDataList() { return m_InAppPurchaseDataList; }
	public String getContinuationToken() { return m_ContinuationToken; }
}
