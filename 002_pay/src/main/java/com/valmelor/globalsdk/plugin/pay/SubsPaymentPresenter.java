/*
 * Runs a subscription purchase in three stages: place an order on the SDK's server, buy the
 * subscription through Google Play, then have the server verify the purchase. onStart starts the
 * ordering request. A successful order stores its product id and order id in inherited fields and
 * hands a SUBS-typed product list to billingManager.purchase. The Play result comes back through
 * handlePurchase, which posts the purchase data and the stored order id to the subscription verify
 * URL. The view layer and the parent's tracking helpers are told about each outcome.
 */
package com.valmelor.globalsdk.plugin.pay;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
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
import java.util.Map;

import retrofit2.Call;

/**
 * <pre>
 *     desc   : 新快支付流程 - 处理Subscription内购
 * </pre>
 */
class SubsPaymentPresenter extends AbstractPaymentPresenter {

    private static final String TAG = "SubsPaymentPresenter";

    SubsPaymentPresenter(Activity activity, PaymentContract.View viewLayer, PurchaseParams purchaseParams) {
        super(activity, viewLayer, purchaseParams);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called on every onStart, so each start sends a new order request.
        ordering();
    }

    private void ordering() {
        Log.d(TAG, "Ordering... productId = " + purchaseParams.getProductId());

        Map<String, Object> params = new HashMap<>();
        // The pay method is fixed to Google Play, and order_id sent here is the id from
        // purchaseParams. The Order that comes back supplies the id later used as trade_sn.
        params.put("pay_id", PayMethod.GOOGLE_PLAY);
        params.put("order_id", purchaseParams.getOrderId());
        params.put("good_id", purchaseParams.getProductId());
        params.put("goods_name", purchaseParams.getProductName());
        params.put("servername", purchaseParams.getServerName());

        // Optional fields are added only when they are non-null, so missing values are left out of
        // the form instead of being sent empty.
        String payCallbackUrl = purchaseParams.getPayCallbackUrl();
        if (payCallbackUrl != null) {
            params.put("pay_callback_url", payCallbackUrl);
        }
        String payload = purchaseParams.getPayload();
        if (payload != null) {
            params.put("extradata", payload);
        }

        Call<ApiResponse<Order>> call = superviseCall(ApiServer.service().order(params));
        // 下单
        call.enqueue(new RequestCallback<Order>() {
            @Override
            protected void onSucceed(Order result) {
                Log.d(TAG, "下单成功 ==> " + result.toString());
                // The server's order id is recorded before the view is updated and the Google Play
                // flow begins.
                trackOrderSuccess(result.getOrderId());
                viewLayer.onOrderSucceed();
                purchasing(result);
            }

            @Override
            protected void onFailed(String message) {
                Log.e(TAG, "下单失败 ==> " + message);
                trackOrderFailure(message);
                viewLayer.onOrderFailed(message);
            }
        });
    }

    private void purchasing(Order order) {
        Log.d(TAG, "启动Google Play购买流程");

        // Set before the purchase starts because handlePurchase reads mPendingOrderId as trade_sn.
        // Without this the verify request would carry an earlier or null order id.
        this.mProductId = order.getProductId();
        this.mPendingOrderId = order.getOrderId();

        List<String> productIds = new ArrayList<>();
        // A one-item product list typed SUBS is built and handed to billingManager.purchase.
        productIds.add(order.getProductId());
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType(BillingClient.SkuType.SUBS)
                .build();

        billingManager.purchase(skuDetailsParams);
    }

    @Override
    public void handlePurchase(SkuDetails skuDetail, Purchase purchase) {
        super.handlePurchase(skuDetail, purchase);

        Log.d(TAG, "handlePurchase: Google Play购买成功，开始验证购买信息...");
        viewLayer.showVerifyPurchase();

        // Converts the price from micros to whole units by integer division, so 4990000 micros
        // becomes 4. When skuDetail is null, the amount and currency from before are kept.
        if (skuDetail != null) {
            this.mPayAmount = (int) (skuDetail.getOriginalPriceAmountMicros() / 1000000);
            this.mCurrencyCode = skuDetail.getPriceCurrencyCode();
        }

        Map<String, Object> params = new HashMap<>();
        // trade_sn carries the order id stored in purchasing, which ties the Play purchase to the
        // server order.
        params.put("trade_sn", mPendingOrderId);
        params.put("OriginalJson", purchase.getOriginalJson());
        params.put("Signature", purchase.getSignature());
        params.put("purchaseToken", purchase.getPurchaseToken());

        // Uses the subscription verify URL; the shared verifyPurchase method gets its target only
        // through the @Url parameter.
        Call<ApiResponse<Void>> request = ApiServer.service().verifyPurchase(ApiService.URL_SUBS_VERIFY_PURCHASE, params);
        superviseCall(request);
        request.enqueue(new RequestCallback<Void>() {
            @Override
            protected void onSucceed(Void result) {
                Log.d(TAG, "onSucceed: 验证购买信息成功");
                trackingPurchase(PurchaseSession.ACTION_VERIFY, PurchaseSession.Action.Result.success(), true);
                viewLayer.onPurchaseSucceed(mPayAmount, mCurrencyCode);
            }

            @Override
            protected void onFailed(String message) {
                Log.e(TAG, "验证购买信息失败 ==> " + message);
                // Failure is recorded with code -1 and the server's message. The view only gets
                // onPurchaseFailed, with no message.
                trackingPurchase(PurchaseSession.ACTION_VERIFY, PurchaseSession.Action.Result.failure(-1, message), true);
                viewLayer.onPurchaseFailed();
            }
        });
    }
}
