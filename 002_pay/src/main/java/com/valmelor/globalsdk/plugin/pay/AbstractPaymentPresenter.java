/*
 * Drives the shared part of a payment session and records each step of it. The constructor wires a
 * GoogleBillingManager whose purchase outcomes come back to the canceled, failed and
 * handlePurchase methods here. Subclasses run the order and verify steps and report each one
 * through the trackingPurchase helpers. Network calls are routed through superviseCall so that
 * destroy can cancel them before it disconnects billing. Outcomes that end the flow pass end=true,
 * which closes the tracking session.
 */
package com.valmelor.globalsdk.plugin.pay;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.CallSuper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.valmelor.globalsdk.PurchaseParams;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

abstract class AbstractPaymentPresenter implements PaymentContract.Presenter,
        GoogleBillingManager.OnPurchaseResultCallback {

    PaymentContract.View viewLayer;
    final PurchaseParams purchaseParams;
    final GoogleBillingManager billingManager;

    /**
     * Shared with subclasses, which fill these as the order and purchase move forward.
     */
    String mPendingOrderId;
    String mProductId;

    int mPayAmount;
    String mCurrencyCode;

    /**
     * Holds every call passed to superviseCall so that destroy can cancel it. Entries are never
     * removed, so calls that have finished stay listed until the presenter is dropped.
     */
    private final List<Call<?>> mCallContainer = new ArrayList<>();

    AbstractPaymentPresenter(Activity activity, PaymentContract.View view,
                             PurchaseParams params) {
        this.viewLayer = view;
        this.purchaseParams = params;

        // Each presenter owns its own billing manager, and registering this presenter routes every
        // purchase result back to the overrides below.
        billingManager = new GoogleBillingManager(activity);
        billingManager.setOnPurchaseResultCallback(this);
    }

    @CallSuper
    @Override
    public void onStart() {
        Log.d("PurchaseTracking", "tacking cp call purchase API.");
        trackingPurchase(PurchaseSession.ACTION_CALLING, PurchaseSession.Action.Result.success());
        // Records sku type 1 for INAPP and 2 for any other type, keyed by the caller's order id.
        PurchaseTracking.setSkuType(purchaseParams.getOrderId(),
            purchaseParams.getType() == PurchaseParams.Type.INAPP ? 1 : 2);
    }

    @CallSuper
    @Override
    public void destroy() {
        // Pending requests are cancelled before billing disconnects, so their callbacks do not
        // reach a view that is going away.
        for (Call<?> call : mCallContainer) {
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }

        billingManager.disconnect();
    }

    @CallSuper
    @Override
    public void onPurchaseCanceled() {
        // A cancel ends the tracking session before the view is told.
        trackingPurchase(PurchaseSession.ACTION_GOOGLE_PAY,
            PurchaseSession.Action.Result.failure(-1, "用户取消支付"), true);
        viewLayer.onPurchaseCanceled();
    }

    @CallSuper
    @Override
    public void onPurchaseFailed(PurchaseResult result) {
        trackingPurchase(PurchaseSession.ACTION_GOOGLE_PAY,
            PurchaseSession.Action.Result.failure(result.getCode(), result.getMessage()), true);
        viewLayer.onPurchaseFailed();
    }

    @CallSuper
    @Override
    public void handlePurchase(SkuDetails skuDetails, Purchase purchase) {
        trackingPurchase(PurchaseSession.ACTION_GOOGLE_PAY,
            PurchaseSession.Action.Result.success());
    }


    protected <T> Call<T> superviseCall(Call<T> call) {
        mCallContainer.add(call);
        return call;
    }

    protected void trackOrderFailure(String message) {
        trackingPurchase(PurchaseSession.ACTION_ORDERING,
            PurchaseSession.Action.Result.failure(-1, message), true);
    }

    protected void trackOrderSuccess(String orderId) {
        trackingPurchase(PurchaseSession.ACTION_ORDERING,
            PurchaseSession.Action.Result.success());
        PurchaseTracking.setOrderId(purchaseParams.getOrderId(), orderId);
    }

    protected void trackingPurchase(int action, PurchaseSession.Action.Result result) {
        trackingPurchase(action, result, false);
    }

    /**
     * The session id is always the caller's order id, so every step of one purchase shares a
     * session. end=true closes it through trackEnd, and otherwise the step is only appended.
     */
    protected void trackingPurchase(int action, PurchaseSession.Action.Result result, boolean end) {
        final String sessionId = purchaseParams.getOrderId();
        final PurchaseSession.Action act = new PurchaseSession.Action(action, result);

        if (end) {
            PurchaseTracking.trackEnd(sessionId, act);
        } else {
            PurchaseTracking.tracking(sessionId, act);
        }
    }
}
