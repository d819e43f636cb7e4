// Stand-in for the Play Store's in-app billing interface (AIDL, version 3), written for this
// project: the four calls PurchasesManager makes, and the Stub a service returns from onBind.
// Stub.asInterface hands back the Stub itself when the binder is a local one (the only kind
// here) and null otherwise.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder)
		{
			if (binder == null)
				return null;

			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService)
				return (IInAppBillingService)local;

			return null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
