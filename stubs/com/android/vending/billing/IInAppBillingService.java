/*
 * Stand-in for Google Play's in-app billing interface (com.android.vending.billing.IInAppBillingService),
 * which no registry here serves: an interface with Stub.asInterface and only the call that
 * BillingActivity makes. The billing service itself is not rebuilt: BillingServiceStandIn answers it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** Asks for the purchase of sku; the answer holds RESPONSE_CODE and, when bought, INAPP_PURCHASE_DATA. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
