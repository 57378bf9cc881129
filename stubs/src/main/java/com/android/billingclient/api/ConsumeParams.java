// Stand-in for Google Play Billing (not served here); see BillingClient.
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;
    /**
     * The payload is stored but cannot be read back, because this stub has no getDeveloperPayload,
     * unlike Play Billing's ConsumeParams.
     */
    private String developerPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
