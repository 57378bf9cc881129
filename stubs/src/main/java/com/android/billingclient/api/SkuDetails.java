// Stand-in for Google Play Billing (not served here); see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the JSON of billing-catalogue.json.
 */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    /**
     * This gives 0 when original_price_micros is absent, while Play Billing falls back to
     * price_amount_micros.
     */
    public long getOriginalPriceAmountMicros() {
        return json.optLong("original_price_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
