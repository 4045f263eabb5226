/*
 * Bridges native store code to a pluggable Java store provider. The constructor reads an optional
 * JSON config from manifest meta-data, then instantiates the provider class reflectively and hands
 * it m_ProviderContext. Each public method afterwards only forwards to that provider. Providers
 * report progress through the context's onRequestStateChanged, which reaches native code via
 * OnRequestStateChanged.
 */
package com.g5e;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class KDNativeStore {
	public static interface Context {
		KDNativeContext getNative();
		void            onRequestStateChanged(Request request);
		String          getString(String id);
		JSONObject      getConfig();
	}

	public static interface Provider {
		void    Close();
		String  GetAppLink();
		Product GetProduct(String id);
		Request BeginPurchase(Product product);
		Request RestorePurchases();
		void    FinishPurchase(Request request, boolean block);
		String  GetTitle();
	}

	/**
	 * Every getter has a neutral default, so a concrete product overrides only what its store
	 * supplies.
	 */
	public static abstract class Product {
		long m_NativeHandle;

		public String  GetCurrencyCode        () {return null;}
		public String  GetID                  () {return null;}
		public String  GetIconURL             () {return null;}
		public String  GetLocalizedDescription() {return null;}
		public String  GetLocalizedPrice      () {return null;}
		public String  GetLocalizedTitle      () {return null;}
		public Object  GetNativeObject        () {return null;}
		public int     GetRewardAmount        () {return 0;}
	}

	/**
	 * A request reports KD_STORE_PURCHASING and quantity 1 unless a subclass overrides GetState or
	 * GetQuantity.
	 */
	public static abstract class Request {
		public static final int    KD_STORE_PURCHASING = -1;
		public static final int    KD_STORE_PURCHASED  = 0;
		public static final int    KD_STORE_FAILED     = 1;
		public static final int    KD_STORE_RESTORED   = 2;
		public static final int    KD_STORE_CANCELED   = 3;

		long m_NativeHandle;

		public Object  GetNativeObject ()     {return null;}
		public int     GetQuantity     ()     {return 1;}
		public int     GetState        ()     {return KD_STORE_PURCHASING;}
		public String  GetReceipt      ()     {return null;}
		public String  GetOrderID      () throws JSONException {return null;}
		public String  GetProductID    ()     {return null;}
		public String  GetLocalizedError()    {return null;}
	}

	protected JSONObject m_Config;
	protected Provider m_Provider;
	protected KDNativeContext m_NativeContext;
	protected long m_NativeHandle;

	KDNativeStore(KDNativeContext context, long handle, Class<?> providerType)
	    throws IllegalAccessException, InstantiationException, NoSuchMethodException,
	           InvocationTargetException {

		m_NativeContext = context;
		m_NativeHandle = handle;
		
		System.out.println("[KDStoreImpl] creating provider: " + providerType);
		
		// The meta-data key is the package name plus ".STORE_CONFIG"; a missing value or invalid
		// JSON leaves m_Config null, which providers then see through getConfig.
		String rawConfig = 
		    KDUtils.getMetaDataString(m_NativeContext.getActivity(),
		    m_NativeContext.getActivity().getPackageName()+".STORE_CONFIG");

		if (rawConfig != null) {
			try {
				m_Config = new JSONObject(rawConfig);
				System.out.println("[KDStoreImpl] found config: " + m_Config);
			} catch (JSONException ignored) {
			}
		}

		// The provider class needs a public constructor taking a KDNativeStore.Context, and
		// reflection failures propagate as the declared exceptions. m_ProviderContext is already
		// set here because field initializers run before the constructor body.
		m_Provider = (Provider)
		      providerType.getConstructor(Context.class).newInstance(m_ProviderContext);
	}

	public Request BeginPurchase(Product product) {
		return m_Provider.BeginPurchase(product);
	}

	/**
	 * After Close the provider is null, so any further forwarding call throws
	 * NullPointerException.
	 */
	public void Close() {
		m_Provider.Close();
		m_Provider = null;
		m_NativeHandle = 0;
	}

	public void FinishPurchase(Request request, boolean successful) {
		m_Provider.FinishPurchase(request,successful);
	}

	public String GetAppLink() {
		return m_Provider.GetAppLink();
	}

	public Product GetProduct(String productID) {
		return m_Provider.GetProduct(productID);
	}

	public String GetTitle() {
		return m_Provider.GetTitle();
	}

	public Request RestorePurchases() {
		return m_Provider.RestorePurchases();
	}

	native void OnRequestStateChanged(Request request);

	/**
	 * An inner instance, so it reads m_NativeContext and m_Config at call time and sees their
	 * current values.
	 */
	protected final Context m_ProviderContext = new Context() {
		@Override public KDNativeContext getNative()   {return m_NativeContext;}
		@Override public JSONObject      getConfig()   {return m_Config;}
		@Override public String          getString(String id) {
			return KDUtils.getLocalized(id);
		}

		@Override
		public void onRequestStateChanged(Request request) {
			OnRequestStateChanged(request);
		}
	};

}
