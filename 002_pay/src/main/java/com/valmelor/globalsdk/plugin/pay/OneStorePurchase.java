/*
 * Wraps a ONE store PurchaseClient to list in-app purchases and to buy one product. Every public
 * request goes through executeServiceRequest, which connects the client first if needed and then
 * runs the request. A purchase is a chain: a billing-support check, then a lookup of the product's
 * details, then the purchase screen. Each step starts the next one from its success callback, and
 * any failure goes to the caller's onError. The purchase screen's result comes back through the
 * activity's onActivityResult and has to be passed to handlePurchaseResult.
 */
package com.valmelor.globalsdk.plugin.pay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * ONE store管理，支付
 */
class OneStorePurchase {

    /**
     * On success this gets the purchases list, and on any failure it gets null, so implementations
     * must check for null.
     */
    interface QueryPurchaseCallback {
        /**
         * 所有消费品购买成功的交易都信息
         *
         * @param purchases
         */
        void onFinished(List<PurchaseData> purchases);
    }

    /**
     * onError covers a failure at any step of the purchase chain; onPurchaseSuccess also gets the
     * product's price, parsed as an int.
     */
    interface PurchaseCallback {
        void onError();

        void onPurchaseSuccess(int price, PurchaseData purchaseData);
    }

    // 支付回调的标识
    private static final int RC_PURCHASE = 2233;
    private static final String TAG = "OneStorePurchase";
    // 所有请求使用的API版本号
    private static final int APP_VERSION = 5;
    /**
     * Every query and purchase here uses the in-app product type, so no other product type is
     * requested.
     */
    private static final String PRODUCT_TYPE = IapEnum.ProductType.IN_APP.getType();

    private final Activity mActivity;
    private final PurchaseClient mPurchaseClient;
    /**
     * Set and cleared only by the connection callbacks, and read by executeServiceRequest to
     * choose between running a request now and connecting first.
     */
    private boolean mIsServiceConnected;

    /**
     * Building the client does not connect it; the first request triggers connect().
     */
    OneStorePurchase(Activity activity, String publicKeyBase64) {
        mIsServiceConnected = false;
        mActivity = activity;
        mPurchaseClient = new PurchaseClient(activity, publicKeyBase64);
    }


    /**
     * Clearing the flag makes any later request call connect() again instead of using the
     * terminated session.
     */
    void destroy() {
        mPurchaseClient.terminate();
        mIsServiceConnected = false;
    }

    /**
     * 查询消费品信息
     *
     * @param callback 回调
     */
    void queryPurchasesAsync(QueryPurchaseCallback callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mPurchaseClient.queryPurchasesAsync(
                        APP_VERSION, PRODUCT_TYPE, new QueryPurchaseListenerAdapter() {
                            @Override
                            public void onSuccess(List<PurchaseData> purchases, String resultMessage) {
                                Log.d(TAG, "queryPurchasesAsync success: " + purchases);
                                callback.onFinished(purchases);
                            }

                            @Override
                            protected void onError() {
                                // A failure is signalled by null, not by an empty list.
                                callback.onFinished(null);
                            }
                        });
            }
        });
    }

    /**
     * 购买
     *
     * @param productId 商品id
     * @param payload   标识，服务端ID,订单ID等传给商户的透传字符串
     * @param callback  购买成功或者失败的回调
     */
    void purchase(final String productId, final String payload, final PurchaseCallback callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Billing support is checked before every purchase, even when the client is
                // already connected.
                mPurchaseClient.isBillingSupportedAsync(
                        APP_VERSION, new BillingSupportedListenerAdapter() {
                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "isBillingSupportedAsync success: ");
                                // Only once support is confirmed does the chain go on to look up
                                // the product.
                                queryProductsAsync(productId, payload, callback);
                            }

                            @Override
                            protected void onError() {
                                callback.onError();
                            }
                        });
            }
        });
    }

    /**
     * onActivityResult中回调处理，支付数据同步。
     */
    void handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or without RESULT_OK, are not passed to the client at
        // all.
        if (requestCode == RC_PURCHASE && resultCode == Activity.RESULT_OK) {
            // Passing the intent lets the client finish the flow started with RC_PURCHASE and
            // report to the PurchaseFlowListener set in launchPurchaseFlowAsync.
            mPurchaseClient.handlePurchaseData(data);
        }
    }

    /**
     * 查询消费品信息，且需要从回调中得到想要购买的消费品的信息。
     * 只查询一个商品，取返回的第一个。
     */
    private void queryProductsAsync(final String productId, final String payload, final PurchaseCallback callback) {
        // The API takes a list, so the one id is wrapped; for example, "gem_100" becomes
        // ["gem_100"].
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);
        mPurchaseClient.queryProductsAsync(
                APP_VERSION, productIds, PRODUCT_TYPE, new QueryProductsListenerAdapter() {
                    @Override
                    public void onSuccess(List<ProductDetail> productDetails) {
                        // A null or empty answer ends the chain as an error, before the first
                        // element is read.
                        if (productDetails == null || productDetails.size() <= 0) {
                            callback.onError();
                            return;
                        }
                        Log.d(TAG, "queryProductsAsync success, " + productDetails.toString());
                        // Only one id was asked for, so only the first detail is used.
                        launchPurchaseFlowAsync(productDetails.get(0), payload, callback);
                    }

                    @Override
                    protected void onError() {
                        callback.onError();
                    }
                });
    }


    /**
     * 进入消费品支付
     *
     * @param productDetail 消费品信息
     * @param payload       标识，服务端ID,订单ID等传给商户的透传字符串
     * @param callback      购买成功或者失败的回调
     */
    private void launchPurchaseFlowAsync(ProductDetail productDetail,
                                         String payload, PurchaseCallback callback) {
        // RC_PURCHASE is the request code that handlePurchaseResult later matches. The product's
        // id and title come from the detail just queried, and the empty string and false are
        // passed as the last two options.
        mPurchaseClient.launchPurchaseFlowAsync(
                APP_VERSION,
                mActivity,
                RC_PURCHASE,
                productDetail.getProductId(),
                productDetail.getTitle(),
                PRODUCT_TYPE,
                payload,
                "", false, new PurchaseFlowListenerAdapter() {
                    @Override
                    public void onSuccess(PurchaseData purchaseData) {
                        Log.d(TAG, "launchPurchaseFlowAsync success: " + purchaseData.toString());
                        // The store gives the price as a string, which Integer.parseInt turns into
                        // an int, so it must be a plain whole number; for example, "1200" gives
                        // 1200.
                        callback.onPurchaseSuccess(Integer.parseInt(productDetail.getPrice()), purchaseData);
                    }

                    @Override
                    protected void onError() {
                        callback.onError();
                    }
                });
    }


    /**
     * 只请求连接，连接成功再继续进行请求action
     *
     * @param runnable
     */
    private void executeServiceRequest(Runnable runnable) {
        // When connected, the request runs at once on the calling thread; otherwise it waits for
        // onConnected.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // Each request made while disconnected starts its own connect() and carries its own
            // runnable.
            startServiceConnection(runnable);
        }
    }

    /**
     * 连接服务
     *
     * @param runnable
     */
    private void startServiceConnection(final Runnable runnable) {
        mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                Log.d(TAG, "onConnected: 连接ONE store客户端成功。");
                // The flag is set before the request runs, so any request made from inside it goes
                // straight through.
                mIsServiceConnected = true;
                runnable.run();
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "onDisconnected: ONE store连接断开。");
                // This only clears the flag; nothing is retried, and the next request connects
                // again.
                mIsServiceConnected = false;
            }

            @Override
            public void onErrorNeedUpdateException() {
                Log.e(TAG, "connect onError, 需要更新ONE store客户端 ");
                // In this case the waiting runnable never runs, so the caller's callback is not
                // called; the user is sent to update or install ONE store instead.
                PurchaseClient.launchUpdateOrInstallFlow(mActivity);
            }
        });
    }
}
