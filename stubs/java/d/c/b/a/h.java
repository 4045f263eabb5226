/*
 * Stand-in for ONEstore IAP's purchase client (not served by any registry; the billing service can't
 * be had here), under the obfuscated names its caller uses. It answers unpaid: the store offers no
 * products and the app owns nothing until a test's own call puts them in PRODUCTS / OWNED; a purchase
 * completes only when the payment screen's result says so. Answers come on the main thread.
 */
package d.c.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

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
	private m m_PurchaseListener;
	private boolean m_Connected;

	public h(Context context, String publicKey)
	{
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
		for (d.c.b.a.i purchase : OWNED)
			if (typeOf(purchase.m()).equals(type))
				found.add(purchase);
		m_Handler.post(() -> { if (failure != null) listener.h(failure); else listener.c(found, type); });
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

	/* the payment screen's result: "purchaseData" (the receipt) when paid, "error" (an f_2 name) when not, neither when canceled */
	public boolean h(Intent data)
	{
		try {
			if (data.hasExtra("purchaseData")) {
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

	private static String typeOf(String productId)
	{
		for (g product : PRODUCTS)
			if (product.g().equals(productId))
				return product.type();
		return e_2.IN_APP.b();
	}
}
