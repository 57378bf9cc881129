// Stand-in for Google Play Billing (not served here); see BillingClient.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String purchaseToken;

    /**
     * Always null here, since this class has no builder, unlike the library's
     * newBuilder().setPurchaseToken().
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }
}
