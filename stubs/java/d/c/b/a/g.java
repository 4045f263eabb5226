/* Stand-in for ONEstore IAP (not served by any registry), under the obfuscated names its caller uses: see d.c.b.a.h. */
package d.c.b.a;

/* a product's details: g() id, f() price, h() title */
public class g
{
	private final String m_ProductId, m_Type, m_Price, m_Title;

	public g(String productId, String type, String price, String title)
	{
		m_ProductId = productId;
		m_Type = type;
		m_Price = price;
		m_Title = title;
	}

	public String g() { return m_ProductId; }
	public String f() { return m_Price; }
	public String h() { return m_Title; }
	String type() { return m_Type; }
}
