/*
 * Hosts one payment run and acts as the presenter's view. onCreate reads the purchase parameters
 * from a JSON intent extra and picks the presenter by purchase type, then starts it. Each outcome
 * callback either updates the loading and hint views, or reports the result to the plugin host and
 * finishes. onDestroy releases the presenter, which cancels its network calls and disconnects
 * billing.
 */
package com.valmelor.globalsdk.plugin.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.valmelor.globalsdk.PurchaseParams;
import com.valmelor.globalsdk.internal.PurchaseParamsSerializer;
import com.valmelor.globalsdk.plugin.base.PluginHostCompat;
import com.valmelor.globalsdk.util.Logger;

public class PaymentActivity extends FragmentActivity implements PaymentContract.View {

    private static final String TAG = "PaymentActivity";

    private static final String KEY_PURCHASE_PARAMS_JSON = "PURCHASE_PARAMS_JSON";

    private PaymentContract.Presenter mPresenter;
    private View mPurchaseLoading;
    private TextView mHintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // A missing extra or one that fails to parse is reported to the host, and the activity
        // finishes before any layout is set, so mPresenter stays null.
        String json = intent.getStringExtra(KEY_PURCHASE_PARAMS_JSON);
        if (json == null) {
            Logger.e(TAG, "PurchaseParams is null.");
            PluginHostCompat.onPurchaseFailed("PurchaseParams is null.");
            finish();
            return;
        }

        PurchaseParams params = PurchaseParamsSerializer.fromJson(json);

        if (params == null) {
            Logger.e(TAG, "PurchaseParams serialization failed.");
            PluginHostCompat.onPurchaseFailed("PurchaseParams serialization failed.");
            finish();
            return;
        }

        setContentView(R.layout.activity_payment);
        mPurchaseLoading = findViewById(R.id.purchase_loading);
        mHintText = findViewById(R.id.purchase_hint);

        // INAPP gets the in-app presenter, and every other type gets SubsPaymentPresenter.
        if (params.getType() == PurchaseParams.Type.INAPP) {
            mPresenter = new InAppPaymentPresenter(this, this, params);
        } else { // SUBS
            mPresenter = new SubsPaymentPresenter(this, this, params);
        }
        mPresenter.onStart();
    }

    @Override
    protected void onDestroy() {
        // This check covers the early-finish paths in onCreate, where no presenter was created.
        if (mPresenter != null) {
            mPresenter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onMakeUpPurchaseFailed() {
        // This path finishes without a host callback, unlike the other failure outcomes.
        Toast.makeText(this, getString(R.string.payment_replenishment_failed), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The empty body keeps back presses from closing the screen, so it closes only through a
     * presenter outcome.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    public void onOrderFailed(String message) {
        Toast.makeText(this, getString(R.string.payment_ordering_filed), Toast.LENGTH_SHORT).show();
        PluginHostCompat.onPurchaseFailed("order error.");
        finish();
    }

    @Override
    public void onOrderSucceed() {
        // The loading view is hidden once the order exists, and showVerifyPurchase shows it again
        // for verification.
        mPurchaseLoading.setVisibility(View.GONE);
    }

    @Override
    public void onPurchaseCanceled() {
        // 用户取消支付的回调
        PluginHostCompat.onPurchaseFailed("canceled.");
        finish();
    }

    @Override
    public void onPurchaseFailed() {
        // 支付失败的回调
        Toast.makeText(this, getString(R.string.payment_purchase_failed), Toast.LENGTH_SHORT).show();
        PluginHostCompat.onPurchaseFailed("purchase failed");
        finish();
    }

    @Override
    public void showVerifyPurchase() {
        mHintText.setText(R.string.payment_verify);
        mPurchaseLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPurchaseSucceed(int payAmount, String currencyCode) {
        // 支付成功的回调
        Toast.makeText(this, getString(R.string.payment_purchase_succeed), Toast.LENGTH_SHORT).show();
        PluginHostCompat.onPurchaseSucceed(payAmount, currencyCode);
        finish();
    }

    /**
     * The body is empty because the presenter continues to ordering on its own after a successful
     * make-up.
     */
    @Override
    public void onMakeUpPurchaseSucceed() {
    }
}
