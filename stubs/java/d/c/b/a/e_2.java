/* Stand-in for ONEstore IAP (not served by any registry), under the obfuscated names its caller uses: see d.c.b.a.h. */
package d.c.b.a;

/* product types */
public enum e_2
{
	ALL("all"), IN_APP("inapp"), AUTO("auto");

	private final String m_Type;

	e_2(String type)
	{
		m_Type = type;
	}

	public String b()
	{
		return m_Type;
	}
}
