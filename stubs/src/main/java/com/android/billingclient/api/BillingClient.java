/*
 * Stand-in for Google Play Billing, which no registry here serves. A plain billing service that
 * lives in this process: it connects at once, knows the products of billing-catalogue.json and keeps
 * what the user owns; like the real service it answers its listeners later, on the main thread. Its
 * billing flow ends unpaid (USER_CANCELED) unless a test calls setUserPaysForTesting(true).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** The products of billing-catalogue.json, read once. */
    private static final List<SkuDetails> CATALOGUE = catalogue();
    /** The user's owned purchases, by token, shared by every client in the process. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static boolean sUserPays = false;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Only a test's own call makes the billing flow pay. */
    public static void setUserPaysForTesting(boolean pays) {
        sUserPays = pays;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here; the library's client needs it to bind to the Google Play
        // service.
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        // Connects and calls back synchronously, whereas the library's client binds asynchronously
        // and reports setup later.
        stateListener.onBillingSetupFinished(ok());
    }

    public void endConnection() {
        connected = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : sOwned.values()) {
            if (skuType.equals(purchase.getSkuType())) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(ok(), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : CATALOGUE) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        BillingResult result = connected ? ok() : disconnected();
        List<SkuDetails> answer = connected ? found : null;
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result, answer));
    }

    /** The user either cancels or pays; a paid purchase becomes owned and is reported OK. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        if (!sUserPays) {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null));
            return ok();
        }
        // Only the SKU details are read and the activity goes unused, whereas the library shows
        // Google Play's purchase screen over that activity.
        SkuDetails details = params.getSkuDetails();
        Purchase purchase;
        try {
            purchase = Purchase.create(new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", details.getSku())
                    .put("type", details.getType())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sOwned.put(purchase.getPurchaseToken(), purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        mainHandler.post(() -> listener.onPurchasesUpdated(ok(), purchases));
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        BillingResult result = !connected ? disconnected() : sOwned.remove(token) != null ? ok() : notOwned();
        mainHandler.post(() -> responseListener.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        // Only checks that the purchase is owned and marks nothing as acknowledged, unlike the
        // library's service.
        BillingResult result = !connected ? disconnected() : sOwned.containsKey(params.getPurchaseToken()) ? ok() : notOwned();
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private static List<SkuDetails> catalogue() {
        List<SkuDetails> products = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.json")) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                products.add(new SkuDetails(array.getJSONObject(i).toString()));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("billing-catalogue.json", e);
        }
        return products;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepts a missing listener and a builder that skipped enablePendingPurchases, both of
         * which the library's build() rejects with IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
