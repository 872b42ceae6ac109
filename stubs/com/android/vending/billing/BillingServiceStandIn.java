/*
 * Stand-in for the Google Play billing service, which is not rebuilt here. It answers every
 * purchase as unpaid (RESPONSE_CODE 1, no purchase data); only a test's own call to
 * reportPurchases(true) makes it report the purchase. The launcher hands it to the host for
 * the billing bind intent.
 */
package com.android.vending.billing;

import android.os.Bundle;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private boolean reportPurchases = false;

    public void reportPurchases(boolean report) {
        reportPurchases = report;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", reportPurchases ? 0 : 1);
        if (reportPurchases) {
            answer.putString("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"packageName\":\""
                    + packageName + "\",\"purchaseState\":0}");
        }
        return answer;
    }
}
