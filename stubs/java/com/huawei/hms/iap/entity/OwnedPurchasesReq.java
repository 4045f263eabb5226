/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq
{
	private int m_PriceType;
	private String m_ContinuationToken;

	public void setPriceType(int priceType) { m_PriceType = priceType; }
	public int getPriceType() { return m_PriceType; }
	public void setContinuationToken(String continuationToken) { m_ContinuationToken = continuationToken; }
	public String getContinuationToken() { return m_ContinuationToken; }
}
