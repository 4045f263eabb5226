/* Stand-in for ONEstore IAP (not served by any registry), under the obfuscated names its caller uses: see d.c.b.a.h. */
package d.c.b.a;

import org.json.JSONException;
import org.json.JSONObject;

/* a purchase: l() order id, m() product id, n() the receipt (its original JSON); built with k() */
public class i
{
	String orderId, packageName, productId, purchaseId, developerPayload, signature, originalJson;
	long purchaseTime;
	int purchaseState, recurringState;

	public static b_2 k()
	{
		return new b_2();
	}

	static i fromJson(String json) throws JSONException
	{
		JSONObject j = new JSONObject(json);
		return k().c(j.optString("orderId")).e(j.optString("productId")).g(j.optString("purchaseId")).f(json).a();
	}

	public String l() { return orderId; }
	public String m() { return productId; }
	public String n() { return originalJson; }

	public static class b_2
	{
		private final i m_Data = new i();

		public b_2 c(String orderId) { m_Data.orderId = orderId; return this; }
		public b_2 d(String packageName) { m_Data.packageName = packageName; return this; }
		public b_2 e(String productId) { m_Data.productId = productId; return this; }
		public b_2 i(long purchaseTime) { m_Data.purchaseTime = purchaseTime; return this; }
		public b_2 h(int purchaseState) { m_Data.purchaseState = purchaseState; return this; }
		public b_2 j(int recurringState) { m_Data.recurringState = recurringState; return this; }
		public b_2 g(String purchaseId) { m_Data.purchaseId = purchaseId; return this; }
		public b_2 b(String developerPayload) { m_Data.developerPayload = developerPayload; return this; }
		public b_2 k(String signature) { m_Data.signature = signature; return this; }
		public b_2 f(String originalJson) { m_Data.originalJson = originalJson; return this; }
		public i a() { return m_Data; }
	}
}
