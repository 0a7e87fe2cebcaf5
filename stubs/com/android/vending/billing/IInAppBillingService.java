//
// Stand-in for the interface of Google Play's billing service (API version 3), which is not here
//
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int nApiVersion, String kPackageName, String kType);
	Bundle getBuyIntent(int nApiVersion, String kPackageName, String kSku, String kType, String kDeveloperPayload);
	Bundle getPurchases(int nApiVersion, String kPackageName, String kType, String kContinuationToken);
	int consumePurchase(int nApiVersion, String kPackageName, String kPurchaseToken);
	
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		// In-process only: the binder is the service
		public static IInAppBillingService asInterface(IBinder kBinder)
		{
			return (IInAppBillingService) kBinder;
		}
		
		public IBinder asBinder()
		{
			return this;
		}
	}
}
