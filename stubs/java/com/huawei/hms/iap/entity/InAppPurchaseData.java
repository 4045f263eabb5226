/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/* a purchase as the store's JSON describes it */
public class InAppPurchaseData
{
	private final JSONObject m_Json;

	public InAppPurchaseData(String json) throws JSONException
	{
		m_Json = new JSONObject(json);
	}

	public String getProductId() { return m_Json.optString("productId", null); }
	public String getPurchaseToken() { return m_Json.optString("purchaseToken", null); }
	public String getOrderID() { return m_Json.optString("orderId", null); }
	public int getKind() { return m_Json.optInt("kind"); }
}
