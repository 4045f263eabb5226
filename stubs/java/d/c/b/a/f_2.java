/* Stand-in for ONEstore IAP (not served by any registry), under the obfuscated names its caller uses: see d.c.b.a.h. */
package d.c.b.a;

/* the store's error answers */
public enum f_2
{
	RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_ITEM_NOT_OWNED
}
