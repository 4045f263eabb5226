/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq
{
	private int m_PriceType;
	private String m_ProductId;

	public void setPriceType(int priceType) { m_PriceType = priceType; }
	public int getPriceType() { return m_PriceType; }
	public void setProductId(String productId) { m_ProductId = productId; }
	public String getProductId() { return m_ProductId; }
}
