/*
 * Drives one Google Play in-app purchase for a view, from checking old purchases to reporting
 * success. On start, existing purchases are looked up: if any exist, the first is consumed and
 * reported to the backend before a new order is placed; otherwise the order is placed at once. A
 * successful order launches the billing flow for its product, and the resulting purchase is
 * verified by the backend, consumed through the billing manager and then reported, with the view
 * told of each outcome. Product id, order id, amount and currency are kept in fields between these
 * asynchronous steps, and every backend call is collected so destroy can cancel it.
 */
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
import java.util.Map;

import retrofit2.Call;

class PaymentPresenter implements PaymentContract.Presenter,
        GoogleBillingManager.OnPurchaseResultCallback, GoogleBillingManager.OnConsumeResultCallback
{
    private static final String TAG = PaymentPresenter.class.getSimpleName();

    private PaymentContract.View mView;
    private GoogleBillingManager mBillingManager;
    private final PurchaseParams mPurchaseParams;

    /**
     * Every enqueued backend call is added here through superviseCall and never removed, so
     * destroy can cancel whichever are still running.
     */
    private List<Call<?>> mCallContainer = new ArrayList<>();
    /**
     * Set by startPurchase from the order and read in onConsumeSucceed as the reported good_id.
     */
    private String mProductId;
    /**
     * Set by startPurchase and later sent as trade_sn in verification and as the consume developer
     * payload.
     */
    private String mPendingOrderId;
    /**
     * Whole currency units taken from the SKU price in handlePurchase; stays 0 and null
     * respectively if no SKU details ever arrive.
     */
    private int mPayAmount;
    private String mCurrencyCode;
    /**
     * Allows exactly one consume retry for the life of this presenter; it is never reset.
     */
    private boolean hasRetryConsume = false;

    /**
     * Only the purchase callback is registered here; the consume callback is passed with each
     * consumePurchase request instead.
     */
    PaymentPresenter(Activity activity, PaymentContract.View view,
                     PurchaseParams purchaseParams)
    {
        mView = view;
        mPurchaseParams = purchaseParams;

        mBillingManager = new GoogleBillingManager(activity);
        mBillingManager.setOnPurchaseResultCallback(this);
    }

    @Override
    public void onStart()
    {
        mBillingManager.queryPurchases(new GoogleBillingManager.OnQueryPurchasesCallback()
        {
            @Override
            public void onQueryPurchasesFinished(List<Purchase> purchaseList)
            {
                // A leftover purchase is consumed before a new order is placed.
                if (!purchaseList.isEmpty())
                {
                    makeUpPurchase(purchaseList);
                }
                else
                {
                    startOrder(mPurchaseParams);
                }
            }
        });
    }

    @Override
    public void destroy()
    {
        // Pending requests are stopped before the billing connection is closed.
        for (Call<?> call : mCallContainer)
        {
            if (call != null && !call.isCanceled())
            {
                call.cancel();
            }
        }

        mBillingManager.disconnect();
        // Dropping the manager means this presenter cannot be started again after destroy.
        mBillingManager = null;
    }

    private void makeUpPurchase(List<Purchase> purchaseList)
    {
        // Only the first leftover purchase is consumed here; any others are left as they are.
        final Purchase purchase = purchaseList.get(0);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingManager.makeUpPurchase(consumeParams,
                new GoogleBillingManager.OnMakeUpPurchaseCallback()
                {
                    @Override
                    public void onFailed()
                    {
                        mView.onMakeUpPurchaseFailed();
                    }

                    @Override
                    public void onSucceed()
                    {
                        mView.onMakeUpPurchaseSucceed();
                        // The backend report is not awaited; the new order starts whatever its
                        // result.
                        notifyBackendMakeUp(purchase);
                        startOrder(mPurchaseParams);
                    }
                });
    }

    private void notifyBackendMakeUp(Purchase purchase)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("purchaseToken", purchase.getPurchaseToken());

        Call<ApiResponse<Void>> call = ApiServer.service()
                .makeUpPurchase(ApiService.URL_MAKE_UP_PURCHASE, params);
        superviseCall(call);
        call.enqueue(new RequestCallback<Void>()
        {
            @Override
            protected void onSucceed(Void data)
            {
                // ignored
            }

            @Override
            protected void onFailed(String errorMessage)
            {
                // ignored
            }
        });
    }

    private void startOrder(PurchaseParams purchaseParams)
    {
        Map<String, Object> params = new HashMap<>();
        // Keys are the backend's field names; the callback URL and payload below are sent only
        // when non-null.
        params.put("pay_id", PayMethod.GOOGLE_PLAY);
        params.put("order_id", purchaseParams.getOrderId());
        params.put("good_id", purchaseParams.getProductId());
        params.put("goods_name", purchaseParams.getProductName());
        params.put("servername", purchaseParams.getServerName());

        String payCallbackUrl = purchaseParams.getPayCallbackUrl();
        if (payCallbackUrl != null)
        {
            params.put("pay_callback_url", payCallbackUrl);
        }

        String payload = purchaseParams.getPayload();
        if (payload != null)
        {
            params.put("extradata", payload);
        }

        Call<ApiResponse<Order>> call = ApiServer.service().order(params);
        superviseCall(call);
        call.enqueue(new RequestCallback<Order>()
        {
            @Override
            protected void onSucceed(Order order)
            {
                // The view hears of the order before the billing flow for its product is launched.
                mView.onOrderSucceed();

                startPurchase(order);
            }

            @Override
            protected void onFailed(String errorMessage)
            {
                mView.onOrderFailed(errorMessage);
            }
        });
    }

    private void startPurchase(Order order)
    {
        // Kept for the later consume and success-report steps, which only receive the purchase or
        // its token.
        mProductId = order.getProductId();
        mPendingOrderId = order.getOrderId();
        List<String> skuList = new ArrayList<>();
        skuList.add(order.getProductId());
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingManager.purchase(params);
    }

    private void superviseCall(Call<?> call)
    {
        mCallContainer.add(call);
    }

    @Override
    public void onPurchaseCanceled()
    {
        mView.onPurchaseCanceled();
    }

    @Override
    public void onPurchaseFailed(PurchaseResult failureReason)
    {
        mView.onPurchaseFailed();
    }

    @Override
    public void handlePurchase(SkuDetails skuDetails, final Purchase purchase)
    {
        mView.showVerifyPurchase();

        // Without SKU details, the amount and currency from an earlier call, or their defaults,
        // are reported later.
        if (skuDetails != null)
        {
            // Micros are divided as a long and then truncated, so 4990000 micros becomes 4 and the
            // fraction is lost.
            mPayAmount = (int) (skuDetails.getOriginalPriceAmountMicros() / 1000000);
            mCurrencyCode = skuDetails.getPriceCurrencyCode();
        }

        Map<String, Object> params = new HashMap<>();
        // trade_sn links this verification to the order placed in startPurchase.
        params.put("trade_sn", mPendingOrderId);
        params.put("OriginalJson", purchase.getOriginalJson());
        params.put("Signature", purchase.getSignature());
        params.put("purchaseToken", purchase.getPurchaseToken());

        Call<ApiResponse<Void>> call = ApiServer.service()
                .verifyPurchase(ApiService.URL_VERIFY_PURCHASE, params);
        superviseCall(call);
        call.enqueue(new RequestCallback<Void>()
        {
            @Override
            protected void onSucceed(Void data)
            {
                // Consuming only after the backend accepts the purchase leaves an unverified
                // purchase unconsumed.
                consumePurchase(purchase);
            }

            @Override
            protected void onFailed(String errorMessage)
            {
                mView.onPurchaseFailed();
            }
        });
    }

    @Override
    public void onConsumeFailed(ConsumeParams consumeParams, PurchaseResult failureReason)
    {
        // The first failure resends the same consume parameters; a second failure is passed to the
        // view as a purchase failure.
        if (!hasRetryConsume)
        {
            mBillingManager.consumePurchase(consumeParams, this);
            hasRetryConsume = true;
        }
        else
        {
            mView.onPurchaseFailed();
        }
    }

    @Override
    public void onConsumeSucceed(String purchaseToken)
    {
        Map<String, Object> params = new HashMap<>();
        // The product id comes from the order, not from the purchase that was consumed.
        params.put("good_id", mProductId);
        params.put("purchaseToken", purchaseToken);

        Call<ApiResponse<Void>> call = ApiServer.service()
                .notifyPurchaseSucceed(ApiService.URL_NOTIFY_PURCHASE_SUCCEED, params);
        superviseCall(call);
        call.enqueue(new RequestCallback<Void>()
        {
            @Override
            protected void onSucceed(Void data)
            {
                // Reports the amount and currency captured in handlePurchase.
                mView.onPurchaseSucceed(mPayAmount, mCurrencyCode);
            }

            @Override
            protected void onFailed(String errorMessage)
            {
                mView.onPurchaseFailed();
            }
        });
    }

    private void consumePurchase(final Purchase purchase)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(mPendingOrderId)
                .build();
        mBillingManager.consumePurchase(consumeParams, this);
    }
}
