/*
 * Stand-in for ONEstore IAP's purchase client (not served by any registry; the billing service can't
 * be had here), under the obfuscated names its caller uses. It answers unpaid: the store offers no
 * products and the app owns nothing until a test's own call puts them in PRODUCTS / OWNED; a purchase
 * completes only when the payment screen's result says so. Answers come on the main thread.
 * As ONEstore's client does, it checks every purchase it hands the app as paid or owned: the purchase's
 * JSON must carry an RSA (SHA512withRSA) signature that verifies under the app's public key (base64
 * X.509, the config's RSA_KEY); else the listener gets its security error d().
 */
package d.c.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class h
{
	public static final String ACTION_PAY = "com.onestore.iap.action.PAY";

	/* what the store offers and what this app owns there: empty unless a test fills them */
	public static final List<g> PRODUCTS = new ArrayList<g>();
	public static final List<d.c.b.a.i> OWNED = new ArrayList<d.c.b.a.i>();
	/* when set, every request is answered with this error */
	public static f_2 failure;

	/* service connection: a() needs update, b() disconnected, c() connected */
	public interface q { void a(); void b(); void c(); }
	/* billing support: a() needs update, d() security error, e() remote error, f() supported, h() error */
	public interface h_2 { void a(); void d(); void e(); void f(); void h(f_2 error); }
	/* consume: b() consumed */
	public interface i { void a(); void b(d.c.b.a.i purchase); void d(); void e(); void h(f_2 error); }
	/* product query: g() the products found */
	public interface n { void a(); void d(); void e(); void g(List<g> products); void h(f_2 error); }
	/* purchase query: c() the owned purchases of a type */
	public interface o { void a(); void c(List<d.c.b.a.i> purchases, String type); void d(); void e(); void h(f_2 error); }
	/* purchase flow: b() purchased */
	public interface m { void a(); void b(d.c.b.a.i purchase); void d(); void e(); void h(f_2 error); }

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final String m_PublicKey;
	private m m_PurchaseListener;
	private boolean m_Connected;

	public h(Context context, String publicKey)
	{
		m_PublicKey = publicKey;
	}

	/* opens the store's update or install page; there is no store here */
	public static void m(Activity activity)
	{
	}

	public void c(q listener)
	{
		m_Handler.post(() -> { m_Connected = true; listener.c(); });
	}

	public void r()
	{
		m_Connected = false;
	}

	public void i(int api, h_2 listener)
	{
		m_Handler.post(() -> { if (failure != null) listener.h(failure); else if (!m_Connected) listener.e(); else listener.f(); });
	}

	public void n(int api, ArrayList<String> productIds, String type, n listener)
	{
		List<g> found = new ArrayList<g>();
		for (g product : PRODUCTS)
			if (productIds.contains(product.g()))
				found.add(product);
		m_Handler.post(() -> { if (failure != null) listener.h(failure); else listener.g(found); });
	}

	public void p(int api, String type, o listener)
	{
		List<d.c.b.a.i> found = new ArrayList<d.c.b.a.i>();
		boolean verified = true;
		for (d.c.b.a.i purchase : OWNED)
			if (typeOf(purchase.m()).equals(type)) {
				found.add(purchase);
				verified &= verified(purchase.n(), purchase.signature);
			}
		final boolean secure = verified;
		m_Handler.post(() -> { if (failure != null) listener.h(failure); else if (!secure) listener.d(); else listener.c(found, type); });
	}

	public void k(int api, Activity activity, int requestCode, String productId, String productName, String type,
	              String developerPayload, String gameUserId, boolean promotionApplicable, m listener)
	{
		m_PurchaseListener = listener;
		for (g product : PRODUCTS)
			if (product.g().equals(productId)) {
				activity.startActivityForResult(new Intent(ACTION_PAY).putExtra("productId", productId), requestCode);
				return;
			}
		m_Handler.post(() -> listener.h(f_2.RESULT_ITEM_UNAVAILABLE));
	}

	/* the payment screen's result: "purchaseData" (the receipt) and "purchaseSignature" when paid, "error" (an f_2 name) when not, neither when canceled */
	public boolean h(Intent data)
	{
		try {
			if (data.hasExtra("purchaseData")) {
				if (!verified(data.getStringExtra("purchaseData"), data.getStringExtra("purchaseSignature")))
					throw new SecurityException("the purchase's signature does not verify");
				d.c.b.a.i purchase = d.c.b.a.i.fromJson(data.getStringExtra("purchaseData"));
				OWNED.add(purchase);
				m_PurchaseListener.b(purchase);
			} else if (data.hasExtra("error"))
				m_PurchaseListener.h(f_2.valueOf(data.getStringExtra("error")));
			else
				m_PurchaseListener.h(f_2.RESULT_USER_CANCELED);
			return true;
		} catch (Exception e) {
			m_PurchaseListener.d();
			return false;
		}
	}

	public void d(int api, d.c.b.a.i purchase, i listener)
	{
		boolean owned = false;
		for (Iterator<d.c.b.a.i> it = OWNED.iterator(); it.hasNext(); )
			if (purchase != null && it.next().purchaseId.equals(purchase.purchaseId)) {
				it.remove();
				owned = true;
				break;
			}
		final boolean consumed = owned;
		m_Handler.post(() -> { if (failure != null) listener.h(failure); else if (consumed) listener.b(purchase); else listener.h(f_2.RESULT_ITEM_NOT_OWNED); });
	}

	/* whether signature (base64) is the RSA signature of data under the public key; false without either */
	private boolean verified(String data, String signature)
	{
		try {
			Signature rsa = Signature.getInstance("SHA512withRSA");
			rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_PublicKey, Base64.DEFAULT))));
			rsa.update(data.getBytes("UTF-8"));
			return rsa.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private static String typeOf(String productId)
	{
		for (g product : PRODUCTS)
			if (product.g().equals(productId))
				return product.type();
		return e_2.IN_APP.b();
	}
}
