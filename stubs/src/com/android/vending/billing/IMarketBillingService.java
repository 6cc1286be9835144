// Stand-in for Google Play's in-app billing service interface (the store app's binder API).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract static class Stub extends Binder implements IMarketBillingService {
		/** Local binders only: the stand-in runs in the app's own process. */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj instanceof IMarketBillingService) {
				return (IMarketBillingService) obj;
			}
			return null;
		}
	}
}
