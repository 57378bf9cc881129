package com.valmelor.globalsdk.plugin.pay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.valmelor.globalsdk.PurchaseParams;
import com.valmelor.globalsdk.internal.api.ApiResponse;
import com.valmelor.globalsdk.internal.api.RequestCallback;
import com.valmelor.globalsdk.plugin.pay.internal.ApiServer;
import com.valmelor.globalsdk.plugin.pay.internal.ApiService;
import com.valmelor.globalsdk.plugin.pay.internal.Order;
import com.valmelor.globalsdk.plugin.pay.internal.PayMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * Runs the in-app purchase flow as a chain of asynchronous steps. onStart first checks for
 * purchases already owned. If one exists, its first purchase is consumed and the backend is told,
 * then ordering starts; if none exist, ordering starts directly. A successful server order leads
 * to the billing flow. Each purchase coming back through handlePurchase is verified by the server,
 * then consumed, with one retry, and the consume token is reported to the server. The view gets a
 * single final success or failure. Fields in the base class carry the server order id, product id
 * and price between these steps.
 */
class InAppPaymentPresenter extends AbstractPaymentPresenter {

    private static final String TAG = "InAppPaymentPresenter";

    /**
     * Allows exactly one consume retry for the life of this presenter, shared by all purchases it
     * handles.
     */
    private boolean hasRetryConsume = false;

    InAppPaymentPresenter(Activity activity, PaymentContract.View view,
                          PurchaseParams purchaseParams) {
        super(activity, view, purchaseParams);
    }

    @Override
    public void onStart() {
        super.onStart();

        billingManager.queryPurchases(new GoogleBillingManager.OnQueryPurchasesCallback() {
            @Override
            public void onQueryPurchasesFinished(List<Purchase> purchases) {
                // Any already completed purchase must be cleared before ordering, so an empty list
                // goes straight to ordering.
                if (!purchases.isEmpty()) {
                    makeUpPurchase(purchases);
                } else {
                    startOrder(purchaseParams);
                }
            }
        });
    }

    private void makeUpPurchase(final List<Purchase> purchases) {
        // Only the first owned purchase is consumed, and any others stay owned after this run.
        final Purchase purchase = purchases.get(0);
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingManager.makeUpPurchase(consumeParams,
                new GoogleBillingManager.OnMakeUpPurchaseCallback() {
                    @Override
                    public void onFailed() {
                        viewLayer.onMakeUpPurchaseFailed();
                    }

                    @Override
                    public void onSucceed() {
                        viewLayer.onMakeUpPurchaseSucceed();
                        // The backend notice is not awaited; ordering starts right away whatever
                        // the notice's outcome.
                        notifyBackendMakeUp(purchase);
                        startOrder(purchaseParams);
                    }
                });
    }

    private void notifyBackendMakeUp(Purchase purchase) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("purchaseToken", purchase.getPurchaseToken());

        Call<ApiResponse<Void>> call = ApiServer.service().makeUpPurchase(
                ApiService.URL_MAKE_UP_PURCHASE, params);
        superviseCall(call);
        // Both callbacks are empty, so the result has no effect. The call is supervised only so
        // destroy can cancel it.
        call.enqueue(new RequestCallback<Void>() {
            @Override
            protected void onSucceed(Void data) {

            }

            protected void onFailed(String errorMessage) {

            }
        });
    }

    private void startOrder(PurchaseParams purchaseParams) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pay_id", PayMethod.GOOGLE_PLAY);
        params.put("order_id", purchaseParams.getOrderId());
        params.put("good_id", purchaseParams.getProductId());
        params.put("goods_name", purchaseParams.getProductName());
        params.put("servername", purchaseParams.getServerName());
        String payCallbackUrl = purchaseParams.getPayCallbackUrl();
        // The optional keys are sent only when the caller set them, so the server sees them absent
        // rather than null.
        if (payCallbackUrl != null) {
            params.put("pay_callback_url", payCallbackUrl);
        }
        String payload = purchaseParams.getPayload();
        if (payload != null) {
            params.put("extradata", payload);
        }

        superviseCall(ApiServer.service().order(params)).enqueue(new RequestCallback<Order>() {
            @Override
            protected void onSucceed(Order order) {
                // The server's order id is recorded against the session keyed by the caller's
                // order id.
                trackOrderSuccess(order.getOrderId());

                viewLayer.onOrderSucceed();
                startPurchase(order);
            }

            protected void onFailed(String errorMessage) {
                trackOrderFailure(errorMessage);

                viewLayer.onOrderFailed(errorMessage);
            }
        });
    }

    private void startPurchase(Order order) {
        // The product and order ids come from the server's order rather than from the caller's
        // params, and later steps read them from these fields.
        mProductId = order.getProductId();
        mPendingOrderId = order.getOrderId();

        List<String> skuList = new ArrayList<>();
        skuList.add(order.getProductId());
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingManager.purchase(params);
    }

    @Override
    public void handlePurchase(SkuDetails skuDetails, final Purchase purchase) {
        super.handlePurchase(skuDetails, purchase);
        viewLayer.showVerifyPurchase();
        if (skuDetails != null) {
            // microsecond
            mPayAmount = (int) (skuDetails.getOriginalPriceAmountMicros() / 1000000L);
            mCurrencyCode = skuDetails.getPriceCurrencyCode();
        }

        // 校验
        HashMap<String, Object> params = new HashMap<>();
        // The server order id from startPurchase ties this purchase to the order that was placed.
        params.put("trade_sn", mPendingOrderId);
        params.put("OriginalJson", purchase.getOriginalJson());
        params.put("Signature", purchase.getSignature());
        params.put("purchaseToken", purchase.getPurchaseToken());

        Call<ApiResponse<Void>> call = ApiServer.service().verifyPurchase(
                ApiService.URL_VERIFY_PURCHASE, params);
        superviseCall(call);
        call.enqueue(new RequestCallback<Void>() {
            @Override
            protected void onSucceed(Void data) {
                trackingPurchase(PurchaseSession.ACTION_VERIFY,
                    PurchaseSession.Action.Result.success());

                // Consuming happens only after the server accepts the purchase, so a rejected
                // purchase stays owned and is found as a leftover on a later onStart.
                consumePurchase(purchase);
            }

            protected void onFailed(String errorMessage) {
                trackingPurchase(PurchaseSession.ACTION_VERIFY,
                    PurchaseSession.Action.Result.failure(-1, errorMessage), true);

                viewLayer.onPurchaseFailed();
            }
        });
    }

    private void consumePurchase(final Purchase purchase) {
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(mPendingOrderId)
                .build();
        realConsumePurchase(consumeParams);
    }

    private void realConsumePurchase(ConsumeParams consumeParams) {
        billingManager.consumePurchase(consumeParams, new GoogleBillingManager.OnConsumeResultCallback() {
            @Override
            public void onConsumeSucceed(String token) {
                trackingPurchase(PurchaseSession.ACTION_GOOGLE_CONSUME,
                    PurchaseSession.Action.Result.success());

                consumePurchaseSuccess(token);
            }

            @Override
            public void onConsumeFailed(ConsumeParams consumeParams, PurchaseResult failureReason) {
                // The first failure resubmits the same params and only then sets the flag. Because
                // the consume reply is asynchronous, the flag is already true when the retry's
                // result arrives, so a second failure ends the flow.
                if (!hasRetryConsume) {
                    realConsumePurchase(consumeParams);
                    hasRetryConsume = true;
                } else {
                    trackingPurchase(PurchaseSession.ACTION_GOOGLE_CONSUME,
                        PurchaseSession.Action.Result.failure(failureReason.getCode(), failureReason.getMessage()), true);
                    viewLayer.onPurchaseFailed();
                }
            }
        });
    }

    private void consumePurchaseSuccess(String token) {
        HashMap<String, Object> params = new HashMap<>();
        // mProductId was set in startPurchase from the server order.
        params.put("good_id", mProductId);
        params.put("purchaseToken", token);

        Call<ApiResponse<Void>> call = ApiServer.service().notifyPurchaseSucceed(
                ApiService.URL_NOTIFY_PURCHASE_SUCCEED, params);
        superviseCall(call);
        call.enqueue(new RequestCallback<Void>() {
            @Override
            protected void onSucceed(Void data) {
                trackingPurchase(PurchaseSession.ACTION_SHIPPING,
                    PurchaseSession.Action.Result.success(), true);

                // The values reported here are those captured in handlePurchase, and can be 0 and
                // null if no SkuDetails came with the purchase.
                viewLayer.onPurchaseSucceed(mPayAmount, mCurrencyCode);
            }

            protected void onFailed(String errorMessage) {
                trackingPurchase(PurchaseSession.ACTION_SHIPPING,
                    PurchaseSession.Action.Result.failure(-1, errorMessage), true);
                viewLayer.onPurchaseFailed();
            }
        });
    }
}
