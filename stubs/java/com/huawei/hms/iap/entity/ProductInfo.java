/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

public class ProductInfo
{
	private final String m_ProductId, m_ProductName, m_ProductDesc, m_Price, m_Currency;
	private final int m_PriceType;

	public ProductInfo(String productId, int priceType, String productName, String productDesc, String price, String currency)
	{
		m_ProductId = productId;
		m_PriceType = priceType;
		m_ProductName = productName;
		m_ProductDesc = productDesc;
		m_Price = price;
		m_Currency = currency;
	}

	public String getProductId() { return m_ProductId; }
	public int getPriceType() { return m_PriceType; }
	public String getProductName() { return m_ProductName; }
	public String getProductDesc() { return m_ProductDesc; }
	public String getPrice() { return m_Price; }
	public String getCurrency() { return m_Currency; }
	/**
	 * Always null in this stub, even for subscriptions, whereas Huawei's class gives a
	 * subscription product's billing period.
	 */
	public String getSubPeriod() { return null; }
}
