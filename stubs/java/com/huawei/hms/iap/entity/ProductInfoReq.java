/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq
{
	private int m_PriceType;
	private List<String> m_ProductIds;

	public void setPriceType(int priceType) { m_PriceType = priceType; }
	public int getPriceType() { return m_PriceType; }
	public void setProductIds(List<String> productIds) { m_ProductIds = productIds; }
	public List<String> getProductIds() { return m_ProductIds; }
}
