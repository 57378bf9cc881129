/*
 * Converts PurchaseParams to a JSON object string and back, so the host can hand a purchase to the
 * pay plug-in as text, as PayHost does under the PURCHASE_PARAMS_JSON extra. toJson writes the
 * type name and product id, and the other fields only when they are set. fromJson rebuilds the
 * params through PurchaseParams.Build and turns any JSONException into a null result.
 */
package com.valmelor.globalsdk.internal;

import com.valmelor.globalsdk.PurchaseParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : PurchaseParams 与 JSON 互转，宿主以 JSON 传给支付插件
 * </pre>
 * The type is written by its name ("inapp" / "subs") and read back with Type.nameOf.
 */
public final class PurchaseParamsSerializer {

    private PurchaseParamsSerializer() {
    }

    public static String toJson(PurchaseParams params) {
        try {
            JSONObject json = new JSONObject();
            // A null type fails here with NullPointerException, which the catch below does not
            // cover.
            json.put("type", params.getType().getName());
            // put with a null product id removes the key, so fromJson later rejects this JSON and
            // returns null.
            json.put("productId", params.getProductId());
            json.putOpt("productName", params.getProductName());
            json.putOpt("orderId", params.getOrderId());
            json.putOpt("serverName", params.getServerName());
            json.putOpt("payCallbackUrl", params.getPayCallbackUrl());
            json.putOpt("payload", params.getPayload());
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when the JSON does not parse or lacks the type or the product id.
     */
    public static PurchaseParams fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new PurchaseParams.Build(object.getString("productId"))
                    .setType(PurchaseParams.Type.nameOf(object.getString("type")))
                    .setProductName(object.optString("productName", null))
                    .setOrderId(object.optString("orderId", null))
                    .setServerName(object.optString("serverName", null))
                    .setPayCallbackUrl(object.optString("payCallbackUrl", null))
                    .setPayload(object.optString("payload", null))
                    .build();
        } catch (JSONException e) {
            return null;
        }
    }
}
