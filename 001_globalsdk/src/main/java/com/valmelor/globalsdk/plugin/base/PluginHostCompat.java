/*
 * Static relay for purchase results going from the plug-ins to the host. Each result is logged
 * through Logger and then passed to the one registered listener, if there is one.
 */
package com.valmelor.globalsdk.plugin.base;

import com.valmelor.globalsdk.util.Logger;

/**
 * <pre>
 *     desc   : 插件把结果交给宿主
 * </pre>
 * The host app registers one listener; the plug-ins hand it each purchase result.
 */
public final class PluginHostCompat {

    private static final String TAG = "PluginHostCompat";

    private static PurchaseListener sPurchaseListener;

    private PluginHostCompat() {
    }

    public interface PurchaseListener {
        void onPurchaseSucceed(int payAmount, String currencyCode);

        void onPurchaseFailed(String message);
    }

    public static void setPurchaseListener(PurchaseListener listener) {
        // Replaces any earlier listener; passing null stops forwarding.
        sPurchaseListener = listener;
    }

    public static void onPurchaseSucceed(int payAmount, String currencyCode) {
        Logger.d(TAG, "onPurchaseSucceed: " + payAmount + " " + currencyCode);
        // With no listener set, a result is only logged and is lost, not kept for a later
        // listener.
        if (sPurchaseListener != null) {
            sPurchaseListener.onPurchaseSucceed(payAmount, currencyCode);
        }
    }

    public static void onPurchaseFailed(String message) {
        Logger.d(TAG, "onPurchaseFailed: " + message);
        if (sPurchaseListener != null) {
            sPurchaseListener.onPurchaseFailed(message);
        }
    }
}
