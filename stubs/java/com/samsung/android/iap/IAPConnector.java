/*
 * Stand-in for Samsung IAP's service interface (not served by any registry; the Galaxy Store can't be
 * had here). Only the calls the Samsung provider makes; it answers through whatever binder the Galaxy
 * Store hands over, and there is none on this host.
 */
package com.samsung.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface
{
	Bundle getProductsDetails(String packageName, String itemIds, int pagingIndex, int mode) throws RemoteException;

	Bundle getOwnedList(String packageName, String itemType, int pagingIndex, int mode) throws RemoteException;

	Bundle consumePurchasedItems(String packageName, String purchaseIds, int mode) throws RemoteException;

	abstract class Stub extends Binder implements IAPConnector
	{
		private static final String DESCRIPTOR = "com.samsung.android.iap.IAPConnector";

		public static IAPConnector asInterface(IBinder binder)
		{
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IAPConnector ? (IAPConnector) local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
