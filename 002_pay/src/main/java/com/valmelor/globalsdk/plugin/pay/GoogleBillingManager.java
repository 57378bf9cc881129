package com.valmelor.globalsdk.plugin.pay;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.valmelor.globalsdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client for one activity and turns its asynchronous replies into small
 * callback interfaces. Each public request is packaged as a Runnable and passed to
 * executeServiceRequest. That method runs it at once when the service is marked connected, and
 * otherwise starts a connection and runs it after setup succeeds. purchase() stores the queried
 * SkuDetails before it launches the billing flow. The client then delivers the result to
 * onPurchasesUpdated, which pairs it with those stored details and forwards it to the
 * OnPurchaseResultCallback set by the presenter.
 */
class GoogleBillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "GoogleBillingManager";

    private final BillingClient mBillingClient;
    /**
     * Only the connection listener changes this flag. It becomes true on a successful setup and
     * false when the service drops, and executeServiceRequest uses it to decide whether to
     * reconnect.
     */
    private boolean mIsServiceConnected = false;
    private OnPurchaseResultCallback callback;
    /**
     * Holds the details for the flow in progress so that onPurchasesUpdated can pass them along
     * with each purchase. It is null before any purchase and after a successful result.
     */
    private SkuDetails mPendingSkuDetails;
    private Activity activity;

    GoogleBillingManager(Activity activity) {
        this.activity = activity;
        // Registering this object as the listener sends the result of every launched flow to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    void setOnPurchaseResultCallback(OnPurchaseResultCallback callback) {
        this.callback = callback;
    }

    void queryPurchases(final OnQueryPurchasesCallback callback) {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                // The query is synchronous and covers only in-app items. A non-OK response leaves
                // the list empty, and the state filter below drops pending purchases, so the
                // callback gets only completed ones.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> purchases = new ArrayList<>();
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : result.getPurchasesList()) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchases.add(purchase);
                        }
                    }
                }
                callback.onQueryPurchasesFinished(purchases);
            }
        };

        executeServiceRequest(query);
    }

    void purchase(final SkuDetailsParams skuDetailsParams) {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Logger.d(TAG, "onSkuDetailsResponse: " + "code =" + billingResult.getResponseCode()
                                + ", message = " + billingResult.getDebugMessage());
                        Log.d(TAG, "onSkuDetailsResponse: skuIsEmpty = " + (skuDetailsList == null));
                        if (skuDetailsList != null) {
                            Log.d(TAG, "onSkuDetailsResponse: skuDetailsList size = " + skuDetailsList.size());
                            for (SkuDetails skuDetails : skuDetailsList) {
                                Log.d(TAG, "onSkuDetailsResponse: " + skuDetails);
                            }
                        }
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null && skuDetailsList.size() > 0) {
                            // Only the first returned item is purchased, even when several skus
                            // were queried.
                            SkuDetails skuToPurchaseDetails = skuDetailsList.get(0);
                            Logger.d(TAG, "onSkuDetailsResponse: SkuDetails = " + skuToPurchaseDetails.toString());
                            // This is stored before the flow launches because the result comes
                            // back later through onPurchasesUpdated, not through this listener.
                            mPendingSkuDetails = skuToPurchaseDetails;
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuToPurchaseDetails).build();
                            mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        } else {
                            // Failure goes to the purchase result callback field. An OK code with
                            // an empty or null list also lands here, reporting code OK with the
                            // not-found message.
                            callback.onPurchaseFailed(new PurchaseResult(billingResult.getResponseCode(), "未查询到商品"));
                        }
                    }
                });
            }
        };

        executeServiceRequest(query);
    }

    void consumePurchase(final ConsumeParams consumeParams, final OnConsumeResultCallback callback) {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            callback.onConsumeSucceed(outToken);
                        } else {
                            // The original params are handed back so the caller can resubmit the
                            // same consume.
                            callback.onConsumeFailed(consumeParams, PurchaseResult.of(billingResult));
                        }
                    }
                });
            }
        };

        executeServiceRequest(query);
    }

    /**
     * Performs the same consume as consumePurchase but reports only success or failure, without a
     * token or reason.
     */
    void makeUpPurchase(final ConsumeParams consumeParams, final OnMakeUpPurchaseCallback callback) {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            callback.onSucceed();
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        };

        executeServiceRequest(query);
    }

    void acknowledgePurchase(final AcknowledgePurchaseParams params,
                             final OnAcknowledgeResultCallback callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            callback.onAcknowledgeSucceed();
                        } else {
                            callback.onAcknowledgeFailed();
                        }
                    }
                });
            }
        });
    }

    void disconnect() {
        if (mBillingClient != null) {
            try {
                mBillingClient.endConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the activity drops the reference held for launching flows. Any exception from
        // endConnection is printed and not rethrown.
        activity = null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // An OK code with a null list does not match here and falls to the failure branch, which
        // reports code OK.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            // 购买成功
            for (Purchase purchase : purchases) {
                callback.handlePurchase(mPendingSkuDetails, purchase);
            }
            // This is cleared only after every purchase in the batch has received the same
            // details.
            mPendingSkuDetails = null;
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // 用户取消
            callback.onPurchaseCanceled();
        } else {
            PurchaseResult result;
            // A disconnected service is reported as code 1, keeping the debug message.
            if (code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                result = new PurchaseResult(1, billingResult.getDebugMessage());
            } else {
                result = PurchaseResult.of(billingResult);
            }
            callback.onPurchaseFailed(result);
        }
    }

    private void startServiceConnection(final Runnable runnable) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The request runs only on a successful setup. On any other code the flag stays
                // false and the runnable is dropped, so its callback never fires.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Marking the service disconnected makes the next request start a new connection.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * When the service is disconnected, each request starts its own connection, so two requests
     * made while disconnected trigger two startConnection calls.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    interface OnPurchaseResultCallback {
        void onPurchaseCanceled();

        void onPurchaseFailed(PurchaseResult failureReason);

        void handlePurchase(SkuDetails skuDetails, Purchase purchase);
    }

    interface OnQueryPurchasesCallback {
        void onQueryPurchasesFinished(List<Purchase> purchases);
    }

    interface OnConsumeResultCallback {
        void onConsumeSucceed(String outToken);

        void onConsumeFailed(ConsumeParams params, PurchaseResult failureReason);
    }

    interface OnMakeUpPurchaseCallback {
        void onSucceed();

        void onFailed();
    }

    interface OnAcknowledgeResultCallback {
        void onAcknowledgeSucceed();

        void onAcknowledgeFailed();
    }
}
