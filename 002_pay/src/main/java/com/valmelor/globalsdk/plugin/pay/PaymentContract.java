/*
 * Defines the view callbacks for each payment outcome and the presenter lifecycle, where onStart
 * begins the flow and destroy releases its resources.
 */
package com.valmelor.globalsdk.plugin.pay;

interface PaymentContract {
    interface View {
        void showVerifyPurchase();

        void onOrderFailed(String message);

        void onOrderSucceed();

        void onMakeUpPurchaseFailed();

        void onMakeUpPurchaseSucceed();

        void onPurchaseFailed();

        void onPurchaseCanceled();

        void onPurchaseSucceed(int payAmount, String currencyCode);
    }

    interface Presenter {
        void onStart();

        void destroy();
    }
}
