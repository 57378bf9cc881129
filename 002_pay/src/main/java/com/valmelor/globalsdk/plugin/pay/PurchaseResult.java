/*
 * Holds an immutable pair of response code and message for a failed purchase step, built either
 * directly or from a billing result's response code and debug message.
 */
package com.valmelor.globalsdk.plugin.pay;

import com.android.billingclient.api.BillingResult;

class PurchaseResult {

    private final int code;
    private final String message;

    public PurchaseResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static PurchaseResult of(BillingResult billingResult) {
        return new PurchaseResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
