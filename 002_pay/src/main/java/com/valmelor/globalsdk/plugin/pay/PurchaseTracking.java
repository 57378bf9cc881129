/*
 * Keeps one PurchaseSession per CP order id in a static map and uploads it when the purchase flow
 * ends. tracking, setOrderId and setSkuType create the session on first use, so whichever is
 * called first for an id starts it. trackEnd appends the final action, serializes the session,
 * logs it and posts it through ApiServer. The entry is removed when the upload callback fires, on
 * success or failure, so a later call with the same id starts a fresh session.
 */
package com.valmelor.globalsdk.plugin.pay;

import android.util.Log;

import com.valmelor.globalsdk.internal.api.RequestCallback;
import com.valmelor.globalsdk.plugin.pay.internal.ApiServer;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 *     desc   : 内部类，GooglePlay购买流程日志记录
 * </pre>
 */
class PurchaseTracking {

    private static final String TAG = "PurchaseTracking";
    /**
     * Plain HashMap shared by every caller. An entry lives from the first call for an order id
     * until the upload callback removes it.
     */
    private static final Map<String, PurchaseSession> purchaseSessions = new HashMap<>();

    static void tracking(String cpOrderId, PurchaseSession.Action action) {
        getPurchaseSession(cpOrderId).addAction(action);
    }

    static void setOrderId(String cpOrderId, String orderId) {
        getPurchaseSession(cpOrderId).setOrderId(orderId);
    }

    static void setSkuType(String cpOrderId, int skuType) {
        getPurchaseSession(cpOrderId).setSkuType(skuType);
    }

    static void trackEnd(String cpOrderId, PurchaseSession.Action action) {
        getPurchaseSession(cpOrderId).addAction(action);
        log(cpOrderId);
    }

    private static PurchaseSession getPurchaseSession(String cpOrderId) {
        // HashMap accepts a null key, so a null cpOrderId also gets its own session.
        if (purchaseSessions.containsKey(cpOrderId)) {
            return purchaseSessions.get(cpOrderId);
        } else {
            PurchaseSession session = new PurchaseSession();
            session.setCpOrderId(cpOrderId);
            purchaseSessions.put(cpOrderId, session);
            return session;
        }
    }

    private static void log(String orderId) {
        PurchaseSession session = purchaseSessions.get(orderId);
        if (session == null) {
            return;
        }
        // toJson may return null, and that value is passed on as the log field unchanged.
        String log = session.toJson();
        Log.d(TAG, "log: " + log);
        ApiServer.service().purchaseLog(log).enqueue(new RequestCallback<Void>() {
            @Override
            protected void onSucceed(Void result) {
                Log.d(TAG, "上报购买流程日志成功");
                // Removal happens only inside the network callback. Actions tracked for this id
                // before the callback fires land in the session that is about to be dropped.
                purchaseSessions.remove(orderId);
            }

            @Override
            protected void onFailed(String message) {
                Log.e(TAG, "上报购买流程日志失败： " + message);
                purchaseSessions.remove(orderId);
            }
        });
    }
}
