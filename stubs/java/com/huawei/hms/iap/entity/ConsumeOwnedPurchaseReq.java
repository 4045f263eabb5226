/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq
{
	private String m_PurchaseToken;

	public void setPurchaseToken(String purchaseToken) { m_PurchaseToken = purchaseToken; }
	public String getPurchaseToken() { return m_PurchaseToken; }
}
